/*
 * Runs the admin Users page. It loads the employee list from FirebaseAuthRepository once, shows it
 * through AdminUsersScreen, and overlays four dialogs whose visibility depends on boolean state
 * held here. selectedEmployee is shared between these dialogs: the role dialog seeds a new draft,
 * list selection or the QR scanner fills it for the profile view, and the profile view passes it
 * on to the edit dialog. Create, update and delete run on the composition's coroutine scope and,
 * on a Success result, reload the list and close the edit sheet. Camera permission is checked or
 * requested before the scanner opens.
 */
package com.alpha.development.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.alpha.development.data.model.Employee
import com.alpha.development.data.repository.FirebaseAuthRepository
import com.alpha.development.ui.theme.AuroraLightPink
import java.util.UUID
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsersScreen(
    onNavigateBack: () -> Unit = {},
    onTabChange: (AdminTab) -> Unit = {}
) {
    // Local copy of the active tab; it starts at USERS and changes together with each call to the
    // onTabChange callback.
    var selectedTab by remember { mutableStateOf(AdminTab.USERS) }
    var showProfileView by remember { mutableStateOf(false) }
    // Shared by the profile, edit and delete paths. It is set when a row is chosen, a QR code
    // matches or a role is picked for a new draft, and cleared when the profile or edit dialog
    // closes.
    var selectedEmployee by remember { mutableStateOf<Employee?>(null) }
    var qrScannerOpen by remember { mutableStateOf(false) }
    var cameraPermissionGranted by remember { mutableStateOf(false) }

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // remember keeps one repository reference for the life of this composition instead of calling
    // getInstance on every recomposition.
    val repository = remember { FirebaseAuthRepository.getInstance(context) }

    var isEditSheetOpen by remember { mutableStateOf(false) }
    var isRoleSheetOpen by remember { mutableStateOf(false) }
    // On grant the scanner opens straight away; on denial only the flag is cleared and no dialog
    // appears.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            cameraPermissionGranted = granted
            if (granted) {
                qrScannerOpen = true
            }
        }
    )

    var employees by remember { mutableStateOf<List<Employee>>(emptyList()) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition and not on
    // recomposition; until it returns, the list is empty.
    LaunchedEffect(key1 = Unit) {
        employees = repository.fetchEmployees()
    }

    // Each handler lambda is built once inside remember. The state variables it touches are read
    // when it runs, but the callbacks passed into this function are the ones from the first
    // composition.
    val navigateBackHandler by remember { derivedStateOf { { onNavigateBack() } } }
    val setActiveTabHandler by remember { derivedStateOf { { tab: AdminTab -> selectedTab = tab; onTabChange(tab) } } }
    // Null drafts are ignored; the trailing Unit makes the lambda return Unit whichever branch
    // runs.
    val createEmployeeHandler by remember {
        derivedStateOf {
            { newEmployee: Employee? ->
                if (newEmployee != null) {
                    // Stored through createEmployee; on success the list is reloaded, sorted by
                    // fullName, and the sheet closes.
                    coroutineScope.launch {
                        val e = newEmployee
                        val result = repository.createEmployee(e.username, e.password, e.fullName, e.email, e.phone,
                            e.department, e.address, e.profileImage, e.accountId, e.role)
                        if (result is FirebaseAuthRepository.EmployeeResult.Success) {
                            employees = repository.fetchEmployees().sortedBy { it.fullName }
                            isEditSheetOpen = false
                        }
                    }
                }
                Unit
            }
        }
    }

    // Unlike create, the reload here keeps the repository's order rather than sorting by fullName.
    // On a non-Success result the sheet stays open and the list is unchanged.
    val updateEmployeeHandler by remember {
        derivedStateOf {
            { updatedEmployee: Employee ->
                coroutineScope.launch {
                    val result = repository.updateEmployee(updatedEmployee)
                    if (result is FirebaseAuthRepository.EmployeeResult.Success) {
                        employees = repository.fetchEmployees()
                        isEditSheetOpen = false
                    }
                }
                Unit
            }
        }
    }

    // Precondition: an employee is selected when this runs, because the !! throws on null. The
    // target is captured before launching, so clearing selectedEmployee elsewhere does not change
    // which id is deleted.
    val deleteEmployeeHandler by remember {
        derivedStateOf {
            {
                val target = selectedEmployee!!
                coroutineScope.launch {
                    val result = repository.deleteEmployee(target.employeeId)
                    if (result is FirebaseAuthRepository.EmployeeResult.Success) {
                        employees = repository.fetchEmployees()
                        isEditSheetOpen = false
                        selectedEmployee = null
                    }
                }
                Unit
            }
        }
    }

    val setRoleSheetOpenHandler by remember {
        derivedStateOf { { isOpen: Boolean -> isRoleSheetOpen = isOpen } }
    }

    val setQrScannerOpenHandler by remember {
        derivedStateOf { { isOpen: Boolean -> qrScannerOpen = isOpen } }
    }

    val setSelectedEmployeeHandler by remember {
        derivedStateOf { { employee: Employee? -> selectedEmployee = employee } }
    }

    val setShowProfileViewHandler by remember {
        derivedStateOf { { show: Boolean -> showProfileView = show } }
    }

    val setIsEditSheetOpenHandler by remember {
        derivedStateOf { { isOpen: Boolean -> isEditSheetOpen = isOpen } }
    }

    // When the permission is already held the scanner opens directly; otherwise the system prompt
    // is shown and the launcher's result callback opens the scanner on grant.
    val openQrScannerHandler by remember {
        derivedStateOf {
            {
                when {
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED -> {
                        cameraPermissionGranted = true
                        qrScannerOpen = true
                    }
                    else -> {
                        cameraPermissionGranted = false
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
            }
        }
    }

    // Reloads the list and also closes the role sheet once the fetch finishes.
    val refreshEmployeesHandler by remember {
        derivedStateOf {
            {
                coroutineScope.launch {
                    employees = repository.fetchEmployees()
                    isRoleSheetOpen = false
                }
                Unit
            }
        }
    }

    val qrScanResultHandler by remember {
        derivedStateOf {
            // The onScanned label lets the blank case return from this lambda only, not from
            // UsersScreen.
            onScanned@{ qrData: String ->
                // Accept either a bare identifier or a link containing /users/<id>, ignoring query and fragment
                val raw = qrData.trim()
                // Example: " app/users/AB12/?src=qr " trims to "app/users/AB12/?src=qr", then
                // loses the query to become "app/users/AB12/". The text after the first "/users/"
                // is "AB12/", which drops its slash and lowercases to "ab12". A bare "Ab12" also
                // gives "ab12".
                val withoutQuery = raw.substringBefore('?').substringBefore('#')
                val identifier = (if (withoutQuery.contains("/users/")) withoutQuery.substringAfter("/users/") else withoutQuery)
                    .trim()
                    .trim('/')
                    .lowercase()
                // Input such as "?x" or "/users/" leaves nothing behind, so the scanner closes
                // with a message instead of searching.
                if (identifier.isBlank()) {
                    Toast.makeText(context, "Could not read user ID from QR code", Toast.LENGTH_SHORT).show()
                    qrScannerOpen = false
                    cameraPermissionGranted = false
                    return@onScanned
                }
                // The loaded list is checked first, in its current order. The first employee whose
                // accountId, employeeId or username matches, ignoring case, wins.
                val foundEmployee = employees.firstOrNull {
                    it.accountId.equals(identifier, ignoreCase = true) ||
                        it.employeeId.equals(identifier, ignoreCase = true) ||
                        it.username.equals(identifier, ignoreCase = true)
                }
                if (foundEmployee != null) {
                    Toast.makeText(context, "Found ${foundEmployee.fullName}", Toast.LENGTH_SHORT).show()
                    selectedEmployee = foundEmployee
                    showProfileView = true
                    qrScannerOpen = false
                    cameraPermissionGranted = false
                } else {
                    // The scanner closes before the repository lookup starts, so the dialog does
                    // not wait on that call.
                    qrScannerOpen = false
                    cameraPermissionGranted = false
                    // Not in the loaded list; look the identifier up in the repository
                    coroutineScope.launch {
                        val live = repository.findEmployeeByIdentifier(identifier)
                        if (live != null) {
                            Toast.makeText(context, "Found ${live.fullName} (live)", Toast.LENGTH_SHORT).show()
                            selectedEmployee = live
                            showProfileView = true
                        } else {
                            Toast.makeText(context, "No user found for: $identifier", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                Unit
            }
        }
    }

    // Each of these reads its derived handler once and keeps that lambda, so the dialogs get the
    // same instance on every recomposition.
    val onCreateEmployee = remember { createEmployeeHandler }
    val onUpdateEmployee = remember { updateEmployeeHandler }
    val onDeleteEmployee = remember { deleteEmployeeHandler }
    val onSetRoleSheetOpen = remember { setRoleSheetOpenHandler }
    val onSetQrScannerOpen = remember { setQrScannerOpenHandler }
    val onSetSelectedEmployee = remember { setSelectedEmployeeHandler }
    val onSetShowProfileView = remember { setShowProfileViewHandler }
    val onSetIsEditSheetOpen = remember { setIsEditSheetOpenHandler }
    val onOpenQrScanner = remember { openQrScannerHandler }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "Users") },
                navigationIcon = {
                    IconButton(onClick = navigateBackHandler) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                },
                actions = {
                    IconButton(onClick = refreshEmployeesHandler) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "Refresh",
                            tint = Color.White
                        )
                    }
                }
            )
        },
        bottomBar = {
            AdminBottomNavigation(
                activeTab = selectedTab,
                onTabChange = setActiveTabHandler
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .background(AuroraLightPink)
                .padding(16.dp)
        ) {
            // Adding starts with the role dialog, and the list's edit action opens the profile
            // view first; editing is reached from there.
            AdminUsersScreen(
                employees = employees,
                onAddNewEmployee = onSetRoleSheetOpen,
                onSetSelectedEmployee = onSetSelectedEmployee,
                onEditEmployee = onSetShowProfileView,
                onOpenQrScanner = onOpenQrScanner,
                modifier = Modifier.fillMaxSize()
            )
        }

        // Closing the scanner resets both the open flag and the permission flag, as the scan
        // handler does after a result.
        QrScanDialog(
            isOpen = qrScannerOpen,
            onClose = { onSetQrScannerOpen(false); cameraPermissionGranted = false },
            onScanned = qrScanResultHandler
        )

        // Picking a role creates a new draft with a random UUID accountId and that role, then
        // swaps the role dialog for the edit sheet.
        RoleSelectionDialog(
            isOpen = isRoleSheetOpen,
            onClose = { onSetRoleSheetOpen(false) },
            onSelectRole = { role ->
                selectedEmployee = Employee(
                    accountId = UUID.randomUUID().toString(),
                    role = role
                )
                isEditSheetOpen = true
                onSetRoleSheetOpen(false)
            }
        )

        // Closing clears the selection, while onEdit keeps it so the edit sheet opens on the same
        // employee.
        DetailedEmployeeViewDialog(
            employee = selectedEmployee,
            isOpen = showProfileView,
            onClose = { onSetShowProfileView(false); selectedEmployee = null },
            onEdit = { onSetShowProfileView(false); onSetIsEditSheetOpen(true) }
        )

        // The edit sheet receives the full list as existingEmployees along with the create, update
        // and delete handlers; closing it clears the selection.
        EditEmployeeDialog(
            employee = selectedEmployee,
            isOpen = isEditSheetOpen,
            existingEmployees = employees,
            onClose = { onSetIsEditSheetOpen(false); selectedEmployee = null },
            onSave = onCreateEmployee,
            onUpdate = onUpdateEmployee,
            onDelete = onDeleteEmployee
        )
    }
}
