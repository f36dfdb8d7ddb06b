package com.example.easy_rtk_connect

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State and event handlers for the Step 2 Bluetooth connection screen.
@SuppressLint("MissingPermission")
@Composable
fun Step2BluetoothConnection(
    onSuccess: (String) -> Unit,
) {
    val context = LocalContext.current
    var pairedDevices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var selectedDevice by remember { mutableStateOf<BluetoothDevice?>(null) }
    var isNmeaVisible by remember { mutableStateOf(false) }
    var nmeaLog by remember { mutableStateOf("") }
    var showRetryDialog by remember { mutableStateOf(false) }
    // Serial Port Profile UUID
    val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    var testJob by remember { mutableStateOf<Job?>(null) }

    val scope = rememberCoroutineScope()

    /**
     * Connect to the selected device,
     * and NMEA messages will be displayed.
     **/
    fun startTestIfDeviceSelected() {
        // Run the test only if device selected
        if (selectedDevice != null) {
            isNmeaVisible = true
            // A new test ends the earlier one and starts from an empty log, so only this device's
            // lines let the test finish.
            testJob?.cancel()
            nmeaLog = ""
            testJob = scope.launch(Dispatchers.IO) {
                val socket = selectedDevice?.createRfcommSocketToServiceRecord(sppUuid)
                val closer = launch(start = CoroutineStart.UNDISPATCHED) {
                    try { awaitCancellation() } finally { socket?.close() }
                }
                try {
                    socket?.connect()
                    val reader = socket?.inputStream?.bufferedReader()
                    // Append incoming NMEA lines until the job is cancelled or the stream ends
                    while (isActive) {
                        // readLine() blocks, so a cancel closes the socket at once, which ends
                        // it. A null line or a null reader ends the loop.
                        val line = reader?.readLine() ?: break
                        nmeaLog += line + "\n"
                    }
                } catch (e: Exception) {
                    // The job runs on the IO dispatcher, so the toast and the dialog flag are set
                    // on the main thread.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, context.getString(R.string.fail_to_open_socket), Toast.LENGTH_LONG).show()
                        showRetryDialog = true
                    }
                } finally {
                    // The socket is closed whether the loop ends, connect fails or the job is
                    // cancelled.
                    socket?.close()
                    closer.cancel()
                }
            }
        }
    }

    /**
     * When NMEA messages have been received,
     * stop the test and call onSuccess(address)
     * with the selected device's address.
     **/
    fun finishTestWithSelectedAddress() {
        // Finishing does nothing until at least one NMEA line has been logged.
        if (nmeaLog.length > 0) {
            testJob?.cancel()
            // This relies on a device still being selected.
            onSuccess(selectedDevice!!.address)
        }
    }
}
