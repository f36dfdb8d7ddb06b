/*
 * Shows a four-step connection wizard, choosing which step to render from the caller's currentStep
 * state. The caller owns every MutableState, and this function reads and writes them but keeps no
 * state of its own. The steps are: pick a device group and name, pick a Bluetooth address, enter
 * correction-server settings, then watch the connection status. Each step moves forward only
 * through its callback, which sets currentStep. Step 3 saves the settings to SharedPreferences,
 * builds an Intent for RtkService from the selectedRts choice, starts it as a foreground service
 * and moves to step 4. Step 4's disconnect stops that service and returns to step 1.
 */
package com.example.easy_rtk_connect

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun MainScreenStepContent(
    prefs: SharedPreferences,
    context: Context,
    selectedGroup: MutableState<DeviceGroup>,
    selectedDeviceName: MutableState<String>,
    currentStep: MutableIntState,
    selectedDeviceAddress: MutableState<String>,
    ngiiUserId: MutableState<String>,
    rts1Mount: MutableState<String>,
    rts2Mount: MutableState<String>,
    rts3Mount: MutableState<String>,
    selectedRts: MutableState<String>,
    myGpsUser: MutableState<String>,
    myGpsPass: MutableState<String>,
    myGpsMount: MutableState<String>,
    manualHost: MutableState<String>,
    manualPort: MutableState<String>,
    manualUser: MutableState<String>,
    manualPass: MutableState<String>,
    manualMount: MutableState<String>,
    useMockLocation: MutableState<Boolean>,
    rtkInfo: MutableState<RtkStatusInfo>,
    nmeaLogs: MutableState<String>,
    rtcmLogs: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A currentStep value outside 1 to 4 matches no branch, so the Column shows nothing.
        when (currentStep.intValue) {
            1 -> Step1DeviceSelection { group, deviceName ->
                selectedGroup.value = group
                // The group and name are stored before the step changes, so step 2 reads the new
                // group on the next composition.
                selectedDeviceName.value = deviceName
                // Changing the step here recomposes this function, which then shows
                // Step2BluetoothConnection.
                currentStep.intValue = 2
            }
            2 -> Step2BluetoothConnection(deviceGroup = selectedGroup.value) { address ->
                selectedDeviceAddress.value = address
                // This address is sent to the service later as the deviceAddress extra.
                currentStep.intValue = 3
            }
            // Each field is passed as its current value plus a lambda that writes back to its
            // state. Only the mount-point fields and the mock-location flag are saved to prefs on
            // every change, under the same keys used in onNext. User IDs, passwords, host and port
            // reach prefs only when onNext runs.
            3 -> Step3NtripSettings(
                selectedRts = selectedRts.value,
                userId = ngiiUserId.value,
                onUserIdChange = { ngiiUserId.value = it },
                rts1Mount = rts1Mount.value,
                onRts1MountChange = { rts1Mount.value = it; prefs.edit().putString("last_rts1_mount", it).apply() },
                rts2Mount = rts2Mount.value,
                onRts2MountChange = { rts2Mount.value = it; prefs.edit().putString("last_rts2_mount", it).apply() },
                rts3Mount = rts3Mount.value,
                onRts3MountChange = { rts3Mount.value = it; prefs.edit().putString("last_rts3_mount", it).apply() },
                onRtsChange = { selectedRts.value = it },
                myGpsUser = myGpsUser.value,
                onMyGpsUserChange = { myGpsUser.value = it },
                myGpsPass = myGpsPass.value,
                onMyGpsPassChange = { myGpsPass.value = it },
                myGpsMount = myGpsMount.value,
                onMyGpsMountChange = { myGpsMount.value = it; prefs.edit().putString("last_mygps_mount", it).apply() },
                manualHost = manualHost.value,
                onManualHostChange = { manualHost.value = it },
                manualPort = manualPort.value,
                onManualPortChange = { manualPort.value = it },
                manualUser = manualUser.value,
                onManualUserChange = { manualUser.value = it },
                manualPass = manualPass.value,
                onManualPassChange = { manualPass.value = it },
                manualMount = manualMount.value,
                onManualMountChange = { manualMount.value = it; prefs.edit().putString("last_manual_mount", it).apply() },
                useMockLocation = useMockLocation.value,
                onMockLocationChange = { useMockLocation.value = it; prefs.edit().putBoolean("use_mock_location", it).apply() },
                onNext = {
                    // Persist all current settings before starting the service
                    prefs.edit().apply {
                        // The SharedPreferences apply() call commits in memory and writes to disk
                        // in the background, so starting the service below does not wait for the
                        // disk write.
                        putString("last_ngii_user", ngiiUserId.value)
                        putString("last_rts1_mount", rts1Mount.value)
                        putString("last_rts2_mount", rts2Mount.value)
                        putString("last_rts3_mount", rts3Mount.value)
                        putString("last_mygps_user", myGpsUser.value)
                        putString("last_mygps_pass", myGpsPass.value)
                        putString("last_mygps_mount", myGpsMount.value)
                        putString("last_manual_host", manualHost.value)
                        putString("last_manual_port", manualPort.value)
                        putString("last_manual_user", manualUser.value)
                        putString("last_manual_pass", manualPass.value)
                        putString("last_manual_mount", manualMount.value)
                        // The saved choice is the same string the branch below matches on.
                        putString("last_rts_choice", selectedRts.value)
                        putBoolean("use_mock_location", useMockLocation.value)
                        apply()
                    }

                    val intent = Intent(context, RtkService::class.java).apply {
                        // Matching is exact and case-sensitive. "MYGPS" always uses a fixed server
                        // with port 8686, and the manual host and port are ignored.
                        if (selectedRts.value == "MYGPS") {
                            putExtra("userId", myGpsUser.value)
                            putExtra("password", myGpsPass.value)
                            putExtra("server", "kr.icecors.com")
                            putExtra("port", 8686)
                            putExtra("mountPoint", myGpsMount.value)
                        } else if (selectedRts.value == "Manual") {
                            putExtra("userId", manualUser.value)
                            putExtra("password", manualPass.value)
                            putExtra("server", manualHost.value)
                            // A port that is not a number falls back to 2101. For example, "2102"
                            // gives 2102, while "" or "21a" gives 2101.
                            putExtra("port", manualPort.value.toIntOrNull() ?: 2101)
                            putExtra("mountPoint", manualMount.value)
                        } else {
                            // Any selectedRts other than "MYGPS" or "Manual" ends up here,
                            // including unexpected values.
                            putExtra("userId", ngiiUserId.value)
                            // This branch always sends a fixed password literal; the user does not
                            // enter it.
                            putExtra("password", "ngii")
                            // Only "RTS1" and "RTS2" are matched explicitly. Every other choice
                            // connects to the rts3 host, whose mount point it sends below.
                            putExtra("server", when(selectedRts.value) {
                                "RTS1" -> "rts1.ngii.go.kr"
                                "RTS2" -> "rts2.ngii.go.kr"
                                else -> "rts3.ngii.go.kr"
                            })
                            // Every choice in this branch uses port 2101.
                            putExtra("port", 2101)
                            putExtra("mountPoint", when(selectedRts.value) {
                                "RTS1" -> rts1Mount.value
                                "RTS2" -> rts2Mount.value
                                else -> rts3Mount.value
                            })
                        }
                        // These two extras are added after the branch, so every server choice
                        // carries them.
                        putExtra("deviceAddress", selectedDeviceAddress.value)
                        putExtra("useMockLocation", useMockLocation.value)
                    }
                    context.startForegroundService(intent)
                    currentStep.intValue = 4
                }
            )
            // Disconnect stops the service with an Intent for the same class used to start it. It
            // clears both logs so the next session starts empty and returns to step 1. The
            // selected device and all settings stay in state until the steps overwrite them.
            4 -> Step4ConnectionStatus(
                rtkInfo = rtkInfo.value,
                nmeaLogs = nmeaLogs.value,
                rtcmLogs = rtcmLogs.value,
                onDisconnect = {
                    context.stopService(Intent(context, RtkService::class.java))
                    nmeaLogs.value = ""; rtcmLogs.value = ""; currentStep.intValue = 1
                }
            )
        }
    }
}
