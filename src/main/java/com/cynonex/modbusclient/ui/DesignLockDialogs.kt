/*
 * Builds the design lock's dialogs and bottom sheets, passes each choice to MainViewModel, and
 * reports the outcome through the say callback or an error on the form. Form dialogs replace the
 * positive button's listener once shown, so a failed check leaves the dialog open. Slow model
 * calls run in the given coroutine scope while working() locks the form. Dialogs go through kept()
 * so dismissAll() can close them, and the unlock and recovery fields stop a second copy of those
 * dialogs from opening. showManage() is the menu's router: it chooses between setting a lock,
 * unlocking, locking now and the management list.
 */
package com.cynonex.modbusclient.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.LockRemoval
import com.cynonex.modbusclient.LockSetting
import com.cynonex.modbusclient.MainViewModel
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.databinding.DialogDesignLockBinding
import com.cynonex.modbusclient.databinding.DialogDesignUnlockBinding
import com.cynonex.modbusclient.databinding.DialogRecoveryKeyBinding
import com.cynonex.modbusclient.databinding.DialogServerAddressBinding
import com.cynonex.modbusclient.databinding.ItemSheetRowBinding
import com.cynonex.modbusclient.databinding.SheetListBinding
import com.cynonex.modbusclient.designLockRefusal
import com.cynonex.modbusclient.project.AddressValidation
import com.cynonex.modbusclient.project.LockAllowance
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.NetworkServerValidator
import com.cynonex.modbusclient.project.PasswordProblem
import com.cynonex.modbusclient.project.ServerValidation
import com.cynonex.modbusclient.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dialogs of the design lock: setting, changing, removing and locking
 * the design, unlocking it for the session, showing the recovery key,
 * and the server and phone lists that stay editable under a lock.
 */
internal class DesignLockDialogs(
    private val activity: AppCompatActivity,
    private val viewModel: MainViewModel,
    private val scope: CoroutineScope,
    private val say: (String) -> Unit,
) {
    /**
     * Every dialog shown from here, so [dismissAll] can close them all;
     * a dialog leaves the set when it is dismissed.
     */
    private val open = mutableSetOf<Dialog>()

    /**
     * Adds the dialog to open and sets a dismiss listener that removes it. setOnDismissListener
     * replaces any earlier listener, so a listener set before kept() is lost, and one set after it
     * stops the removal. Returns the receiver so the call can chain before show().
     */
    private fun <T : Dialog> T.kept(): T {
        open += this
        setOnDismissListener { open.remove(this) }
        return this
    }

    /**
     * Works on a copy because each dismiss triggers the listener from kept(), which removes
     * entries from open. Clearing the fields afterwards makes the next showUnlock or
     * showRecoveryKey build a new dialog.
     */
    fun dismissAll() {
        open.toList().forEach { it.dismiss() }
        open.clear()
        unlock = null
        recovery = null
    }

    private fun text(@StringRes id: Int): String = activity.getString(id)

    /**
     * Opens the dialog that sets a new lock, or changes the password and
     * allowances of the current one.
     */
    fun showSetLock() {
        // With no project loaded, nothing opens.
        val project = viewModel.project.value ?: return
        // The licence refusal is checked first, so an unlicensed user sees the licence reason even
        // when the design is also locked.
        unlicensed()?.let { say(it); return }
        if (!viewModel.designAllowed) {
            say(text(R.string.design_locked)); return
        }
        // A null lock means a first lock is being set. This choice selects the intro and the
        // title, and decides whether the allowance boxes start ticked.
        val current = project.designLock
        val binding = DialogDesignLockBinding.inflate(LayoutInflater.from(activity))
        binding.textIntro.setText(
            if (current == null) R.string.design_lock_intro else R.string.design_lock_change_intro
        )
        // The 4 and 64 are format arguments that problem() also passes to its too-short and
        // too-long messages; the hint and the errors only agree while the two places match.
        binding.layoutPassword.helperText =
            activity.getString(R.string.hint_design_password, 4, 64)
        // Comparing with true turns a missing lock into an unticked box.
        binding.checkServerAddress.isChecked = current?.allowsServerAddress == true
        binding.checkPhoneBook.isChecked = current?.allowsPhoneBook == true

        // The positive button gets a null listener here. The real one is set in the show listener,
        // because the builder's own listener would dismiss the dialog even when the password is
        // rejected.
        val dialog = activity.formDialogBuilder()
            .setTitle(
                if (current == null) R.string.title_design_lock_set
                else R.string.title_design_lock_change
            )
            .setView(binding.root)
            .setPositiveButton(R.string.action_lock_design, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // Disabled while the lock is being set (see [working]).
        val workingInputs = listOf(
            binding.inputPassword, binding.inputAgain,
            binding.checkServerAddress, binding.checkPhoneBook,
        )
        // Typing in a field clears that field's error, so an error stays only until the user
        // starts to fix it.
        binding.inputPassword.doAfterTextChanged { binding.layoutPassword.error = null }
        binding.inputAgain.doAfterTextChanged { binding.layoutAgain.error = null }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Both errors are cleared on each press, so only the problem found this time is
                // shown.
                binding.layoutPassword.error = null
                binding.layoutAgain.error = null
                val password = binding.inputPassword.text?.toString().orEmpty()
                val again = binding.inputAgain.text?.toString().orEmpty()
                // LockForm.problem yields at most one problem, so only one field gets an error.
                // Null means the form passed and the lock is set.
                when (LockForm.problem(password, again)) {
                    LockFormProblem.TOO_SHORT ->
                        binding.layoutPassword.error = problem(PasswordProblem.TOO_SHORT)
                    LockFormProblem.TOO_LONG ->
                        binding.layoutPassword.error = problem(PasswordProblem.TOO_LONG)
                    LockFormProblem.MISMATCH ->
                        binding.layoutAgain.error = text(R.string.design_password_mismatch)
                    null -> {
                        // Only a ticked box grants its allowance.
                        val allowances = buildSet<LockAllowance> {
                            if (binding.checkServerAddress.isChecked) add(LockAllowance.SERVER_ADDRESS)
                            if (binding.checkPhoneBook.isChecked) add(LockAllowance.PHONE_BOOK)
                        }
                        // The form is locked before the coroutine starts, so a second press cannot
                        // start a second setDesignLock.
                        working(dialog, binding.rowWorking, workingInputs, true)
                        // The working row sits at the bottom: bring it into view.
                        binding.root.post {
                            binding.root.fullScroll(View.FOCUS_DOWN)
                        }
                        scope.launch {
                            // Done is the only success. BadPassword reuses the form's own
                            // messages. Refused and NotSaved share one message.
                            val failure = when (val setting = viewModel.setDesignLock(password, allowances)) {
                                is LockSetting.Done -> null
                                is LockSetting.BadPassword -> problem(setting.problem)
                                LockSetting.Unlicensed -> text(R.string.licence_refusal_design_lock)
                                LockSetting.Refused, LockSetting.NotSaved -> text(R.string.design_lock_not_set)
                            }
                            // The form is unlocked before the result is acted on, so after a
                            // failure the user can edit the kept entries and try again.
                            working(dialog, binding.rowWorking, workingInputs, false)
                            if (failure == null) {
                                dialog.dismiss()
                            } else {
                                // The failure appears in its own dialog over the lock dialog,
                                // which stays open.
                                tell(failure)
                            }
                        }
                    }
                }
            }
        }
        // Registered with kept() before show(), so dismissAll() also closes this dialog.
        dialog.shrinksForKeyboard().kept().show()
    }

    /**
     * The refusal message when the licence does not grant the design
     * lock, or null when it may be used.
     */
    private fun unlicensed(): String? =
        viewModel.licence.designLockRefusal()?.let { it.text(activity) }

    /**
     * Turns a password problem into its message, using the same numbers as the hint in
     * showSetLock.
     */
    private fun problem(problem: PasswordProblem) = when (problem) {
        PasswordProblem.TOO_SHORT ->
            activity.getString(R.string.design_password_too_short, 4)
        PasswordProblem.TOO_LONG ->
            activity.getString(R.string.design_password_too_long, 64)
    }

    /**
     * Shows [row] during a slow step and disables the inputs, the
     * positive and negative buttons and cancelling until it is called
     * again with [busy] false.
     */
    private fun working(
        dialog: AlertDialog,
        row: View,
        inputs: List<View>,
        busy: Boolean,
    ) {
        // GONE rather than INVISIBLE, so the row takes no space while idle.
        row.visibility = if (busy) View.VISIBLE else View.GONE
        inputs.forEach { it.isEnabled = !busy }
        // The safe call skips a button that getButton does not return, for example one that does
        // not exist yet.
        listOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
        ).forEach { dialog.getButton(it)?.isEnabled = !busy }
        // While busy, back presses and outside touches cannot close the dialog during the model
        // call.
        dialog.setCancelable(!busy)
    }

    // --- Recovery key ----------------------------------------------------

    private var recovery: AlertDialog? = null

    /** Shows [key] until the user confirms keeping it; null dismisses a
     * showing one. The dialog is not cancelable. */
    fun showRecoveryKey(key: String?) {
        // A null key closes a showing dialog and forgets it. That dismiss does not call
        // recoveryKeyShown.
        if (key == null) {
            recovery?.dismiss()
            recovery = null
            return
        }
        // A second dialog must not replace one still showing.
        if (recovery?.isShowing == true) return
        // The message names the lock-now action and the menu entry with their own string
        // resources, so the text matches the labels the user sees.
        val binding = DialogRecoveryKeyBinding.inflate(LayoutInflater.from(activity))
        binding.textMessage.text = activity.getString(
            R.string.recovery_key_message,
            text(R.string.action_design_lock_now),
            text(R.string.action_design_lock_menu),
        )
        binding.textKey.text = key
        // Only the positive button calls recoveryKeyShown. Since the dialog is not cancelable,
        // confirming is the only way the user can close it.
        val dialog = activity.formDialogBuilder()
            .setTitle(R.string.title_recovery_key)
            .setView(binding.root)
            .setPositiveButton(R.string.action_recovery_key_kept) { _, _ ->
                viewModel.recoveryKeyShown()
            }
            .setNeutralButton(R.string.action_copy, null)
            .setCancelable(false)
            .create()
        // The neutral button must not dismiss: copying is not keeping.
        dialog.setOnShowListener {
            // The neutral button's listener is replaced once shown. Without that, the builder's
            // listener would dismiss the dialog on copy.
            val copy = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            copy.setOnClickListener {
                copyToClipboard(key)
                // The label stays on "copied" for the rest of this dialog.
                copy.setText(R.string.action_copied)
            }
        }
        // recovery still points at this dialog after it is dismissed. isShowing is then false, so
        // the next call builds a new dialog.
        recovery = dialog.kept()
        dialog.show()
    }

    private fun copyToClipboard(key: String) {
        // The clip is labelled with the recovery key title.
        val clip = ClipData.newPlainText(activity.getString(R.string.title_recovery_key), key)
        // Marked sensitive on API 33+ so the system keeps it out of
        // clipboard previews.
        if (Build.VERSION.SDK_INT >= 33) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        // The system clipboard service replaces whatever clip it held before.
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(clip)
    }

    // --- In-session unlock ----------------------------------------------

    private var unlock: AlertDialog? = null

    /**
     * Opens the password dialog if the project has a lock that is not
     * yet unlocked for this session; otherwise does nothing.
     */
    fun showUnlock() {
        // Nothing opens without a loaded project.
        val project = viewModel.project.value ?: return
        // Returns when there is no lock to open, or when the session is already unlocked.
        if (project.designLock == null || viewModel.sessionUnlocked.value) return
        // Only one unlock dialog at a time.
        if (unlock?.isShowing == true) return
        // Inflated fresh on each call, so each dialog starts empty and in password mode.
        val binding = DialogDesignUnlockBinding.inflate(LayoutInflater.from(activity))
        val dialog = activity.formDialogBuilder()
            .setTitle(R.string.title_design_unlock)
            .setView(binding.root)
            .setPositiveButton(R.string.action_unlock, null)  // wired in the show listener
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // The other-way button is locked too, so the method cannot change while a check runs.
        val workingInputs = listOf(binding.inputPassword, binding.inputKey, binding.buttonOtherWay)
        // False means password mode. The value lives in this call's closure, and the switch button
        // and the positive button both read it.
        var useKey = false
        binding.inputPassword.doAfterTextChanged { binding.layoutPassword.error = null }
        binding.inputKey.doAfterTextChanged { binding.layoutKey.error = null }
        // Each press flips the mode, swaps which field is visible, updates the hint and the button
        // label to name the other method, and moves focus to the field now shown.
        binding.buttonOtherWay.setOnClickListener {
            useKey = !useKey
            // Switching methods clears both errors.
            binding.layoutPassword.error = null
            binding.layoutKey.error = null
            binding.layoutPassword.visibility = if (useKey) View.GONE else View.VISIBLE
            binding.layoutKey.visibility = if (useKey) View.VISIBLE else View.GONE
            binding.textHint.setText(
                if (useKey) R.string.hint_design_unlock_key else R.string.hint_design_unlock
            )
            binding.buttonOtherWay.setText(
                if (useKey) R.string.action_use_password else R.string.action_use_recovery_key
            )
            (if (useKey) binding.inputKey else binding.inputPassword).requestFocus()
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Capture the method ONCE: useKey is a var, and the two
                // row references below must never come apart.
                val recoveryMode = useKey
                val row = if (recoveryMode) binding.layoutKey else binding.layoutPassword
                val input = if (recoveryMode) binding.inputKey else binding.inputPassword
                val entered = input.text?.toString().orEmpty()
                row.error = null
                // A key is checked for shape before any model call; 20 is a format argument of the
                // shape message.
                if (recoveryMode && !LockForm.looksLikeRecoveryKey(entered)) {
                    row.error = activity.getString(R.string.recovery_key_shape, 20)
                    return@setOnClickListener
                }
                // A password is only checked for emptiness here. Length rules apply only when a
                // lock is set.
                if (!recoveryMode && entered.isEmpty()) {
                    row.error = text(R.string.design_password_empty)
                    return@setOnClickListener
                }
                working(dialog, binding.rowWorking, workingInputs, true)
                scope.launch {
                    // The mode captured at the press decides which model check runs.
                    val opened = if (recoveryMode) viewModel.unlockDesignWithRecoveryKey(entered)
                        else viewModel.unlockDesign(entered)
                    // A failure uses the message for the method that was tried.
                    val failure = if (opened) null
                        else text(if (recoveryMode) R.string.recovery_key_wrong else R.string.design_password_wrong)
                    working(dialog, binding.rowWorking, workingInputs, false)
                    if (failure == null) {
                        // On success the dialog closes first, then say confirms the unlock.
                        dialog.dismiss()
                        say(text(R.string.design_unlocked))
                    } else {
                        // The error goes on the field of the method that was tried, and the
                        // entered text stays for correction.
                        row.error = failure
                    }
                }
            }
        }
        // Kept in unlock so the isShowing check above can find a dialog that is still showing.
        unlock = dialog.shrinksForKeyboard().kept()
        dialog.show()
    }

    // --- Manage: quick-lock, change, remove-lock -------------------------

    /** The menu's entry point: sets the first lock when none is set,
     * asks for the password while the design is locked, locks at once
     * when the licence refuses the lock, and otherwise offers change,
     * remove and lock-now. */
    fun showManage() {
        // The order matters: no lock, then locked design, then licence refusal, and only then the
        // list.
        val project = viewModel.project.value ?: return
        // With no lock yet, the menu goes straight to setting one. showSetLock repeats the licence
        // check.
        if (project.designLock == null) { showSetLock(); return }
        // A locked design is unlocked first, so change and remove are only offered to an unlocked
        // session.
        if (!viewModel.designAllowed) {
            showUnlock()
            return
        }
        // When the licence refuses the lock but a lock exists, the only action left is locking at
        // once.
        if (unlicensed() != null) {
            lockNow()
            return
        }
        // Each label is paired with its action, so the index setItems passes to its listener
        // selects the matching action.
        val entries = listOf<Pair<Int, () -> Unit>>(
            R.string.action_design_lock_change to { showSetLock() },
            R.string.action_design_lock_remove to { confirmRemove() },
            R.string.action_design_lock_now to { lockNow() },
        )
        // Picking an item runs its action from the entries list.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.title_design_lock)
            .setItems(entries.map { text(it.first) }.toTypedArray()) { _, which -> entries[which].second() }
            .setNegativeButton(R.string.action_close, null)
            .create().kept().show()
    }

    /**
     * Asks for confirmation before removing the lock; the removal runs only from the positive
     * button.
     */
    private fun confirmRemove() {
        // Refused before the confirmation when the licence does not
        // grant the design lock.
        unlicensed()?.let { say(it); return }
        // The removal result is reported only through say, once this dialog has closed.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.design_lock_remove_title)
            .setMessage(R.string.design_lock_remove_message)
            .setPositiveButton(R.string.action_remove_lock) { _, _ ->
                when (viewModel.removeDesignLock()) {
                    // Each of the four removal results has its own message. A refusal reuses the
                    // general locked message.
                    LockRemoval.REMOVED -> say(text(R.string.design_lock_removed))
                    LockRemoval.REFUSED -> say(text(R.string.design_locked))
                    LockRemoval.UNLICENSED -> say(text(R.string.licence_refusal_design_lock))
                    LockRemoval.NOT_SAVED -> say(text(R.string.design_lock_not_removed))
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .create().kept().show()
    }

    /**
     * Locks the design now. When the model refuses, its reason is shown;
     * unsaved changes can be saved first and the lock tried again.
     */
    fun lockNow() {
        // lockDesignNow returns null on success, or otherwise the refusal's reason as text.
        val blocked = viewModel.lockDesignNow()
        if (blocked == null) {
            say(text(R.string.design_locked_now))
            return
        }
        // The refusal text becomes the message, so any reason the model gives is shown as it is.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.action_design_lock_now)
            .setMessage(blocked)
            .setNegativeButton(R.string.action_cancel, null)
        // Only unsaved changes can be resolved from here: save, then lock.
        if (blocked == "Save or undo the design changes first: once the design is locked they cannot be saved") {
            // Saving comes first. If the save fails, the lock is not tried.
            dialog.setPositiveButton(R.string.action_save_and_lock) { _, _ ->
                if (!viewModel.saveWorkspace()) {
                    say(text(R.string.workspace_not_saved))
                    return@setPositiveButton
                }
                // The lock is tried again. A second refusal's reason is said as it is; otherwise
                // success is reported.
                say(viewModel.lockDesignNow() ?: text(R.string.design_locked_now))
            }
        }
        dialog.create().kept().show()
    }

    /**
     * Shows a message with only a close button; the dialog under it stays as it is.
     */
    private fun tell(message: String) {
        MaterialAlertDialogBuilder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.action_close, null)
            .create().kept().show()
    }

    // --- Server addresses and phone book ---------------------------------

    /**
     * Lists the servers other than emulators; tapping one edits its host
     * and port.
     */
    fun showServerAddresses() {
        // The sheet reuses the generic list layout.
        val binding = SheetListBinding.inflate(LayoutInflater.from(activity))
        val sheet = ManagerSheets.expandedSheet(activity, binding.root)
        binding.textTitle.setText(R.string.title_server_address)
        // The add button is hidden: this sheet only edits servers that already exist.
        binding.buttonAdd.visibility = View.GONE
        binding.buttonClose.setOnClickListener { sheet.dismiss() }

        // Rebuilds the list from viewModel.servers on each call; it runs once at the start and
        // after each saved edit.
        fun refresh() {
            val addressable = viewModel.servers
                .filter { !it.isEmulator }
            binding.textSubtitle.setText(
                if (addressable.isEmpty()) R.string.server_address_none
                else R.string.hint_server_address
            )
            // Old rows are removed before new ones are inflated, so a refresh never shows a row
            // twice.
            binding.rows.removeAllViews()
            addressable.forEach { server ->
                val row = ItemSheetRowBinding.inflate(
                    LayoutInflater.from(activity), binding.rows, true
                )
                row.icon.setImageResource(R.drawable.ic_link)
                row.textTitle.text = server.name
                row.textSubtitle.text = server.address
                row.buttonDelete.visibility = View.GONE
                // The row and its edit button share one listener, so both open the same editor.
                val tap = View.OnClickListener {
                    // server is the entry read in this refresh. Its id selects the server to
                    // update, and refresh() then shows the new address.
                    editAddress(server) { host, port ->
                        viewModel.setServerAddress(server.id, host, port)
                        refresh()
                    }
                }
                row.root.setOnClickListener(tap)
                row.buttonEdit.setOnClickListener(tap)
            }
        }
        refresh()
        sheet.kept().show()
    }

    /** Edits only the host and port of [server]; [onDone] gets the
     * validated pair. */
    private fun editAddress(server: NetworkServer, onDone: (String, Int) -> Unit) {
        // The fields start with the server's current host and port.
        val binding = DialogServerAddressBinding.inflate(LayoutInflater.from(activity))
        binding.inputHost.setText(server.host)
        binding.inputPort.setText(server.port.toString())
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(server.name)
            .setView(binding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                binding.layoutHost.error = null
                binding.layoutPort.error = null
                val host = binding.inputHost.text?.toString().orEmpty()
                val port = binding.inputPort.text?.toString().orEmpty()
                // Invalid carries the field and message to show. Only PORT errors go to the port
                // field; any other field marks the host.
                when (val checked = NetworkServerValidator.address(host, port)) {
                    is AddressValidation.Invalid -> {
                        val field = if (checked.field == ServerValidation.Field.PORT)
                            binding.layoutPort else binding.layoutHost
                        field.error = checked.message
                        field.requestFocus()
                    }
                    is AddressValidation.Valid -> {
                        // onDone receives the validator's host and port rather than the raw text,
                        // and the dialog closes only after that.
                        onDone(checked.host, checked.port)
                        dialog.dismiss()
                    }
                }
            }
        }
        dialog.kept().show()
    }

    /**
     * Lists the phone book; tapping an entry opens its editor.
     */
    fun showPhoneNumbers() {
        // Same sheet layout and add-free handling as showServerAddresses.
        val binding = SheetListBinding.inflate(LayoutInflater.from(activity))
        val sheet = ManagerSheets.expandedSheet(activity, binding.root)
        binding.textTitle.setText(R.string.title_phone_book)
        binding.buttonAdd.visibility = View.GONE
        binding.buttonClose.setOnClickListener { sheet.dismiss() }

        // Rebuilds the rows from viewModel.phoneBook; it runs at the start and after each saved
        // edit.
        fun refresh() {
            val book = viewModel.phoneBook
            binding.textSubtitle.setText(
                if (book.isEmpty()) R.string.site_phones_empty else R.string.hint_site_phones
            )
            binding.rows.removeAllViews()
            // The index and the whole book go to the editor along with the entry. The entry is
            // also the key that setPhoneEntry replaces.
            book.forEachIndexed { index, entry ->
                val row = ItemSheetRowBinding.inflate(
                    LayoutInflater.from(activity), binding.rows, true
                )
                row.icon.setImageResource(R.drawable.ic_contact)
                row.textTitle.text = entry.displayName()
                // The number is trimmed only for display; the entry itself is unchanged.
                row.textSubtitle.text = entry.number.trim()
                row.buttonDelete.visibility = View.GONE
                val tap = View.OnClickListener {
                    // The editor gets the entry, the whole book and the row index. Its callback
                    // saves by entry.id with the edited name and number, then rebuilds the list.
                    PhoneBookDialog.editRow(
                        activity, entry, book, index,
                    ) { edited ->
                        viewModel.setPhoneEntry(entry.id, edited.name, edited.number)
                        refresh()
                    }.kept()
                }
                row.root.setOnClickListener(tap)
                row.buttonEdit.setOnClickListener(tap)
            }
        }
        // The list is filled before the sheet is registered and shown.
        refresh()
        sheet.kept().show()
    }

}
