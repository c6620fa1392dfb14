package com.alpha.development.data.repository

import com.alpha.development.data.model.ChatGroup
import com.alpha.development.data.model.ChatMember
import com.alpha.development.data.model.ChatMessage
import com.alpha.development.data.model.Employee
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Group chat in the Realtime Database: groups at /groups/{groupId} (ChatGroup, with its members
 * and last message) and messages at /messages/{groupId}/{messageId} (ChatMessage). Media goes to
 * the backend (uploadMediaRequest) and travels in a message as its URL.
 */
class ChatRepository {

    companion object {
        fun getInstance(): ChatRepository = ChatRepository()
    }

    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    internal val groupsRef: DatabaseReference = database.getReference("groups")
    private val messagesRef: DatabaseReference = database.getReference("messages")
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** The groups the user is a member of, newest activity first. */
    fun observeUserGroups(userId: String): Flow<List<ChatGroup>> = callbackFlow {
        val listener = UserGroupsListener(userId, this)
        groupsRef.addValueEventListener(listener)
        awaitClose(GroupsListenerRemover(this@ChatRepository, listener))
    }

    /** The group's messages, oldest first. */
    fun observeGroupMessages(groupId: String): Flow<List<ChatMessage>> = callbackFlow {
        val query = messagesRef.child(groupId).orderByChild("timestamp")
        val listener = GroupMessagesListener(this)
        query.addValueEventListener(listener)
        awaitClose(GroupMessagesListenerRemover(query, listener))
    }

    fun observeGroup(groupId: String): Flow<ChatGroup?> = callbackFlow {
        val ref = groupsRef.child(groupId)
        val listener = ObserveGroupListener(this)
        ref.addValueEventListener(listener)
        awaitClose(ObserveGroupListenerRemover(ref, listener))
    }

    suspend fun fetchGroup(groupId: String): ChatGroup? = try {
        groupsRef.child(groupId).get().await().getValue(ChatGroup::class.java)
    } catch (_: Exception) { null }

    /** Stores the message under its push key with the current time and makes it the group's lastMessage. */
    suspend fun sendMessage(
        groupId: String,
        senderId: String,
        senderName: String,
        text: String,
        type: String = "text",
        mediaUrl: String = "",
        mediaDurationMs: Long = 0L,
        senderPhotoUrl: String = "",
        replyTo: String? = null
    ): Result<ChatMessage> = try {
        val ref = messagesRef.child(groupId).push()
        val message = ChatMessage(
            messageId = ref.key ?: throw Exception("Failed to generate ID"),
            groupId = groupId, senderId = senderId, senderName = senderName,
            senderPhotoUrl = senderPhotoUrl, text = text, timestamp = System.currentTimeMillis(),
            type = type, mediaUrl = mediaUrl, mediaDurationMs = mediaDurationMs, replyTo = replyTo
        )
        ref.setValue(message).await()
        groupsRef.child(groupId).child("lastMessage").setValue(message).await()
        Result.success(message)
    } catch (e: Exception) { Result.failure(e) }

    /** Uploads off the main thread; the result is the URL the backend serves the file at. */
    suspend fun uploadMedia(fileName: String, bytes: ByteArray, mimeType: String): Result<String> =
        withContext(Dispatchers.IO) { uploadMediaRequest(fileName, bytes, mimeType) }

    /** Adds an employee as a member, named as on their employee record. */
    suspend fun addMemberToGroup(groupId: String, userId: String): Result<Unit> = try {
        val employee = database.getReference("employees").child(userId).get().await().getValue(Employee::class.java)
        val member = ChatMember(userId, employee?.let { it.fullName.ifBlank { it.username } } ?: "", joinedAt = System.currentTimeMillis())
        groupsRef.child(groupId).child("members").child(userId).setValue(member).await()
        updateMemberCount(groupId)
    } catch (e: Exception) { Result.failure(e) }

    suspend fun removeMemberFromGroup(groupId: String, userId: String): Result<Unit> = try {
        groupsRef.child(groupId).child("members").child(userId).removeValue().await()
        updateMemberCount(groupId)
    } catch (e: Exception) { Result.failure(e) }

    private suspend fun updateMemberCount(groupId: String): Result<Unit> {
        groupsRef.child(groupId).child("memberCount").setValue(fetchGroup(groupId)?.members?.size ?: 0).await()
        return Result.success(Unit)
    }

    suspend fun renameGroup(groupId: String, newName: String): Result<Unit> = try {
        groupsRef.child(groupId).child("name").setValue(newName).await()
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }

    /** Writes readBy/{userId} = the time the user read it. */
    suspend fun markMessageAsRead(groupId: String, messageId: String, userId: String) {
        try {
            messagesRef.child(groupId).child(messageId).child("readBy").child(userId)
                .setValue(System.currentTimeMillis()).await()
        } catch (_: Exception) {}
    }
}
