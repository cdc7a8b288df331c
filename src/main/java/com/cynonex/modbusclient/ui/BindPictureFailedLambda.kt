package com.cynonex.modbusclient.ui

import android.app.Dialog
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding

/** Shows why picking an image failed, if the sheet is still open. */
internal class BindPictureFailedLambda(
    private val sheet: Dialog,
    private val binding: SheetWidgetSettingsBinding,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        // A failure can be reported after the sheet has closed. In that case the message is
        // dropped and no snackbar is shown.
        if (sheet.isShowing) {
            Snackbar.make(binding.root, msg, BaseTransientBottomBar.LENGTH_LONG).show()
        }
    }
}
