package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** The builder of a dialog that holds a form: the app's Material dialog. */
internal fun Context.formDialogBuilder(): MaterialAlertDialogBuilder =
    MaterialAlertDialogBuilder(this)

/**
 * Lets the dialog's window resize when the keyboard opens, so the form's lower rows and the
 * buttons stay in reach; returns the dialog for chaining.
 */
@Suppress("DEPRECATION")
internal fun AlertDialog.shrinksForKeyboard(): AlertDialog {
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    return this
}
