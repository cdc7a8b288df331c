/*
 * Records a picked image in the shared chosen box and copies its id into the shared id box.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.ProjectImage
import kotlin.jvm.internal.Ref

internal class ChooseImage(
    private val chosen: Ref.ObjectRef<ProjectImage?>,
    private val imageId: Ref.ObjectRef<String>
) : (ProjectImage) -> Unit {

    override fun invoke(image: ProjectImage) {
        chosen.element = image
        imageId.element = image.id
    }
}
