package com.example.letsabt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Test helper, shared with stubs/LaunchApp: the phone around MainActivity under Robolectric. It
 * pairs devices, launches the app as the launcher does, reads the Compose screen through its
 * semantics and taps it as a finger would.
 */
class AppScreen {
    val application = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter?
        get() = application.getSystemService(BluetoothManager::class.java)?.adapter
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    init {
        // A new phone: the lamp controller has seen no socket of an earlier test.
        LampController.sockets.clear()
        LampController.refused.clear()
    }

    fun grantBluetooth() {
        shadowOf(application).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        )
    }

    fun pair(address: String, name: String?) {
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        shadowOf(adapter!!).setBondedDevices(adapter!!.bondedDevices.filter { it.address != address }.toSet() + device)
    }

    fun launch() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(application, MainActivity::class.java.name)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    fun destroy() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        // Compose's disposal runs on the main looper; left there, it stalls the next test's screen.
        settle()
    }

    /** Answers the app's last permission request as the user would. */
    fun answerPermissions(allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (allow) shadowOf(application).grantPermissions(*request.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result }
        )
        settle()
    }

    /** Runs the main looper, where the app's Main parts wait, until [done] or [rounds] times. */
    fun settle(rounds: Int = 200, done: () -> Boolean = { true }) {
        for (i in 0 until rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (i >= 2 && done()) return
            Thread.sleep(10)
        }
    }

    /** Every text and content description on the screen, in order. */
    fun texts(): List<String> = nodes().flatMap { labels(it) }

    fun tap(label: String) {
        val node = nodes().firstOrNull { label in labels(it) && SemanticsActions.OnClick in it.config }
            ?: error("Nothing to tap named $label on ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach { walk(it) }
        }
        walk(composeRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
        return all
    }

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }
}
