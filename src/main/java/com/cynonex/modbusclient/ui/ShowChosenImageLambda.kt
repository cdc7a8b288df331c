/*
 * Resolves which image to preview for the current imageId.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.ProjectImage
import kotlin.jvm.internal.Ref

internal class ShowChosenImageLambda(
    private val chosen: Ref.ObjectRef<ProjectImage?>,
    private val pictures: WidgetSettingsSheet.Pictures?,
    private val imageId: Ref.ObjectRef<String>,
) : () -> ProjectImage? {
    /**
     * Prefers the just-chosen image when its id matches; otherwise, as with ids "a" and "b", it
     * looks up imageId through pictures, giving null when there are no pictures.
     */
    override fun invoke(): ProjectImage? = chosen.element?.takeIf { it.id == imageId.element }
        ?: pictures?.find?.invoke(imageId.element)
}
