/*
 * Renders the first wizard step, in which the user picks one of two device groups and then
 * advances. A single remembered selection drives both cards, their checkboxes, their colours and
 * the button's enabled state, so at most one group is selected at a time. The caller's onNext gets
 * the chosen group plus a display label, and only when a group is chosen.
 */
package com.example.easy_rtk_connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on ColumnScope so Modifier.weight is available for the bottom spacer; it must be called
 * inside a Column.
 */
@Composable
fun ColumnScope.Step1DeviceSelection(
    onNext: (DeviceGroup, String) -> Unit
) {
    // Uses remember, not rememberSaveable, so the choice survives recomposition but resets to NONE
    // when the composable leaves composition or the activity is recreated.
    var selectedGroup by remember { mutableStateOf(DeviceGroup.NONE) }

    // Interpolated after a "MYGPS-" prefix, so the card reads "MYGPS-660RTK, 660S, ..." with the
    // prefix attached only to the first model.
    val group1Models = "660RTK, 660S, 670RTK, 700RTK"
    val group2Models = "MINI, MINI2, MINI-D, 680RTK4, 700RTK4"

    Text(
        text = "1. 접속할 장비 그룹을 선택하세요",
        style = MaterialTheme.typography.titleLarge,
    )
    Spacer(modifier = Modifier.height(24.dp))

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Tapping the card toggles: GROUP1 goes back to NONE, while NONE or GROUP2 becomes
                // GROUP1, which replaces any group 2 selection.
                selectedGroup =
                    if (selectedGroup == DeviceGroup.GROUP1) DeviceGroup.NONE else DeviceGroup.GROUP1
            },
        colors = CardDefaults.cardColors(
            containerColor = if (selectedGroup == DeviceGroup.GROUP1)
                MaterialTheme.colorScheme.primaryContainer
            else
                MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "그룹 1 : MYGPS-$group1Models",
                modifier = Modifier.weight(1f),
                color = if (selectedGroup == DeviceGroup.GROUP1)
                    MaterialTheme.colorScheme.onPrimaryContainer
                else
                    MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // Unchecking writes NONE rather than restoring the other group, since only one group
            // can be checked at once.
            Checkbox(
                checked = selectedGroup == DeviceGroup.GROUP1,
                onCheckedChange = { selectedGroup = if (it) DeviceGroup.GROUP1 else DeviceGroup.NONE }
            )
        }
    }

    Spacer(modifier = Modifier.height(12.dp))

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Mirrors the group 1 toggle, so picking group 2 clears group 1.
                selectedGroup =
                    if (selectedGroup == DeviceGroup.GROUP2) DeviceGroup.NONE else DeviceGroup.GROUP2
            },
        colors = CardDefaults.cardColors(
            containerColor = if (selectedGroup == DeviceGroup.GROUP2)
                MaterialTheme.colorScheme.primaryContainer
            else
                MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "그룹 2 : MYGPS-$group2Models",
                modifier = Modifier.weight(1f),
                color = if (selectedGroup == DeviceGroup.GROUP2)
                    MaterialTheme.colorScheme.onPrimaryContainer
                else
                    MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Checkbox(
                checked = selectedGroup == DeviceGroup.GROUP2,
                onCheckedChange = { selectedGroup = if (it) DeviceGroup.GROUP2 else DeviceGroup.NONE }
            )
        }
    }

    // Takes the leftover column height, pinning the button to the bottom of the screen.
    Spacer(modifier = Modifier.weight(1f))

    // The label falls through to "그룹 2" for any non-GROUP1 value, but because the button is
    // disabled on NONE, that branch is reached only for GROUP2.
    Button(
        onClick = { onNext(selectedGroup, if (selectedGroup == DeviceGroup.GROUP1) "그룹 1" else "그룹 2") },
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = selectedGroup != DeviceGroup.NONE
    ) {
        Text("다음 (BLE 스캔)")
    }
}
