/*
 * Builds the third setup screen, where the user picks an NTRIP server type and enters its account
 * and mount point, and turns on mock location. The caller owns every field value and receives
 * every edit through a callback, so the screen keeps no copy of that data. Its own remembered
 * state covers only the mount-point lookup: a busy flag, the fetched list and whether the picker
 * dialog is open. A "목록" button starts a lookup through fetchMountPointsForHost. The picker then
 * writes the chosen mount back through the same callbacks the text fields use. The "다음" button at
 * the bottom is enabled only when the selected server type has its required fields filled.
 */
package com.example.easy_rtk_connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 3단계: NTRIP 접속 설정
 * - 서버 유형(NGII / MYGPS / Manual) 선택 및 정보 입력
 */
@Composable
fun ColumnScope.Step3NtripSettings(
    // NGII 정보
    userId: String, onUserIdChange: (String) -> Unit,
    rts1Mount: String, onRts1MountChange: (String) -> Unit,
    rts2Mount: String, onRts2MountChange: (String) -> Unit,
    rts3Mount: String, onRts3MountChange: (String) -> Unit,
    selectedRts: String, onRtsChange: (String) -> Unit,
    
    // MYGPS 정보
    myGpsUser: String, onMyGpsUserChange: (String) -> Unit,
    myGpsPass: String, onMyGpsPassChange: (String) -> Unit,
    myGpsMount: String, onMyGpsMountChange: (String) -> Unit,
    
    // Manual 정보
    manualHost: String, onManualHostChange: (String) -> Unit,
    manualPort: String, onManualPortChange: (String) -> Unit,
    manualUser: String, onManualUserChange: (String) -> Unit,
    manualPass: String, onManualPassChange: (String) -> Unit,
    manualMount: String, onManualMountChange: (String) -> Unit,
    
    // 공통
    useMockLocation: Boolean, onMockLocationChange: (Boolean) -> Unit,
    
    onNext: () -> Unit
) {
    // The lookup state is held as MutableState objects, with delegates layered on top. The helpers
    // below take the holders themselves, so they can read and write the same state this screen
    // recomposes from.
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    val isFetchingMountsState = remember { mutableStateOf(false) }
    var isFetchingMounts by isFetchingMountsState
    val mountListState = remember { mutableStateOf<List<String>>(emptyList()) }
    val mountList by mountListState
    val showMountPickerState = remember { mutableStateOf(false) }
    var showMountPicker by showMountPickerState
    val context = LocalContext.current

    // Remembered with scope and context as keys, so the same lambda survives recompositions. The
    // busy flag is raised before launch so every "목록" button disables at once. The lookup on IO
    // then clears it, and opens the picker only when it found mount points, so an empty list shows
    // no dialog.
    val fetchMountPoints: (String, Int) -> Unit = remember(scope, context) {
        { host: String, port: Int ->
            isFetchingMounts = true
            // Passes the state holders rather than their current values, so any writes made later
            // by the helper reach the state this composable observes.
            fetchMountPointsForHost(scope, isFetchingMountsState, context, mountListState, showMountPickerState, host, port)
        }
    }

    // The dialog exists only while the flag is true. Dismissing it or pressing "닫기" clears the
    // flag, which removes it on the next recomposition.
    if (showMountPicker) {
        AlertDialog(
            onDismissRequest = { showMountPicker = false },
            confirmButton = {
                TextButton(onClick = { showMountPicker = false }) { Text("닫기") }
            },
            title = { Text("마운트포인트 선택") },
            text = {
                Box(modifier = Modifier.heightIn(max = 400.dp)) {
                    LazyColumn {
                        // Hands over all five mount setters, the current server choice and the
                        // picker flag, rather than one preselected setter. Which field a tapped
                        // row updates is left to that builder.
                        val itemContent = Step3NtripItemContent(
                            mountList, selectedRts, onRts1MountChange, onRts2MountChange, onRts3MountChange,
                            onMyGpsMountChange, onManualMountChange, showMountPickerState
                        )
                        // Rows are produced by index over mountList, and each one is drawn by
                        // calling Content(index) with itemContent as receiver.
                        items(mountList.size) { index -> with(itemContent) { Content(index) } }
                    }
                }
            }
        )
    }

    // weight(1f) is available because this function extends ColumnScope. It gives the form all
    // remaining height, which keeps the "다음" button below it pinned at the bottom, while
    // verticalScroll lets the form scroll when it overflows.
    Column(
        modifier = Modifier.weight(1f).verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("3. NTRIP 설정", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(16.dp))
        // Mock Location 설정
        Row(modifier = Modifier.fillMaxWidth().clickable { onMockLocationChange(!useMockLocation) }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = useMockLocation, onCheckedChange = onMockLocationChange)
            Text("가상위치 사용(Mock Location)", fontWeight = FontWeight.Bold)
        }

        Spacer(modifier = Modifier.height(16.dp))
        Text("서버 선택", fontWeight = FontWeight.Bold)
        // NGII 서버 선택
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // selectedRts is the only record of the server type. The three NGII choices, "MYGPS"
            // and "Manual" are all plain strings compared by equality, so the branches below must
            // use exactly these spellings.
            listOf("RTS1", "RTS2", "RTS3").forEach { rts ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { onRtsChange(rts) }) {
                    RadioButton(selected = (selectedRts == rts), onClick = { onRtsChange(rts) })
                    Text(rts, fontSize = 14.sp)
                }
            }
        }
        
        // MYGPS 서버 선택
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { onRtsChange("MYGPS") }) {
            RadioButton(selected = (selectedRts == "MYGPS"), onClick = { onRtsChange("MYGPS") })
            // This label repeats the host and port hard-coded in the MYGPS "목록" button. Changing
            // one without the other makes the label misleading.
            Text("MYGPS (kr.icecors.com:8686)")
        }
        
        // Manual 서버 선택
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { onRtsChange("Manual") }) {
            RadioButton(selected = (selectedRts == "Manual"), onClick = { onRtsChange("Manual") })
            Text("Manual (수동 설정)")
        }

        Spacer(modifier = Modifier.height(16.dp))
        
        // Any selectedRts other than "MYGPS" or "Manual" falls through to the NGII branch,
        // including an unexpected value.
        if (selectedRts == "MYGPS") {
            Text("[MYGPS 서버 설정]", color = Color.Blue, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = myGpsUser,
                onValueChange = onMyGpsUserChange,
                label = { Text("아이디") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = myGpsPass,
                onValueChange = onMyGpsPassChange,
                label = { Text("비밀번호") },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = myGpsMount,
                    onValueChange = onMyGpsMountChange,
                    label = { Text("마운트포인트") },
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // MYGPS lookups always use the fixed host and port, whatever the user has typed.
                Button(onClick = { fetchMountPoints("kr.icecors.com", 8686) }, enabled = !isFetchingMounts) {
                    // While a lookup runs, a small spinner replaces the button text. The same
                    // pattern is repeated in all three branches.
                    if (isFetchingMounts) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) else Text("목록")
                }
            }
        } else if (selectedRts == "Manual") {
            Text("[수동 서버 설정 (Manual)]", color = Color.Magenta, fontWeight = FontWeight.Bold)
            OutlinedTextField(value = manualHost, onValueChange = onManualHostChange, label = { Text("호스트") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = manualPort, onValueChange = onManualPortChange, label = { Text("포트") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = manualUser, onValueChange = onManualUserChange, label = { Text("아이디") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                value = manualPass,
                onValueChange = onManualPassChange,
                label = { Text("비밀번호") },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = manualMount,
                    onValueChange = onManualMountChange,
                    label = { Text("마운트포인트") },
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The port falls back to 2101 when the field is blank or not a number. For
                // example, "" and "21o1" both give 2101, while "2102" gives 2102. The button stays
                // disabled until a host is entered.
                Button(onClick = { fetchMountPoints(manualHost, manualPort.toIntOrNull() ?: 2101) }, enabled = !isFetchingMounts && manualHost.isNotEmpty()) {
                    if (isFetchingMounts) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) else Text("목록")
                }
            }
        } else {
            // NGII 상세 (2101 포트)
            val ngiiHost = when (selectedRts) {
                "RTS1" -> "rts1.ngii.go.kr"
                "RTS2" -> "rts2.ngii.go.kr"
                "RTS3" -> "rts3.ngii.go.kr"
                else -> "rts3.ngii.go.kr"
            }
            Text("[NGII 서버 설정]", color = Color.DarkGray, fontWeight = FontWeight.Bold)
            OutlinedTextField(value = userId, onValueChange = onUserIdChange, label = { Text("아이디") }, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Like ngiiHost above, this sends every value other than RTS1 and RTS2 to RTS3, so
                // the host queried and the mount field shown always refer to the same server.
                val currentMount = when (selectedRts) {
                    "RTS1" -> rts1Mount
                    "RTS2" -> rts2Mount
                    else -> rts3Mount
                }
                // Edits go to the setter of the server currently selected, so each RTS keeps its
                // own mount value when the user switches between them.
                OutlinedTextField(
                    value = currentMount,
                    onValueChange = { 
                        when (selectedRts) {
                            "RTS1" -> onRts1MountChange(it)
                            "RTS2" -> onRts2MountChange(it)
                            else -> onRts3MountChange(it)
                        }
                    },
                    label = { Text("$selectedRts 마운트포인트") },
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // NGII lookups use the host chosen by selectedRts and always port 2101.
                Button(onClick = { fetchMountPoints(ngiiHost, 2101) }, enabled = !isFetchingMounts) {
                    if (isFetchingMounts) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) else Text("목록")
                }
            }
        }
    }

    // Enabling depends only on the selected type. MYGPS needs a user and a mount, Manual needs a
    // host and a user, and NGII needs only the id. For example, Manual with host "a" and an empty
    // user stays disabled.
    Button(
        onClick = onNext, 
        modifier = Modifier.fillMaxWidth(),
        enabled = when (selectedRts) {
            "MYGPS" -> myGpsUser.isNotEmpty() && myGpsMount.isNotEmpty()
            "Manual" -> manualHost.isNotEmpty() && manualUser.isNotEmpty()
            else -> userId.isNotEmpty() // NGII
        }
    ) {
        Text("다음")
    }
}
