package com.example.easy_rtk_connect

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// State accessors and small callbacks used by the NTRIP settings step, including the
// mount point lookup.

private fun readIsFetchingMounts(isFetchingMounts: MutableState<Boolean>) = isFetchingMounts.value

internal fun writeIsFetchingMounts(isFetchingMounts: MutableState<Boolean>, value: Boolean) {
    isFetchingMounts.value = value
}

private fun readMountList(mountList: MutableState<List<String>>) = mountList.value

internal fun writeMountList(mountList: MutableState<List<String>>, list: List<String>) {
    mountList.value = list
}

private fun readShowMountPicker(showMountPicker: MutableState<Boolean>) = showMountPicker.value

internal fun writeShowMountPicker(showMountPicker: MutableState<Boolean>, value: Boolean) {
    showMountPicker.value = value
}

// The lookup that fetchMountPointsForHost runs on the IO dispatcher.
private fun fetchMountPointsBlock(
    host: String,
    port: Int,
    isFetchingMounts: MutableState<Boolean>,
    context: android.content.Context,
    mountList: MutableState<List<String>>,
    showMountPicker: MutableState<Boolean>
): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = {
    fetchMountPoints(host, port, isFetchingMounts, context, mountList, showMountPicker)
}

// Starts the mount point lookup for the given caster on the IO dispatcher.
internal fun fetchMountPointsForHost(
    scope: kotlinx.coroutines.CoroutineScope,
    isFetchingMounts: MutableState<Boolean>,
    context: android.content.Context,
    mountList: MutableState<List<String>>,
    showMountPicker: MutableState<Boolean>,
    host: String,
    port: Int
) {
    // fetchMountPointsBlock runs here on the caller's thread; only the block it returns runs on
    // the IO dispatcher.
    scope.launch(Dispatchers.IO, block = fetchMountPointsBlock(host, port, isFetchingMounts, context, mountList, showMountPicker))
}

private fun invertMockLocation(onMockLocationChange: (Boolean) -> Unit, useMockLocation: Boolean) {
    // The callback gets the new value, the opposite of the flag passed in, rather than a request
    // to toggle.
    onMockLocationChange(!useMockLocation)
}

// Falls back to port 2101 when the entered port is not a number.
private fun fetchMountPointsFromManual(
    fetchMountPoints: (String, Int) -> Unit,
    manualHost: String,
    manualPort: String
) {
    // Empty text and numbers beyond the Int range also give null and so fall back to 2101; a
    // parsed zero or negative port is passed on unchanged.
    fetchMountPoints(manualHost, manualPort.toIntOrNull() ?: 2101)
}

// A picked mount point goes to the mount field of the server chosen at tap time, then the picker
// closes, so a single tap both sets the mount and dismisses it.
internal fun mountItemClick(
    selectedRts: String,
    onRts1MountChange: (String) -> Unit,
    mount: String,
    onRts2MountChange: (String) -> Unit,
    onRts3MountChange: (String) -> Unit,
    onMyGpsMountChange: (String) -> Unit,
    onManualMountChange: (String) -> Unit,
    showMountPicker: MutableState<Boolean>
) {
    // Any value other than RTS1, RTS2, RTS3 or MYGPS writes the manual mount.
    when (selectedRts) {
        "RTS1" -> onRts1MountChange(mount)
        "RTS2" -> onRts2MountChange(mount)
        "RTS3" -> onRts3MountChange(mount)
        "MYGPS" -> onMyGpsMountChange(mount)
        else -> onManualMountChange(mount)
    }
    writeShowMountPicker(showMountPicker, false)
}
