package com.cynonex.modbusclient.ui

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.databinding.ItemTagRowBinding
import com.cynonex.modbusclient.databinding.SheetSectionsBinding
import com.cynonex.modbusclient.project.NetworkServer

/**
 * The shared bottom-sheet tag list, with the grouping **switchable** at the top — by page (one section per
 * page) or by device point (one section per distinct device/address, telling you which tags share it). Each row
 * shows the widget kind's icon, the coloured tag name and a detail line. Any tag is tappable. Presentation
 * only — callers supply the tags, the servers (id → name resolution) and the tap handler.
 */
object TagListSheet {

    /** The grouping switch — the same rows, two ways of sectioning them. */
    private enum class Mode { PAGE, POINT }

    /**
     * @param titleRes / [subtitleRes] the sheet's header (the subtitle swaps to [emptyRes] when [tags] is empty)
     * @param onPick called with the tapped tag; the sheet dismisses itself right after
     */
    fun show(
        context: Context,
        tags: List<TagRef>,
        servers: List<NetworkServer>,
        titleRes: Int,
        subtitleRes: Int,
        emptyRes: Int,
        onPick: (TagRef) -> Unit,
    ) {
        val b = SheetSectionsBinding.inflate(LayoutInflater.from(context))
        // Always the full-height sheet.
        val sheet = ManagerSheets.expandedSheet(context, b.root)
        b.textTitle.setText(titleRes)
        b.textSubtitle.setText(if (tags.isEmpty()) emptyRes else subtitleRes)
        b.buttonClose.setOnClickListener { sheet.dismiss() }

        val accent = ContextCompat.getColor(context, R.color.brand_primary)
        val headingColor = ContextCompat.getColor(context, R.color.tag_page_heading)
        val ruleColor = ContextCompat.getColor(context, R.color.tag_page_rule)

        // Re-render the sections whenever the mode flips; the toggle sits at the very top of the list (its row
        // outlives re-renders when moved, not recreated).
        lateinit var render: (Mode) -> Unit
        // Declared before assignment so the toggle, built once, can call back into the renderer.
        // Keeping one toggle instance means its checked state survives every re-render.
        val toggle = modeToggle(context) { render(it) }
        // Each render clears the list and puts the same toggle back on top. A view can have only
        // one parent, so it is detached before being re-added.
        render = { mode ->
            b.groups.removeAllViews()
            (toggle.parent as? ViewGroup)?.removeView(toggle)
            b.groups.addView(toggle)
            val groups = when (mode) {
                Mode.PAGE -> byPage(tags)
                Mode.POINT -> byPoint(context, tags, servers)
            }
            groups.forEach { (title, items) ->
                b.groups.addView(heading(context, title, headingColor))
                b.groups.addView(rule(context, ruleColor))
                items.forEach { ref ->
                    val row = ItemTagRowBinding.inflate(LayoutInflater.from(context), b.groups, true)
                    row.icon.setImageResource(ManagerSheets.iconFor(ref.widget.kind))
                    row.textTag.text = ref.widget.tag
                    row.textTag.setTextColor(accent)
                    // By page the sections already name the page, so the row carries just the address line;
                    // by point the row carries which page the tag lives on (same device, different widget).
                    row.textDetail.text = when (mode) {
                        Mode.PAGE -> detail(context, ref, servers)
                        Mode.POINT -> context.getString(
                            R.string.tag_point_detail,
                            ref.widget.kind.label,
                            ref.pageName,
                        )
                    }
                    // The handler runs before the sheet closes.
                    row.root.setOnClickListener {
                        onPick(ref)
                        sheet.dismiss()
                    }
                }
            }
        }
        // The first render is explicit because the initial check raised no event. It must match
        // the button checked in modeToggle.
        render(Mode.PAGE)

        sheet.show()
    }

    /** One device point: where the request lands. */
    private data class Point(
        val serverId: String,
        val unitId: Int,
        val functionCode: Int,
        val address: Int,
        val isCoil: Boolean,
        val bitIndex: Int,
    )

    /**
     * The bit index is -1 unless the data type uses it. A stale bitIndex on other types therefore
     * never splits one register into separate points.
     */
    private fun pointOf(w: WidgetConfig) = Point(
        serverId = w.serverId,
        unitId = w.unitId,
        functionCode = w.effectiveReadFunctionCode,
        address = w.registerAddress,
        isCoil = w.dataType.isCoil,
        bitIndex = if (w.dataType.needsBitIndex) w.bitIndex else -1,
    )

    /**
     * groupBy keeps the order in which each page first appears, and tag order within it. The title
     * comes from the group's first tag.
     */
    private fun byPage(tags: List<TagRef>): List<Pair<String, List<TagRef>>> =
        tags.groupBy { it.pageId }.values.map { it.first().pageName to it }

    private fun byPoint(
        context: Context,
        tags: List<TagRef>,
        servers: List<NetworkServer>,
    ): List<Pair<String, List<TagRef>>> {
        // Tags without an address have no point. They go into one trailing section, which is left
        // out when empty.
        val (addressed, plain) = tags.partition { it.widget.hasAddress }
        // For example, a point with 3 users comes before one with 1. Ties order by slave, then
        // address. The sort is stable, so remaining ties keep groupBy order.
        val groups = addressed.groupBy { pointOf(it.widget) }
            .entries
            // The most-shared points first, then by slave and address.
            .sortedWith(compareByDescending<Map.Entry<Point, List<TagRef>>> { it.value.size }
                .thenBy { it.key.unitId }.thenBy { it.key.address })
            .map { (point, users) -> pointHeading(context, point, users, servers) to users }
        if (plain.isEmpty()) return groups
        return groups + (context.getString(R.string.tag_point_none) to plain)
    }

    private fun pointHeading(
        context: Context,
        point: Point,
        users: List<TagRef>,
        servers: List<NetworkServer>,
    ): String {
        val server = servers.firstOrNull { it.id == point.serverId }
        // An unknown server id shows the raw id, and an empty id shows a dash.
        val where = server?.name ?: point.serverId.ifEmpty { "—" }
        val type = buildString {
            append(if (point.isCoil) "coil " else "reg ")
            append(point.address)
            if (point.bitIndex >= 0) append(".${point.bitIndex}")
        }
        // The count is passed twice: once to pick the plural form, once as its format argument.
        val shares = context.resources.getQuantityString(
            R.plurals.tag_point_users,
            users.size,
            users.size,
        )
        return "$where · slave ${point.unitId} · $type · $shares"
    }

    private fun detail(context: Context, ref: TagRef, servers: List<NetworkServer>): String {
        val w = ref.widget
        if (!w.hasAddress) return context.getString(R.string.tag_detail_plain, w.kind.label)
        // An unknown server gives an empty name rather than null in the formatted line.
        val serverName = servers.firstOrNull { it.id == w.serverId }?.name.orEmpty()
        return context.getString(R.string.tag_detail, w.kind.label, serverName, w.unitId, w.registerAddress)
    }

    /** The page/point switch — a two-option single-select group above the sections. */
    private fun modeToggle(context: Context, onChange: (Mode) -> Unit): View {
        val density = context.resources.displayMetrics.density
        val group = MaterialButtonToggleGroup(context).apply {
            isSingleSelection = true
            // With selection required, tapping the checked button cannot leave both unchecked, so
            // a mode is always active.
            isSelectionRequired = true
            // Values are dp converted to px, e.g. 12dp at density 2.0 gives 24px.
            setPadding((12 * density).toInt(), (6 * density).toInt(), (12 * density).toInt(), (6 * density).toInt())
        }
        val byPage = toggleButton(context, density, R.string.tag_by_page)
        val byPoint = toggleButton(context, density, R.string.tag_by_point)
        // Ids so the group can check its buttons and report which one was checked.
        byPage.id = View.generateViewId()
        byPoint.id = View.generateViewId()
        group.addView(byPage)
        group.addView(byPoint)
        // Checked before the listener is attached, so this initial check triggers no callback. A
        // callback here would reach render while it is still unassigned and throw.
        group.check(byPage.id)
        group.addOnButtonCheckedListener { _, checkedId, isChecked ->
            // React only to the newly checked button.
            if (isChecked) onChange(if (checkedId == byPoint.id) Mode.POINT else Mode.PAGE)
        }
        return group
    }

    private fun toggleButton(context: Context, density: Float, textRes: Int): MaterialButton =
        MaterialButton(
            context,
            null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle,
        ).apply {
            setText(textRes)
            // Zero width with weight 1 splits the group's width equally between the two buttons.
            layoutParams = LinearLayout.LayoutParams(
                0,
                (44 * density).toInt(),
                1f,
            )
        }

    /** A section label, placed above a thin rule. */
    private fun heading(context: Context, text: String, color: Int): TextView {
        val density = context.resources.displayMetrics.density
        val sidePad = (6 * density).toInt()
        return TextView(context).apply {
            this.text = text
            // Top padding is twice the side padding and bottom is half, in px after integer
            // division.
            setPadding(sidePad, sidePad * 2, sidePad, sidePad / 2)
            setTextColor(color)
            textSize = 14f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
    }

    private fun rule(context: Context, color: Int): View {
        val density = context.resources.displayMetrics.density
        return View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (2 * density).toInt(),
            ).apply { bottomMargin = (4 * density).toInt() }
            setBackgroundColor(color)
        }
    }
}
