/*
 * Hands out the host activity's default view-model factory, read on each call, so the fragment
 * must be attached by then.
 */
package com.cynonex.modbusclient.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityFactoryProvider(private val fragment: Fragment) : () -> ViewModelProvider.Factory? {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
