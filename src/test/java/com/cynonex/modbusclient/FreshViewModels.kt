package com.cynonex.modbusclient

import androidx.lifecycle.ViewModelProvider

/**
 * Forgets the factory androidx keeps for the whole process: it holds the first test's
 * Application, so a later test's MainActivity would get a view model on the old app's files.
 * Call before launching an activity with a view model. One Application per process makes this a
 * test-only matter.
 */
fun forgetViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}
