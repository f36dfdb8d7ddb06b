/*
 * Checks RtkService end to end against the caster and receiver stubs. RTCM from the caster must
 * reach the receiver and the receiver's GGA must reach the caster. Step 4 must show fix, altitude
 * and errors until disconnect, a wrong password must show 401, and GGA positions must become mock
 * locations. MockLocationShadow records those locations in a static list the test reads, and it
 * can make the call throw. NmeaRulesTest checks applyNmea and nmeaDegrees on their own, on lines
 * from stubs/receiver-nmea.txt.
 */
package com.example.easy_rtk_connect

import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/** Keeps the test provider's locations, which stock Robolectric drops; refuses them when told. */
@Implements(LocationManager::class)
class MockLocationShadow : ShadowLocationManager() {
    @Implementation
    protected fun setTestProviderLocation(provider: String, location: Location) {
        if (refuse) throw SecurityException("not the mock location app")
        locations += location
    }

    companion object {
        /**
         * Lives in the companion because Robolectric creates the shadow instance. The list is
         * thread-safe because the service's thread adds to it while the test thread reads. It
         * outlives each test, so tests clear it first.
         */
        val locations = CopyOnWriteArrayList<Location>()
        /**
         * Volatile, so a change made on the test thread is seen by the thread calling
         * setTestProviderLocation.
         */
        @Volatile var refuse = false
    }
}

class RtkServiceTest : AppTestBase() {
    @Test
    fun correctionsReachTheReceiverAndStep4ShowsItsFixUntilDisconnect() {
        launch(lines = nmea.take(2))
        toStep3()
        val caster = caster()
        toStep4(caster)
        // 45.12 m is the first line's GGA altitude, 45.123, shown to two decimals.
        listOf("RTK Fixed", "45.12 m", "0.010 m", "0.015 m", "RTCM 수신: 25 bytes", "\$GNGST").forEach { waitFor(it) }
        // windowed(rtcm.size) slides over every run of that many received bytes, so this needs one
        // whole RTCM block to arrive unbroken and in order.
        rule.waitUntil(10_000) { receiver!!.receivedBytes().toList().windowed(rtcm.size).contains(rtcm.toList()) }
        rule.waitUntil(10_000) { caster.ggaLines.isNotEmpty() }
        // The receiver's GGA line must reach the caster unchanged.
        assertEquals(nmea[0], caster.ggaLines[0])

        // Tapping the altitude opens the altitude reference dialog with a zero offset.
        click("45.12 m")
        rule.onNodeWithText("고도 기준 설정").assertExists()
        rule.onNodeWithText("+0.00 m").assertExists()
        click("확인")

        click("연결 종료")
        host.pump()
        rule.onNodeWithText("1. 접속할 장비 그룹을 선택하세요").assertExists()
        // Disconnect must close both the caster stream and the receiver's SPP link.
        rule.waitUntil(10_000) { caster.openStreams.get() == 0 }
        assertFalse(receiver!!.appConnected)
    }

    @Test
    fun aWrongPasswordShowsThe401InTheLogAndStatus() {
        launch(lines = nmea.take(1))
        toStep3()
        // The caster's password is set to other, so the app's Basic authorization is refused with
        // 401.
        toStep4(caster(password = "other"))
        // Exactly two nodes hold 401: the log line checked below and the status.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("401", substring = true).fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("[ERROR] NTRIP 응답: HTTP/1.0 401 Unauthorized", substring = true).assertExists()
    }

    @Test
    @Config(shadows = [MockLocationShadow::class])
    fun mockLocationFollowsTheGgaAndARefusalShowsInTheStatus() {
        MockLocationShadow.locations.clear()
        MockLocationShadow.refuse = false
        launch(lines = nmea.take(1))
        toStep3()
        click("가상위치 사용(Mock Location)")
        toStep4(caster())
        rule.waitUntil(10_000) { MockLocationShadow.locations.isNotEmpty() }
        val location = MockLocationShadow.locations[0]
        // GGA ddmm.mmmm becomes degrees: 37 + 33.1234567 / 60 = 37.5520576…, and the longitude is
        // 126 + 58.7654321 / 60 = 126.9794239….
        assertEquals(37 + 33.1234567 / 60, location.latitude, 1e-9)
        assertEquals(126 + 58.7654321 / 60, location.longitude, 1e-9)
        assertEquals(45.123, location.altitude, 1e-9)
        // Android rejects a test location that lacks a time and an elapsed realtime, so both must
        // be set.
        assertTrue(location.time > 0 && location.elapsedRealtimeNanos > 0)

        // From here on the shadow throws SecurityException; the status must show the refusal, and
        // RTK Fixed must still show.
        MockLocationShadow.refuse = true
        waitFor("모의위치 거부")
        waitFor("RTK Fixed")
    }
}

class NmeaRulesTest {
    private val nmea = File("stubs/receiver-nmea.txt").readLines()

    @Test
    fun ggaGivesTheFixQualityAndTheAltitude() {
        assertEquals(RtkStatusInfo(status = "RTK Fixed", altitude = "45.123"), applyNmea(RtkStatusInfo(), nmea[0]))
        assertEquals("RTK Float", applyNmea(RtkStatusInfo(), nmea[2]).status)
        // Quality 0 gives No Fix, and an empty altitude field keeps the earlier 12.5.
        val noAltitude = applyNmea(RtkStatusInfo(altitude = "12.5"), "\$GPGGA,1,,,,,0,0,,,M,,M,,*00")
        assertEquals(RtkStatusInfo(status = "No Fix", altitude = "12.5"), noAltitude)
    }

    @Test
    fun gstGivesTheHorizontalAndVerticalErrors() {
        val info = applyNmea(RtkStatusInfo(status = "RTK Float"), nmea[3])
        // The GST errors come out with three decimals, and the status is kept.
        assertEquals(RtkStatusInfo(status = "RTK Float", horizontalError = "0.150", verticalError = "0.210"), info)
        // An RMC sentence leaves the info unchanged.
        assertEquals(info, applyNmea(info, "\$GPRMC,023043.00,A,3733.1,N,12658.7,E,0.0,0.0,161226,,,R*00"))
    }

    @Test
    fun coordinatesTakeTheSignOfTheirHemisphere() {
        // S and W make the degrees negative; an empty field gives null.
        assertEquals(-(37 + 33.1234567 / 60), nmeaDegrees("3733.1234567", "S")!!, 1e-9)
        assertEquals(-(126 + 58.7654321 / 60), nmeaDegrees("12658.7654321", "W")!!, 1e-9)
        assertNull(nmeaDegrees("", "N"))
    }
}
