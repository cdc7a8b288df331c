package com.cynonex.modbusclient

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cynonex.modbusclient.stubs.ModbusDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The start: does the Android host's part under Robolectric and no more. It starts the Modbus
 * device stand-in (stubs/) on 127.0.0.1, launches the activity the manifest's MAIN/LAUNCHER
 * intent names, and prints the screen's visible texts, top to bottom, and the device's address.
 * Not a test: surefire runs it only when asked by name (see README, "Start").
 */
@RunWith(RobolectricTestRunner::class)
class PanelStart {

    @Test
    fun start() {
        ModbusDevice().start().use { device ->
            val app = RuntimeEnvironment.getApplication()
            val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, launch).setup().get()
            ShadowLooper.idleMainLooper()
            println("== ${type.simpleName} ==")
            texts(activity.window.decorView).forEach(::println)
            println("== Modbus TCP device stand-in: ${device.host}:${device.port} (unit ${device.unitId}) ==")
        }
    }

    /** Visible texts of [view] and its children, in layout order. */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
