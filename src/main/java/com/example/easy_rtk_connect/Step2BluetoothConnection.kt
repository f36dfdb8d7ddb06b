/*
 * Shows the phone's bonded Bluetooth devices as selectable cards and, on request, opens an RFCOMM
 * serial socket to the chosen one on the IO dispatcher, streaming the received text into a bounded
 * log in a black terminal-style box. All state lives in remembered MutableStates. isNmeaVisible
 * switches between the list view and the log view, and testJob holds the running read coroutine so
 * a back press, a tap on the log or a new test can cancel it. A failed connection appends an error
 * line and raises a retry dialog that returns to the list. Tapping the log after text has arrived
 * cancels the job, clears the selection and hands the device address to onSuccess.
 */
package com.example.easy_rtk_connect

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

// Step 2 screen: lists paired Bluetooth devices, lets the user pick one, runs the
// connection check, and shows the incoming NMEA log.
@Composable
fun ColumnScope.Step2BluetoothConnection(deviceGroup: DeviceGroup, onSuccess: (String) -> Unit) {
    // Used for the system service lookup and for both permission checks.
    val context = LocalContext.current

    // 1. 블루투스 세팅 및 리스트 관리
    val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    // Can be null on hardware without Bluetooth, so every later use goes through ?.; the list then
    // stays empty and no discovery is cancelled.
    val bluetoothAdapter = bluetoothManager.adapter
    // Filled only by the LaunchedEffect below; remember keeps it across recompositions.
    val pairedDevices = remember {
        mutableStateOf<List<BluetoothDevice>>(
            emptyList()
        )
    }
    // Drives the card highlight and the enabled state of the test button; compared with
    // BluetoothDevice equality.
    val selectedDevice = remember { mutableStateOf<BluetoothDevice?>(null) }
    // false shows the device list and true shows the log view; it is set true before connecting,
    // so the log view appears even when connect fails.
    val isNmeaVisible = remember { mutableStateOf(false) }
    // Besides being displayed, a non-empty log is the condition that lets a tap on the log box
    // move on.
    val nmeaLog = remember { mutableStateOf("") }
    val showRetryDialog = remember { mutableStateOf(false) }
    // Tied to this composition, so coroutines launched from it are cancelled when the screen
    // leaves composition.
    val testScope = rememberCoroutineScope()

    // The well-known Serial Port Profile service UUID, used to open a serial stream to the device.
    val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    // Keeps only the latest test job; each new test overwrites it after cancelling the previous
    // one.
    val testJob = remember { mutableStateOf<Job?>(null) }
    // Keyed on Unit, so it runs once per entry into composition; if permission is denied, the list
    // stays empty and is not re-read later.
    LaunchedEffect(Unit) {
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // A null adapter or a null bonded set both give an empty list.
            pairedDevices.value = bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
        }
    }

    // 하드웨어 뒤로가기 버튼 대응

    BackHandler(enabled = isNmeaVisible.value) {
        // Enabled only while the log is shown, so in the list view back presses fall through to
        // the default handling.
        isNmeaVisible.value = false
        // Cancelling makes the closer coroutine close the socket, which unblocks a pending connect
        // or read.
        testJob.value?.cancel() // 통신 체크 중단!
        nmeaLog.value = ""
    }

    if (showRetryDialog.value) {
        // Only the retry button closes this dialog; it returns to the list but keeps
        // selectedDevice, so the same device can be tested again.
        AlertDialog(
            onDismissRequest = { /* 통신 중단에 따른 창이므로 배경 클릭으로 닫히지 않게 함 */ },
            confirmButton = {
                Button(
                    onClick = {
                        showRetryDialog.value = false
                        isNmeaVisible.value = false
                        nmeaLog.value = "" // 재시도 시 로그 초기화
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("다시 시도") }

            },
            title = { Text("연결 실패") },
            text = {
                Column {
                    // The hint text depends only on deviceGroup: GROUP1 gets the old-model advice,
                    // every other group the new-model advice.
                    if (deviceGroup == DeviceGroup.GROUP1) {
                        Text(text = "1. 구형모델의 경우:", fontWeight = FontWeight.Bold)
                        Text(
                            text = "GPS설정 -> 통신설정 -> 블루투스의 체크를 없앤 후 4초 후에 다시 체크를 하고 접속해 보세요.",
                            fontSize = 14.sp
                        )
                    } else {
                        Text(text = "2. 신형모델의 경우:", fontWeight = FontWeight.Bold)
                        Text(
                            text = "블루투스 설정이 켜져 있는지 확인해 보세요. 또는 선택한 블루투스가 GPS장비가 아닐 수 있습니다.",
                            fontSize = 14.sp
                        )

                    }
                }
            }

        )
    }

    if (!isNmeaVisible.value) {

        Text(
            text = "2. 블루투스 장비 선택 및 연결",
            style = MaterialTheme.typography.titleLarge
        )
        // weight is available through the ColumnScope receiver; the list takes the space left over
        // by the title and button.
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(pairedDevices.value) { device ->
                val isSelected = selectedDevice.value == device
                @SuppressLint("MissingPermission") val containerColor = if (isSelected) {
                    MaterialTheme.colorScheme.primaryContainer // 선택 시 배경색
                } else {
                    MaterialTheme.colorScheme.surface // 기본 배경색
                }
                // The name is read only with BLUETOOTH_CONNECT granted; otherwise it is null and
                // the placeholder label is shown.
                val deviceName = if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED
                ) device.name else null
                Card(
                    onClick = { selectedDevice.value = device },
                    modifier = Modifier.padding(bottom = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = containerColor)
                ) {
                    Text(deviceName ?: "알 수 없는 장치", modifier = Modifier.padding(16.dp))
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        Button(
            onClick = {
                testScope.launch {
                    // Still needed although the button is disabled without a selection, since the
                    // selection is read again when the coroutine runs.
                    if (selectedDevice.value == null) {
                        return@launch
                    }

                    // Captured once, so later changes to the selection do not affect the running
                    // job.
                    val device = selectedDevice.value
                    isNmeaVisible.value = true
                    // Cancels the previous job so that only one reader appends to the log.
                    testJob.value?.cancel()

                    // Runs as a child of the coroutine launched from testScope; Dispatchers.IO is
                    // used because connect and read block the thread.
                    testJob.value = launch(Dispatchers.IO) {
                        var socket: BluetoothSocket? = null
                        // cancel() can't end a blocking connect() or read(), so the socket is
                        // closed as soon as the test is cancelled, and when it ends any other way.
                        val closer = launch(start = CoroutineStart.UNDISPATCHED) {
                            // UNDISPATCHED makes the closer reach awaitCancellation before connect
                            // starts, so a cancel at any point runs the finally block; it closes
                            // whichever socket has been assigned by then.
                            try { awaitCancellation() } finally { socket?.close() }
                        }
                        try {
                            socket = device?.createRfcommSocketToServiceRecord(SPP_UUID)
                            // A discovery scan in progress slows RFCOMM connections, so it is
                            // stopped before connecting.
                            bluetoothAdapter?.cancelDiscovery()
                            // Blocks until connected or throws; a close from the closer also makes
                            // it throw, which lands in the catch.
                            socket?.connect()
                            val inputStream = socket?.inputStream
                            val buffer = ByteArray(1024)
                            while (true) {
                                // Null only when no socket was created, in which case the loop
                                // ends at once without reading.
                                if (inputStream == null)
                                    break
                                // Blocks until bytes arrive and returns -1 at end of stream.
                                val bytesRead = inputStream.read(buffer)
                                if (bytesRead > 0) {
                                    val rawString = String(buffer, 0, bytesRead)

                                    withContext(Dispatchers.Main) {
                                        // Trims before appending. Example: a 520-character log is
                                        // cut to its last 400, then a 100-character chunk brings
                                        // it to 500. The log therefore stays below about 500
                                        // characters plus one chunk.
                                        if (nmeaLog.value.length > 500) {
                                            nmeaLog.value = nmeaLog.value.takeLast(400)
                                        }
                                        nmeaLog.value += rawString

                                    }
                                } else {
                                    // A read of zero or -1 appends a notice and ends the loop
                                    // without showing the retry dialog.
                                    withContext(Dispatchers.Main) {
                                        nmeaLog.value += "통신 오류 또는 GPS USB 선천이 분리되었습니다. 재시도하세요"
                                    }
                                    break
                                }
                            }
                        } catch (e: Exception) {
                            // After a user cancel, withContext throws on entry because the job is
                            // already cancelled, so neither the error line nor the dialog appears.
                            withContext(Dispatchers.Main) {
                                nmeaLog.value += "\n[ERROR] ${e.localizedMessage}"
                                showRetryDialog.value = true // 연결 실패 대화창 즉시 표시
                            }
                        } finally {
                            // Runs on every exit path, so the socket is closed even when the loop
                            // ends normally.
                            closer.cancel()
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = selectedDevice.value != null
        ) { Text("연결 테스트") }
    } else {
        Text(
            text = "통신 확인 중 (10초)",
            style = MaterialTheme.typography.titleLarge
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.5f)

                .background(Color.Black) // 터미널 느낌의 배경
                .padding(8.dp)
                .clickable {
                    if (nmeaLog.value.isNotEmpty()) {
                        testJob.value?.cancel() // 2. 통신 로그 수신 작업 중단
                        // Read before the selection is cleared on the next line.
                        val address = selectedDevice.value?.address ?: ""
                        selectedDevice.value = null // 3. 포인터 메모리 비우고 (GC 대상화)
                        onSuccess(address)    // 4. 장치 주소를 부모에게 전달하고 화면 전환
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            val scrollState = rememberScrollState()
            // Keyed on the log text, so each append restarts the effect and scrolls to the current
            // bottom.
            LaunchedEffect(nmeaLog.value) {
                // 데이터가 추가될 때마다 맨 아래로 이동
                scrollState.scrollTo(scrollState.maxValue)
            }

            Text(
                text = if (nmeaLog.value.isEmpty()) "데이터 수신 대기 중..." else nmeaLog.value,
                modifier = Modifier
                    .verticalScroll(scrollState),
                color = Color.Green,
                fontSize = 10.sp
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = """
            이 화면에 글자들이 스크롤되면 스마트폰과 GPS간 통신이 잘 되는것 입니다.
            데이터가 확인되면 [화면을 터치]하여 다음단계로 넘어갑니다.
        """.trimIndent(),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = Color.DarkGray,
            textAlign = TextAlign.Center
        )
        // Takes the remaining half of the weight, matching the log box's 0.5 share.
        Spacer(modifier = Modifier.weight(0.5f))


    }
}
