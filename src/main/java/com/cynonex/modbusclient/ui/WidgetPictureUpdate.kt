/*
 * Callback for a widget saved together with a picture: the view model stores both in one call, and
 * the result goes to edited.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.ProjectImage
import com.cynonex.modbusclient.WidgetConfig


class WidgetPictureUpdate(
    private val fragment: DesignerFragment,
) : Function2<WidgetConfig, ProjectImage, Unit> {
    override fun invoke(
        saved: WidgetConfig,
        picture: ProjectImage,
    ) {
        fragment.edited(fragment.viewModel.updateWidgetWithPicture(saved, picture))
    }
}
