/*
 * Drives MainActivity under Robolectric by tapping and typing on nodes found by their text. A test
 * calls launch first, which pairs and starts the receiver, grants permissions and opens the
 * activity; toStep3 and toStep4 then walk the wizard through click, type and waitFor. Every caster
 * built by caster is recorded, so closeStandIns can close it after each test along with the
 * scenario and the receiver. click, type, back and launch wait for Compose to go idle, while the
 * waiters poll for up to ten seconds.
 */
package com.example.easy_rtk_connect

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.easy_rtk_connect.stubs.AndroidHostStub
import com.example.easy_rtk_connect.stubs.GpsReceiverStub
import com.example.easy_rtk_connect.stubs.NtripCasterStub
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs MainActivity as a user does, with the stand-ins of stubs/ and the host's part. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * An empty compose rule starts no activity itself; launch opens one through ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs by lazy { app.getSharedPreferences("rtk_settings", Context.MODE_PRIVATE) }
    val host by lazy { AndroidHostStub(app) }
    /**
     * Both files are read relative to the working directory each time a test instance is built.
     */
    val nmea: List<String> = File("stubs/receiver-nmea.txt").readLines()
    val rtcm: ByteArray = File("stubs/rtcm3.bin").readBytes()
    lateinit var scenario: ActivityScenario<MainActivity>
    var receiver: GpsReceiverStub? = null
    val casters = mutableListOf<NtripCasterStub>()

    @After
    fun closeStandIns() {
        // scenario is lateinit, so this check keeps teardown from throwing when a test never
        // called launch.
        if (::scenario.isInitialized) scenario.close()
        host.pump()
        receiver?.close()
        casters.forEach { it.close() }
    }

    /**
     * Port 0 is passed here; toStep4 reads caster.port back instead of using a fixed number.
     */
    fun caster(mounts: List<String> = listOf("RTCM32"), password: String = "pass") =
        NtripCasterStub(0, mounts, "user", password, rtcm, 200).start().also { casters += it }

    fun launch(grant: Boolean = true, lines: List<String> = nmea) {
        // This name and address match the device that toStep3 taps in the scan list.
        receiver = GpsReceiverStub("MYGPS-660RTK", "00:11:22:33:44:55", lines, 50).pair(app).start()
        // With grant false, none of the five permissions is granted before the activity starts.
        if (grant) shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        )
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    /** The node, scrolled into view where it stands in a scrolling form, as a user scrolls to it. */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).also { node -> runCatching { node.performScrollTo() } }

    fun click(text: String, substring: Boolean = false) {
        shown(text, substring).performClick()
        rule.waitForIdle()
    }

    fun type(label: String, text: String) {
        shown(label).performTextReplacement(text)
        rule.waitForIdle()
    }

    /**
     * Unlike click, this matches substrings by default.
     */
    fun waitFor(text: String, substring: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Only the latest toast is checked, and only by its prefix.
     */
    fun waitForToast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith(text) == true }

    fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Step 1 with the group, step 2's test of the receiver, a tap on its log, and the test's link ended. */
    fun toStep3(group: String = "그룹 1 : ") {
        // The count is taken before any tap, so the wait below ends only once the test link opened
        // in step 2 has closed.
        val linksEnded = receiver!!.linksEnded
        click(group, substring = true)
        click("다음 (BLE 스캔)")
        click("MYGPS-660RTK")
        click("연결 테스트")
        // The backslash escapes Kotlin's template sign, so the literal text "$GNG" is matched.
        waitFor("\$GNG")
        click("\$GNG", substring = true)
        waitFor("3. NTRIP 설정")
        rule.waitUntil(10_000) { receiver!!.linksEnded > linksEnded }
    }

    /** Step 3's Manual server pointed at [caster], then "다음" and the host's start of RtkService. */
    fun toStep4(caster: NtripCasterStub, mount: String = "RTCM32") {
        click("Manual (수동 설정)")
        type("호스트", "127.0.0.1")
        type("포트", caster.port.toString())
        type("아이디", "user")
        type("비밀번호", "pass")
        type("마운트포인트", mount)
        click("다음")
        host.pump()
        waitFor("수평오차")
    }
}
