package com.cynonex.modbusclient.ui

import android.app.Dialog
import android.content.Context
import com.cynonex.modbusclient.ProjectImage
import com.cynonex.modbusclient.databinding.SheetWidgetPictureBinding

/**
 * @param previewW/previewH the size used when refreshing the picture preview.
 */
internal class BindPictureChosenLambda(
    private val sheet: Dialog,
    private val onChosen: (ProjectImage) -> Unit,
    private val current: () -> ProjectImage?,
    private val block: SheetWidgetPictureBinding,
    private val previewW: Int,
    private val previewH: Int,
    private val context: Context,
    private val isNew: () -> Boolean,
) : (ProjectImage) -> Unit {
    /**
     * Store the choice, then refresh the preview at previewW by previewH. The refresh reads the
     * image through current, not from it.
     */
    override fun invoke(it: ProjectImage) {
        // Ignore results that arrive after the sheet was closed.
        if (sheet.isShowing) {
            onChosen(it)
            WidgetSettingsSheet.bindPictureRefresh(current, block, previewW, previewH, context, isNew)
        }
    }
}
