/*
 * Connects to an NTRIP caster over a plain TCP socket, sends an HTTP/1.0 request for the root
 * path, and collects mount point names from the returned source table. Results reach Compose state
 * on the main thread: a sorted list plus the picker flag when names were found, otherwise a toast.
 * isFetchingMounts is raised first and lowered in finally. The socket calls block whatever
 * dispatcher the calling coroutine runs on.
 */
package com.example.easy_rtk_connect

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchMountPoints(host: String, port: Int, isFetchingMounts: MutableState<Boolean>, context: Context, mountList: MutableState<List<String>>, showMountPicker: MutableState<Boolean>) {
    isFetchingMounts.value = true
    val socket = Socket()
    try {
        // Only connecting has a 5000 ms limit; the reads below wait for the server.
        socket.connect(InetSocketAddress(host, port), 5000)        
        // Connection: close asks the server to end the stream after the table, so readLine
        // eventually returns null and the loop stops.
        val request = "GET / HTTP/1.0\r\nUser-Agent: NTRIP EasyConnect\r\nConnection: close\r\n\r\n"
        socket.getOutputStream().write(request.toByteArray(Charsets.UTF_8))
        socket.getOutputStream().flush()
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val mounts = mutableListOf<String>()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            // Source table "STR" entries carry the mount point name in the second field
            if (line!!.startsWith("STR")) {
                // For example "STR;MOUNT1;..." splits into ["STR", "MOUNT1", ...] and adds
                // "MOUNT1".
                val parts = line!!.split(";")
                if (parts.size > 1) {
                    mounts.add(parts[1])
                }
            }
        }
        // Toasts and state writes are switched onto the main thread.
        withContext(Dispatchers.Main) {
            if (mounts.isEmpty()) {
                Toast.makeText(context, "마운트 포인트를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show()
            } else {
                // Sorted by character order; duplicate names stay in the list.
                mountList.value = mounts.sorted()
                showMountPicker.value = true
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "서버 연결 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    } finally {
        // Closed and cleared on success and on every failure, so neither the socket nor the
        // fetching indicator stays on.
        socket.close()
        isFetchingMounts.value = false
    }
}
