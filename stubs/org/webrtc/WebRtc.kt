// Stands in for the WebRTC media engine (org.webrtc, e.g. io.getstream:stream-webrtc-android),
// which is not rebuilt here. Only the members util.WebRtcManager calls. A plain stand-in: it makes
// SDP and host-candidate strings and reports the connection once both descriptions and a remote
// candidate are in place, so call signalling runs end to end. No audio is captured or sent.
package org.webrtc

import android.content.Context
import kotlin.random.Random

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints
class AudioSource
open class MediaStreamTrack {
    fun setEnabled(enable: Boolean): Boolean = true
}
class AudioTrack : MediaStreamTrack()

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * The configuration and its ICE servers are ignored, whereas WebRTC uses them to gather
     * candidates through STUN and TURN.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack()
    fun dispose() = Unit

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) = Unit
        @JvmStatic fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    class IceServer
    class RTCConfiguration(val iceServers: List<IceServer>)
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceConnectionChange(newState: IceConnectionState)
    }

    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteCandidates = 0
    private var state = IceConnectionState.NEW

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) = Unit

    /**
     * The observer is called synchronously before this returns, whereas WebRTC calls it back later
     * on its signalling thread.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        if (remote?.type == SessionDescription.Type.OFFER) {
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("active")))
        } else observer.onCreateFailure("createAnswer needs a remote offer")

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        local = sdp
        observer.onSetSuccess()
        // One host candidate per description, as gathering would find on a loopback-only host.
        this.observer.onIceCandidate(IceCandidate("0", 0,
            "candidate:${sessionId % 100000} 1 udp 2122260223 127.0.0.1 ${40000 + sessionId % 20000} typ host"))
        connectIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        remote = sdp
        observer.onSetSuccess()
        connectIfReady()
    }

    /**
     * The candidate's content is never read; any candidate counts, and the connection is reported
     * without the connectivity checks WebRTC performs.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remote == null) return false
        remoteCandidates++
        connectIfReady()
        return true
    }

    fun close() = change(IceConnectionState.CLOSED)

    private fun connectIfReady() {
        if (local != null && remote != null && remoteCandidates > 0 && state == IceConnectionState.NEW) {
            change(IceConnectionState.CHECKING)
            change(IceConnectionState.CONNECTED)
        }
    }

    private fun change(newState: IceConnectionState) {
        if (state == newState || state == IceConnectionState.CLOSED) return
        state = newState
        observer.onIceConnectionChange(newState)
    }

    private fun sdp(setup: String) = "v=0\r\no=- $sessionId 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
        "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=setup:$setup\r\n" +
        "a=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n"
}
