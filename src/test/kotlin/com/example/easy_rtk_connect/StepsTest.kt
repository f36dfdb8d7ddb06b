/*
 * Walks steps 2 and 3 of the connection wizard with the receiver and caster stubs. It covers the
 * receiver connection test and its retry dialog, and which fields each step-3 server choice needs
 * before Next. It also covers the mount list read from a caster's source table, and the RtkService
 * start that Next sends with the fields as extras. Form values reach SharedPreferences as they are
 * typed or picked, and the tests read them through prefs.
 */
package com.example.easy_rtk_connect

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StepsTest : AppTestBase() {
    @Test
    fun step2TestsTheReceiverAndHandsOnItsAddress() {
        launch()
        click("그룹 1 : ", substring = true)
        click("다음 (BLE 스캔)")
        // The paired receiver stub, listed by its name.
        click("MYGPS-660RTK")
        click("연결 테스트")
        // A $GNGGA line on screen means NMEA arrives over the link.
        waitFor("\$GNGGA")
        // Back ends the test link but stays on step 2; the receiver stub counts the closed link.
        back()
        rule.onNodeWithText("연결 테스트").assertExists()
        rule.waitUntil(10_000) { receiver!!.linksEnded == 1 }
        click("연결 테스트")
        waitFor("\$GNGGA")
        // Tapping the NMEA output moves on to step 3 and closes the second test link.
        click("\$GNG", substring = true)
        waitFor("3. NTRIP 설정")
        rule.waitUntil(10_000) { receiver!!.linksEnded == 2 }
    }

    @Test
    fun aFailedConnectOpensTheRetryDialogWithTheGroupsAdvice() {
        launch()
        // Set before any connect, so the app's first connect throws IOException.
        receiver!!.refuseConnect()
        click("그룹 1 : ", substring = true)
        click("다음 (BLE 스캔)")
        click("MYGPS-660RTK")
        click("연결 테스트")
        waitFor("연결 실패")
        // The failure dialog carries group 1's advice text.
        rule.onNodeWithText("1. 구형모델의 경우:").assertExists()
        click("다시 시도")
        rule.onNodeWithText("연결 테스트").assertExists()
    }

    @Test
    fun step3FormsFollowTheNextRuleAndStoreMounts() {
        launch()
        toStep3()
        rule.onNodeWithText("[NGII 서버 설정]").assertExists()
        rule.onNodeWithText("다음").assertIsNotEnabled()
        // For NGII, the ID alone enables Next.
        type("아이디", "ngii-user")
        rule.onNodeWithText("다음").assertIsEnabled()
        type("RTS2 마운트포인트", "VRS-X")
        // The mount is stored while typing, before any Next.
        assertEquals("VRS-X", prefs.getString("last_rts2_mount", null))

        click("MYGPS (kr.icecors.com:8686)")
        rule.onNodeWithText("[MYGPS 서버 설정]").assertExists()
        type("아이디", "me")
        // MYGPS needs both an ID and a mount point.
        rule.onNodeWithText("다음").assertIsNotEnabled()
        type("마운트포인트", "MY-MOUNT")
        rule.onNodeWithText("다음").assertIsEnabled()
        assertEquals("MY-MOUNT", prefs.getString("last_mygps_mount", null))

        click("Manual (수동 설정)")
        type("호스트", "caster.local")
        // Manual needs both a host and an ID.
        rule.onNodeWithText("다음").assertIsNotEnabled()
        type("아이디", "me")
        rule.onNodeWithText("다음").assertIsEnabled()
    }

    @Test
    fun mountListReadsTheSourceTableSortedAndAPickFillsTheField() {
        launch()
        toStep3()
        click("Manual (수동 설정)")
        type("호스트", "127.0.0.1")
        // A caster with no mount points gives an empty source table and the not-found toast.
        type("포트", caster(mounts = emptyList()).port.toString())
        click("목록")
        waitForToast("마운트 포인트를 찾을 수 없습니다.")

        // Closed right away, so its port refuses the connection and the connection failure toast
        // shows.
        val closed = caster().also { it.close() }
        type("포트", closed.port.toString())
        click("목록")
        waitForToast("서버 연결 실패")

        type("포트", caster(mounts = listOf("ZETA", "ALPHA", "MID")).port.toString())
        click("목록")
        waitFor("마운트포인트 선택")
        // Other texts with an A may be on screen, so only the two names are kept. ALPHA before
        // ZETA, though the caster lists ZETA first, proves the list is sorted.
        val rows = rule.onAllNodesWithText("A", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        assertEquals(listOf("ALPHA", "ZETA"), rows.filter { it == "ALPHA" || it == "ZETA" })
        // A pick closes the dialog, fills the field and stores the mount.
        click("MID")
        rule.onNodeWithText("마운트포인트 선택").assertDoesNotExist()
        rule.onNodeWithText("MID").assertExists()
        assertEquals("MID", prefs.getString("last_manual_mount", null))
    }

    @Test
    fun nextStoresTheFieldsAndStartsRtkServiceWithTheExtras() {
        launch()
        toStep3()
        val caster = caster()
        click("Manual (수동 설정)")
        type("호스트", "127.0.0.1")
        type("포트", caster.port.toString())
        type("아이디", "user")
        type("비밀번호", "pass")
        type("마운트포인트", "RTCM32")
        click("다음")
        // Robolectric records each started service; the last one comes from Next.
        val intent = shadowOf(app).allStartedServices.last()
        assertEquals(RtkService::class.java.name, intent.component!!.className)
        val extras = intent.extras!!
        // The port must be an Int extra to equal caster.port in this list. The address is the
        // paired receiver's, and mock location is false because its box was not ticked.
        assertEquals(listOf("user", "pass", "127.0.0.1", caster.port, "RTCM32", "00:11:22:33:44:55", false),
            listOf("userId", "password", "server", "port", "mountPoint", "deviceAddress", "useMockLocation").map { extras.get(it) })
        assertEquals("127.0.0.1", prefs.getString("last_manual_host", null))
        // The server choice is stored as Manual.
        assertEquals("Manual", prefs.getString("last_rts_choice", null))
        // 수평오차 shows that step 4 has opened.
        rule.onNodeWithText("수평오차").assertExists()
    }
}
