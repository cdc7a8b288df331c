package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.ProjectImage

/** Looks up a project image by its id. */
private class ImageLookup(
    private val fragment: DesignerFragment
) : (String) -> ProjectImage? {
    /**
     * May return null, so callers must handle an id without an image.
     */
    override fun invoke(id: String) = fragment.viewModel.image(id)
}
