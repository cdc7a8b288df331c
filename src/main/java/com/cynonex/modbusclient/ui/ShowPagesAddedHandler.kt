/*
 * Finishes adding a page from the manager sheet: it hands the new page to the add callback and
 * then dismisses the bottom sheet.
 */
package com.cynonex.modbusclient.ui

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.ui.ManagerSheets.PageCallbacks

/** Sheet → runs the add-page callback and closes the sheet. */
private class ShowPagesAddedHandler(
    private val callbacks: PageCallbacks,
    private val sheet: BottomSheetDialog,
) : (Page) -> Unit {

    override fun invoke(created: Page) {
        callbacks.onAdd(created)
        // Dismissal comes after onAdd, so the sheet stays open until the callback has returned.
        sheet.dismiss()
    }
}
