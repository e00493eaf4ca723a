package com.example.letsabt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val screen = AppScreen()

    @Test
    fun startShowsPairedDevices() {
        screen.grantBluetooth()
        shadowOf(screen.adapter!!).setEnabled(true)
        screen.pair("00:11:22:33:44:55", "Lamp 1")
        screen.launch()
        assertTrue(screen.texts().containsAll(listOf("Paired Devices", "Lamp 1")))
    }
}
