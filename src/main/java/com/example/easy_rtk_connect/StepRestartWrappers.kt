package com.example.easy_rtk_connect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Recomposition restart wrappers for MainScreen and the Step composables, and the
// accessors for the Step 4 alt-offset dialog state.
@Composable
private fun mainScreenRestart(service: RtkService) = MainScreen(service)

/**
 * The Step composables are ColumnScope extensions, so the scope is passed in and applied with
 * with() to supply that receiver.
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

@Composable
private fun step3NtripSettingsRestart(
    scope: ColumnScope,
    v1: String, c1: (String) -> Unit,
    v2: String, c2: (String) -> Unit,
    v3: String, c3: (String) -> Unit,
    v4: String, c4: (String) -> Unit,
    v5: String, c5: (String) -> Unit,
    v6: String, c6: (String) -> Unit,
    v7: String, c7: (String) -> Unit,
    v8: String, c8: (String) -> Unit,
    v9: String, c9: (String) -> Unit,
    v10: String, c10: (String) -> Unit,
    v11: String, c11: (String) -> Unit,
    v12: String, c12: (String) -> Unit,
    v13: String, c13: (String) -> Unit,
    flag: Boolean, changeFlag: (Boolean) -> Unit,
    onOpen: () -> Unit
) = with(scope) {
    // Every value is a String and every callback a (String) -> Unit, so a swapped pair still
    // compiles; the order must match Step3NtripSettings parameter for parameter.
    Step3NtripSettings(
        v1, c1, v2, c2, v3, c3, v4, c4,
        v5, c5, v6, c6, v7, c7, v8, c8,
        v9, c9, v10, c10, v11, c11, v12, c12,
        v13, c13,
        flag, changeFlag, onOpen
    )
}

@Composable
private fun step4ConnectionStatusRestart(
    scope: ColumnScope,
    info: RtkStatusInfo,
    firstText: String,
    secondText: String,
    onAction: () -> Unit
) = with(scope) {
    Step4ConnectionStatus(info, firstText, secondText, onAction)
}

/**
 * Reading value during composition subscribes the caller, so it recomposes when the dialog flag
 * changes.
 */
private fun step4ShowAltOffsetDialog(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

/**
 * Writing value schedules recomposition of every reader of this state.
 */
private fun step4SetShowAltOffsetDialog(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun step4AltOffset(state: androidx.compose.runtime.MutableState<Double>) = state.value

private fun step4SetAltOffset(state: androidx.compose.runtime.MutableState<Double>, value: Double) {
    state.value = value
}
