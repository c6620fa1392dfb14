/*
 * Wraps one WebRTC peer connection for an audio-only call. init must run first: it initialises the
 * factory, builds a connection with no ICE servers and attaches a local audio track. createLocal
 * and the remote setters do nothing to the connection while pc is null. The caller then makes one
 * local description, an offer or an answer, and applies the remote SDP. Remote ICE candidates wait
 * in a queue until the remote description succeeds and are then added. close releases the
 * connection and then the factory.
 */
package com.alpha.development.util

import android.content.Context
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The peer connection of one voice call: a local audio track, the offer/answer exchange with SDP
 * as plain strings, and ICE candidates. Local candidates and connection changes are reported
 * through the constructor callbacks.
 */
class WebRtcManager(
    private val context: Context,
    private val onIceCandidate: (IceCandidate) -> Unit,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit
) {
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var audioTrack: AudioTrack? = null
    private var localCreated = false
    private var remoteSdp: String? = null
    private var remoteSet = false
    // Remote candidates that arrive before the remote description are added once it is set.
    private val pendingCandidates = mutableListOf<IceCandidate>()

    fun init() {
        // An existing connection ends init early, so repeated calls do not build a second factory
        // and connection.
        if (pc != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
        )
        val f = PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
        // The configuration has an empty server list, so no STUN or TURN servers are given.
        pc = f.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) = this@WebRtcManager.onIceCandidate(candidate)
            // CONNECTED fires onConnected, while DISCONNECTED and FAILED both fire onDisconnected.
            // States such as CHECKING or CLOSED are ignored.
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = when (newState) {
                PeerConnection.IceConnectionState.CONNECTED -> onConnected()
                PeerConnection.IceConnectionState.DISCONNECTED, PeerConnection.IceConnectionState.FAILED -> onDisconnected()
                else -> Unit
            }
        })
        audioTrack = f.createAudioTrack("audio0", f.createAudioSource(MediaConstraints()))
        // The track is added under stream id "stream0" before any offer or answer is made, so the
        // local SDP includes it.
        pc?.addTrack(audioTrack!!, listOf("stream0"))
    }

    fun createOffer(onCreated: (String) -> Unit) = createLocal(true, onCreated)

    fun createAnswer(onCreated: (String) -> Unit) = createLocal(false, onCreated)

    // One local description per call: later requests (e.g. repeated snapshots) are ignored.
    private fun createLocal(offer: Boolean, onCreated: (String) -> Unit) {
        val peer = pc ?: return
        // The flag is set before the asynchronous creation starts, so a second request made while
        // the first is pending is also ignored. onCreateFailure clears it, which allows a retry.
        if (localCreated) return
        localCreated = true
        val observer = object : SdpObserverAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // The SDP text is passed on as soon as setLocalDescription is requested, without
                // waiting for that step to finish.
                peer.setLocalDescription(SdpObserverAdapter(), sdp)
                onCreated(sdp.description)
            }
            override fun onCreateFailure(error: String) { localCreated = false }
        }
        if (offer) peer.createOffer(observer, MediaConstraints()) else peer.createAnswer(observer, MediaConstraints())
    }

    fun setRemoteOffer(sdp: String) = setRemote(SessionDescription.Type.OFFER, sdp)

    fun setRemoteAnswer(sdp: String) = setRemote(SessionDescription.Type.ANSWER, sdp)

    private fun setRemote(type: SessionDescription.Type, sdp: String) {
        // The same SDP text arriving again, for example the same snapshot delivered twice, is
        // skipped. A different string is applied anew.
        if (sdp == remoteSdp) return
        remoteSdp = sdp
        pc?.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                // On success the queued candidates are added in arrival order and the queue is
                // emptied. On failure remoteSet stays false and the candidates remain queued.
                remoteSet = true
                pendingCandidates.forEach { pc?.addIceCandidate(it) }
                pendingCandidates.clear()
            }
        }, SessionDescription(type, sdp))
    }

    fun addRemoteCandidate(sdpMid: String, sdpMLineIndex: Int, candidateSdp: String) {
        val candidate = IceCandidate(sdpMid, sdpMLineIndex, candidateSdp)
        if (remoteSet) pc?.addIceCandidate(candidate) else pendingCandidates.add(candidate)
    }

    fun setMicEnabled(enabled: Boolean) {
        // The track is toggled in place rather than removed, so muting changes nothing in the SDP.
        audioTrack?.setEnabled(enabled)
    }

    /**
     * The connection is closed before its factory is disposed. With pc null, later createOffer or
     * createAnswer calls return without effect.
     */
    fun close() {
        pc?.close()
        pc = null
        factory?.dispose()
        factory = null
        audioTrack = null
    }

    /**
     * A no-op SdpObserver, so each use overrides only the callbacks it needs.
     */
    private open class SdpObserverAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) {}
    }
}
