/*
 * Connects the UI to a background RTK service and runs a four-step connection flow. MainActivity
 * binds to the service without creating it and passes the bound instance, or null, into
 * MainScreen. MainScreen seeds its fields from the "rtk_settings" preferences and keeps the step
 * and those fields in saveable state. It requests runtime permissions once and starts log and
 * status collectors only while a service is bound and step 4 is showing. Back presses move between
 * steps, and leaving step 4 goes through a dialog that stops the service.
 */
package com.example.easy_rtk_connect

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Shows MainScreen and binds RtkService without BIND_AUTO_CREATE, so `service` is the running
 * service while one runs and null otherwise, and stopService still ends it. A binding dies with
 * the service it had, so it is bound anew for the next one.
 */
class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so each assignment from the connection callbacks recomposes
     * MainScreen, which reads this property inside the setContent lambda.
     */
    private var service by mutableStateOf<RtkService?>(null)

    /**
     * One connection object serves every bind, so onBindingDied must unbind it before binding
     * again; otherwise the same connection would stay registered twice.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A safe cast means a binder of any other type leaves service null instead of throwing
            // ClassCastException.
            service = (binder as? RtkService.LocalBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Setting null changes a LaunchedEffect key in MainScreen, which cancels the
            // collectors that were reading from the lost service.
            service = null
        }

        // Android sends no more callbacks on a dead binding, so it is released and replaced with a
        // fresh one that connects when a service next runs.
        override fun onBindingDied(name: ComponentName?) {
            unbindService(this)
            bindRtkService()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Callbacks arrive later on the main thread, so the first composition always sees service
        // as null and recomposes once it connects.
        bindRtkService()
        setContent { MaterialTheme { MainScreen(service) } }
    }

    private fun bindRtkService() {
        bindService(Intent(this, RtkService::class.java), connection, 0)
    }

    override fun onDestroy() {
        // Unbinding does not stop a started service, so a connection that is still running
        // outlives the activity.
        unbindService(connection)
        super.onDestroy()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(service: RtkService?) {
    val context = LocalContext.current
    // Remembered so the lookup runs once. The menu toggle below writes to the same file and the
    // state fields read their last_* keys from it.
    val prefs = remember { context.getSharedPreferences("rtk_settings", Context.MODE_PRIVATE) }
    
    // Steps run from 1 to 4, and step 4 is the connected step. rememberSaveable keeps the step
    // through rotation and activity recreation.
    val currentStep = rememberSaveable { mutableIntStateOf(1) } 
    val selectedGroup = rememberSaveable { mutableStateOf(DeviceGroup.NONE) }
    val selectedDeviceName = rememberSaveable { mutableStateOf("") }
    val selectedDeviceAddress = rememberSaveable { mutableStateOf("") }

    // 필드값들 (프리퍼런스에서 초기값 로드)
    val ngiiUserId = rememberSaveable { mutableStateOf(prefs.getString("last_ngii_user", "") ?: "") }
    // Each mount field falls back to its own default when nothing is stored, e.g. a first run
    // shows VRS-RTCM34 for RTS1.
    val rts1Mount = rememberSaveable { mutableStateOf(prefs.getString("last_rts1_mount", "VRS-RTCM34") ?: "VRS-RTCM34") }
    val rts2Mount = rememberSaveable { mutableStateOf(prefs.getString("last_rts2_mount", "VRS-RTCM32") ?: "VRS-RTCM32") }
    val rts3Mount = rememberSaveable { mutableStateOf(prefs.getString("last_rts3_mount", "GVRS") ?: "GVRS") }

    val myGpsUser = rememberSaveable { mutableStateOf(prefs.getString("last_mygps_user", "") ?: "") }
    val myGpsPass = rememberSaveable { mutableStateOf(prefs.getString("last_mygps_pass", "") ?: "") }
    val myGpsMount = rememberSaveable { mutableStateOf(prefs.getString("last_mygps_mount", "") ?: "") }

    val manualHost = rememberSaveable { mutableStateOf(prefs.getString("last_manual_host", "") ?: "") }
    // The port is held as text, defaulting to "2101", and is passed on unparsed.
    val manualPort = rememberSaveable { mutableStateOf(prefs.getString("last_manual_port", "2101") ?: "2101") }
    val manualUser = rememberSaveable { mutableStateOf(prefs.getString("last_manual_user", "") ?: "") }
    val manualPass = rememberSaveable { mutableStateOf(prefs.getString("last_manual_pass", "") ?: "") }
    val manualMount = rememberSaveable { mutableStateOf(prefs.getString("last_manual_mount", "") ?: "") }

    // The choice defaults to "RTS2", one of the three RTS mount options above.
    val selectedRts = rememberSaveable { mutableStateOf(prefs.getString("last_rts_choice", "RTS2") ?: "RTS2") }
    val useMockLocation = rememberSaveable { mutableStateOf(prefs.getBoolean("use_mock_location", false)) }

    // Plain remember, so dialogs and the menu come back closed after recreation, unlike the
    // saveable fields.
    var showExitDialog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }
    var expandedSettingsMenu by remember { mutableStateOf(false) }

    // Not saveable: after recreation the logs start empty, and only the collectors fill them.
    val nmeaLogs = remember { mutableStateOf("") }
    val rtcmLogs = remember { mutableStateOf("") }
    val rtkInfo = remember { mutableStateOf(RtkStatusInfo()) }

    // Log and status collection only runs on the connected step
    LaunchedEffect(service, currentStep.intValue) {
        // Example: with a bound service on step 3 nothing runs. Moving to step 4 restarts this
        // effect and starts three child coroutines. Leaving step 4, or service turning null,
        // cancels them with the old effect.
        if (service != null && currentStep.intValue == 4) {
            launch { collectNmeaLogs(service, nmeaLogs) }
            launch { collectRtcmLogs(service, rtcmLogs) }
            launch { collectRtkInfo(service, rtkInfo) }
        }
    }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.all { it.value }
        // A denial only shows a toast. The flow is not blocked and is not asked again until this
        // screen recomposes from scratch.
        if (!allGranted) {
            Toast.makeText(context, "권한이 필요합니다.", Toast.LENGTH_SHORT).show()
        }
    }

    // Keyed on Unit, so the request fires once each time MainScreen enters composition, including
    // after activity recreation.
    LaunchedEffect(Unit) {
        val perms = mutableListOf(
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), so it is requested just there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            perms.add(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        launcher.launch(perms.toTypedArray())
    }

    // Back is always intercepted. Step 4 opens the exit dialog, step 3 returns to step 4 and step
    // 2 returns to step 1. On step 1 the press is consumed and the activity stays open.
    BackHandler {
        if (currentStep.intValue == 4) {
            showExitDialog = true
        } else if (currentStep.intValue == 3) {
            currentStep.intValue = 4
        } else if (currentStep.intValue == 2) {
            currentStep.intValue = 1
        }
    }

    if (showExitDialog) {
        // Confirming stops the service and moves to step 3. That step change alone cancels the
        // collectors, even before the connection reports anything.
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            title = { Text("경고") },
            text = { Text("실행 중인 연결이 미리 종료 되었습니다? 파일 다운로드 및 서비스 종료.") },
            confirmButton = {
                TextButton(onClick = {
                    showExitDialog = false
                    context.stopService(Intent(context, RtkService::class.java))
                    currentStep.intValue = 3
                }) { Text("확인") }
            },
            dismissButton = { TextButton(onClick = { showExitDialog = false }) { Text("취소") } }
        )
    }

    if (showAboutDialog) {
        AlertDialog(
            onDismissRequest = { showAboutDialog = false },
            title = { Text("정보") },
            text = { Text("버전 : V2.0\n개발자 : developer@example.com") },
            confirmButton = { TextButton(onClick = { showAboutDialog = false }) { Text("확인") } }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { 
                    val versionName = try {
                        // Any exception from the package lookup falls back to the label "2.0".
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    } catch (e: Exception) {
                        "2.0"
                    }
                    Text("RTK 클라이언트 V$versionName") 
                },
                actions = {
                    Box {
                        IconButton(onClick = { expandedSettingsMenu = true }) {
                            Icon(Icons.Default.Settings, contentDescription = "설정")
                        }
                        DropdownMenu(
                            expanded = expandedSettingsMenu,
                            onDismissRequest = { expandedSettingsMenu = false }
                        ) {
                            DropdownMenuItem(
                                text = { 
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // A null onCheckedChange makes the checkbox display-only,
                                        // so a tap anywhere on the row goes to the item's onClick.
                                        Checkbox(checked = useMockLocation.value, onCheckedChange = null)
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text("위치 모의제공 사용")
                                    }
                                },
                                onClick = { 
                                    useMockLocation.value = !useMockLocation.value
                                    expandedSettingsMenu = false
                                    prefs.edit().putBoolean("use_mock_location", useMockLocation.value).apply()
                                    Toast.makeText(context, if(useMockLocation.value) "모의제공 켜짐 (시뮬레이션)" else "실제 장치 위치 사용", Toast.LENGTH_SHORT).show()
                                }
                            )
                            // Separates the mock-location toggle from the about entry.
                            HorizontalDivider()
                            // Closes the menu before opening the about dialog so both are not
                            // shown together.
                            DropdownMenuItem(
                                text = { Text("정보") },
                                onClick = { 
                                    expandedSettingsMenu = false
                                    showAboutDialog = true
                                }
                            )
                        }
                    }
                }
            )
        }
    ) { innerPadding ->
        Surface(modifier = Modifier.padding(innerPadding).fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Arguments are positional and several share type MutableState<String>, so this order
            // must match MainScreenStepContent's parameter list exactly.
            MainScreenStepContent(
                prefs, context, selectedGroup, selectedDeviceName, currentStep, selectedDeviceAddress, ngiiUserId,
                rts1Mount, rts2Mount, rts3Mount, selectedRts, myGpsUser, myGpsPass, myGpsMount,
                manualHost, manualPort, manualUser, manualPass, manualMount, useMockLocation,
                rtkInfo, nmeaLogs, rtcmLogs
            )
        }
    }
}
