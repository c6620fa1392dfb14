/*
 * Builds the root Compose UI. It shows a login form until LoginViewModel exposes a user, then a
 * swipeable pager of role-dependent tabs with a bottom bar. Full-screen overlays, call screens and
 * an update dialog are stacked above the pager. All navigation is local Compose state: a current
 * Tab, one boolean per overlay and a selected chat group, and two effects keep the pager and the
 * active tab in step. Outside requests arrive through NavigationEvents (tab jumps, incoming calls,
 * group calls), are turned into that state and then consumed. Back closes an open overlay first,
 * otherwise returns to Home, and on Home needs two presses within two seconds to finish the
 * activity.
 */
package com.alpha.development.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.alpha.development.data.model.Call
import com.alpha.development.data.repository.CallRepository
import com.alpha.development.data.repository.GroupCallRepository
import com.alpha.development.ui.components.BottomNav
import com.alpha.development.ui.components.OfflineIndicator
import com.alpha.development.ui.components.Tab
import com.alpha.development.ui.screens.AboutDialog
import com.alpha.development.ui.screens.AnnouncementsScreen
import com.alpha.development.ui.screens.AttendanceRecordsScreen
import com.alpha.development.ui.screens.AttendanceScreen
import com.alpha.development.ui.screens.ChangePasswordScreen
import com.alpha.development.ui.screens.ChatListScreen
import com.alpha.development.ui.screens.ChatRoomScreen
import com.alpha.development.ui.screens.EditProfileScreen
import com.alpha.development.ui.screens.GhostAdminMiscScreen
import com.alpha.development.ui.screens.HomeScreen
import com.alpha.development.ui.screens.LoginScreen
import com.alpha.development.ui.screens.NotificationsScreen
import com.alpha.development.ui.screens.OfficeSettingsScreen
import com.alpha.development.ui.screens.SettingsScreen
import com.alpha.development.ui.screens.SupportScreen
import com.alpha.development.ui.screens.UsersScreen
import com.alpha.development.ui.screens.WorkScreen
import com.alpha.development.util.AppUpdateManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composes the whole app from one place and takes no parameters. The exit-on-back path finishes
 * something only when the context from LocalContext is an Activity, so this must run inside an
 * activity's composition for that to work.
 */
@Composable
fun AttendXApp() {
    // The same context feeds the view model, the update check and download, the toasts and the
    // activity cast on exit.
    val context = LocalContext.current
    
    // ─── UNIFIED LOGIN STATE ────────────────────────────────────────────────────────
    val viewModel: com.alpha.development.ui.viewmodel.LoginViewModel = viewModel(
        factory = viewModelFactory {
            // The initializer runs only when no LoginViewModel exists yet for the current
            // ViewModelStoreOwner, so the login state survives recomposition and configuration
            // changes.
            initializer {
                com.alpha.development.ui.viewmodel.LoginViewModel(context)
            }
        }
    )
    // Reading uiState through the delegate recomposes this function whenever login state changes,
    // which is what swaps the login screen for the tab UI.
    val loginUiState by viewModel.uiState
    
    // ─── NAV STATE ────────────────────────────────────────────────────────────────────
    var active by remember { mutableStateOf(Tab.Home) }
    // Each flag opens one overlay drawn over the pager. They are independent, so several can be
    // true at once, and they are drawn in the order their blocks appear near the end of this
    // function.
    var showOfficeSettings by remember { mutableStateOf(false) }
    var showAttendanceRecords by remember { mutableStateOf(false) }
    var showEditProfile by remember { mutableStateOf(false) }
    var showChangePassword by remember { mutableStateOf(false) }
    var showNotifications by remember { mutableStateOf(false) }
    var showSupport by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    var showAnnouncements by remember { mutableStateOf(false) }
    // A non-null group opens ChatRoomScreen above the other overlays; setting it back to null
    // closes the room.
    var selectedChatGroup by remember { mutableStateOf<com.alpha.development.data.model.ChatGroup?>(null) }
    var showGhostAdminMisc by remember { mutableStateOf(false) }
    // Starts empty and is set to the signed-in user's uid just before Edit Profile or Change
    // Password opens; both screens receive it as the employee id.
    var currentEmployeeId by remember { mutableStateOf("") }
    // activeCall is the one-to-one call on screen. activeCallIsCaller is true when this device
    // started it through onCallMember and false when it was answered through onAnswer.
    var activeCall by remember { mutableStateOf<Call?>(null) }
    var activeCallIsCaller by remember { mutableStateOf(false) }
    // The call currently ringing, set either by the repository listener or by a notification
    // payload below, and cleared on answer or decline.
    var incomingCall by remember { mutableStateOf<Call?>(null) }
    // remember keeps one repository instance for this composition, so the incoming-call listener,
    // call creation and decline writes all go through the same object.
    val callRepo = remember { CallRepository() }

    // ─── GROUP CALL STATE ────────────────────────────────────────────────────
    var activeGroupCall by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Handed to GroupCallScreen. activeGroupCall above holds the two strings parsed from a pending
    // group-call request, and null means no group call is shown.
    val groupCallRepo = remember { GroupCallRepository() }

    // ─── APP UPDATE STATE ──────────────────────────────────────────────────────
    var updateInfo: AppUpdateManager.VersionInfo? by remember { mutableStateOf(null) }
    // The dialog can be hidden while updateInfo stays set. isDownloading and downloadProgress are
    // fed to the dialog while a download runs.
    var showUpdateDialog by remember { mutableStateOf(false) }
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0f) }
    // Coroutines in this scope live as long as AttendXApp stays composed, whether or not the
    // update dialog is showing.
    val updateScope = rememberCoroutineScope()

    // Check for updates on app start
    LaunchedEffect(Unit) {
        // The Unit key makes this run once each time the composable enters composition. A null
        // result, or a version that is not newer, leaves the dialog hidden.
        val latest = AppUpdateManager.fetchLatestVersion()
        if (latest != null && AppUpdateManager.isUpdateAvailable(context, latest)) {
            updateInfo = latest
            showUpdateDialog = true
        }
    }

    // ─── BACK HANDLING ───────────────────────────────────────────────────────────────
    BackHandler(enabled = showOfficeSettings) { showOfficeSettings = false }
    // Each overlay has its own handler that closes just that overlay. When several are enabled,
    // the one registered last receives Back first, so an open chat room is closed before any other
    // overlay.
    BackHandler(enabled = showAttendanceRecords) { showAttendanceRecords = false }
    BackHandler(enabled = showAnnouncements) { showAnnouncements = false }
    BackHandler(enabled = showEditProfile) { showEditProfile = false }
    BackHandler(enabled = showChangePassword) { showChangePassword = false }
    BackHandler(enabled = showNotifications) { showNotifications = false }
    BackHandler(enabled = showSupport) { showSupport = false }
    BackHandler(enabled = showAbout) { showAbout = false }
    BackHandler(enabled = showGhostAdminMisc) { showGhostAdminMisc = false }
    BackHandler(enabled = selectedChatGroup != null) { selectedChatGroup = null }
    // Shared by both double-press handlers. It is true for two seconds after a first Back, and a
    // second Back during that window finishes the activity.
    var backPressedOnce by remember { mutableStateOf(false) }

    // Used for pager scrolls started from click callbacks and for the double-back timer; its
    // coroutines are cancelled when AttendXApp leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val connectivityState = com.alpha.development.ui.components.rememberConnectivityState()
    // Every ConnectivityState other than Connected counts as offline, so intermediate states also
    // show the indicator and are passed to Home and Work.
    val isOffline = connectivityState != com.alpha.development.ui.components.ConnectivityState.Connected

    // Convert AppUser from repository model to AttendX model
    val userFromRepo = loginUiState.user
    // Rebuilt on every recomposition from the view model's user, and null means signed out. Only
    // uid, name, role, email, designation and photoUrl carry over. Every logged-in check below
    // tests this value.
    val appUser: AppUser? = userFromRepo?.let { u ->
        AppUser(
            uid = u.uid,
            name = u.name,
            role = u.role,
            email = u.email,
            designation = u.designation,
            photoUrl = u.photoUrl
        )
    }

    // Back behavior: only active when the logged-in main navigation screen is visible
    BackHandler(enabled = appUser != null && !showOfficeSettings && !showAttendanceRecords && !showAnnouncements && !showEditProfile && !showChangePassword && !showNotifications && !showSupport && !showGhostAdminMisc && !showAbout && selectedChatGroup == null) {
        // This handler is enabled only when a user is signed in and no overlay or chat room is
        // open, so overlay handlers always get Back first. Example: on Chat, Back sets active to
        // Home, and the LaunchedEffect keyed on active then scrolls the pager to page 0.
        if (active != Tab.Home) {
            // If not on Home, Back navigates to Home
            active = Tab.Home
        } else {
            // If on Home, double-tap to exit
            if (backPressedOnce) {
                // Second back press, exit the app/activity
                (context as? Activity)?.finish()
            } else {
                // Arms the exit window; the toast tells the user a second press is needed.
                backPressedOnce = true
                android.widget.Toast.makeText(
                    context,
                    "Press back again to exit",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                // Reset the double-tap window after a short delay
                coroutineScope.launch {
                    // After 2000 ms the window closes. Presses at 0 s and 1.5 s exit, while
                    // presses at 0 s and 2.5 s only show the toast twice.
                    delay(2000)
                    backPressedOnce = false
                }
            }
        }
    }

    // Back handler on the login screen (not logged in); registered disabled
    if (appUser == null) {
        BackHandler(enabled = false) {
            if (backPressedOnce) {
                (context as? Activity)?.finish()
            } else {
                backPressedOnce = true
                android.widget.Toast.makeText(
                    context,
                    "Press back again to exit",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                coroutineScope.launch {
                    delay(2000)
                    backPressedOnce = false
                }
            }
        }
    }


    // The outer box stacks, in drawing order, the main content, then each overlay, then call
    // screens, then the update dialog, so later children cover earlier ones.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(com.alpha.development.ui.theme.appBg)
    ) {

        // Main content area
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The branch depends only on whether a user is present. A successful login recomposes
            // into the tab UI without any explicit navigation call.
            if (appUser == null) {
                // Loading and error come straight from the view model state, and onClearError lets
                // the screen reset the error.
                LoginScreen(
                    onLogin = { emp, pwd -> viewModel.login(emp, pwd) },
                    isLoading = loginUiState.isLoading,
                    error = loginUiState.error,
                    onClearError = { viewModel.clearError() }
                )
            } else {
                // ─── ROLE BASED DATA ──────────────────────────────────────────────────────────────────
                val isAdmin = appUser.role.lowercase() == "admin" || appUser.role.lowercase() == "ghost_admin"
                // Keyed on isAdmin, so the list is rebuilt only when the role class changes. Both
                // lists hold five tabs with Home at index 0, which the scrollToPage(0) calls below
                // rely on. Admins get Users and everyone else gets Attendance.
                val visibleTabs = remember(isAdmin) {
                    if (isAdmin) {
                        listOf(
                            Tab.Home,
                            Tab.Chat,
                            Tab.Users,
                            Tab.Work,
                            Tab.Settings
                        )
                    } else {
                        listOf(
                            Tab.Home,
                            Tab.Chat,
                            Tab.Work,
                            Tab.Attendance,
                            Tab.Settings
                        )
                    }
                }

                // ─── HORIZONTAL PAGER FOR SLIDE NAVIGATION ───────────────────────────────
                val pagerState = rememberPagerState(
                    initialPage = maxOf(visibleTabs.indexOf(active), 0),
                    pageCount = { visibleTabs.size }
                )

                // Keep pager and active tab state synchronized
                LaunchedEffect(pagerState.settledPage) {
                    // Fires when a swipe settles on a page, and the inequality check avoids a
                    // write that would retrigger the reverse effect. After a logout, active is
                    // still Tab.Login at the next login: indexOf gives -1, the pager starts at
                    // page 0, and this effect then sets active to Home.
                    visibleTabs.getOrNull(pagerState.settledPage)?.let { selectedTab ->
                        if (selectedTab != active) {
                            active = selectedTab
                        }
                    }
                }
                // And the pager follows the active tab when it is set elsewhere (Back to Home).
                LaunchedEffect(active) {
                    // Runs when active changes from Back, BottomNav or pending navigation. A tab
                    // not in visibleTabs, such as Login, gives -1 and is ignored.
                    val page = visibleTabs.indexOf(active)
                    if (page >= 0 && page != pagerState.currentPage) pagerState.scrollToPage(page)
                }

                // ── Pending navigation handler ──────────────────────────────────────────
                // React whenever the pending destination or id changes.
                val pendingDestination by com.alpha.development.util.NavigationEvents.pendingDestination
                val pendingChatGroupId by com.alpha.development.util.NavigationEvents.pendingId
                // Keyed on both values, so a new request restarts the effect. Each handled
                // destination is consumed even when its tab is missing from visibleTabs, while any
                // other destination value is left untouched.
                LaunchedEffect(pendingDestination, pendingChatGroupId) {
                    when (pendingDestination) {
                        "work" -> {
                            val idx = visibleTabs.indexOf(Tab.Work)
                            if (idx >= 0) {
                                active = Tab.Work
                                pagerState.scrollToPage(idx)
                            }
                            // Clearing the request stops it from firing again when the effect
                            // reruns.
                            com.alpha.development.util.NavigationEvents.consume()
                        }
                        "chat" -> {
                            val chatIdx = visibleTabs.indexOf(Tab.Chat)
                            if (chatIdx >= 0) {
                                active = Tab.Chat
                                pagerState.scrollToPage(chatIdx)
                            }
                            // Open the specific group if we have its id
                            val groupId = pendingChatGroupId
                            // A null or blank id only switches to the Chat tab. When fetchGroup
                            // returns null, the chat room overlay stays closed.
                            if (!groupId.isNullOrBlank()) {
                                val group = com.alpha.development.data.repository
                                    .ChatRepository.getInstance()
                                    .fetchGroup(groupId)
                                if (group != null) selectedChatGroup = group
                            }
                            com.alpha.development.util.NavigationEvents.consume()
                        }
                    }
                }

                // Main layout with pager
                Column(modifier = Modifier.fillMaxSize()) {
                    // ─── FULL-SCREEN PAGER ──────────────────────────────────────────────
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        beyondViewportPageCount = 1
                    ) { page ->
                        val tab = visibleTabs[page]
                        // Each page index maps to a Tab through visibleTabs. With
                        // beyondViewportPageCount = 1, the page on each side of the current one is
                        // composed as well, so those screens are live before they are swiped in.
                        when (tab) {
                            Tab.Home       -> HomeScreen(appUser, isOffline = isOffline)
                            // The non-admin list still contains Work, so a role string other than
                            // employee, admin or ghost_admin, for example manager, reaches this
                            // tab and sees HomeScreen.
                            Tab.Work       -> {
                                // For employees and admins, use WorkScreen for "Work" tab
                                if (appUser.role.lowercase() == "employee" || appUser.role.lowercase() == "admin" || appUser.role.lowercase() == "ghost_admin") {
                                    WorkScreen(appUser, isOffline = isOffline)
                                } else {
                                    // For other roles, fall back to HomeScreen
                                    HomeScreen(appUser, isOffline = isOffline)
                                }
                            }
                            Tab.Users      -> {
                                // For Admin and Ghost Admin, use UsersScreen for "Users" tab
                                if (appUser.role.lowercase() == "admin" || appUser.role.lowercase() == "ghost_admin") {
                                    // Back from Users returns to Home with the same two steps as
                                    // the chat list: set active, then scroll to page 0.
                                    UsersScreen(onNavigateBack = { coroutineScope.launch { active = Tab.Home; pagerState.scrollToPage(0) } })
                                } else {
                                    HomeScreen(appUser, isOffline = isOffline)
                                }
                            }
                            // Attendance is listed for every non-admin role, but only the exact
                            // role employee sees AttendanceScreen here.
                            Tab.Attendance -> {
                                // For employees, use AttendanceScreen for "Attendance" tab
                                if (appUser.role.lowercase() == "employee") {
                                    AttendanceScreen(appUser)
                                } else {
                                    HomeScreen(appUser, isOffline = isOffline)
                                }
                            }
                            Tab.Chat       -> {
                                // launch returns a Job, so the trailing Unit gives this lambda the
                                // () -> Unit shape that onBack takes.
                                val onChatBack = {
                                    // "Back" from the chat list navigates to Home tab, not exit
                                    coroutineScope.launch {
                                        active = Tab.Home
                                        pagerState.scrollToPage(0)
                                    }
                                    Unit
                                }
                                // remember keeps the same lambda instances across recompositions.
                                // They write through the delegated state and so need no keys.
                                val onChatSelectGroup = remember { { group: com.alpha.development.data.model.ChatGroup ->
                                    selectedChatGroup = group
                                } }
                                val onChatShowGhostAdminMisc = remember { {
                                    showGhostAdminMisc = true
                                } }
                                ChatListScreen(
                                    currentUserId = appUser.uid,
                                    currentUserName = appUser.name,
                                    isAdmin = appUser.role.lowercase() == "admin" || appUser.role.lowercase() == "ghost_admin",
                                    isGhostAdmin = appUser.role.lowercase() == "ghost_admin",
                                    onBack = onChatBack,
                                    onSelectGroup = onChatSelectGroup,
                                    onShowGhostAdminMisc = onChatShowGhostAdminMisc
                                )
                            }
                            Tab.Settings   -> {
                                // Clearing the user in the view model brings back the login
                                // screen. Setting active to Login, which no tab list contains,
                                // makes the next login settle on Home through the pager sync
                                // effects.
                                val onSettingsLogout = {
                                    viewModel.logout()
                                    active = Tab.Login
                                }
                                // Keyed on appUser, so the captured uid is refreshed when a new
                                // AppUser value arrives. The uid is stored before the flag so the
                                // overlay opens with it already set.
                                val onSettingsEditProfile = remember(appUser) { {
                                    currentEmployeeId = appUser.uid
                                    showEditProfile = true
                                } }
                                val onSettingsChangePassword = remember(appUser) { {
                                    currentEmployeeId = appUser.uid
                                    showChangePassword = true
                                } }
                                // These overlays take no user-dependent input, so their openers
                                // are remembered without keys.
                                val onSettingsNotifications = remember { {
                                    showNotifications = true
                                } }
                                val onSettingsOfficeSettings = remember { {
                                    showOfficeSettings = true
                                } }
                                val onSettingsAnnouncements = remember { {
                                    showAnnouncements = true
                                } }
                                val onSettingsAttendanceRecords = remember { {
                                    showAttendanceRecords = true
                                } }
                                val onSettingsSupport = remember { {
                                    showSupport = true
                                } }
                                val onSettingsAbout = remember { {
                                    showAbout = true
                                } }
                                SettingsScreen(
                                    user           = appUser,
                                    onLogout       = onSettingsLogout,
                                    onEditProfile  = onSettingsEditProfile,
                                    onChangePassword = onSettingsChangePassword,
                                    onNotifications = onSettingsNotifications,
                                    onOfficeSettings = onSettingsOfficeSettings,
                                    onAnnouncements = onSettingsAnnouncements,
                                    onAttendanceRecords = onSettingsAttendanceRecords,
                                    onSupport      = onSettingsSupport,
                                    onAbout        = onSettingsAbout
                                )
                            }
                            // No visible tab list contains Login, so this empty branch is never
                            // reached; it keeps the when covering every Tab.
                            Tab.Login -> { /* Login screen not shown in pager */ }
                        }
                    }

                    // ─── BOTTOM NAVIGATION ─────────────────────────────────────────────────────
                        BottomNav(
                            active = active,
                            isAdmin = isAdmin,
                            onChange = { newTab ->
                                active = newTab
                                // Scroll the pager to the selected tab
                                val targetPage = visibleTabs.indexOf(newTab)
                                if (targetPage >= 0 && targetPage != pagerState.currentPage) {
                                    // Scrolling has to run in a coroutine. The guard skips a
                                    // redundant scroll, and the effect keyed on active would
                                    // request the same page anyway.
                                    coroutineScope.launch {
                                        pagerState.scrollToPage(targetPage)
                                    }
                                }
                            }
                        )
                }
            }

            // ─── OFFLINE INDICATOR AT TOP RIGHT ──────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
            ) {
                // Drawn last inside the content box, so it sits over both the login screen and the
                // tabs.
                OfflineIndicator(isOffline = isOffline)
            }
        }

        // Office Settings overlay (Ghost admin / Admin specific)
        if (showOfficeSettings && (appUser?.role?.lowercase() == "admin" || appUser?.role?.lowercase() == "ghost_admin")) {
            // The flag alone is not enough here. These three admin overlays also require the admin
            // or ghost_admin role of the current user, rechecked on every recomposition.
            OfficeSettingsScreen(
                onBack  = remember { { showOfficeSettings = false } }
            )
        }

        // Attendance Records overlay
        if (showAttendanceRecords && (appUser?.role?.lowercase() == "admin" || appUser?.role?.lowercase() == "ghost_admin")) {
            AttendanceRecordsScreen(
                onBack = remember { { showAttendanceRecords = false } }
            )
        }

        // Announcements overlay
        if (showAnnouncements && (appUser?.role?.lowercase() == "admin" || appUser?.role?.lowercase() == "ghost_admin")) {
            // A true role check implies appUser is non-null, which lets appUser.name be read
            // directly.
            AnnouncementsScreen(
                onBack   = remember { { showAnnouncements = false } },
                currentUserName = appUser.name
            )
        }

        // Edit Profile overlay
        if (showEditProfile) {
            // isAdmin is true for every role except the exact string employee, which is the same
            // rule Change Password uses below.
            EditProfileScreen(
               onBack       = remember { { showEditProfile = false } },
               employeeId   = currentEmployeeId,
               isAdmin      = appUser?.role?.lowercase() != "employee"
            )
        }

        // Change Password overlay
        if (showChangePassword) {
            ChangePasswordScreen(
                onBack       = remember { { showChangePassword = false } },
                employeeId   = currentEmployeeId,
                isAdmin      = appUser?.role?.lowercase() != "employee"
            )
        }

        // Notifications overlay
        if (showNotifications) {
            NotificationsScreen(
                onBack = remember { { showNotifications = false } }
            )
        }

        // Support & Help overlay
        if (showSupport) {
            // The screen needs the user's uid, name and email, so a set flag shows nothing while
            // signed out.
            if (appUser != null) {
                SupportScreen(
                    currentUserId   = appUser.uid,
                    currentUserName = appUser.name,
                    currentUserEmail = appUser.email,
                    onBack          = remember { { showSupport = false } }
                )
            }
        }

        // About AttendX dialog
        if (showAbout) {
            AboutDialog(onDismiss = remember { { showAbout = false } })
        }

        // Ghost Admin Misc overlay
        if (showGhostAdminMisc && appUser != null) {
            // Opened through the chat list's ghost-admin callback, and it receives only the user's
            // uid.
            GhostAdminMiscScreen(
                currentUserId = appUser.uid,
                onBack = remember { { showGhostAdminMisc = false } }
            )
        }

        // Chat room overlay
        selectedChatGroup?.let { group ->
            if (appUser != null) {
                // Drawn after the other overlays, so an open room covers them. Group calls are
                // requested through NavigationEvents rather than local state and come back through
                // pendingGroupCall below.
                ChatRoomScreen(
                    group           = group,
                    currentUserId   = appUser.uid,
                    currentUserName = appUser.name,
                    isAdmin         = appUser.role.lowercase() == "admin" || appUser.role.lowercase() == "ghost_admin",
                    currentUserImage = appUser.photoUrl,
                    onBack          = remember { { selectedChatGroup = null } },
                    onStartGroupCall = com.alpha.development.util.NavigationEvents::requestGroupCall,
                    onCallMember    = { userId, userName ->
                        val call = Call(callId = java.util.UUID.randomUUID().toString(), callerId = appUser.uid,
                            callerName = appUser.name, callerPhoto = appUser.photoUrl, calleeId = userId,
                            calleeName = userName, createdAt = System.currentTimeMillis())
                        // The record is written before the screen opens, so the offer lands in it.
                        coroutineScope.launch {
                            // The call screen opens only when the write succeeds; a failed write
                            // leaves activeCall null.
                            if (callRepo.createCall(call).isSuccess) { activeCallIsCaller = true; activeCall = call }
                        }
                    }
                )
            }
        }

        // ─── CALLS ───────────────────────────────────────────────────────────────
        // A call rings when it is written for this user or when a call notification was opened.
        val pendingIncomingCall by com.alpha.development.util.NavigationEvents.pendingIncomingCall
        val pendingGroupCall by com.alpha.development.util.NavigationEvents.pendingGroupCall
        // Keyed on uid: signing in starts collecting this user's incoming calls, and a change of
        // user or a logout cancels the collection. Each emitted value replaces incomingCall.
        LaunchedEffect(appUser?.uid) {
            appUser?.let { u -> callRepo.observeIncomingCalls(u.uid).collect { incomingCall = it } }
        }
        LaunchedEffect(pendingIncomingCall, appUser?.uid) {
            // A notification payload has five pipe-separated fields in the order callId, callerId,
            // callerName, callerPhoto, calleeId, so a|b|c|d|e becomes a Call with callId a and
            // calleeId e. Any other field count, or any payload while signed out, is ignored and
            // left pending.
            val p = pendingIncomingCall?.split("|")
            if (appUser != null && p != null && p.size == 5) {
                incomingCall = Call(callId = p[0], callerId = p[1], callerName = p[2], callerPhoto = p[3], calleeId = p[4])
                com.alpha.development.util.NavigationEvents.consumeIncomingCall()
            }
        }
        LaunchedEffect(pendingGroupCall, appUser?.uid) {
            // limit = 2 splits only at the first pipe, so x|y|z gives the pair (x, y|z). The
            // request is consumed only once a user is signed in.
            val p = pendingGroupCall?.split("|", limit = 2)
            if (appUser != null && p != null && p.size == 2) {
                activeGroupCall = p[0] to p[1]
                com.alpha.development.util.NavigationEvents.consumeGroupCall()
            }
        }
        // Only one call screen shows at a time, in priority order: an active call, then a ringing
        // call, then a group call. The lower ones stay in state until the one above clears.
        if (appUser != null) {
            val call = activeCall
            val ringing = incomingCall
            val groupCall = activeGroupCall
            if (call != null) {
                com.alpha.development.ui.screens.CallScreen(call, activeCallIsCaller, appUser.uid, onEnd = { activeCall = null })
            } else if (ringing != null) {
                // Answering moves the ringing call into activeCall as callee, which switches this
                // block to CallScreen on the next recomposition. Declining clears the local ring
                // and writes the status declined under the callee's id and the call's id.
                com.alpha.development.ui.screens.IncomingCallScreen(ringing,
                    onAnswer = { incomingCall = null; activeCallIsCaller = false; activeCall = ringing },
                    onDecline = {
                        incomingCall = null
                        coroutineScope.launch { callRepo.setStatus(ringing.calleeId, ringing.callId, "declined") }
                    })
            } else if (groupCall != null) {
                // The two parsed strings are passed in order as the first two arguments, and
                // leaving clears activeGroupCall.
                com.alpha.development.ui.screens.GroupCallScreen(groupCall.first, groupCall.second, appUser.uid,
                    appUser.name, groupCallRepo, onLeave = { activeGroupCall = null })
            }
        }

        // ─── APP UPDATE DIALOG ────────────────────────────────────────────────────
        updateInfo?.let { info ->
            if (showUpdateDialog) {
                // Shown while updateInfo is set and the flag is true. Dismissing hides the dialog
                // but keeps updateInfo, and no new check runs until the startup effect runs again.
                com.alpha.development.ui.components.UpdateDialog(
                    versionName = info.versionName,
                    changelog = info.changelog,
                    isForceUpdate = info.forceUpdate,
                    isDownloading = isDownloading,
                    downloadProgress = downloadProgress,
                    onUpdateClick = {
                        isDownloading = true
                        downloadProgress = 0f
                        updateScope.launch {
                            // Each progress value from the callback is written straight into
                            // state, so the dialog's bar follows it. The two lines after this call
                            // run only once downloadAndInstall returns.
                            AppUpdateManager.downloadAndInstall(context, info) { progress ->
                                downloadProgress = progress
                            }
                            isDownloading = false
                            showUpdateDialog = false
                        }
                    },
                    onDismiss = remember { { showUpdateDialog = false } }
                )
            }
        }

    }
}
