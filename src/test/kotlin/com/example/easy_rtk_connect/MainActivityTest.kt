/*
 * Drives MainActivity under Robolectric through the Compose test rule. It covers the permission
 * request at start and what a denial does, the settings menu's mock-location toggle and about
 * screen, and the group choice that gates step 1. It also covers back navigation, where each way
 * out of step 4 and back in must leave a fresh service that gets RTCM and reports a fix. Service
 * starts and stops take effect only when host.pump() runs, so the tests pump after each step that
 * starts or stops RtkService.
 */
package com.example.easy_rtk_connect

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTestBase() {
    @Test
    fun startAsksForPermissionsAndADenialOnlyToasts() {
        launch(grant = false)
        rule.onNodeWithText("RTK 클라이언트 V2.0").assertExists()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(request.requestedPermissions.toList().containsAll(listOf(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS
            )))
            // One PERMISSION_DENIED per requested name, so the result refuses every permission;
            // the array has to match the names array in length.
            val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        }
        waitForToast("권한이 필요합니다.")
        // After the denial the screen still works: a group pick still enables the next button.
        click("그룹 2 : ", substring = true)
        rule.onNodeWithText("다음 (BLE 스캔)").assertIsEnabled()
    }

    @Test
    fun settingsMenuTogglesMockLocationAndOpensAbout() {
        launch()
        rule.onNodeWithContentDescription("설정").performClick()
        click("위치 모의제공 사용")
        assertTrue(prefs.getBoolean("use_mock_location", false))
        assertEquals("모의제공 켜짐 (시뮬레이션)", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithContentDescription("설정").performClick()
        click("위치 모의제공 사용")
        // With a default of true, this passes only when false was really stored, not when the key
        // is missing.
        assertEquals(false, prefs.getBoolean("use_mock_location", true))
        assertEquals("실제 장치 위치 사용", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithContentDescription("설정").performClick()
        click("정보")
        rule.onNodeWithText("버전 : V2.0", substring = true).assertExists()
    }

    @Test
    fun step1NeedsAGroupAndASecondTapClearsIt() {
        launch()
        rule.onNodeWithText("다음 (BLE 스캔)").assertIsNotEnabled()
        click("그룹 1 : ", substring = true)
        rule.onNodeWithText("다음 (BLE 스캔)").assertIsEnabled()
        // Tapping the selected group a second time clears the choice, so next is disabled again.
        click("그룹 1 : ", substring = true)
        rule.onNodeWithText("다음 (BLE 스캔)").assertIsNotEnabled()
        click("그룹 2 : ", substring = true)
        click("다음 (BLE 스캔)")
        rule.onNodeWithText("2. 블루투스 장비 선택 및 연결").assertExists()
    }

    @Test
    fun backMovesBetweenStepsAndBothWaysOutOfStep4ConnectAgain() {
        launch()
        click("그룹 1 : ", substring = true)
        click("다음 (BLE 스캔)")
        back()
        rule.onNodeWithText("1. 접속할 장비 그룹을 선택하세요").assertExists()
        toStep3()
        val caster = caster()
        toStep4(caster)
        waitFor("RTCM 수신")
        // First way out: back asks for confirmation, and pump then carries out the stop the app
        // asked for, after which no RtkService runs.
        back()
        click("확인")
        host.pump()
        assertEquals(null, host.service)
        rule.onNodeWithText("3. NTRIP 설정").assertExists()
        // Back from step 3 here shows step 4's 수평오차 again; a second back and confirmation leaves
        // it, and 다음 asks for a new service.
        back()
        rule.onNodeWithText("수평오차").assertExists()
        back()
        click("확인")
        click("다음")
        // Taken before pump starts the new service, so it holds the old log still on screen, which
        // the new service's log must replace.
        val shown = rtcmLog()
        host.pump()
        assertConnectedAgain(shown)

        // Second way out: 연결 종료, then steps 3 and 4 again with the same caster; an empty shown
        // lets any RTCM log pass.
        click("연결 종료")
        host.pump()
        toStep3()
        toStep4(caster)
        assertConnectedAgain("")
    }

    /** Step 4 shows the new service's RTCM log instead of [shown], and the receiver's fix, and the receiver gets RTCM. */
    private fun assertConnectedAgain(shown: String) {
        // Byte count before the reconnect, so the wait below needs bytes sent after it, not those
        // from the first connection.
        val received = receiver!!.receivedBytes().size
        rule.waitUntil(10_000) { rtcmLog().let { it != shown && "RTCM 수신" in it } }
        rule.waitUntil(10_000) { receiver!!.receivedBytes().size > received }
        waitFor("RTK Fixed")
    }

    /**
     * Text of every node mentioning RTCM 수신, joined with ", "; it is empty when no such node is
     * shown.
     */
    private fun rtcmLog() = rule.onAllNodesWithText("RTCM 수신", substring = true).fetchSemanticsNodes()
        .joinToString { node -> node.config[SemanticsProperties.Text].joinToString() }
}
