package com.alpha.development.data.repository

import com.alpha.development.data.model.Admin
import com.alpha.development.data.model.ChatGroup
import com.alpha.development.data.model.ChatMember
import com.alpha.development.data.model.Employee
import com.alpha.development.util.PasswordHasher
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Ghost admin tools (users, admins, chat groups, custom tones) and support messages. Every call
 * returns a Result whose failure carries the reason.
 */
class GhostAdminRepository {

    internal val client = OkHttpClient()

    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    private val employeesRef: DatabaseReference = database.getReference("employees")
    private val adminsRef: DatabaseReference = database.getReference("admins")
    private val supportTicketsRef: DatabaseReference = database.getReference("supportTickets")
    private val groupsRef: DatabaseReference get() = ChatRepository.getInstance().groupsRef

    /** Stores the message under supportTickets/{push id}, status "open". */
    suspend fun submitSupportTicket(
        userId: String,
        userName: String,
        userEmail: String,
        subject: String,
        message: String,
    ): Result<Unit> = runCatching {
        require(subject.isNotBlank() && message.isNotBlank()) { "Subject and message are required" }
        val ref = supportTicketsRef.push()
        ref.setValue(
            mapOf(
                "ticketId" to ref.key, "userId" to userId, "userName" to userName, "userEmail" to userEmail,
                "subject" to subject, "message" to message, "status" to "open",
                "createdAt" to System.currentTimeMillis(),
            )
        ).await()
    }

    /** Creates employees/{employeeId}; the employee ID is also the login username. */
    suspend fun createUser(employeeId: String, fullName: String, email: String, password: String): Result<Unit> =
        runCatching {
            val id = employeeId.trim()
            require(id.isNotEmpty() && fullName.isNotBlank() && password.isNotBlank()) {
                "Employee ID, name and password are required"
            }
            check(!employeesRef.child(id).get().await().exists()) { "Employee ID $id already exists" }
            employeesRef.child(id).setValue(
                Employee(
                    employeeId = id, username = id, password = PasswordHasher.hash(password), fullName = fullName.trim(),
                    email = email.trim(), createdAt = System.currentTimeMillis().toString(),
                )
            ).await()
        }

    /** Sets (or lifts) the suspended flag on an existing employee. */
    suspend fun setUserSuspended(employeeId: String, suspended: Boolean): Result<Unit> =
        setFlag(employeesRef, employeeId.trim(), "suspended", suspended)

    suspend fun fetchAdmins(): List<Admin> =
        runCatching { adminsRef.get().await().children.mapNotNull { it.getValue(Admin::class.java) } }
            .getOrDefault(emptyList())

    suspend fun createAdmin(username: String, password: String): Result<Unit> = runCatching {
        require(username.isNotBlank() && password.isNotBlank()) { "Username and password are required" }
        check(fetchAdmins().none { it.username == username.trim() }) { "Username ${username.trim()} is taken" }
        val ref = adminsRef.push()
        val id = ref.key ?: error("Failed to generate ID")
        ref.setValue(
            Admin(adminId = id, username = username.trim(), password = PasswordHasher.hash(password),
                createdAt = System.currentTimeMillis().toString())
        ).await()
    }

    /** Changes the username and/or password; a blank field is left as it is. */
    suspend fun updateAdmin(adminId: String, username: String, password: String): Result<Unit> = runCatching {
        requireAdmin(adminId)
        val updates = mutableMapOf<String, Any>()
        if (username.isNotBlank()) updates["username"] = username.trim()
        if (password.isNotBlank()) updates["password"] = PasswordHasher.hash(password)
        require(updates.isNotEmpty()) { "Nothing to change" }
        adminsRef.child(adminId).updateChildren(updates).await()
    }

    suspend fun deleteAdmin(adminId: String): Result<Unit> = runCatching {
        requireAdmin(adminId)
        adminsRef.child(adminId).removeValue().await()
    }

    suspend fun setAdminSuspended(adminId: String, suspended: Boolean): Result<Unit> =
        setFlag(adminsRef, adminId, "suspended", suspended)

    suspend fun fetchChatGroups(): List<ChatGroup> =
        runCatching { groupsRef.get().await().children.mapNotNull { it.getValue(ChatGroup::class.java) } }
            .getOrDefault(emptyList())

    /** Creates groups/{push id} with the creator as its only member (role "admin"). */
    suspend fun createChatGroup(name: String, createdBy: String): Result<Unit> = runCatching {
        require(name.isNotBlank()) { "Group name is required" }
        val ref = groupsRef.push()
        val id = ref.key ?: error("Failed to generate ID")
        val now = System.currentTimeMillis()
        ref.setValue(
            ChatGroup(
                groupId = id, name = name.trim(), createdBy = createdBy, createdAt = now,
                members = mapOf(createdBy to ChatMember(userId = createdBy, role = "admin", joinedAt = now)),
                memberCount = 1,
            )
        ).await()
    }

    suspend fun deleteChatGroup(groupId: String): Result<Unit> = runCatching {
        groupsRef.child(groupId).removeValue().await()
    }

    /** Sends the tone to the backend (POST upload-tone) and returns the URL it is served from. */
    suspend fun uploadTone(audioBytes: ByteArray, adminId: String, toneName: String, duration: Int): Result<String> =
        withContext(Dispatchers.IO) { uploadToneRequest(audioBytes, adminId, toneName, duration) }

    private suspend fun requireAdmin(adminId: String) {
        require(adminId.isNotBlank()) { "Choose an admin" }
        check(adminsRef.child(adminId).get().await().exists()) { "Admin $adminId not found" }
    }

    private suspend fun setFlag(ref: DatabaseReference, id: String, flag: String, value: Boolean): Result<Unit> =
        runCatching {
            require(id.isNotEmpty()) { "An ID is required" }
            check(ref.child(id).get().await().exists()) { "$id not found" }
            ref.child(id).child(flag).setValue(value).await()
        }
}
