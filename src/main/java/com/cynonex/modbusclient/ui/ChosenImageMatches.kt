package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.ProjectImage
import kotlin.jvm.internal.Ref

/** True when an image has been chosen and it is the one referenced by [imageId]. */
internal class ChosenImageMatches(
    private val chosen: Ref.ObjectRef<ProjectImage?>,
    private val imageId: Ref.ObjectRef<String>
) : () -> Boolean {

    override fun invoke(): Boolean {
        var z: Boolean

        // With no chosen image the result is false even when imageId holds a value; ids compare by
        // string equality.
        if (chosen.element != null) {
            val element = chosen.element
            z = element?.id == imageId.element
        } else {
            z = false
        }
        return z
    }
}
