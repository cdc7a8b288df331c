/*
 * Supplies view-model creation extras, preferring a non-null result from the optional producer
 * over the host activity's defaults.
 */
package com.cynonex.modbusclient.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val producer = extrasProducer
        if (producer != null) {
            val extras = producer.invoke()
            if (extras != null) {
                return extras
            }
        }
        // Reached when there is no producer or it returned null; throws if the fragment is not
        // attached.
        return fragment.requireActivity().defaultViewModelCreationExtras
    }
}
