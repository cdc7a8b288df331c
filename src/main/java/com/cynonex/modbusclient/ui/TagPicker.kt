package com.cynonex.modbusclient.ui

import android.content.Context
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.project.NetworkServer

/**
 * The bottom-sheet series picker over the "known" tags. The list itself lives in [TagListSheet]; this wrapper
 * only supplies the chooser title/subtitle/empty text.
 */
object TagPicker {

    fun show(
        context: Context,
        known: List<TagRef>,
        servers: List<NetworkServer>,
        onPick: (TagRef) -> Unit,
    ) {
        // Passes the series-picker header and empty-state strings, with the tap handler, straight
        // through to the shared sheet.
        TagListSheet.show(
            context,
            known,
            servers,
            R.string.title_pick_series,
            R.string.hint_pick_series,
            R.string.pick_series_empty,
            onPick,
        )
    }
}
