package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.cynonex.modbusclient.EngineState
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.ServerState
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.databinding.ItemSheetRowBinding
import com.cynonex.modbusclient.databinding.SheetSectionsBinding
import com.cynonex.modbusclient.project.NetworkServer

/**
 * Bottom sheet with the engine state as rendered: which servers exist, whether
 * each one was reached, on what cycle, and the refusal reason. Each server row
 * carries a status dot, and the runtime faults of the widgets it serves are
 * indented under it.
 *
 * Servers here stay configuration: the rows offer nothing but status, the
 * failure attached where it happened, and the force-offline switch.
 */
object ConnectionsSheet {

    /**
     * This is scaled by screen density, so 22 dp at density 2.0 gives a 44 px left margin.
     */
    private const val INDENT_DP = 22
    private const val MAX_NAMED = 6 // used-by lists stop here so one server can't eat the sheet

    // Status palette, used by the server dots and the fault rows.
    private const val OK = 0xFF1B7F3B.toInt()
    private const val ERROR = 0xFFC62828.toInt()
    private const val EMULATED = 0xFFB26A00.toInt()
    private const val IDLE = 0xFF6B7280.toInt()

    fun show(
        context: Context,
        servers: List<NetworkServer>,
        widgets: List<WidgetConfig>,
        onOfflineChanged: (Boolean) -> Unit,
    ): Handle {
        val binding = SheetSectionsBinding.inflate(LayoutInflater.from(context))
        val sheet = ManagerSheets.expandedSheet(context, binding.root)
        binding.textTitle.setText(R.string.title_connections)
        binding.buttonClose.setText(R.string.action_close)
        binding.buttonClose.setOnClickListener { sheet.dismiss() }
        return Handle(context, binding, sheet, servers, widgets, onOfflineChanged)
    }

    /** Held by the host for as long as the sheet can be open. */
    class Handle(
        private val context: Context,
        private val binding: SheetSectionsBinding,
        private val sheet: BottomSheetDialog,
        private val servers: List<NetworkServer>,
        private val widgets: List<WidgetConfig>,
        onOfflineChanged: (Boolean) -> Unit,
    ) {
        private val density = context.resources.displayMetrics.density

        /** One panel per server, by id: a render updates these in place instead of
         *  rebuilding the list, so the rows don't flash. [render] decides when the
         *  structure actually has to change. */
        private val serverRows = mutableMapOf<String, ItemSheetRowBinding>()

        /** What the built rows were built from; the list is rebuilt only when this changes. */
        private var structure: String? = null

        /** The force-offline switch rides above the list so it's reachable at a glance. */
        private val offlineSwitch = MaterialSwitch(context).apply {
            text = context.getString(R.string.action_offline)
            val pad = (12 * density).toInt()
            setPadding(pad, pad, pad, pad / 2)
            setOnCheckedChangeListener { _, checked ->
                if (!settingSwitch) onOfflineChanged(checked)
            }
        }

        /** Suppresses the listener while [render] moves the switch back, or a
         *  restored state would read as the user flipping it again. */
        private var settingSwitch = false

        fun show() = sheet.show()

        fun dismiss() = sheet.dismiss()

        /**
         * Dialog keeps a single dismiss listener, so each call replaces the one before it.
         */
        fun onDismiss(action: () -> Unit) = sheet.setOnDismissListener { action() }

        /** Shows the engine's state; [offline] is the host's force-offline flag. */
        fun render(state: EngineState, offline: Boolean) {
            // The switch's change listener fires synchronously from inside the isChecked setter,
            // so the flag has to be up before the assignment and back down right after it.
            settingSwitch = true
            offlineSwitch.isChecked = offline
            settingSwitch = false

            // When the engine is stopped its widget faults are dropped, so stale faults don't show
            // in the summary, the row colours or the shape.
            val faults = when {
                !state.running -> emptyMap()
                else -> state.widgetFaults
            }
            binding.textSubtitle.text = summary(state, offline, faults.size)

            // The rows only need rebuilding when this shape changes.
            val shape = buildString {
                // The shape leaves out cycleMs on purpose, so a new cycle time only updates the
                // subtitles below and never rebuilds the rows. A changed status message, such as a
                // different refusal reason, does force a rebuild.
                append(state.running).append('|').append(offline).append('|')
                state.servers.forEach { (id, st) ->
                    append(id).append(',').append(st.connected).append(',').append(st.isError)
                        .append(',').append(st.emulated).append(',').append(st.statusMessage).append(';')
                }
                append('|')
                faults.forEach { (widget, message) -> append(widget).append(',').append(message).append(';') }
            }
            if (shape != structure) {
                structure = shape
                rebuild(state, offline, faults)
            }

            // Always refresh what can change without the shape: the cycle stamp.
            state.servers.forEach { (id, st) ->
                serverRows[id]?.textSubtitle?.text = serverLine(state, st, id, offline, faults)
            }
        }

        private fun rebuild(state: EngineState, offline: Boolean, faults: Map<String, String>) {
            binding.groups.removeAllViews()
            serverRows.clear()
            (offlineSwitch.parent as? ViewGroup)?.removeView(offlineSwitch)
            binding.groups.addView(offlineSwitch)
            binding.groups.addView(caption(context.getString(R.string.hint_offline)))

            state.servers.forEach { (id, st) ->
                val row = ItemSheetRowBinding.inflate(LayoutInflater.from(context), binding.groups, true)
                row.icon.setImageResource(if (st.emulated) R.drawable.ic_emulator else R.drawable.ic_link)
                row.icon.setColorFilter(
                    when {
                        offline -> IDLE
                        st.connected && faults.keys.any { state.servedBy[it] == id } -> ERROR
                        st.connected && st.emulated -> EMULATED
                        st.connected -> OK
                        st.isError -> ERROR
                        else -> IDLE
                    },
                )
                // A server id with no matching configured server falls back to showing the raw id.
                row.textTitle.text = servers.firstOrNull { it.id == id }?.name ?: id
                row.textSubtitle.text = serverLine(state, st, id, offline, faults)
                // The sheet is informational: no editing from here.
                row.buttonEdit.isVisible = false
                row.buttonDelete.isVisible = false
                row.root.isClickable = false
                row.root.isFocusable = false
                serverRows[id] = row

                // Who feels this server, so taking it down reads before you spend the tap.
                binding.groups.addView(caption(usedBy(state, id)))
                // And the card's own faults, under the server that is behind them.
                if (state.running) state.faultsOn(id).forEach { (widgetId, message) ->
                    binding.groups.addView(faultRow(widgetId, message))
                }
            }
        }

        private fun usedBy(state: EngineState, serverId: String): String {
            // Widgets missing from the configured list are skipped, and repeated tags are counted
            // once.
            val cards = state.servedBy.filterValues { it == serverId }.keys
                .mapNotNull { id -> widgets.firstOrNull { it.id == id }?.tag }
                .distinct()
            if (cards.isEmpty()) return context.getString(R.string.conn_used_by_nothing)
            val named = cards.take(MAX_NAMED)
            // With 8 distinct tags, the first 6 are named and " +2" is added after them.
            val rest = cards.size - named.size
            val list = buildString {
                append(named.joinToString(", "))
                if (rest > 0) append(" +").append(rest)
            }
            return context.getString(R.string.conn_used_by, list)
        }

        private fun faultRow(widgetId: String, message: String): View {
            // Not attached, because the caller adds it, but passing the parent still gives the
            // root LinearLayout params. That is why the margin cast below finds
            // MarginLayoutParams.
            val row = ItemSheetRowBinding.inflate(LayoutInflater.from(context), binding.groups, false)
            val widget = widgets.firstOrNull { it.id == widgetId }
            row.icon.setImageResource(
                if (widget != null) ManagerSheets.iconFor(widget.kind) else R.drawable.ic_widget_display,
            )
            row.icon.setColorFilter(ERROR)
            row.textTitle.text = widget?.caption ?: widgetId
            row.textSubtitle.maxLines = 2
            row.textSubtitle.text = message
            row.buttonEdit.isVisible = false
            row.buttonDelete.isVisible = false
            row.root.isClickable = false
            row.root.isFocusable = false
            (row.root.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin = (INDENT_DP * density).toInt()
            return row.root
        }

        /**
         * Here "not running" is checked before "offline", while serverLine checks offline first. A
         * stopped engine therefore reads idle in the header even when offline is on.
         */
        private fun summary(state: EngineState, offline: Boolean, faults: Int): String = when {
            !state.running -> context.getString(R.string.conn_idle)
            offline -> context.getString(R.string.conn_offline)
            state.servers.isEmpty() -> context.getString(R.string.conn_none)
            state.allEmulated -> context.getString(R.string.conn_summary_emulated)
            faults == 0 -> context.getString(
                R.string.conn_summary, state.servers.values.count { it.connected }, state.servers.size,
            )
            else -> context.getString(
                R.string.conn_summary_faults, state.servers.values.count { it.connected },
                state.servers.size, faultCount(faults),
            )
        }

        private fun serverLine(
            state: EngineState,
            st: ServerState,
            id: String,
            offline: Boolean,
            faults: Map<String, String>,
        ): String {
            // This counts the faulted widgets that this server serves, and that count drives the
            // accepted-with-faults line.
            val broken = faults.keys.count { state.servedBy[it] == id }
            return when {
                offline -> context.getString(R.string.conn_offline)
                !state.running -> context.getString(R.string.conn_idle)
                st.connected && broken > 0 -> context.getString(
                    R.string.conn_accepted_faults, st.cycleMs ?: 0L, faultCount(broken),
                )
                st.connected && st.emulated -> context.getString(R.string.conn_emulated, st.cycleMs ?: 0L)
                st.connected -> context.getString(R.string.conn_accepted, st.cycleMs ?: 0L)
                // The status message carries the refusal reason.
                st.isError -> context.getString(R.string.conn_refused, st.statusMessage)
                else -> context.getString(R.string.conn_connecting)
            }
        }

        /**
         * The count is passed both as the plural selector and as the format argument.
         */
        private fun faultCount(count: Int) =
            context.resources.getQuantityString(R.plurals.conn_faults, count, count)

        private fun caption(text: String): TextView = TextView(context).apply {
            this.text = text
            val pad = (12 * density).toInt()
            setPadding(pad, 0, pad, pad)
            textSize = 12f
            setTextColor(IDLE)
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the caption spans the sheet width.
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }

    }
}
