package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Page

/**
 * The project's image pool as pure functions, without an Android context, so
 * they can be tested without a device.
 */
object ProjectImages {

    /**
     * The ids a set of widgets points at. An empty pointer is no pointer.
     *
     * Only the widget kinds that render a picture count.
     */
    fun wornBy(widgets: List<WidgetConfig>): Set<String> =
        widgets.filter { it.kind.isPicture && it.imageId.isNotEmpty() }
            .mapTo(HashSet()) { it.imageId }

    /**
     * The images to carry for [pages]: the referenced ones, in pool order.
     * An image nothing points at is not carried.
     */
    fun referenced(images: List<ProjectImage>, pages: List<Page>): List<ProjectImage> {
        // An empty pool skips walking every widget and returns the same list.
        if (images.isEmpty()) return images
        val worn = wornBy(pages.flatMap { it.widgets })
        // Keeps pool order; an id worn by several widgets still yields its image once.
        return images.filter { it.id in worn }
    }

    /**
     * Adds [candidate] to the pool, reusing a byte-identical image already in
     * it rather than storing the same bitmap twice, and returns the id a
     * widget should point at either way.
     */
    fun adopt(images: List<ProjectImage>, candidate: ProjectImage): Adopted {
        // First byte-identical entry wins, and its id replaces the candidate's; mime type and size
        // are not compared.
        val same = images.firstOrNull { it.bytes.contentEquals(candidate.bytes) }
        return if (same != null) {
            Adopted(images, same.id)
        } else {
            Adopted(images + candidate, candidate.id)
        }
    }

    /** Only the images actually worn by [widgets]. */
    fun carriedBy(images: List<ProjectImage>, widgets: List<WidgetConfig>): List<ProjectImage> {
        val worn = wornBy(widgets)
        return images.filter { it.id in worn }
    }

    /**
     * The part of [carried] that is not already in [images], matched by id.
     */
    fun missingFrom(images: List<ProjectImage>, carried: List<ProjectImage>): List<ProjectImage> {
        // Matched by id only, so a carried image whose id is already held is dropped even if its
        // bytes differ.
        val held = images.mapTo(HashSet()) { it.id }
        return carried.filterNot { it.id in held }
    }

    data class Adopted(val images: List<ProjectImage>, val id: String)
}
