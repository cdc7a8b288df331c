package com.cynonex.modbusclient

import androidx.lifecycle.ViewModelProvider

/**
 * AndroidX keeps one AndroidViewModelFactory per process, bound to the first Application it saw.
 * Robolectric makes a new Application for every test in the same process, so an activity's
 * AndroidViewModel would otherwise get an earlier test's Application (and its files). Call before
 * launching an activity.
 */
fun forgetEarlierApplication() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
        isAccessible = true
        set(null, null)
    }
}
