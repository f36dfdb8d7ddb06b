// The start (see README): the caster stand-in on loopback, the receiver stand-in paired, all
// permissions granted, MainActivity launched under Robolectric with the host's part done, and the
// text of the screen it shows printed. Not part of the app.
package com.example.easy_rtk_connect.stubs

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.easy_rtk_connect.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val caster = NtripCasterStub(0, listOf("VRS-RTCM34", "RTCM32"), "user", "pass", File("stubs/rtcm3.bin").readBytes()).start()
        val receiver = GpsReceiverStub("MYGPS-660RTK", "00:11:22:33:44:55", File("stubs/receiver-nmea.txt").readLines()).pair(app).start()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        )
        val host = AndroidHostStub(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            host.pump()
            println("NTRIP caster stand-in on 127.0.0.1:${caster.port}; receiver ${receiver.device.name} at ${receiver.address}")
            println(screenText(rule))
        }
        receiver.close()
        caster.close()
    }
}

/** Every text and content description on the screen, top to bottom, a line each. */
fun screenText(rule: ComposeTestRule): String {
    val lines = mutableListOf<Pair<SemanticsNode, String>>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += node to it }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += node to it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += node to "[${it.text}]" }
        node.children.forEach { walk(it) }
    }
    walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return lines.sortedWith(compareBy({ it.first.boundsInRoot.top }, { it.first.boundsInRoot.left }))
        .joinToString("\n") { it.second }
}
