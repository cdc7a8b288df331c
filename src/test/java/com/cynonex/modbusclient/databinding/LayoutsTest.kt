/*
 * Inflates every layout listed by reflection on R.layout. It then calls the static
 * inflate(LayoutInflater, ViewGroup, boolean) of every binding class file found on disk. Each
 * failure is collected as a string instead of stopping the test, so one assertion reports all of
 * them. The count checks at the end guard against either list quietly shrinking.
 */
package com.cynonex.modbusclient.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import com.cynonex.modbusclient.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.lang.reflect.InvocationTargetException

/**
 * Every layout inflates under the app theme, and every binding class finds its views there with
 * the types it declares.
 */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    /**
     * A getter, so each use builds a fresh inflater on a theme wrapper, letting theme attributes
     * in the layouts resolve.
     */
    private val inflater: LayoutInflater
        get() = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_TikaModbusClient))

    @Test
    fun everyLayoutAndBindingInflatesUnderTheAppTheme() {
        val failures = mutableListOf<String>()
        val layouts = R.layout::class.java.fields
        for (field in layouts) {
            // runCatching catches any Throwable, so one broken layout cannot hide the rest.
            runCatching { inflater.inflate(field.getInt(null), null, false) }
                .onFailure { failures += "layout ${field.name}: $it" }
        }
        // The binding classes compiled into target/classes, found by their file names.
        val dir = File("target/classes/com/cynonex/modbusclient/databinding")
        // list() returns null when the directory is absent; orEmpty turns that into no bindings,
        // which the count check below then fails. The path is relative to the working directory.
        val bindings = dir.list().orEmpty().filter { it.endsWith("Binding.class") }.map { it.removeSuffix(".class") }.sorted()
        for (name in bindings) {
            // inflate is looked up with the primitive boolean type, because the generated method
            // takes a Java boolean, not a Boolean.
            val inflate = Class.forName("com.cynonex.modbusclient.databinding.$name").getMethod(
                "inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType,
            )
            try {
                // A null receiver calls the static method; anything it throws arrives wrapped, and
                // targetException is the real cause.
                inflate.invoke(null, inflater, null, false)
            } catch (e: InvocationTargetException) {
                failures += "$name: ${e.targetException}"
            }
        }
        // Comparing with an empty list prints every collected failure in the assertion message.
        assertEquals(emptyList<String>(), failures)
        // 66 layouts; all but item_logic_action have a binding.
        assertEquals(66, layouts.size)
        assertEquals(65, bindings.size)
    }
}
