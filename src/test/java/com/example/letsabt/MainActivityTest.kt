/*
 * Robolectric tests of MainActivity, driven through AppScreen: each test pairs "Lamp 1", launches
 * the app, taps the Compose screen and has LampController send or close the far end of the link.
 * The assertions read back the screen texts, toasts, started intents, the saved preference and
 * whether each socket is still connected. Waits go through AppScreen.settle, so every check runs
 * after the main looper has processed what the last step caused.
 */
package com.example.letsabt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh AppScreen, whose
     * init empties LampController's socket list and refused set.
     */
    private val screen = AppScreen()
    private val lamp = "00:11:22:33:44:55"
    /**
     * Fetched again on each use; tests read and seed the app's "last_device" address through it.
     */
    private val prefs get() = screen.application.getSharedPreferences("letsabt_prefs", Context.MODE_PRIVATE)

    /**
     * With grant false the Bluetooth permissions are not held at launch, so the app asks for them
     * and the test must answer through answerPermissions.
     */
    private fun start(grant: Boolean = true) {
        if (grant) screen.grantBluetooth()
        shadowOf(screen.adapter!!).setEnabled(true)
        screen.pair(lamp, "Lamp 1")
        screen.launch()
    }

    private fun connect() {
        start()
        screen.tap("Lamp 1")
        // Connecting finishes after the tap, so this waits, for up to 200 rounds, until the
        // connected screen's "Close" button shows.
        screen.settle { "Close" in screen.texts() }
    }

    private fun send(text: String, shows: String? = null) {
        LampController.send(text)
        // With no expected text, the done check always fails, so all 50 rounds run (about 0.8 s of
        // looper time); otherwise settle stops once shows is on screen.
        if (shows == null) screen.settle(50) { false } else screen.settle { shows in screen.texts() }
    }

    /** The labels and values below "Parsed Data:". */
    private fun rows() = screen.texts().dropWhile { it != "Parsed Data:" }.drop(1).takeWhile { it != "Close" }

    @Test
    fun startShowsPairedDevices() {
        start()
        assertTrue(screen.texts().containsAll(listOf("Paired Devices", "Lamp 1")))
    }

    /**
     * Each nextStartedActivity call removes the intent it returns, so this drains the queue and a
     * later call sees only activities started since.
     */
    private fun startedActions() =
        generateSequence { shadowOf(screen.application).nextStartedActivity }.map { it.action }.toList()

    @Test
    fun startAsksToEnableBluetoothWhenOffOnceAllowed() {
        // No grantBluetooth here, so the enable request can only follow the permission answer.
        shadowOf(screen.adapter!!).setEnabled(false)
        screen.launch()
        // On Android 12 and later the request needs BLUETOOTH_CONNECT, without which it throws.
        assertFalse(BluetoothAdapter.ACTION_REQUEST_ENABLE in startedActions())
        screen.answerPermissions(allow = true)
        assertEquals(listOf(BluetoothAdapter.ACTION_REQUEST_ENABLE), startedActions())
    }

    @Test
    fun startWithoutBluetoothShowsToast() {
        // The app is launched without an adapter, so it must stop at the toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        screen.launch()
        assertEquals("Bluetooth not supported on this device", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedPermissionShowsToast() {
        start(grant = false)
        val asked = shadowOf(screen.activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), asked)
        screen.answerPermissions(allow = false)
        assertEquals("Bluetooth permission required", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun grantedPermissionReadsPairedDevices() {
        start(grant = false)
        assertFalse("Lamp 1" in screen.texts())
        screen.answerPermissions(allow = true)
        assertTrue("Lamp 1" in screen.texts())
    }

    @Test
    fun reloadShowsDevicePairedAfterLaunchByAddressWithoutName() {
        start()
        // Paired after launch and with no name, the device stays off screen until a reload and
        // then shows under its address.
        screen.pair("AA:BB:CC:DD:EE:FF", null)
        assertFalse("AA:BB:CC:DD:EE:FF" in screen.texts())
        screen.tap("Reload Devices")
        assertTrue("AA:BB:CC:DD:EE:FF" in screen.texts())
    }

    @Test
    fun tappingDeviceConnectsAndSavesIt() {
        connect()
        // The connected screen ends with the Close button, the state and the device name, in that
        // order.
        assertEquals(listOf("Close", "Connected", "Lamp 1"), screen.texts().takeLast(3))
        assertEquals(lamp, prefs.getString("last_device", null))
    }

    @Test
    fun failedConnectShowsToastAndKeepsList() {
        start()
        // The next socket made for the lamp fails to connect; the wait lasts until a toast
        // appears.
        LampController.refuseNextConnect(lamp)
        screen.tap("Lamp 1")
        screen.settle { ShadowToast.shownToastCount() > 0 }
        assertEquals("Failed to connect", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.texts().containsAll(listOf("Paired Devices", "Lamp 1")))
        assertEquals(null, prefs.getString("last_device", null))
    }

    @Test
    fun launchReconnectsToLastDeviceAndReadsItsData() {
        // commit writes before launch, so the app finds the address at start.
        prefs.edit().putString("last_device", lamp).commit()
        start()
        // The permission answer, at once as permission is held, must not connect a second time.
        screen.settle { LampController.sockets.lastOrNull()?.isConnected == true }
        // One socket: the launch reconnect and the immediate permission answer together opened
        // only one link.
        assertEquals(1, LampController.sockets.size)
        assertEquals(listOf("Close", "Connected", "Lamp 1"), screen.texts().takeLast(3))
        // Sent a byte at a time, so that a second reader of the stream would take some of them.
        "!#123A4567890\r".forEach { LampController.send("$it").also { screen.settle(3) { false } } }
        send("\n", shows = "45678")
        // For "!#123A4567890" the test expects ID 123 (the digits before A) and SN 45678, the next
        // five digits.
        assertEquals(listOf("ID", ":", "123", "SN", ":", "45678"), rows().take(6))
    }

    @Test
    fun commandButtonsWriteTheirCommands() {
        connect()
        listOf("STATUS", "HIGH", "MEDIUM", "LOW", "OFF").forEach { screen.tap(it) }
        // Each tap writes its command with CRLF, in tap order; received returns all five at once.
        assertEquals(
            "?=998A097\r\n?=998D39D\r\n?=998D29C\r\n?=998D19B\r\n?=998D09A\r\n",
            LampController.received()
        )
    }

    @Test
    fun closeAndDestroyCloseTheSocket() {
        connect()
        send("!#123A4567890\r\n", shows = "45678")
        val first = LampController.sockets.last()
        screen.tap("Close")
        assertTrue("Paired Devices" in screen.texts())
        assertFalse(first.isConnected)
        screen.tap("Lamp 1")
        screen.settle { "Close" in screen.texts() }
        // Each connect opens a new socket, so last() is the second link, not the closed first one.
        val second = LampController.sockets.last()
        assertTrue(second.isConnected)
        // The earlier connection's ID and SN are gone: a status packet shows its own ID.
        assertEquals(listOf("No data"), rows())
        send("!#789A00042^1^2^3^OFF^4^5^6^7^LOW^9\r\n", shows = "42 V")
        // After reconnecting, the status packet's own ID 789 shows and SN is empty, so nothing
        // from the first link was kept.
        assertEquals(listOf("ID", ":", "789", "SN", ":", ""), rows().take(6))
        screen.destroy()
        assertFalse(second.isConnected)
    }

    @Test
    fun lampSwitchedOffClosesTheLinkAndShowsTheList() {
        connect()
        val socket = LampController.sockets.last()
        // Closing the far end makes the app's read fail, which must close the socket and return to
        // the device list.
        LampController.powerOff()
        screen.settle { "Paired Devices" in screen.texts() }
        assertTrue(screen.texts().containsAll(listOf("Paired Devices", "Lamp 1")))
        assertFalse(socket.isConnected)
    }

    @Test
    fun packetSplitOverTwoWritesShowsOnceComplete() {
        connect()
        send("!#123A45")
        // Without a line end the half packet is held, not shown.
        assertEquals(listOf("No data"), rows())
        send("67890\r\n", shows = "45678")
        assertEquals(listOf("ID", ":", "123", "SN", ":", "45678", "VBAT", ":", ""), rows().take(9))
    }

    @Test
    fun idAndStatusPacketInOneWriteBothShowWithTheEarlierId() {
        connect()
        // The ID packet comes first, so the status packet's ID 123 is not shown; its fields map as
        // VBAT 01250 to "1250 V", PV 13, BOX TEMP 25, MODULE TEMP 30, LAMP ON, BATT FULL (tenth
        // field) and ON DURATION 5.
        send("!#456A9876543\r\n!#123A01250^13^25^30^ON^5^6^7^8^FULL^10\r\n", shows = "1250 V")
        assertEquals(
            listOf(
                "ID", ":", "456", "SN", ":", "98765", "VBAT", ":", "1250 V", "PV", ":", "13 V",
                "BOX TEMP", ":", "25 °C", "MODULE TEMP", ":", "30 °C", "LAMP", ":", "ON",
                "BATT", ":", "FULL", "ON DURATION", ":", "5"
            ),
            rows()
        )
    }

    @Test
    fun statusPacketTakesItsOwnIdAndShortOrForeignLinesChangeNothing() {
        connect()
        send("!#789A00042^1^2^3^OFF^4^5^6^7^LOW^9\r\n", shows = "42 V")
        val status = rows()
        assertEquals(listOf("ID", ":", "789", "SN", ":", "", "VBAT", ":", "42 V"), status.take(9))
        // A status line of four fields and a line without the "!#" prefix must leave the rows as
        // they were.
        send("!#123A9^1^2^3\r\nhello\r\n")
        assertEquals(status, rows())
    }
}
