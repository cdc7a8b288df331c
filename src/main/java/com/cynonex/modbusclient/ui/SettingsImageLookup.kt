/*
 * Lookup that resolves an image by its string through the view model and returns null whenever the
 * view model does.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.ProjectImage


class SettingsImageLookup(
    private val fragment: DesignerFragment,
) : Function1<String, ProjectImage?> {
    override fun invoke(it: String): ProjectImage? {
        return fragment.viewModel.image(it)
    }
}
