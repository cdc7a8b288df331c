package com.cynonex.modbusclient.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cynonex.modbusclient.BitImage
import com.cynonex.modbusclient.ImageFit
import com.cynonex.modbusclient.Palette
import com.cynonex.modbusclient.PictureImport
import com.cynonex.modbusclient.ProjectImage
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.StateTextPosition
import com.cynonex.modbusclient.TextAlign
import com.cynonex.modbusclient.TrendStore
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.WidgetState
import com.cynonex.modbusclient.databinding.CanvasWidgetBinding
import com.cynonex.modbusclient.project.Page
import kotlin.math.min

fun paintBitImage(view: ImageView, image: BitImage, color: Int) {
    // Skip repainting when the view already shows this image in this color.
    val key = "${image.key}/$color"
    // The check runs before any drawable is loaded, so an unchanged image/color pair costs
    // nothing.
    if (view.getTag(R.id.widget_paint_key) == key) return
    view.setTag(R.id.widget_paint_key, key)
    // mutate gives this view its own drawable state, so the color filter does not reach other
    // users of the resource.
    val background = ContextCompat.getDrawable(view.context, image.drawableRes)?.mutate() ?: return
    background.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
    // A glyphRes of 0 means there is only the tinted background.
    if (image.glyphRes == 0) {
        view.setImageDrawable(background)
        return
    }
    val glyph = ContextCompat.getDrawable(view.context, image.glyphRes)?.mutate()
    // The glyph is layered on top and stays untinted.
    view.setImageDrawable(if (glyph == null) background else LayerDrawable(arrayOf(background, glyph)))
}

fun tintedBitImage(view: ImageView, image: BitImage, color: Int) {
    paintBitImage(view, image, color)
}

fun readableOn(background: Int): Int = Palette.contrastingText(background)

/**
 * Paints one [WidgetConfig] as a canvas widget view, owning the switch over
 * [WidgetKind]. [bind] runs on every poll: each kind paints its own views
 * from the latest state and hides the ones it does not use — numeric widgets
 * show the state's value; bit widgets show the image matching the latest bit
 * with that bit's text.
 */
class WidgetRenderer(
    private val context: Context,
    /** Shared history for trend widgets, keyed by widget id. */
    private val trends: TrendStore = TrendStore()
) {

    private val inflater = LayoutInflater.from(context)

    private val density = context.resources.displayMetrics.density

    /** The clock trend samples are stamped with. */
    var nowMs: () -> Long = { System.currentTimeMillis() }

    /** Project picture lookup by image id, or `null` when no picture
     *  resolves. Null by default. */
    var pictures: (String) -> ProjectImage? = { null }

    /** Decoded, down-sampled project pictures (see [PictureCache]). */
    private val pictureCache = PictureCache()

    /** Inflate a widget view, tagged with its config id so it can be found again. */
    fun create(config: WidgetConfig): View {
        // The view is inflated without a parent; the caller attaches the root.
        val binding = CanvasWidgetBinding.inflate(inflater)
        binding.root.tag = config.id
        // bind finds the binding through this tag, and ignores a view not made by create.
        binding.root.setTag(R.id.widget_binding, binding)
        return binding.root
    }

    /** Paint [view]'s current display line from [state] (null before the first poll).
     *
     * @param states this cycle's states keyed by series key, read by chart widgets
     */
    fun bind(
        view: View,
        config: WidgetConfig,
        state: WidgetState?,
        states: Map<String, WidgetState>,
        page: Page,
        running: Boolean
    ) {
        val binding = view.getTag(R.id.widget_binding) as? CanvasWidgetBinding ?: return
        binding.textCaption.visibility = if (config.name.isBlank()) View.GONE else View.VISIBLE
        binding.textCaption.text = config.name
        // The caption's color follows the page, not the widget's design.
        binding.textCaption.setTextColor(captionColor(page))
        // The alpha dims the whole view, badge included.
        view.alpha = if (config.enabled) 1f else DISABLED_ALPHA

        // This reset must stay before the kind switch, because bindTag runs later in the same bind
        // and may set INVISIBLE again.
        view.visibility = View.VISIBLE    // re-show pooled views that a tag widget hid
        paintBox(binding, config)
        // Reset optional slots so pooled views never keep a previous kind's look.
        binding.imageChevron.visibility = View.GONE
        // Picture kinds are skipped here because bindPicture shows imagePicture itself; no other
        // bind touches it.
        if (!config.kind.isPicture) {
            binding.imagePicture.visibility = View.GONE
        }
        when (config.kind) {
            WidgetKind.DISPLAY, WidgetKind.ENTRY -> bindNumeric(binding, config, state)
            WidgetKind.BIT_DISPLAY, WidgetKind.BIT_ENTRY -> bindBit(binding, config, state)
            WidgetKind.LABEL -> bindLabel(binding, config)
            WidgetKind.NAV_BUTTON -> bindNavButton(binding, config)
            WidgetKind.IMAGE -> bindPicture(binding, config, page)
            WidgetKind.SHAPE, WidgetKind.GAUGE, WidgetKind.SLIDER, WidgetKind.BAR -> bindInstrument(binding, config, state, running)
            // A trend plots its recorded history; a bar chart compares the
            // current reading of every series. Both reuse the chart view.
            WidgetKind.TREND, WidgetKind.BAR_CHART -> bindChart(binding, trends.shown(config), states, running)
            WidgetKind.LIST -> bindList(binding, config, state)
            WidgetKind.TAG -> bindTag(view, binding, config, running)
        }
        // Charts report the most telling state of their series.
        val badgeState = chartState(config, states) ?: state
        bindBadge(binding, config, badgeState, running)
    }

    /**
     * Paint [config]'s instrument from [state]'s current value; a slider
     * animates only while running and enabled. Other views hide.
     */
    private fun bindInstrument(
        binding: CanvasWidgetBinding,
        config: WidgetConfig,
        state: WidgetState?,
        running: Boolean
    ) {
        binding.chart.visibility = View.GONE
        binding.imageBit.visibility = View.GONE
        binding.textState.visibility = View.GONE
        binding.textStateBelow.visibility = View.GONE
        binding.textValue.visibility = View.GONE
        binding.segmentValue.visibility = View.GONE
        binding.instrument.visibility = View.VISIBLE
        // A null, blank or non-numeric value reaches the instrument as null. Animation is
        // requested only for an enabled slider while running.
        binding.instrument.bind(config, state?.value?.trim()?.toDoubleOrNull(), state?.bit,
            running && config.enabled && config.kind == WidgetKind.SLIDER)
    }

    /** Draw [config]'s series on the chart: the recorded history for a trend,
     *  the current readings for a bar chart. A series with no reading is NaN. */
    private fun bindChart(
        binding: CanvasWidgetBinding,
        config: WidgetConfig,
        states: Map<String, WidgetState>,
        running: Boolean
    ) {
        binding.instrument.visibility = View.GONE
        binding.imageBit.visibility = View.GONE
        binding.textState.visibility = View.GONE
        binding.textStateBelow.visibility = View.GONE
        binding.textValue.visibility = View.GONE
        binding.segmentValue.visibility = View.GONE
        binding.chart.visibility = View.VISIBLE

        // This cycle's reading of every series; a missing or non-numeric one is NaN.
        val values = DoubleArray(config.series.size) { index ->
            states[WidgetConfig.seriesKey(config.id, index)]?.value?.trim()?.toDoubleOrNull()
                ?: Double.NaN
        }
        // One clock reading serves both the recorded sample and the chart, so both use the same
        // instant.
        val now = nowMs()
        // Only running trends record samples.
        if (running && config.kind == WidgetKind.TREND) {
            // Samples are recorded before the chart is bound, so the frames passed below already
            // include this cycle.
            trends.record(config.id, values, now, config.trendPeriod.sampleMs, 720)
        }
        binding.chart.bind(config,
            if (config.kind == WidgetKind.TREND) trends.frames(config.id) else emptyList(),
            values, now, trends.isPinned(config.id),
            running && config.kind == WidgetKind.TREND)
    }

    /**
     * The state a multi-series chart's badge reports: a series with an error
     * wins, else one still waiting for a value, else the first. Null for
     * non-chart kinds, which report their own state.
     */
    private fun chartState(config: WidgetConfig, states: Map<String, WidgetState>): WidgetState? {
        if (!config.kind.isChart) return null
        val read = config.series.indices.mapNotNull { states[WidgetConfig.seriesKey(config.id, it)] }
        return when {
            // When no series was read this cycle, a fresh default state stands in so the badge
            // still gets a non-null state.
            read.isEmpty() -> WidgetState()
            else -> read.firstOrNull { it.error != null }
                ?: read.firstOrNull { it.value == null }
                ?: read.first()
        }
    }

    /** Show the state's value, or the placeholder while there is none. */
    private fun bindNumeric(binding: CanvasWidgetBinding, config: WidgetConfig, state: WidgetState?) {
        binding.chart.visibility = View.GONE
        binding.textStateBelow.visibility = View.GONE
        binding.instrument.visibility = View.GONE
        binding.imageBit.visibility = View.GONE
        binding.textState.visibility = View.GONE
        // Both a null and an empty value show PLACEHOLDER; a blank but non-empty value shows as it
        // is.
        showValue(binding, config, state?.value.orEmpty().ifEmpty { PLACEHOLDER })
    }

    private fun bindList(binding: CanvasWidgetBinding, config: WidgetConfig, state: WidgetState?) {
        binding.chart.visibility = View.GONE
        binding.textStateBelow.visibility = View.GONE
        binding.instrument.visibility = View.GONE
        binding.imageBit.visibility = View.GONE
        binding.textState.visibility = View.GONE
        val value = state?.value.orEmpty()
        val label = when {
            value.isEmpty() -> PLACEHOLDER
            // The item's label shows instead of the number; a value without
            // a labelled item shows as it is.
            else -> config.itemFor(value.toIntOrNull())?.displayLabel() ?: value
        }
        showValue(binding, config, label)
        paintChevron(binding, config)
    }

    /** The list widget's chevron, sized to the box, with the value text padded clear of it. */
    private fun paintChevron(binding: CanvasWidgetBinding, config: WidgetConfig) {
        val density = binding.root.resources.displayMetrics.density
        // For example, a 160 × 40 dp list at density 2 gets side 40 × 0.26 × 2 = 20 px and inset
        // 40 × 0.06 × 2 = 4 px, so the text keeps 24 px of clearance on each side.
        val side = (min(config.widthDp, config.heightDp) * CHEVRON_FRACTION * density)
            .toInt().coerceAtLeast(1)
        val inset = (min(config.widthDp, config.heightDp) * CHEVRON_INSET_FRACTION * density).toInt()
        binding.imageChevron.visibility = View.VISIBLE
        binding.imageChevron.imageTintList = ColorStateList.valueOf(config.textColor)
        binding.imageChevron.layoutParams = (binding.imageChevron.layoutParams as FrameLayout.LayoutParams)
            .apply { width = side; height = side; marginEnd = inset }
        // Pad the value view on both sides so the text stays clear of the chevron.
        val valueView = if (config.font.isSegmented) binding.segmentValue else binding.textValue
        val clearance = side + inset
        valueView.setPadding(clearance, valueView.paddingTop, clearance, valueView.paddingBottom)
    }

    /** Show the bit state's image and its own text (no number), in the text
     *  slot matching its position (see [StateTextPosition]). */
    private fun bindBit(binding: CanvasWidgetBinding, config: WidgetConfig, state: WidgetState?) {
        binding.chart.visibility = View.GONE
        binding.instrument.visibility = View.GONE
        binding.textValue.visibility = View.GONE
        binding.segmentValue.visibility = View.GONE
        binding.imageBit.visibility = View.VISIBLE

        val bit = state?.bit
        paintBitImage(binding.imageBit, config.imageFor(bit), config.colorFor(bit))
        bindStateText(binding, config, bit)
    }

    /** Paint the state's own text into the slot chosen by [StateTextPosition]
     *  and hide the other slot. Text over the image hides on boxes smaller
     *  than [MIN_TEXT_WIDTH_DP] × [MIN_TEXT_HEIGHT_DP]. */
    private fun bindStateText(binding: CanvasWidgetBinding, config: WidgetConfig, bit: Boolean?) {
        // A null bit (no reading yet) gives no text, so the slot hides.
        val text = bit?.let { config.stateText(it) }.orEmpty()
        val below = config.stateTextPosition == StateTextPosition.BELOW_WIDGET
        // Text placed below the widget shows whatever the box size; only text over the image needs
        // at least 56 × 56 dp.
        val roomForText = below
            || (config.widthDp >= MIN_TEXT_WIDTH_DP && config.heightDp >= MIN_TEXT_HEIGHT_DP)
        val visible = text.isNotEmpty() && roomForText
        val shown = if (below) binding.textStateBelow else binding.textState
        val hidden = if (below) binding.textState else binding.textStateBelow
        // The unused slot is always hidden, so moving the text position never leaves old text in
        // the other slot.
        hidden.visibility = View.GONE
        shown.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) return

        shown.text = text
        shown.setTextColor(config.textColor)
        applyFont(shown, config)
    }

    /** Paint the fixed text — what a label widget draws. */
    private fun bindLabel(binding: CanvasWidgetBinding, config: WidgetConfig) {
        binding.chart.visibility = View.GONE
        binding.textStateBelow.visibility = View.GONE
        binding.instrument.visibility = View.GONE
        binding.imageBit.visibility = View.GONE
        binding.textState.visibility = View.GONE
        showValue(binding, config, config.text)
    }

    private fun bindTag(view: View, binding: CanvasWidgetBinding, config: WidgetConfig, running: Boolean) {
        binding.chart.visibility = View.GONE
        binding.textStateBelow.visibility = View.GONE
        binding.instrument.visibility = View.GONE
        binding.imageBit.visibility = View.GONE
        binding.textState.visibility = View.GONE
        // A tag widget is hidden while the project runs.
        view.visibility = if (running) View.INVISIBLE else View.VISIBLE
        showValue(binding, config, config.tag)
    }

    /**
     * Paint a picture widget: the project picture inside the config's border,
     * down-sampled for the drawn size — or the "no picture" guide frame when
     * [pictures] cannot resolve the id or the picture does not decode.
     */
    private fun bindPicture(binding: CanvasWidgetBinding, config: WidgetConfig, page: Page) {
        binding.chart.visibility = View.GONE
        binding.instrument.visibility = View.GONE
        binding.imageBit.visibility = View.GONE
        binding.textState.visibility = View.GONE
        binding.textStateBelow.visibility = View.GONE
        binding.segmentValue.visibility = View.GONE
        binding.imagePicture.visibility = View.VISIBLE

        // The border insets the picture.
        val borderPx = (config.borderWidthDp * density).toInt()
        // All four sides are set together, so the left side stands for the rest.
        if (binding.imagePicture.paddingLeft != borderPx) {
            binding.imagePicture.setPadding(borderPx, borderPx, borderPx, borderPx)
        }

        // With the default lookup, every picture widget shows the guide frame.
        val image = pictures(config.imageId)
        if (image == null) {
            showNoPicture(binding, page)
            return
        }
        // Down-sample for the box actually drawn (inside the border).
        val targetWidth = ((config.widthDp - config.borderWidthDp * 2) * density).toInt()
        val targetHeight = ((config.heightDp - config.borderWidthDp * 2) * density).toInt()
        val sample = PictureImport.displaySample(image.widthPx, image.heightPx,
            targetWidth, targetHeight, config.imageFit)
        // The key covers the picture, its fit and the sample size, so an
        // unchanged picture is not decoded again.
        val key = "picture/${image.id}/${image.bytes.size}/${config.imageFit.key}/$sample"
        // The key is set only after a successful decode. A failed decode leaves showNoPicture's
        // "picture/none/…" key in place, which never equals a picture key, so the next bind
        // decodes again.
        if (binding.imagePicture.getTag(R.id.widget_paint_key) != key) {
            // A picture that does not decode shows the guide frame; its key
            // stays unset, so the next bind tries again.
            val bitmap = pictureCache.bitmapFor(image, sample)
                ?: return showNoPicture(binding, page)
            binding.imagePicture.setTag(R.id.widget_paint_key, key)
            binding.imagePicture.background = null   // guide frame, if any
            binding.imagePicture.scaleType = when (config.imageFit) {
                ImageFit.STRETCH -> ImageView.ScaleType.FIT_XY
                ImageFit.FIT -> ImageView.ScaleType.FIT_CENTER
                ImageFit.FILL -> ImageView.ScaleType.CENTER_CROP
            }
            binding.imagePicture.setImageBitmap(bitmap)
        }
        // On success the guide text from showNoPicture is hidden. This runs even when the key
        // matched and nothing was decoded again.
        binding.textValue.visibility = View.GONE
    }

    /** The "no picture" placeholder: a dashed frame in the page-contrast
     *  guide ink with the guide text centered inside. The frame is rebuilt
     *  only when the ink changes. */
    private fun showNoPicture(binding: CanvasWidgetBinding, page: Page) {
        val ink = if (page.isDark) NO_PICTURE_INK_ON_DARK else NO_PICTURE_INK_ON_LIGHT
        binding.imagePicture.apply {
            val key = "picture/none/$ink"
            // The ink is part of the key, so switching the page between dark and light rebuilds
            // the frame.
            if (getTag(R.id.widget_paint_key) != key) {
                setTag(R.id.widget_paint_key, key)
                setImageDrawable(null)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    // A fixed guide radius, the same on every widget.
                    cornerRadius = BOX_RADIUS_DP * density
                    // This keeps the ink's RGB and swaps in alpha 0x1A. For example, 0xFF78909C
                    // becomes 0x1A78909C, a faint fill of the same hue.
                    setColor((ink and 0x00FFFFFF) or NO_PICTURE_FILL_ALPHA)   // faint card fill
                    setStroke(
                        (NO_PICTURE_STROKE_DP * density).toInt().coerceAtLeast(1),
                        ink,
                        NO_PICTURE_DASH_DP * density,
                        NO_PICTURE_DASH_DP * density
                    )
                }
            }
        }
        binding.textValue.apply {
            // Symmetric side inset keeps the guide text off the frame.
            val inset = (BOX_RADIUS_DP * density).toInt()
            visibility = View.VISIBLE
            setPadding(inset, 0, inset, 0)
            text = context.getString(R.string.picture_none)
            setTextColor(ink)
            typeface = Typeface.DEFAULT
            setTextSize(TypedValue.COMPLEX_UNIT_SP, NO_PICTURE_TEXT_SP)
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
    }

    private fun bindNavButton(binding: CanvasWidgetBinding, config: WidgetConfig) {
        binding.chart.visibility = View.GONE
        binding.textStateBelow.visibility = View.GONE
        binding.instrument.visibility = View.GONE
        binding.imageBit.visibility = View.GONE
        binding.textState.visibility = View.GONE
        showValue(binding, config, "${config.text}  ›")
    }

    /** Show [value] in the seven-segment view for a segmented font, in the
     *  text view otherwise. Entry boxes inset the text inside their frame. */
    private fun showValue(binding: CanvasWidgetBinding, config: WidgetConfig, value: String) {
        val isEntry = config.kind == WidgetKind.ENTRY
        // For an entry with a 1 dp border at density 2 and 120 × 40 dp: (1 + 2 + 3) × 2 = 12 px,
        // plus the 10 px frame, gives 22 px on all four sides. Other kinds get only 6 dp of side
        // padding and none vertically.
        val inset = if (isEntry) entryTextInset(config) else (DEFAULT_PAD_DP * density).toInt()
        val insetVertical = if (isEntry) entryTextInset(config) else 0
        if (config.font.isSegmented) {
            binding.textValue.visibility = View.GONE
            binding.segmentValue.visibility = View.VISIBLE
            binding.segmentValue.setPadding(inset, insetVertical, inset, insetVertical)
            binding.segmentValue.text = value
            binding.segmentValue.segmentColor = config.textColor
            // Alignment follows the same TextAlign as the text view.
            binding.segmentValue.align = config.textAlign
            // [SEGMENT_SCALE] sizes the digits against the font size.
            binding.segmentValue.preferredHeightPx = config.fontSizeSp * density * SEGMENT_SCALE
        } else {
            binding.segmentValue.visibility = View.GONE
            binding.textValue.visibility = View.VISIBLE
            binding.textValue.setPadding(inset, insetVertical, inset, insetVertical)
            binding.textValue.text = value
            binding.textValue.setTextColor(config.textColor)
            applyFont(binding.textValue, config)
        }
    }

    /** Apply the design's font, size and alignment to [target]. */
    private fun applyFont(target: TextView, config: WidgetConfig) {
        target.typeface = config.font.typeface(config.fontStyle)
        target.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.fontSizeSp.toFloat())
        // Gravity and textAlignment are both set. A textAlignment other than GRAVITY decides the
        // horizontal placement, and VIEW_START/VIEW_END follow the layout direction.
        target.gravity = config.textAlign.gravity
        // Text alignment is set as well as gravity.
        target.textAlignment = when (config.textAlign) {
            TextAlign.LEFT -> View.TEXT_ALIGNMENT_VIEW_START
            TextAlign.CENTER -> View.TEXT_ALIGNMENT_CENTER
            TextAlign.RIGHT -> View.TEXT_ALIGNMENT_VIEW_END
        }
    }

    /** Background and border follow the config; a config with a transparent
     *  background, no border and no entry frame gets no background at all. */
    private fun paintBox(binding: CanvasWidgetBinding, config: WidgetConfig) {
        // Nav buttons get a rounder box than every other kind.
        val radius = if (config.kind == WidgetKind.NAV_BUTTON) NAV_RADIUS_DP else BOX_RADIUS_DP
        val isEntry = config.kind == WidgetKind.ENTRY
        // Repaint only when a style input actually changed.
        val key = "${config.backgroundColor}/${config.borderWidthDp}/${config.borderColor}" +
            "/$radius/${if (isEntry) config.textColor else 0}"
        // The text color is part of the key only for entry boxes, whose inner frame is drawn in
        // it; other kinds do not repaint on a text color change. The radius in the key tells nav
        // buttons apart from other kinds.
        if (binding.body.getTag(R.id.widget_paint_key) == key) return
        binding.body.setTag(R.id.widget_paint_key, key)
        if (config.backgroundColor == Color.TRANSPARENT && config.borderWidthDp == 0 && !isEntry) {
            binding.body.background = null
            return
        }
        val box = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius * density
            setColor(config.backgroundColor)
            setStroke((config.borderWidthDp * density).toInt(), config.borderColor)
        }
        binding.body.background = if (isEntry) entryBox(box, config, radius) else box
        // The drawable carries all of the look; a background tint would recolor it.
        binding.body.backgroundTintList = null
    }

    /**
     * The entry widget's box: [box] with a frame in the text color drawn
     * inside the border.
     */
    private fun entryBox(box: GradientDrawable, config: WidgetConfig, radius: Float): LayerDrawable {
        val frame = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The frame sits ENTRY_FRAME_GAP_DP inside the border, so its corners shrink by the
            // same amount to stay parallel. For example, a 6 dp box radius gives a 4 dp frame
            // radius, never below 0.
            cornerRadius = (radius - ENTRY_FRAME_GAP_DP).coerceAtLeast(0f) * density
            setColor(Color.TRANSPARENT)
            setStroke(entryFramePx(config), config.textColor)
        }
        // The frame sits a small gap inside the configured border.
        val inset = ((config.borderWidthDp + ENTRY_FRAME_GAP_DP) * density).toInt()
        return LayerDrawable(arrayOf<Drawable>(box, frame)).apply {
            setLayerInset(1, inset, inset, inset, inset)
        }
    }

    /** The entry frame's stroke: a fraction of the shorter side, capped at
     *  [ENTRY_FRAME_DP], and at least one pixel. */
    private fun entryFramePx(config: WidgetConfig): Int {
        val shortSide = min(config.widthDp, config.heightDp)
        // For example, at density 2 a 120 × 40 dp entry gets min(10 px, 40 × 2 / 8 = 10 px) = 10
        // px. At 24 dp high the cap wins with 6 px, and very small boxes still get 1 px.
        return (ENTRY_FRAME_DP * density).coerceAtMost(shortSide * density / ENTRY_FRAME_MAX_SHARE)
            .toInt().coerceAtLeast(1)
    }

    /** The entry's interior text inset from the border: the same clearance the
     *  inner frame keeps from the border, plus a small gap before the text, so
     *  both follow a grown border instead of colliding with it. */
    private fun entryTextInset(config: WidgetConfig): Int =
        ((config.borderWidthDp + ENTRY_FRAME_GAP_DP + ENTRY_TEXT_GAP_DP) * density).toInt() +
            entryFramePx(config)

    private fun bindBadge(binding: CanvasWidgetBinding, config: WidgetConfig, state: WidgetState?, running: Boolean) {
        val message: String?
        val colorRes: Int
        // The branch order is the badge priority: disabled, then no slave reads, then a failed
        // write that carries a message, then a read error, then waiting. A failed write with no
        // message falls through to the read error.
        if (!config.enabled) {
            message = context.getString(R.string.widget_disabled)
            colorRes = R.color.status_idle
        } else if (!config.readsSlave) {
            // Widgets that read nothing from the slave carry no status.
            message = null
            colorRes = R.color.status_idle
        } else if (state?.writeFailed == true && !state.writeMessage.isNullOrEmpty()) {
            message = state.writeMessage
            colorRes = R.color.status_error
        } else if (state?.error != null) {
            message = state.error
            colorRes = R.color.status_error
        } else if (running && state?.value == null) {
            message = context.getString(R.string.widget_waiting)
            colorRes = R.color.status_idle
        } else {
            message = null
            colorRes = R.color.status_idle
        }
        val show = !message.isNullOrEmpty()
        if (show) {
            binding.textBadge.visibility = View.VISIBLE
            binding.textBadge.text = message
            binding.textBadge.setTextColor(ContextCompat.getColor(context, colorRes))
        } else {
            binding.textBadge.visibility = View.GONE
        }
        // Instruments and charts keep their drawing clear of a shown badge.
        if (config.kind.isInstrument || config.kind.isChart) {
            // For example, a 15 dp strip at density 2 is 30 px of bottom padding. setPadding sets
            // the other three sides of the chart or instrument to zero.
            val bottomPadding = if (show) (BADGE_STRIP_DP * density).toInt() else 0
            val motion: View = if (config.kind.isChart) binding.chart else binding.instrument
            if (motion.paddingBottom != bottomPadding) {
                motion.setPadding(0, 0, 0, bottomPadding)
            }
        }
    }

    /**
     * Light caption ink goes on dark pages and dark ink on light ones.
     */
    private fun captionColor(page: Page): Int =
        // The caption reads against the page it sits on.
        if (page.isDark) 0xFFCFD8DC.toInt() else 0xFF455A64.toInt()

    private companion object {
        const val BADGE_STRIP_DP = 15f
        const val BOX_RADIUS_DP = 6f
        private const val CHEVRON_FRACTION = 0.26f
        private const val CHEVRON_INSET_FRACTION = 0.06f
        const val DEFAULT_PAD_DP = 6f
        const val DISABLED_ALPHA = 0.45f
        const val ENTRY_FRAME_DP = 5f
        const val ENTRY_FRAME_GAP_DP = 2f
        const val ENTRY_FRAME_MAX_SHARE = 8f
        const val ENTRY_TEXT_GAP_DP = 3f
        const val MIN_TEXT_HEIGHT_DP = 56
        const val MIN_TEXT_WIDTH_DP = 56
        const val NAV_RADIUS_DP = 10f
        const val NO_PICTURE_DASH_DP = 5f
        const val NO_PICTURE_FILL_ALPHA = 0x1A000000
        const val NO_PICTURE_INK_ON_DARK = 0xFFB0BEC5.toInt()
        const val NO_PICTURE_INK_ON_LIGHT = 0xFF78909C.toInt()
        const val NO_PICTURE_STROKE_DP = 1.5f
        const val NO_PICTURE_TEXT_SP = 12f
        const val PLACEHOLDER = "\u2014"
        const val SEGMENT_SCALE = 1.35f
    }
}
