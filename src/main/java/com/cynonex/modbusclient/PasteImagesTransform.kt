package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

/** Appends missing images to the project when widgets are pasted. */
class PasteImagesTransform(
    private val missing: List<ProjectImage>,
) : (Project) -> Project {
    /**
     * Appends without removing duplicates, so [missing] must hold only absent images.
     */
    override fun invoke(p: Project): Project = p.copy(images = p.images + missing)
}
