package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.Project

internal class ReplaceWidgetWithPictureUpdate(
    private val picture: ProjectImage,
    private val widget: WidgetConfig,
    private val model: MainViewModel,
) : (Project) -> Project {
    override fun invoke(project: Project): Project {
        // Adopt the picture, repoint the widget to it, and update the
        // current page in the same new project snapshot.
        val adopted = ProjectImages.adopt(project.images, picture)
        // Points the widget at the id returned by adopt, not the picture's own id.
        val updated = widget.copy(imageId = adopted.id)
        return project.copy(
            images = adopted.images,
            pages = project.pages.map { pg ->
                if (pg.id == model._currentPageId.value) {
                    pg.copy(widgets = pg.widgets.map { if (it.id == updated.id) updated else it })
                } else pg
            },
        )
    }
}
