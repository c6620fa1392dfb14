/*
 * Stores and reads the data behind admin and employee login, employee and admin profiles, office
 * settings, announcements, work assignments, daily attendance and holidays in a Firebase Realtime
 * Database. Each method works on one of the top-level nodes held in the reference fields and
 * awaits the Firebase task inside a coroutine, so the suspend methods must be called from a
 * coroutine. The suspend methods catch exceptions: writes return EmployeeResult.Error with the
 * exception text, and reads fall back to null, an empty collection or false. New passwords are
 * hashed with PasswordHasher before they are written, and login checks them with the same helper.
 * Two methods return Flows that stay attached to the work assignments node until their collector
 * stops.
 */
package com.alpha.development.data.repository

import android.content.Context
import android.util.Log
import com.alpha.development.data.model.Admin
import com.alpha.development.data.model.Announcement
import com.alpha.development.data.model.Attendance
import com.alpha.development.data.model.Employee
import com.alpha.development.data.model.Office
import com.alpha.development.data.model.WorkAssignment
import com.alpha.development.util.PasswordHasher
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Holds no state of its own beyond the database handle and node references, so separate instances
 * read and write the same nodes.
 */
@Suppress("unused")
class FirebaseAuthRepository {

    companion object {
        /**
         * Each call builds a new repository and does not read the context argument.
         */
        fun getInstance(context: Context): FirebaseAuthRepository = FirebaseAuthRepository()
    }

    /**
     * FirebaseDatabase.getInstance() gives the app's default database, so every instance shares
     * that connection.
     */
    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()

    private val adminsRef: DatabaseReference = database.getReference("admins")
    private val employeesRef: DatabaseReference = database.getReference("employees")
    private val usersRef: DatabaseReference = database.getReference("users")
    private val officeRef: DatabaseReference = database.getReference("office")
    private val announcementsRef: DatabaseReference = database.getReference("announcements")
    /**
     * Unlike the other node references, this one is internal, so other code in the same module can
     * query work assignments directly.
     */
    internal val workAssignmentsRef: DatabaseReference = database.getReference("workAssignments")
    private val attendanceRef: DatabaseReference = database.getReference("attendance")
    private val holidaysRef: DatabaseReference = database.getReference("holidays")

    /**
     * The signed-in user as the login methods return it: uid is the adminId or the employeeId, and
     * role is the stored admin role, "admin" if that is empty, or the fixed value "Employee".
     */
    data class AppUser(
        val uid: String,
        val name: String,
        val role: String,
        val email: String = "",
        val designation: String = "",
        val photoUrl: String = ""
    )

    /**
     * Result of a login attempt: Success carries the user, Error carries a message to show.
     */
    sealed class AuthResult {
        data class Success(val user: AppUser) : AuthResult()
        data class Error(val message: String) : AuthResult()
    }

    /**
     * Despite its name, every write method in this class returns this type, for offices,
     * announcements, work, attendance and holidays as well as employees.
     */
    sealed class EmployeeResult {
        data class Success(val message: String) : EmployeeResult()
        data class Error(val message: String) : EmployeeResult()
    }

    suspend fun loginAdmin(username: String, password: String): AuthResult {
        return try {
            // Only the records with this username are read, never the whole table.
            val snapshot = adminsRef.orderByChild("username").equalTo(username).get().await()
            // The username is compared again after the query, and PasswordHasher.verify is given
            // the plain password first and the stored value second; the first record that passes
            // both checks wins.
            val admin = snapshot.children
                .mapNotNull { it.getValue(Admin::class.java) }
                .firstOrNull { it.username == username && PasswordHasher.verify(password, it.password) }
            
            if (admin != null) {
                AuthResult.Success(
                    AppUser(
                        uid = admin.adminId,
                        name = admin.username,
                        role = admin.role.ifEmpty { "admin" },
                        email = ""
                    )
                )
            } else {
                AuthResult.Error("Invalid admin credentials")
            }
        } catch (e: Exception) {
            // A failed query or a record that cannot be mapped to Admin ends up here, so the
            // caller only sees the exception text.
            AuthResult.Error(e.message ?: "Unknown error")
        }
    }

    suspend fun loginEmployee(username: String, password: String): AuthResult {
        return try {
            // Same indexed lookup as the admin login, run against the employees node.
            val snapshot = employeesRef.orderByChild("username").equalTo(username).get().await()
            val employee = snapshot.children
                .mapNotNull { it.getValue(Employee::class.java) }
                .firstOrNull { it.username == username && PasswordHasher.verify(password, it.password) }
            
            if (employee != null) {
                // Unlike an admin login, this fills the email, designation and photo fields from
                // the employee record and sets role to "Employee".
                AuthResult.Success(
                    AppUser(
                        uid = employee.employeeId,
                        name = employee.fullName,
                        role = "Employee",
                        email = employee.email,
                        designation = employee.designation,
                        photoUrl = employee.profileImage
                    )
                )
            } else {
                AuthResult.Error("Invalid employee credentials")
            }
        } catch (e: Exception) {
            AuthResult.Error(e.message ?: "Unknown error")
        }
    }

    suspend fun login(username: String, password: String): AuthResult {
        // Admins are tried first. If a username exists in both nodes and the password matches
        // both, the admin login wins. If the admin lookup fails or throws, the employee lookup
        // still runs.
        val adminResult = loginAdmin(username, password)
        if (adminResult is AuthResult.Success) return adminResult
        
        val employeeResult = loginEmployee(username, password)
        if (employeeResult is AuthResult.Success) return employeeResult
        
        // The specific messages from both attempts are dropped, so the caller cannot tell an
        // unknown user from a wrong password or a network failure.
        return AuthResult.Error("Invalid credentials")
    }

    fun getCurrentUser(): String? {
        return null
    }

    fun getStoredUserId(context: Context): String? {
        // Reads the "uid" string from the private "user_prefs" preferences and returns null if it
        // was never stored. Nothing in this class writes that key.
        return context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("uid", null)
    }

    fun logout() {
    }

    suspend fun fetchEmployees(): List<Employee> {
        return try {
            // Reads the whole employees node. Children that cannot be mapped to Employee are
            // skipped, and any failure gives an empty list.
            val snapshot = employeesRef.get().await()
            snapshot.children.mapNotNull { it.getValue(Employee::class.java) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun fetchEmployee(employeeId: String): Employee? {
        return try {
            // Employee records are keyed by their employeeId, as createEmployee arranges, so this
            // is a direct child read. A missing node gives null.
            val snapshot = employeesRef.child(employeeId).get().await()
            snapshot.getValue(Employee::class.java)
        } catch (_: Exception) {
            null
        }
    }

    /** Resolve employee by employeeId, accountId, or username. */
    suspend fun findEmployeeByIdentifier(identifier: String): Employee? {
        // A blank or empty identifier returns null without touching the database.
        if (identifier.isBlank()) return null
        // For example, " Alice " becomes "alice", which still matches a username stored as "ALICE"
        // because every comparison below ignores case.
        val needle = identifier.trim().lowercase()
        return try {
            val snapshot = employeesRef.get().await()
            // Reads every employee and keeps the first match in snapshot order, checking
            // accountId, then employeeId, then username. Two employees sharing one of these values
            // give only the first.
            snapshot.children.mapNotNull { it.getValue(Employee::class.java) }.firstOrNull { employee ->
                employee.accountId.equals(needle, ignoreCase = true) ||
                    employee.employeeId.equals(needle, ignoreCase = true) ||
                    employee.username.equals(needle, ignoreCase = true)
            }
        } catch (_: Exception) {
            null
        }
    }

    suspend fun createEmployee(
        username: String,
        password: String,
        fullName: String,
        email: String,
        phone: String,
        department: String,
        address: String = "",
        profileImage: String = "",
        accountId: String = "",
        role: String = "employee"
    ): EmployeeResult {
        return try {
            // push() creates a new, unique child key on the client before anything is written.
            val newEmployeeRef = employeesRef.push()
            // The pushed key is both the node name and the employeeId field, which lets
            // fetchEmployee and the update methods reach the record with child(employeeId).
            val employeeId = newEmployeeRef.key ?: return EmployeeResult.Error("Failed to generate ID")
            val employee = Employee(
                employeeId = employeeId,
                accountId = accountId,
                username = username,
                password = PasswordHasher.hash(password),
                fullName = fullName,
                email = email,
                phone = phone,
                department = department,
                address = address,
                profileImage = profileImage,
                role = role,
                createdAt = System.currentTimeMillis().toString()
            )
            // Nothing checks that the username is free. Logins then take the first stored record
            // that matches both username and password.
            newEmployeeRef.setValue(employee).await()
            EmployeeResult.Success("Employee created successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun updateEmployee(employee: Employee): EmployeeResult {
        return try {
            // A password left as stored is already hashed; a changed one is hashed here.
            val stored = employeesRef.child(employee.employeeId).child("password").get().await().getValue(String::class.java)
            // If no password is stored yet, stored is null, so the incoming password always
            // differs and is hashed.
            val record = if (employee.password == stored) employee else employee.copy(password = PasswordHasher.hash(employee.password))
            // setValue replaces the whole node with the fields of record, so the caller must pass
            // a complete Employee, usually one obtained from fetchEmployee.
            employeesRef.child(employee.employeeId).setValue(record).await()
            EmployeeResult.Success("Employee updated successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun deleteEmployee(employeeId: String): EmployeeResult {
        return try {
            // Removes only the employee node. Attendance and work assignments stored under this
            // employeeId stay in place.
            employeesRef.child(employeeId).removeValue().await()
            EmployeeResult.Success("Employee deleted successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun saveOffice(office: Office): EmployeeResult {
        return try {
            // The office settings are a single node that is overwritten on each save.
            officeRef.setValue(office).await()
            EmployeeResult.Success("Office settings saved successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun fetchOffice(): Office? {
        return try {
            // Gives null when no office has been saved yet, as well as on any failure.
            val snapshot = officeRef.get().await()
            snapshot.getValue(Office::class.java)
        } catch (_: Exception) {
            null
        }
    }

    suspend fun createAnnouncement(title: String, message: String, createdBy: String, priority: String = "normal"): EmployeeResult {
        return try {
            val newRef = announcementsRef.push()
            val id = newRef.key ?: return EmployeeResult.Error("Failed to generate ID")
            // The Announcement constructor is called with positional arguments in the order id,
            // title, message, author, creation time in milliseconds, priority.
            val announcement = Announcement(id, title, message, createdBy, System.currentTimeMillis(), priority)
            newRef.setValue(announcement).await()
            EmployeeResult.Success("Announcement created successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun deleteAnnouncement(announcementId: String): EmployeeResult {
        return try {
            announcementsRef.child(announcementId).removeValue().await()
            EmployeeResult.Success("Announcement deleted successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun fetchAnnouncements(): List<Announcement> {
        return try {
            val snapshot = announcementsRef.get().await()
            // Newest first, ordered by the creation time in milliseconds.
            snapshot.children.mapNotNull { it.getValue(Announcement::class.java) }
                .sortedByDescending { it.createdAt }
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun createWorkAssignment(
        title: String,
        description: String,
        employeeId: String,
        assignedToName: String,
        assignedBy: String,
        assignedById: String,
        priority: String = "normal",
        dueDate: String = ""
    ): EmployeeResult {
        return try {
            // As with employees, the pushed key becomes both the node name and workId, which the
            // status methods rely on to find the record.
            val newRef = workAssignmentsRef.push()
            val id = newRef.key ?: return EmployeeResult.Error("Failed to generate ID")
            val work = WorkAssignment(
                workId = id,
                title = title,
                description = description,
                employeeId = employeeId,
                assignedToName = assignedToName,
                assignedBy = assignedBy,
                assignedById = assignedById,
                status = "pending",
                priority = priority,
                dueDate = dueDate,
                createdAt = System.currentTimeMillis()
            )
            newRef.setValue(work).await()
            EmployeeResult.Success("Work assigned successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun updateWorkStatus(workId: String, status: String): EmployeeResult {
        return try {
            // These are two separate writes. If the completedAt write throws, the new status is
            // already saved and Error is still returned.
            workAssignmentsRef.child(workId).child("status").setValue(status).await()
            if (status == "completed") {
                workAssignmentsRef.child(workId).child("completedAt").setValue(System.currentTimeMillis()).await()
            }
            EmployeeResult.Success("Work status updated successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun completeWork(workId: String, completionMessage: String): EmployeeResult {
        return try {
            // The four fields go out in one updateChildren call, so they are written together.
            // acknowledged is reset to false so the completion waits for acknowledgeWork.
            val updates = mapOf<String, Any>(
                "status" to "completed",
                "completedAt" to System.currentTimeMillis(),
                "completionMessage" to completionMessage,
                "acknowledged" to false
            )
            // updateChildren keeps the other fields of the assignment. A workId with no node gets
            // a new node holding only these fields.
            workAssignmentsRef.child(workId).updateChildren(updates).await()
            EmployeeResult.Success("Work marked as completed")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun acknowledgeWork(workId: String, acknowledgeMessage: String): EmployeeResult {
        return try {
            // Sets acknowledged to true and records its time and message in the same single
            // update. The earlier completion fields are left as they were.
            val updates = mapOf<String, Any>(
                "status" to "acknowledged",
                "acknowledged" to true,
                "acknowledgedAt" to System.currentTimeMillis(),
                "acknowledgeMessage" to acknowledgeMessage
            )
            workAssignmentsRef.child(workId).updateChildren(updates).await()
            EmployeeResult.Success("Work acknowledged")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun fetchWorkAssignmentsForEmployee(employeeId: String): List<WorkAssignment> {
        return try {
            // Reads every assignment and filters by employeeId on the client, so the cost grows
            // with the total number of assignments, not just this employee's.
            val snapshot = workAssignmentsRef.get().await()
            snapshot.children.mapNotNull { it.getValue(WorkAssignment::class.java) }
                .filter { it.employeeId == employeeId }
                .sortedByDescending { it.createdAt }
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun fetchAllWorkAssignments(): List<WorkAssignment> {
        return try {
            val snapshot = workAssignmentsRef.get().await()
            snapshot.children.mapNotNull { it.getValue(WorkAssignment::class.java) }
                .sortedByDescending { it.createdAt }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Emits the filtered, newest-first list once when the listener attaches and again after every
     * change anywhere under workAssignments.
     */
    fun observeWorkAssignmentsForEmployee(employeeId: String): Flow<List<WorkAssignment>> = callbackFlow {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val assignments = snapshot.children
                    .mapNotNull { it.getValue(WorkAssignment::class.java) }
                    .filter { it.employeeId == employeeId }
                    .sortedByDescending { it.createdAt }
                // trySend does not suspend inside the Firebase callback, and its result is
                // ignored.
                trySend(assignments)
            }

            override fun onCancelled(error: DatabaseError) {
                // A cancelled listener, for example one denied by database rules, ends the flow
                // with this exception for the collector to handle.
                close(error.toException())
            }
        }
        workAssignmentsRef.addValueEventListener(listener)
        // awaitClose keeps the flow open and detaches the listener when the collector cancels. A
        // callbackFlow that finishes without it fails at runtime.
        awaitClose { workAssignmentsRef.removeEventListener(listener) }
    }

    /**
     * Same as the per-employee flow but without the employeeId filter.
     */
    fun observeAllWorkAssignments(): Flow<List<WorkAssignment>> = callbackFlow {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val assignments = snapshot.children
                    .mapNotNull { it.getValue(WorkAssignment::class.java) }
                    .sortedByDescending { it.createdAt }
                trySend(assignments)
            }

            override fun onCancelled(error: DatabaseError) {
                close(error.toException())
            }
        }
        workAssignmentsRef.addValueEventListener(listener)
        awaitClose { workAssignmentsRef.removeEventListener(listener) }
    }

    suspend fun updateEmployeeProfile(
        employeeId: String,
        fullName: String,
        email: String,
        phone: String,
        address: String
    ): EmployeeResult {
        return try {
            // Four separate writes in order. A failure part way leaves the earlier fields changed
            // while Error is returned. updateAdminProfile writes its fields in one call instead.
            employeesRef.child(employeeId).child("fullName").setValue(fullName).await()
            employeesRef.child(employeeId).child("email").setValue(email).await()
            employeesRef.child(employeeId).child("phone").setValue(phone).await()
            employeesRef.child(employeeId).child("address").setValue(address).await()
            EmployeeResult.Success("Profile updated successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun updateEmployeePassword(employeeId: String, newPassword: String): EmployeeResult {
        return try {
            // The new password is hashed before it is written, so loginEmployee can verify it.
            employeesRef.child(employeeId).child("password").setValue(PasswordHasher.hash(newPassword)).await()
            EmployeeResult.Success("Password updated successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun updateEmployeePhoto(employeeId: String, profileImage: String): EmployeeResult {
        return try {
            employeesRef.child(employeeId).child("profileImage").setValue(profileImage).await()
            EmployeeResult.Success("Profile photo updated")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }
    
    suspend fun updateEmployeeFcmToken(employeeId: String, fcmToken: String): EmployeeResult {
        return try {
            // Writes only the fcmToken child, leaving the rest of the employee record untouched.
            employeesRef.child(employeeId).child("fcmToken").setValue(fcmToken).await()
            EmployeeResult.Success("FCM token updated successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }
    
    suspend fun updateAdminFcmToken(adminId: String, fcmToken: String): EmployeeResult {
        return try {
            // Logs under the "FCM" tag before and after the write, and logs the error text on
            // failure.
            Log.d("FCM", "Updating admin FCM token for adminId: $adminId")
            adminsRef.child(adminId).child("fcmToken").setValue(fcmToken).await()
            Log.d("FCM", "Admin FCM token updated successfully")
            EmployeeResult.Success("Admin FCM token updated successfully")
        } catch (e: Exception) {
            Log.e("FCM", "Error updating admin FCM token: ${e.message}")
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun updateAdminPassword(adminId: String, newPassword: String): EmployeeResult {
        return try {
            // Hashed the same way as employee passwords, so loginAdmin's check still works.
            adminsRef.child(adminId).child("password").setValue(PasswordHasher.hash(newPassword)).await()
            EmployeeResult.Success("Password updated successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    /** The admin's own node read for its profile fields, which share the employee record's names. */
    suspend fun fetchAdminProfile(adminId: String): Employee? {
        return try {
            // Gives null when the admin node is missing or the read fails.
            adminsRef.child(adminId).get().await().getValue(Employee::class.java)
        } catch (_: Exception) {
            null
        }
    }

    suspend fun updateAdminProfile(adminId: String, fullName: String, email: String, phone: String, address: String): EmployeeResult {
        return try {
            // All four profile fields are written in one updateChildren call, and the admin's
            // other children are kept.
            adminsRef.child(adminId).updateChildren(mapOf("fullName" to fullName, "email" to email, "phone" to phone, "address" to address)).await()
            EmployeeResult.Success("Profile updated successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun updateAdminPhoto(adminId: String, profileImage: String): EmployeeResult {
        return try {
            adminsRef.child(adminId).child("profileImage").setValue(profileImage).await()
            EmployeeResult.Success("Profile photo updated")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun updateBiometricSettings(employeeId: String, faceEnabled: Boolean, fingerprintEnabled: Boolean, biometricRequired: Boolean): EmployeeResult {
        return try {
            // Three separate writes, one per flag. A failure part way leaves the earlier flags
            // changed.
            employeesRef.child(employeeId).child("faceEnabled").setValue(faceEnabled).await()
            employeesRef.child(employeeId).child("fingerprintEnabled").setValue(fingerprintEnabled).await()
            employeesRef.child(employeeId).child("biometricRequired").setValue(biometricRequired).await()
            EmployeeResult.Success("Biometric settings updated successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    /**
     * The Triple is ordered face, fingerprint, required. A missing record or any failure gives all
     * three as false.
     */
    suspend fun getBiometricSettings(employeeId: String): Triple<Boolean, Boolean, Boolean> {
        return try {
            val snapshot = employeesRef.child(employeeId).get().await()
            val employee = snapshot.getValue(Employee::class.java)
            Triple(
                employee?.faceEnabled ?: false,
                employee?.fingerprintEnabled ?: false,
                employee?.biometricRequired ?: false
            )
        } catch (e: Exception) {
            Triple(false, false, false)
        }
    }

    suspend fun checkIn(
        employeeId: String,
        employeeName: String,
        date: String,
        checkInTime: String,
        isLate: Boolean,
        location: String
    ): EmployeeResult {
        return try {
            val now = System.currentTimeMillis()
            // attendanceId joins the two keys, so employee "emp42" gets "emp42_" followed by the
            // date string. checkOutAt of 0 and an empty checkOutTime mean the employee has not
            // checked out yet.
            val record = Attendance(
                attendanceId = employeeId + "_" + date,
                employeeId = employeeId,
                employeeName = employeeName,
                date = date,
                checkInTime = checkInTime,
                checkOutTime = "",
                isLate = isLate,
                status = "checked_in",
                location = location,
                checkInAt = now,
                checkOutAt = 0L
            )
            // Records live at attendance/employeeId/date, one per employee per day. setValue
            // replaces any record already there, so checking in again the same day starts that day
            // over and clears its check-out.
            attendanceRef.child(employeeId).child(date).setValue(record).await()
            EmployeeResult.Success("Checked in successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun checkOut(
        employeeId: String,
        date: String,
        checkOutTime: String
    ): EmployeeResult {
        return try {
            // Points at the same per-day path checkIn writes.
            val ref = attendanceRef.child(employeeId).child(date)
            val updates = mapOf<String, Any>(
                "checkOutTime" to checkOutTime,
                "checkOutAt" to System.currentTimeMillis(),
                "status" to "checked_out"
            )
            // Updates only the three check-out fields and keeps the check-in data. Without an
            // earlier check-in this creates a node holding only these fields.
            ref.updateChildren(updates).await()
            EmployeeResult.Success("Checked out successfully")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun fetchAttendanceForDate(employeeId: String, date: String): Attendance? {
        return try {
            // A direct read of one day. It gives null when the employee has no record that day.
            val snapshot = attendanceRef.child(employeeId).child(date).get().await()
            snapshot.getValue(Attendance::class.java)
        } catch (_: Exception) {
            null
        }
    }

    suspend fun fetchAttendanceForAllByDate(date: String): List<Attendance> {
        return try {
            // Reads the whole attendance tree, then takes the child for the date under each
            // employee. Employees with no record that day give null and are dropped.
            val snapshot = attendanceRef.get().await()
            snapshot.children.mapNotNull { it.child(date).getValue(Attendance::class.java) }
                .sortedBy { it.checkInAt }
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun fetchAttendanceHistory(employeeId: String): List<Attendance> {
        return try {
            val snapshot = attendanceRef.child(employeeId).get().await()
            snapshot.children.mapNotNull { it.getValue(Attendance::class.java) }
                .sortedByDescending { it.date }
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun setHoliday(date: String, name: String): EmployeeResult {
        return try {
            // The date string is the key, so setting the same date again replaces its name. A
            // blank name is stored as "Holiday".
            holidaysRef.child(date).setValue(name.ifBlank { "Holiday" }).await()
            EmployeeResult.Success("Holiday set")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun removeHoliday(date: String): EmployeeResult {
        return try {
            holidaysRef.child(date).removeValue().await()
            EmployeeResult.Success("Holiday removed")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }

    suspend fun fetchHolidays(): Map<String, String> {
        return try {
            val snapshot = holidaysRef.get().await()
            // Builds a map from date key to holiday name. A stored value that is not a string
            // falls back to "Holiday".
            snapshot.children.mapNotNull { child ->
                val key = child.key ?: return@mapNotNull null
                key to (child.getValue(String::class.java) ?: "Holiday")
            }.toMap()
        } catch (_: Exception) {
            emptyMap()
        }
    }

    suspend fun isHoliday(date: String): Boolean {
        return try {
            // Only checks whether the node exists, so any stored value counts as a holiday. A
            // failed read counts as no holiday.
            holidaysRef.child(date).get().await().exists()
        } catch (_: Exception) {
            false
        }
    }

    /** Admin marks presence; removing attendance marks absent (no row). */
    suspend fun markAttendanceManually(
        employeeId: String,
        employeeName: String,
        date: String,
        present: Boolean,
        adminName: String
    ): EmployeeResult {
        return try {
            if (present) {
                // The manual record uses "--:--" as the check-in time, is never marked late, and
                // names the admin in the location field.
                val record = Attendance(
                    attendanceId = employeeId + "_" + date,
                    employeeId = employeeId,
                    employeeName = employeeName,
                    date = date,
                    checkInTime = "--:--",
                    checkOutTime = "",
                    isLate = false,
                    status = "present_manual",
                    location = "Marked by $adminName",
                    checkInAt = System.currentTimeMillis(),
                    checkOutAt = 0L
                )
                // Overwrites any check-in the employee made that day, so their real times are
                // lost.
                attendanceRef.child(employeeId).child(date).setValue(record).await()
            } else {
                attendanceRef.child(employeeId).child(date).removeValue().await()
            }
            // The message is picked by the same flag that chose between writing and removing the
            // record.
            EmployeeResult.Success(if (present) "Marked present" else "Marked absent")
        } catch (e: Exception) {
            EmployeeResult.Error("Error: ${e.message}")
        }
    }
}
