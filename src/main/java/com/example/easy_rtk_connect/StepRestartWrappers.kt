/*
 * Each function forwards its arguments unchanged to MainScreen or one of the Step composables,
 * taking the ColumnScope as an ordinary parameter and using with(scope) to make it the receiver
 * for the call. The four accessors read or write a MutableState that the caller owns, so these
 * functions hold no state of their own.
 */
package com.example.easy_rtk_connect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Recomposition restart wrappers for MainScreen and the Step composables, and the
// accessors for the Step 4 alt-offset dialog state.
@Composable
private fun mainScreenRestart(service: RtkService) = MainScreen(service)

/**
 * The result of the call is returned as this wrapper's result.
 */
@Composable
private fun step1DeviceSelectionRestart(scope: ColumnScope, onNext: (DeviceGroup, String) -> Unit) =
    with(scope) { Step1DeviceSelection(onNext) }

@Composable
private fun step2BluetoothConnectionRestart(
    scope: ColumnScope,
    group: DeviceGroup,
    onSuccess: (String) -> Unit
) = with(scope) { Step2BluetoothConnection(group, onSuccess) }

/**
 * Each value and its change callback are passed by position in the same order as the parameters.
 * If this list or Step3NtripSettings is reordered, two String pairs could swap fields without a
 * compile error.
 */
@Composable
private fun step3NtripSettingsRestart(
    scope: ColumnScope,
    userId: String, onUserIdChange: (String) -> Unit,
    rts1Mount: String, onRts1MountChange: (String) -> Unit,
    rts2Mount: String, onRts2MountChange: (String) -> Unit,
    rts3Mount: String, onRts3MountChange: (String) -> Unit,
    selectedRts: String, onRtsChange: (String) -> Unit,
    myGpsUser: String, onMyGpsUserChange: (String) -> Unit,
    myGpsPass: String, onMyGpsPassChange: (String) -> Unit,
    myGpsMount: String, onMyGpsMountChange: (String) -> Unit,
    manualHost: String, onManualHostChange: (String) -> Unit,
    manualPort: String, onManualPortChange: (String) -> Unit,
    manualUser: String, onManualUserChange: (String) -> Unit,
    manualPass: String, onManualPassChange: (String) -> Unit,
    manualMount: String, onManualMountChange: (String) -> Unit,
    useMockLocation: Boolean, onMockLocationChange: (Boolean) -> Unit,
    onNext: () -> Unit
) = with(scope) {
    Step3NtripSettings(
        userId, onUserIdChange,
        rts1Mount, onRts1MountChange,
        rts2Mount, onRts2MountChange,
        rts3Mount, onRts3MountChange,
        selectedRts, onRtsChange,
        myGpsUser, onMyGpsUserChange,
        myGpsPass, onMyGpsPassChange,
        myGpsMount, onMyGpsMountChange,
        manualHost, onManualHostChange,
        manualPort, onManualPortChange,
        manualUser, onManualUserChange,
        manualPass, onManualPassChange,
        manualMount, onManualMountChange,
        useMockLocation, onMockLocationChange,
        onNext
    )
}

/**
 * rtkInfo and both log strings are passed through unchanged, and onDisconnect is handed on
 * uncalled.
 */
@Composable
private fun step4ConnectionStatusRestart(
    scope: ColumnScope,
    rtkInfo: RtkStatusInfo,
    nmeaLogs: String,
    rtcmLogs: String,
    onDisconnect: () -> Unit
) = with(scope) {
    Step4ConnectionStatus(rtkInfo, nmeaLogs, rtcmLogs, onDisconnect)
}

/**
 * Reading value during composition subscribes the reading composable to later changes of this
 * state.
 */
private fun step4ShowAltOffsetDialog(state: MutableState<Boolean>) = state.value

/**
 * Assigning value makes every composable that read this state recompose.
 */
private fun step4SetShowAltOffsetDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * This reads the offset as a Double, with the same subscription as the dialog flag.
 */
private fun step4AltOffset(state: MutableState<Double>) = state.value

/**
 * Readers of the offset recompose after this write.
 */
private fun step4SetAltOffset(state: MutableState<Double>, value: Double) {
    state.value = value
}
