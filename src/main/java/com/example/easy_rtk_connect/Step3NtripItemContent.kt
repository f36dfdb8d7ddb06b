/*
 * Draws one row of a lazy mount point list: the name at the given index as a full-width clickable
 * text, then a divider. The class holds the list, the selected RTS value, five change callbacks
 * and the picker visibility state. A click passes all of these, with the row's name, to
 * mountItemClick. Content extends LazyItemScope, so it is called inside a lazy list item block.
 */
package com.example.easy_rtk_connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class Step3NtripItemContent(
    private val items: List<String>,
    private val selectedRts: String,
    private val onRts1MountChange: (String) -> Unit,
    private val onRts2MountChange: (String) -> Unit,
    private val onRts3MountChange: (String) -> Unit,
    private val onMyGpsMountChange: (String) -> Unit,
    private val onManualMountChange: (String) -> Unit,
    private val showMountPicker: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val mp = items[index]
        // The lambda is rebuilt only when the selection, the row name or a callback changes.
        // showMountPicker is not a key, so the holder captured at creation is the one used.
        val onClick: () -> Unit = remember(
            selectedRts,
            onRts1MountChange,
            mp,
            onRts2MountChange,
            onRts3MountChange,
            onMyGpsMountChange,
            onManualMountChange
        ) {
            {
                mountItemClick(
                    selectedRts,
                    onRts1MountChange,
                    mp,
                    onRts2MountChange,
                    onRts3MountChange,
                    onMyGpsMountChange,
                    onManualMountChange,
                    showMountPicker
                )
            }
        }
        Text(
            text = mp,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp)
        )
        Divider()
    }
}
