package com.cynonex.modbusclient.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.project.NetworkServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the connection test in the background, closes the progress indicator
 * and shows the result in the "Test connection" dialog.
 */
internal suspend fun showTestConnectionResult(
    progress: AlertDialog,
    ctx: Context,
    server: NetworkServer,
    target: String,
) {
    // Runs the check on the IO dispatcher so network work stays off the main thread; execution
    // returns to the caller's context for the dialogs.
    val outcome = withContext(Dispatchers.IO) { testConnectionOutcome(server, ctx, target) }
    // Closes the progress dialog first so it never sits behind the result dialog.
    progress.dismiss()
    MaterialAlertDialogBuilder(ctx)
        .setTitle(R.string.action_test_connection)
        .setMessage(outcome)
        .setPositiveButton(R.string.action_close, null)
        .show()
}
