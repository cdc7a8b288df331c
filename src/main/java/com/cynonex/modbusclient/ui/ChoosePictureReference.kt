/*
 * Presents the fragment's picture chooser as a two-argument function value, passing both callbacks
 * unchanged to choosePicture.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.ProjectImage

/**
 * Bound reference to DesignerFragment.choosePicture with arity 2.
 */
class ChoosePictureReference(
    private val receiver: DesignerFragment,
) : ((ProjectImage) -> Unit, (String) -> Unit) -> Unit {
    override fun invoke(onChosen: (ProjectImage) -> Unit, onRefused: (String) -> Unit) {
        receiver.choosePicture(onChosen, onRefused)
    }
}
