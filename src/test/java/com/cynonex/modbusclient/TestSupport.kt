package com.cynonex.modbusclient

import android.app.Application
import androidx.lifecycle.ViewModelProvider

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
