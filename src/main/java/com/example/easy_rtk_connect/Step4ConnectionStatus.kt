/*
 * Draws the connected-state screen inside a parent Column: a card with the horizontal and vertical
 * error, altitude and RTK status, two log panes that scroll themselves, and a disconnect button.
 * Values are read straight from rtkInfo and the two log strings each time the screen recomposes.
 * Only two pieces of state are kept here, the dialog flag and the reference altitude. Tapping the
 * altitude saves the current altitude as the reference and opens a dialog. That dialog keeps
 * showing how far the live altitude has moved from the saved reference.
 */
package com.example.easy_rtk_connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Being a ColumnScope extension lets the log area use weight, so it takes the height left in the
 * caller's Column after the card and the button. onDisconnect is called only by the bottom button.
 */
@Composable
fun ColumnScope.Step4ConnectionStatus(
    rtkInfo: RtkStatusInfo,
    nmeaLogs: String,
    rtcmLogs: String,
    onDisconnect: () -> Unit
) {
    // remember keeps this flag and altOffset across recompositions, but they return to false and
    // 0.0 when this step leaves composition.
    var showAltOffsetDialog by remember { mutableStateOf(false) }

    // 현재 설정된 고도 보정값
    var altOffset by remember { mutableStateOf(0.0) }

    // 소수점 2자리로 표시 (숫자가 아니면 원본 그대로)
    val formattedAltitude = remember(rtkInfo.altitude) {
        // "12.3" becomes "12.30", and a non-numeric value such as "N/A" is shown as it is.
        // Kotlin's format uses the default locale, so the decimal separator can be a comma. The
        // value is recomputed only when the altitude string changes.
        rtkInfo.altitude.toDoubleOrNull()?.let { "%.2f".format(it) } ?: rtkInfo.altitude
    }

    if (showAltOffsetDialog) {
        // The text lambda recomputes diff from the live altitude on every recomposition, so the
        // big number follows movement after the reference was taken. For example, with a reference
        // of 10.00, 10.25 shows a green "+0.25" and 9.90 shows a red "-0.10". An empty sign is
        // used for negatives because %.2f already prints the minus. A non-numeric altitude counts
        // as 0.0, so the difference becomes minus the reference.
        AlertDialog(
            onDismissRequest = { showAltOffsetDialog = false },
            title = { Text("고도 기준 설정") },
            text = {
                val current = rtkInfo.altitude.toDoubleOrNull() ?: 0.0
                val diff = current - altOffset
                val diffColor = if (diff >= 0) Color(0xFF008000) else Color.Red
                val sign = if (diff >= 0) "+" else ""

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("기준 고도: ${"%.2f".format(altOffset)} m", fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = "$sign${"%.2f".format(diff)} m",
                        color = diffColor,
                        fontSize = 56.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("현재 고도: $formattedAltitude m", fontSize = 12.sp)
                }
            },
            confirmButton = {
                Button(onClick = { showAltOffsetDialog = false }, modifier = Modifier.fillMaxWidth()) { Text("확인") }
            }
        )
    }

    // --- 상단 측정 데이터 패널 ---
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    ) {
        // Each Row below splits its width into two equal halves with weight(1f), so the left and
        // right items line up between rows.
        Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {

            // 1. 오차 정보 (균형 배치)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("수평오차", fontSize = 14.sp)
                    // 길이 단위 m 표시 (수직오차와 동일 폰트 크기)
                    Text("${rtkInfo.horizontalError} m", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("수직오차", fontSize = 14.sp)
                    Text("${rtkInfo.verticalError} m", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            androidx.compose.material3.Divider(color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.2f))
            Spacer(modifier = Modifier.height(8.dp))

            // 2. 고도 및 상태 정보 (균형 배치)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {

                // 고도 섹션: 누르면 현재 고도를 기준값으로 저장하고 다이얼로그 표시
                Column(
                    modifier = Modifier.weight(1f).clickable {
                        // The tap stores the current reading as the zero point, so the dialog
                        // first opens at "+0.00". A non-numeric altitude stores 0.0, which makes
                        // the dialog show absolute values.
                        altOffset = rtkInfo.altitude.toDoubleOrNull() ?: 0.0
                        showAltOffsetDialog = true
                    },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("고도 (msl)", fontSize = 14.sp)
                    Text(
                        text = "$formattedAltitude m",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textDecoration = TextDecoration.Underline
                    )
                    Text(
                        "누르면 0점 조정",
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.7f)
                    )
                }

                // RTK 상태 섹션
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("RTK 상태", fontSize = 14.sp)
                    // The checks are case-sensitive substring tests. "Fixed" is tested first, so
                    // it wins if both words appear. Any other status, including an empty one, is
                    // shown in red.
                    val statusColor = when {
                        rtkInfo.status.contains("Fixed") -> Color(0xFF008800)
                        rtkInfo.status.contains("Float") -> Color(0xFFCC8800)
                        else -> Color.Red
                    }
                    // softWrap=false with maxLines=1 keeps a long status on one line, so it is
                    // clipped instead of pushing this column taller than the altitude column.
                    Text(
                        text = rtkInfo.status,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = statusColor,
                        softWrap = false,
                        maxLines = 1
                    )
                    // 고도 섹션과 높이를 맞추기 위한 빈 줄
                    Text(" ", fontSize = 10.sp)
                }
            }
        }
    }

    // 실시간 로그 모니터링 영역
    Column(modifier = Modifier.weight(1f)) {
        // 1. NMEA 로그 영역
        val nmeaScrollState = rememberScrollState()
        // Keying the effect on the log text restarts it on every change and scrolls to the bottom,
        // so the newest lines stay in view. Empty text skips the scroll.
        LaunchedEffect(nmeaLogs) {
            if (nmeaLogs.isNotEmpty()) {
                nmeaScrollState.scrollTo(nmeaScrollState.maxValue)
            }
        }
        // Inside the weighted outer Column, this pane and the RTCM pane each get weight 1f, so
        // they share the log area's height equally.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.Black)
                .padding(4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = nmeaLogs,
                modifier = Modifier.verticalScroll(nmeaScrollState),
                color = Color.Green,
                fontSize = 9.sp,
                lineHeight = 11.sp
            )
        }

        Spacer(modifier = Modifier.height(4.dp))

        // 2. 보정 데이터(RTCM) 영역
        val rtcmScrollState = rememberScrollState()
        // The RTCM pane follows its own text the same way with a separate scroll state, so
        // scrolling one pane never moves the other.
        LaunchedEffect(rtcmLogs) {
            if (rtcmLogs.isNotEmpty()) {
                rtcmScrollState.scrollTo(rtcmScrollState.maxValue)
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.Black)
                .padding(4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = rtcmLogs,
                modifier = Modifier.verticalScroll(rtcmScrollState),
                color = Color.Yellow,
                fontSize = 9.sp,
                lineHeight = 11.sp
            )
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
    // The callback is passed straight through. altOffset and the dialog flag are not reset here.
    Button(onClick = onDisconnect, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color.Red)) { Text("연결 종료") }
}
