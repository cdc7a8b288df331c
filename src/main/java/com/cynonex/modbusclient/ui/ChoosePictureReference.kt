package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.ProjectImage

/**
 * Bound reference to DesignerFragment.choosePicture with arity 2.
 */
class ChoosePictureReference(
    private val receiver: Any,
) : ((ProjectImage) -> Unit, (String) -> Unit) -> Unit {
    override fun invoke(p1: (ProjectImage) -> Unit, p2: (String) -> Unit) {
        (receiver as DesignerFragment).choosePicture(p1, p2)
    }
}
