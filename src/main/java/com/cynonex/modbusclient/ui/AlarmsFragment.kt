/*
 * Shows configured alarms and raised alarm events from the activity-wide view model in one
 * RecyclerView, with tabs choosing which list is shown. Every trigger funnels into refresh, which
 * rebuilds the rows from view-model state, hands them to the adapter wholesale, and sets the empty
 * text and button visibility. Triggers are tab changes, the four collected flows, dialog saves,
 * deletes, acknowledgements and clearing history. Edits go through the view model, whose Boolean
 * result says whether the edit was applied. When it was refused, edited turns that into a snackbar
 * offering to unlock. The binding exists only between onCreateView and onDestroyView, and refresh
 * returns early outside that window.
 */
package com.cynonex.modbusclient.ui

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.Alarm
import com.cynonex.modbusclient.AlarmEvent
import com.cynonex.modbusclient.MainViewModel
import com.cynonex.modbusclient.databinding.FragmentAlarmsBinding
import com.cynonex.modbusclient.databinding.ItemAlarmRowBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Lists configured alarms and raised alarm events, in tabs.
 *
 * Configured alarms can be added, edited, switched and deleted only while the design is allowed;
 * raised events can always be acknowledged.
 */
class AlarmsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, which set and clear it.
     */
    private var _binding: FragmentAlarmsBinding? = null

    /**
     * Throws when read without a view, so only code that runs while the view exists may use it.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so the state outlives this fragment's view and is shared with the
     * activity's other fragments.
     */
    private val viewModel: MainViewModel by activityViewModels()

    /**
     * Registered in a field initializer so it exists before the fragment is created, as result
     * launchers require. Only a refusal is reported.
     */
    private val notifyPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) toast(getString(R.string.notify_permission_denied))
        }

    /** Requested through the alarm dialog. */
    private val smsPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) toast(getString(R.string.sms_permission_denied))
        }

    /**
     * One adapter for the fragment's lifetime, attached to each new RecyclerView in onViewCreated.
     */
    private val adapter = AlarmAdapter()

    /**
     * Set from the TabLayout position, which matches the enum because tabs are added in
     * Tab.entries order.
     */
    private var tab = Tab.LIST

    /**
     * Uses requireView, so it throws if called when the fragment has no view.
     */
    private fun toast(text: String) = Snackbar.make(requireView(), text, Snackbar.LENGTH_LONG).show()

    /** Whether the project behind this session may be edited — see [MainViewModel.designAllowed]. */
    private val designAllowed: Boolean get() = viewModel.designAllowed

    /** Tell a person the design is locked, and offer to unlock it. */
    private fun sayLocked() {
        // A snackbar needs an anchor view, so without one nothing is shown.
        val anchor = view ?: return
        // The unlock action does something only when the hosting activity implements
        // DesignerFragment.MainActivityCallbacks.
        Snackbar.make(anchor, R.string.design_locked, Snackbar.LENGTH_LONG)
            .setAction(R.string.action_unlock) {
                (activity as? DesignerFragment.MainActivityCallbacks)?.onUnlockDesign()
            }
            .show()
    }

    /** Says the design is locked when an edit was refused; returns whether it was applied. */
    private fun edited(applied: Boolean): Boolean {
        if (!applied) sayLocked()
        return applied
    }

    /** The list's tabs. */
    private enum class Tab { LIST, ACTIVE, UNACKNOWLEDGED, HISTORY }

    /** One row in the list — an alarm that is configured, or an event that was raised. */
    private sealed interface Row {
        /**
         * Both row kinds share one holder layout, and AlarmHolder.bind picks the binding by
         * subtype; the sealed interface keeps that when exhaustive.
         */
        data class Configured(val alarm: Alarm) : Row
        data class Event(val event: AlarmEvent) : Row
    }

    /** The notification, SMS and sound hooks the alarm dialog needs. */
    private fun annunciation() = Annunciation(
        phones = viewModel.phoneBook,
        messages = viewModel.messages,
        hasTelephony = viewModel.canSendSms(),
        mayNotify = { viewModel.hasNotificationPermission() },
        maySendSms = { viewModel.hasSmsPermission() },
        deviceVolumeIsZero = { viewModel.deviceAlarmVolumeIsZero() },
        previewSound = { viewModel.previewSound(it) },
        stopPreview = { viewModel.stopPreview() },
        requestNotify = if (Build.VERSION.SDK_INT >= 33) {
            { notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
        } else {
            // Notifications need no runtime permission below API 33, so the dialog gets no request
            // hook there.
            null
        },
        requestSms = { smsPermission.launch(Manifest.permission.SEND_SMS) },
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentAlarmsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Delegates to the activity's back dispatcher, so any registered back handling still runs.
        binding.toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        binding.recyclerAlarms.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerAlarms.adapter = adapter

        // Tabs are added in enum order, so Tab.entries[tab.position] maps a tab back to its entry;
        // reordering one without the other breaks that.
        for (entry in Tab.entries) {
            val label = when (entry) {
                Tab.LIST -> R.string.tab_alarm_list
                Tab.ACTIVE -> R.string.tab_alarm_active
                Tab.UNACKNOWLEDGED -> R.string.tab_alarm_unack
                Tab.HISTORY -> R.string.tab_alarm_history
            }
            binding.tabs.addTab(binding.tabs.newTab().setText(getString(label)))
        }
        binding.tabs.getTabAt(tab.ordinal)?.select()
        // Added after the tabs, so the automatic selection of the first added tab does not call
        // it. The final refresh in onViewCreated covers the initial state.
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Qualified because the parameter named tab shadows the field.
                this@AlarmsFragment.tab = Tab.entries[tab.position]
                refresh()
            }

            // Nothing to do on reselect, since every data change already refreshes.
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        })

        // Null asks the dialog for a new alarm.
        binding.buttonAdd.setOnClickListener { edit(null) }
        binding.buttonClearHistory.setOnClickListener {
            // Refreshes at once rather than waiting for the history flow to emit.
            viewModel.clearAlarmHistory()
            refresh()
        }

        // Collection runs only while the view is at least STARTED, is cancelled when it stops and
        // restarts on the next start.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Emitted values are ignored; each emission just makes refresh read all state
                // again.
                launch { viewModel.project.collect { refresh() } }
                launch { viewModel.sessionUnlocked.collect { refresh() } }
                launch { viewModel.activeAlarms.collect { refresh() } }
                launch { viewModel.alarmHistory.collect { refresh() } }
            }
        }

        // Fills the list before any collection starts.
        refresh()
    }

    override fun onDestroyView() {
        // After this, refresh finds no binding and returns, so late emissions or callbacks touch
        // no views.
        binding.recyclerAlarms.adapter = null
        _binding = null
        super.onDestroyView()
    }

    private fun refresh() {
        // A local snapshot, so the rest of the method never goes through the throwing getter.
        val binding = _binding ?: return
        showHeldBack()

        // Nothing here collects unacknowledgedAlarms or alarmsWithPages. They are read as plain
        // values and only refresh when a collected flow or a local action calls refresh.
        val rows: List<Row> = when (tab) {
            Tab.LIST -> viewModel.alarmsWithPages.map { Row.Configured(it) }
            Tab.ACTIVE -> viewModel.activeAlarms.value.map { Row.Event(it) }
            Tab.UNACKNOWLEDGED -> viewModel.unacknowledgedAlarms.map { Row.Event(it) }
            Tab.HISTORY -> viewModel.alarmHistory.value.map { Row.Event(it) }
        }

        // Replaces the whole list.
        adapter.submit(rows)
        binding.textEmpty.isVisible = rows.isEmpty()
        binding.textEmpty.setText(
            when (tab) {
                // A locked, empty list gets its own text because the add button is hidden.
                Tab.LIST -> if (designAllowed) R.string.alarms_empty else R.string.alarms_empty_locked
                Tab.ACTIVE -> R.string.alarms_none_active
                Tab.UNACKNOWLEDGED -> R.string.alarms_all_seen
                Tab.HISTORY -> R.string.alarms_no_history
            },
        )
        // Adding is offered only on the configured-alarms tab and only while editing is allowed.
        binding.buttonAdd.isVisible = tab == Tab.LIST && designAllowed

        // Nothing to clear is no button.
        binding.buttonClearHistory.isVisible = tab == Tab.HISTORY && rows.isNotEmpty()
    }

    /** Shows how many SMS alarms are being held back, if any. */
    private fun showHeldBack() {
        val held = viewModel.smsHeldBack
        binding.textHeldBack.isVisible = held != 0
        // The count is passed twice: once to pick the plural form and once as the format argument.
        // For example, 1 selects the singular form and 3 the plural in English.
        if (held > 0) {
            binding.textHeldBack.text =
                resources.getQuantityString(R.plurals.sms_held_back, held, held)
        }
    }

    /** Null [alarm] creates one. */
    private fun edit(alarm: Alarm?) {
        // Checked here as well as by hiding buttons, because a row click still calls edit while
        // the list is locked.
        if (!designAllowed) {
            sayLocked()
            return
        }

        // Only tags with an address and a data type read as a number can be alarmed.
        AlarmDialog.show(
            context = requireContext(),
            existing = alarm,
            servers = viewModel.servers,
            known = viewModel.allTags.filter { it.widget.hasAddress && AlarmDialog.alarmable(it.widget.dataType) },
            newId = { viewModel.newAlarmId() },
            annunciation = annunciation(),
        ) { saved ->
            edited(if (alarm == null) viewModel.addAlarm(saved) else viewModel.updateAlarm(saved))
            // Whether to add or update is decided by whether the dialog opened on an existing
            // alarm. Refresh then redraws from stored state, so a refused save leaves the list
            // unchanged.
            refresh()
        }
    }

    private fun confirmDelete(alarm: Alarm) {
        if (!designAllowed) {
            sayLocked()
            return
        }

        // Deletion happens only on the positive button; cancel dismisses with no action.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.confirm_delete_alarm_title)
            .setMessage(getString(R.string.confirm_delete_alarm_message, alarm.displayName))
            .setPositiveButton(R.string.action_delete) { _, _ ->
                edited(viewModel.deleteAlarm(alarm.id))
                refresh()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Zero or negative times print a dash; a missing clearedAt is passed as 0 and so shows the
     * dash. Other times use a fixed US-locale pattern in the device's default time zone.
     */
    private fun stamp(atMs: Long): String =
        if (atMs <= 0L) "—" else TIME.format(Date(atMs))

    /**
     * Inner, so holders can reach designAllowed, edit, confirmDelete and the view model.
     */
    private inner class AlarmAdapter : RecyclerView.Adapter<AlarmHolder>() {

        private var rows: List<Row> = emptyList()

        fun submit(next: List<Row>) {
            rows = next
            // Rebinds every row with no diffing, so all holders are rebound on each refresh.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlarmHolder =
            AlarmHolder(
                ItemAlarmRowBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false,
                )
            )

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: AlarmHolder, position: Int) {
            holder.bind(rows[position])
        }
    }

    private inner class AlarmHolder(private val row: ItemAlarmRowBinding) :
        RecyclerView.ViewHolder(row.root) {

        fun bind(item: Row) {
            when (item) {
                is Row.Configured -> bindAlarm(item.alarm)
                is Row.Event -> bindEvent(item.event)
            }
        }

        private fun bindAlarm(alarm: Alarm) {
            // Read at bind time; a change in the lock shows only after the next refresh rebinds
            // the rows.
            val locked = !designAllowed

            row.textTitle.text = alarm.displayName
            row.textTitle.setTextColor(colour(R.color.alarm_name))

            // Tag and page, then the condition, then the action.
            row.textSubtitle.text = SpannableStringBuilder().apply {
                // Flags 0 fall back to the default span behaviour; only the tag text is coloured.
                append(alarm.displayTag, ForegroundColorSpan(colour(R.color.alarm_tag)), 0)
                appendPage(this, alarm.livePageName)
                append(NEW_LINE)
                append(alarm.conditionSummary())
                append(NEW_LINE)
                append(alarm.action.summary())

                // A locked list shows no switch, so say when the alarm is off.
                if (locked && !alarm.enabled) {
                    append(NEW_LINE)
                    append(getString(R.string.alarm_switched_off))
                }
            }
            row.stripe.setBackgroundColor(
                colour(if (alarm.enabled) R.color.status_ok else R.color.status_idle)
            )

            // Editing controls only while the design may be edited.
            row.switchEnabled.isVisible = !locked
            row.buttonEdit.isVisible = !locked
            row.buttonDelete.isVisible = !locked

            // Clears the listener before setting isChecked, so a recycled holder's previous
            // listener doesn't fire for the previous alarm.
            row.switchEnabled.setOnCheckedChangeListener(null)
            row.switchEnabled.isChecked = alarm.enabled
            row.switchEnabled.setOnCheckedChangeListener { button, isChecked ->
                // Revert on refusal, so the switch shows the stored state.
                if (!edited(viewModel.updateAlarm(alarm.copy(enabled = isChecked)))) {
                    button.isChecked = !isChecked
                }
            }

            // The edit button is shared with event rows, which swap its icon and description, so
            // each bind sets both.
            row.buttonEdit.setIconResource(R.drawable.ic_edit)
            row.buttonEdit.contentDescription = getString(R.string.action_edit)
            row.buttonEdit.setOnClickListener { edit(alarm) }
            // The whole row opens the editor; edit itself checks the lock.
            row.root.setOnClickListener { edit(alarm) }
            row.buttonDelete.setOnClickListener { confirmDelete(alarm) }
        }

        private fun bindEvent(event: AlarmEvent) {
            row.textTitle.text = event.name
            row.textTitle.setTextColor(colour(R.color.alarm_name))

            row.textSubtitle.text = SpannableStringBuilder().apply {
                append(event.tagName, ForegroundColorSpan(colour(R.color.alarm_tag)), 0)
                appendPage(this, event.pageName)
                append(NEW_LINE)
                append(
                    event.message,
                    ForegroundColorSpan(colour(R.color.alarm_message)),
                    0,
                )
                append(NEW_LINE)
                append(
                    if (event.isActive) {
                        getString(R.string.alarm_event_raised, stamp(event.raisedAt))
                    } else {
                        getString(
                            R.string.alarm_event_span,
                            stamp(event.raisedAt),
                            stamp(event.clearedAt ?: 0L),
                        )
                    }
                )
                // Appended straight after the time text, with no line break.
                if (!event.isAcknowledged) {
                    append(getString(R.string.alarm_event_not_seen))
                }
            }
            // Active events get the error colour and cleared ones the idle colour.
            row.stripe.setBackgroundColor(
                colour(if (event.isActive) R.color.status_error else R.color.status_idle)
            )

            // Events have no switch or delete; the edit button acknowledges, and only while unseen.
            row.switchEnabled.isVisible = false
            row.buttonDelete.isVisible = false
            // The edit button acts as the acknowledge button here, hidden once the event is
            // acknowledged.
            row.buttonEdit.isVisible = !event.isAcknowledged
            row.buttonEdit.setIconResource(R.drawable.ic_acknowledge)
            row.buttonEdit.contentDescription = getString(R.string.action_acknowledge)
            row.buttonEdit.setOnClickListener {
                // Acknowledges by event id, then refreshes at once.
                viewModel.acknowledgeAlarm(event.eventId)
                refresh()
            }
            // Clears a row click left by an alarm binding on a recycled holder; otherwise tapping
            // an event would open the editor for that earlier alarm.
            row.root.setOnClickListener(null)
            row.root.isClickable = false
        }

        /** " · <page>", or nothing when the page name is blank. */
        private fun appendPage(builder: SpannableStringBuilder, page: String) {
            // Trimmed first, so a blank name appends nothing. For example, " Main " becomes the
            // separator plus the page string built from "Main".
            val livePageName = page.trim()
            if (livePageName.isEmpty()) return
            builder.append(
                "$SEPARATOR${getString(R.string.alarm_page, livePageName)}",
                ForegroundColorSpan(colour(R.color.alarm_page)),
                0,
            )
        }

        /**
         * Uses requireContext, so it throws if called while detached; binding happens while
         * attached.
         */
        private fun colour(res: Int): Int =
            ContextCompat.getColor(requireContext(), res)
    }

    private companion object {
        const val SEPARATOR = " · "

        /**
         * One shared instance; SimpleDateFormat keeps mutable state, and here only stamp uses it,
         * during binding.
         */
        val TIME = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        const val NEW_LINE = "\n"
    }
}
