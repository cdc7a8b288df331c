package com.cynonex.modbusclient.ui

import android.content.ContentResolver
import android.net.Uri

import com.cynonex.modbusclient.ProjectImage
import com.cynonex.modbusclient.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Import one picture into the project.
 *
 * The picture is loaded off the main thread under the key [id]; a
 * loaded picture goes to [onChosen], a refused one reports the reason
 * to [onRefused].
 */
internal suspend fun DesignerFragment.importPictureFrom(
    onChosen: (ProjectImage) -> Unit,
    onRefused: (String) -> Unit,
    resolver: ContentResolver,
    uri: Uri,
    id: String
) {
    // The resolver read runs on the IO dispatcher, keeping the main thread free.
    val outcome = withContext(Dispatchers.IO) {
        PictureLoader.load(resolver, uri, id)
    }
    // Both callbacks run after withContext returns, back on the caller's context.
    when (outcome) {
        is PictureLoader.Outcome.Loaded -> onChosen(outcome.image)
        is PictureLoader.Outcome.Refused -> onRefused(getString(when (outcome.why) {
            // Each refusal maps to its own message; a new Refusal value needs a branch here.
            PictureLoader.Refusal.UNREADABLE -> R.string.picture_refused_unreadable
            PictureLoader.Refusal.NOT_A_PICTURE -> R.string.picture_refused_not_picture
            PictureLoader.Refusal.TOO_LARGE -> R.string.picture_refused_too_large
        }))
    }
}
