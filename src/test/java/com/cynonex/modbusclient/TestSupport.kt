package com.cynonex.modbusclient

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * The Application of every Robolectric test (robolectric.properties). AndroidX keeps one
 * AndroidViewModelFactory per process, bound to the first Application it saw; Robolectric makes
 * a new Application for every test in the same process, so an activity's AndroidViewModel would
 * otherwise get an earlier test's Application (and its files). Each test's Application forgets it.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
            isAccessible = true
            set(null, null)
        }
    }
}

/** Lets the engine (main looper) and its socket work (IO threads) go on until [done]. */
fun runUntil(done: () -> Boolean) {
    repeat(1000) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
    assertTrue("not reached", done())
}
