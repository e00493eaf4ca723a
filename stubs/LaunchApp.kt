/*
 * Plays a steps file against the app in one Robolectric test: each line names an action on
 * AppScreen or LampController. After every step the main looper runs for 30 rounds, and whatever
 * the app wrote to the lamp controller since the last check is printed, with CR and LF escaped.
 */
package com.example.letsabt

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

/**
 * The launcher: starts the app under Robolectric, which plays Android, the way a user does, and
 * plays the steps file given as -Dsteps=FILE, one step a line (README lists them). It is compiled
 * with the tests and left out of their run: mvn -q test -Dtest=LaunchApp -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    private val screen = AppScreen()
    private var toastsSeen = 0

    @Test
    fun run() {
        val steps = File(System.getProperty("steps") ?: error("Give the steps file: -Dsteps=FILE"))
        shadowOf(screen.adapter!!).setEnabled(true)
        for (step in steps.readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val argument = step.substringAfter(' ', "")
            when (step.substringBefore(' ')) {
                "paired" -> screen.pair(
                    argument.substringAfterLast(' '),
                    argument.substringBeforeLast(' ').takeIf { it != "-" }
                )
                "bluetooth" -> if (argument == "off") {
                    shadowOf(screen.adapter!!).setEnabled(false)
                } else {
                    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
                }
                "launch" -> screen.launch()
                "relaunch" -> screen.destroy().also { screen.launch() }
                "allow", "deny" -> screen.answerPermissions(step == "allow")
                "tap" -> screen.tap(argument)
                "fail" -> LampController.refuseNextConnect(argument)
                "send" -> LampController.send(argument.replace("\\r", "\r").replace("\\n", "\n"))
                "off" -> LampController.powerOff()
                "screen" -> printScreen()
                "shot" -> shoot(File(argument))
                else -> error("Unknown step: $step")
            }
            screen.settle(30) { false }
            val written = LampController.received()
            if (written.isNotEmpty()) {
                println("  lamp controller got: " + written.replace("\r", "\\r").replace("\n", "\\n"))
            }
        }
    }

    private fun printScreen() {
        screen.texts().forEach { println("  | $it") }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        while (true) {
            val started = shadowOf(screen.application).nextStartedActivity ?: break
            println("  started: ${started.action}")
        }
    }

    private fun shoot(file: File) {
        val view = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.absolutePath}")
    }
}
