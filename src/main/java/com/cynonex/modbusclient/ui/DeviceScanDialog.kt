package com.cynonex.modbusclient.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.databinding.DialogDeviceScanBinding
import com.cynonex.modbusclient.databinding.ItemSheetRowBinding
import com.cynonex.modbusclient.modbus.DeviceScanner
import com.cynonex.modbusclient.modbus.ModbusTcpClient
import com.cynonex.modbusclient.modbus.NetworkErrors
import com.cynonex.modbusclient.project.NetworkServer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Modbus slave discovery on one TCP server, shown fullscreen.
 */
object DeviceScanDialog {

    /** Connect timeout for each probe. */
    private const val CONNECT_TIMEOUT_MS = 2000

    /** Verdict colours. */
    private const val OK = 0xFF1B7F3B.toInt()
    private const val ERROR = 0xFFC62828.toInt()

    private const val DEFAULT_TO = 32
    private val FUNCTIONS = listOf(
        3 to "0x03 Holding", 4 to "0x04 Input", 1 to "0x01 Coils",
    )

    /**
     * Builds a fullscreen scan dialog for one server, pre-fills the form (register 0, slaves 1 to
     * DEFAULT_TO, 500 ms timeout, first function) and wires one button as start and stop. The
     * current job and the stop flag live only in this call's closures, so each shown dialog has
     * its own scan state.
     */
    fun show(
        context: Context,
        scope: CoroutineScope,
        server: NetworkServer,
    ) {
        val binding = DialogDeviceScanBinding.inflate(LayoutInflater.from(context))
        val dialog = Dialog(context, R.style.Theme_TikaModbusClient_FullScreen)
        dialog.setContentView(binding.root)

        binding.textTarget.text = "${server.host}:${server.port}"
        binding.inputAddress.setText("0")
        binding.inputFrom.setText("1")
        binding.inputTo.setText(DEFAULT_TO.toString())
        binding.inputTimeout.setText("500")
        binding.inputFunction.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, FUNCTIONS.map { it.second }),
        )
        binding.inputFunction.setText(FUNCTIONS.first().second, false)
        binding.textProgress.setText(R.string.scan_empty)

        // The button doubles as the stop; anything found until then stays listed.
        var job: Job? = null
        // Shared by the button, the dismiss listener and the scanner's isStopped check, which runs
        // on the IO dispatcher, hence an atomic flag rather than a plain var.
        val stopped = AtomicBoolean(false)

        binding.buttonBack.setOnClickListener { dialog.dismiss() }

        binding.buttonStart.setOnClickListener {
            // While a scan runs, a click only raises the flag; the scanner sees it at its next
            // check and the coroutine ends normally, so rows found so far stay and the stopped
            // summary is shown.
            val running = job
            if (running != null && running.isActive) {
                stopped.set(true)
                return@setOnClickListener
            }
            // Cleared before each run, otherwise a flag left over from the last stop would end the
            // new scan at once.
            stopped.set(false)
            // start returns null when a field fails validation, so job stays null and the next
            // click validates again.
            job = start(
                context = context, scope = scope, binding = binding,
                server = server, stopped = stopped,
                onFinished = { job = null },
            )
        }

        // Closing the dialog both raises the flag and cancels the job, so the scan halts whether
        // it is waiting on the network or between probes.
        dialog.setOnDismissListener {
            stopped.set(true)
            job?.cancel()
        }
        dialog.show()
    }

    private fun start(
        context: Context,
        scope: CoroutineScope,
        binding: DialogDeviceScanBinding,
        server: NetworkServer,
        stopped: AtomicBoolean,
        onFinished: () -> Unit,
    ): Job? {
        // Errors from the previous attempt are cleared first; each check below sets at most one
        // and stops at the first bad field.
        listOf(
            binding.layoutAddress, binding.layoutFrom,
            binding.layoutTo, binding.layoutTimeout,
        ).forEach { it.error = null }

        val address = binding.inputAddress.text?.toString()?.trim()?.toIntOrNull()
        if (address == null || address !in 0..65535) {
            binding.layoutAddress.error = context.getString(R.string.scan_address_invalid)
            return null
        }
        // Slave IDs are limited to 1..247 for both ends of the range.
        val range = 1..247
        val from = binding.inputFrom.text?.toString()?.trim()?.toIntOrNull()
        if (from == null || from !in range) {
            binding.layoutFrom.error = context.getString(R.string.scan_slave_invalid)
            return null
        }
        val to = binding.inputTo.text?.toString()?.trim()?.toIntOrNull()
        if (to == null || to !in range) {
            binding.layoutTo.error = context.getString(R.string.scan_slave_invalid)
            return null
        }
        if (from > to) {
            binding.layoutTo.error = context.getString(R.string.scan_range_invalid)
            return null
        }
        val timeout = binding.inputTimeout.text?.toString()?.trim()?.toIntOrNull()
        // The timeout must be 100..5000 ms; it goes to the client as its fourth argument, next to
        // the fixed connect timeout.
        if (timeout == null || timeout !in 100..5000) {
            binding.layoutTimeout.error =
                context.getString(R.string.scan_timeout_invalid, 100, 5000)
            return null
        }

        // The dropdown text is matched back to its label to get the function code; if nothing
        // matches, 3 is used.
        val code = FUNCTIONS.firstOrNull {
            it.second == binding.inputFunction.text.toString()
        }?.first ?: 3

        binding.results.removeAllViews()
        binding.buttonStart.setText(R.string.action_stop_scan)
        binding.progress.visibility = View.VISIBLE
        // The bar counts slaves inclusively, e.g. from 1 to 32 gives max 32.
        binding.progress.max = to - from + 1
        binding.progress.progress = 0

        val scanner = DeviceScanner { ModbusTcpClient(server.host, server.port, CONNECT_TIMEOUT_MS, timeout) }
        return scope.launch {
            // These counters are changed only by the result callback and read after the scan to
            // pick the summary.
            var found = 0
            var scanned = 0
            var lastSlave = from
            var failure: String? = null
            try {
                withContext(Dispatchers.IO) {
                    scanner.scan(
                        from = from,
                        to = to,
                        address = address,
                        functionCode = code,
                        cancellation = DeviceScanner.Cancellation { stopped.get() || !isActive },
                    ) { result ->
                        scanned++
                        lastSlave = result.slaveId
                        if (result.found) found++
                        val done = found
                        // found and scanned are copied before posting, so each UI update shows the
                        // counts at this result, not later ones.
                        val progress = scanned
                        // These launches are children of the withContext block, which waits for
                        // them, so every row is added before the summary below is written.
                        launch(Dispatchers.Main) {
                            binding.results.addView(resultRow(context, binding.results, result))
                            binding.progress.progress = progress
                            binding.textProgress.text =
                                context.getString(R.string.scan_progress, progress, to - from + 1, done)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a dismissed dialog is not shown as a network
                // failure; the summary and onFinished are then skipped.
                throw e
            } catch (e: Exception) {
                // Any other error ends the scan and its description replaces the summary.
                failure = NetworkErrors.describe(e)
            }
            binding.buttonStart.setText(R.string.action_start_scan)
            binding.progress.visibility = View.GONE
            // Failure wins; otherwise fewer results than slaves means a stop, e.g. 1..32 stopped
            // after 10 results reports slave 10 as last, and a full count reports done.
            binding.textProgress.text = when {
                failure != null -> failure
                scanned < to - from + 1 ->
                    context.getString(R.string.scan_stopped, lastSlave, found)
                else -> context.getString(R.string.scan_done, found, to - from + 1)
            }
            // Clearing job lets the next click start a new scan instead of trying to stop this
            // one.
            onFinished()
        }
    }

    private fun resultRow(
        context: Context,
        parent: ViewGroup,
        result: DeviceScanner.Result,
    ): View {
        // Inflated against the list without attaching; the caller adds the row.
        val row = ItemSheetRowBinding.inflate(LayoutInflater.from(context), parent, false)
        // Found slaves get a link icon in green, the rest a close icon in red.
        row.icon.setImageResource(if (result.found) R.drawable.ic_link else R.drawable.ic_close)
        row.icon.setColorFilter(if (result.found) OK else ERROR)
        row.textTitle.setText(context.getString(R.string.scan_slave, result.slaveId))
        row.textSubtitle.maxLines = 2
        row.textSubtitle.setText(result.detail)
        // The shared row layout's edit and delete buttons do not apply to scan results.
        row.buttonEdit.visibility = View.GONE
        row.buttonDelete.visibility = View.GONE
        // Tapping a row copies its slave ID to the clipboard.
        row.root.setOnClickListener {
            // Only the numeric slave ID is copied, under the label slave, then a dialog confirms
            // it.
            val clipboard = context.getSystemService(
                Context.CLIPBOARD_SERVICE,
            ) as ClipboardManager
            clipboard.setPrimaryClip(
                ClipData.newPlainText("slave", result.slaveId.toString()),
            )
            MaterialAlertDialogBuilder(context)
                .setMessage(context.getString(R.string.scan_copied, result.slaveId))
                .setPositiveButton(R.string.action_close, null)
                .show()
        }
        return row.root
    }
}
