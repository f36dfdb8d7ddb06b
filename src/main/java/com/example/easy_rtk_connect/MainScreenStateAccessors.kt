/*
 * Wraps each read and write of the main screen's Compose state holders in a private get/set pair
 * that takes the holder as a parameter. This file therefore stores no state of its own, and the
 * caller owns every holder. Each holder is a MutableState or MutableIntState, so a write through
 * these helpers is seen by Compose and recomposes whatever read that value. onBackPressed is the
 * only code here that calls them: it reads the step counter and writes either the step counter or
 * the exit-dialog flag.
 */
package com.example.easy_rtk_connect

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Accessor and mutator helpers for the MainScreen state delegates, plus the back-press handler used there.

private fun getCurrentStep(currentStep: MutableIntState) = currentStep.intValue
/**
 * Writes intValue in place, and onBackPressed uses this setter to move one step back.
 */
private fun setCurrentStep(currentStep: MutableIntState, value: Int) { currentStep.intValue = value }

/**
 * The group holder is nullable, so setSelectedGroup stores null as readily as a DeviceGroup.
 */
private fun getSelectedGroup(selectedGroup: MutableState<DeviceGroup?>) = selectedGroup.value
private fun setSelectedGroup(selectedGroup: MutableState<DeviceGroup?>, value: DeviceGroup?) { selectedGroup.value = value }

private fun getSelectedDeviceName(selectedDeviceName: MutableState<String?>) = selectedDeviceName.value
private fun setSelectedDeviceName(selectedDeviceName: MutableState<String?>, value: String?) { selectedDeviceName.value = value }

private fun getSelectedDeviceAddress(selectedDeviceAddress: MutableState<String?>) = selectedDeviceAddress.value
private fun setSelectedDeviceAddress(selectedDeviceAddress: MutableState<String?>, value: String?) { selectedDeviceAddress.value = value }

private fun getNgiiUserId(ngiiUserId: MutableState<String>) = ngiiUserId.value
private fun setNgiiUserId(ngiiUserId: MutableState<String>, value: String) { ngiiUserId.value = value }

private fun getRts1Mount(rts1Mount: MutableState<String>) = rts1Mount.value
private fun setRts1Mount(rts1Mount: MutableState<String>, value: String) { rts1Mount.value = value }

private fun getRts2Mount(rts2Mount: MutableState<String>) = rts2Mount.value
private fun setRts2Mount(rts2Mount: MutableState<String>, value: String) { rts2Mount.value = value }

private fun getRts3Mount(rts3Mount: MutableState<String>) = rts3Mount.value
private fun setRts3Mount(rts3Mount: MutableState<String>, value: String) { rts3Mount.value = value }

private fun getMyGpsUser(myGpsUser: MutableState<String>) = myGpsUser.value
private fun setMyGpsUser(myGpsUser: MutableState<String>, value: String) { myGpsUser.value = value }

private fun getMyGpsPass(myGpsPass: MutableState<String>) = myGpsPass.value
private fun setMyGpsPass(myGpsPass: MutableState<String>, value: String) { myGpsPass.value = value }

private fun getMyGpsMount(myGpsMount: MutableState<String>) = myGpsMount.value
private fun setMyGpsMount(myGpsMount: MutableState<String>, value: String) { myGpsMount.value = value }

private fun getManualHost(manualHost: MutableState<String>) = manualHost.value
private fun setManualHost(manualHost: MutableState<String>, value: String) { manualHost.value = value }

private fun getManualPort(manualPort: MutableState<String>) = manualPort.value
private fun setManualPort(manualPort: MutableState<String>, value: String) { manualPort.value = value }

private fun getManualUser(manualUser: MutableState<String>) = manualUser.value
private fun setManualUser(manualUser: MutableState<String>, value: String) { manualUser.value = value }

private fun getManualPass(manualPass: MutableState<String>) = manualPass.value
private fun setManualPass(manualPass: MutableState<String>, value: String) { manualPass.value = value }

private fun getManualMount(manualMount: MutableState<String>) = manualMount.value
private fun setManualMount(manualMount: MutableState<String>, value: String) { manualMount.value = value }

private fun getSelectedRts(selectedRts: MutableState<String?>) = selectedRts.value
private fun setSelectedRts(selectedRts: MutableState<String?>, value: String?) { selectedRts.value = value }

private fun getUseMockLocation(useMockLocation: MutableState<Boolean>) = useMockLocation.value
private fun setUseMockLocation(useMockLocation: MutableState<Boolean>, value: Boolean) { useMockLocation.value = value }

private fun getShowExitDialog(showExitDialog: MutableState<Boolean>) = showExitDialog.value
private fun setShowExitDialog(showExitDialog: MutableState<Boolean>, value: Boolean) { showExitDialog.value = value }

private fun getShowAboutDialog(showAboutDialog: MutableState<Boolean>) = showAboutDialog.value
private fun setShowAboutDialog(showAboutDialog: MutableState<Boolean>, value: Boolean) { showAboutDialog.value = value }

private fun getExpandedSettingsMenu(expandedSettingsMenu: MutableState<Boolean>) = expandedSettingsMenu.value
private fun setExpandedSettingsMenu(expandedSettingsMenu: MutableState<Boolean>, value: Boolean) { expandedSettingsMenu.value = value }

/**
 * Log text is held as one String, so each set replaces the whole log. Adding a line means reading
 * it with getNmeaLogs, concatenating, and writing the result back.
 */
private fun getNmeaLogs(nmeaLogs: MutableState<String>) = nmeaLogs.value
private fun setNmeaLogs(nmeaLogs: MutableState<String>, value: String) { nmeaLogs.value = value }

private fun getRtcmLogs(rtcmLogs: MutableState<String>) = rtcmLogs.value
private fun setRtcmLogs(rtcmLogs: MutableState<String>, value: String) { rtcmLogs.value = value }

/**
 * getRtkInfo can return null, so anything reading the RTK status must handle the absent case.
 */
private fun getRtkInfo(rtkInfo: MutableState<RtkStatusInfo?>) = rtkInfo.value
private fun setRtkInfo(rtkInfo: MutableState<RtkStatusInfo?>, value: RtkStatusInfo?) { rtkInfo.value = value }

/**
 * It receives the screen's own holders rather than copies, so its writes change the screen's state
 * directly.
 */
private fun onBackPressed(context: Context, currentStep: MutableIntState, showExitDialog: MutableState<Boolean>) {
    // Branches on the step read at entry: step 1 leaves the screen, step 4 asks before leaving,
    // and any other step moves back by one, so 3 becomes 2 and 5 becomes 4.
    when (getCurrentStep(currentStep)) {
        // The safe cast yields null when the context is not an Activity, and the ?. call then does
        // nothing, so a back press on step 1 has no effect in that case.
        1 -> (context as? Activity)?.finish()
        // On step 4 the step counter stays unchanged, and only the exit-dialog flag is set to
        // true.
        4 -> setShowExitDialog(showExitDialog, true)
        else -> setCurrentStep(currentStep, getCurrentStep(currentStep) - 1)
    }
}
