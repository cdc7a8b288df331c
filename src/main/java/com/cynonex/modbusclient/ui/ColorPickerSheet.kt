/*
 * Shows a colour picker in two bottom sheets: a palette sheet of tappable swatches and a spectrum
 * sheet with hue, saturation and value sliders. The palette sheet hands a tapped swatch to
 * onPicked, or closes itself and opens the spectrum sheet seeded with the same starting colour. In
 * the spectrum sheet the three slider positions are the only colour state. Hex entry, paste and
 * Apply all read or write the sliders, and refresh repaints the preview, labels and tracks from
 * them. Colour maths, parsing and hex text come from Palette.
 */
package com.cynonex.modbusclient.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.gridlayout.widget.GridLayout
import com.cynonex.modbusclient.Palette
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.databinding.SheetColorPaletteBinding
import com.cynonex.modbusclient.databinding.SheetColorSpectrumBinding
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * A full-height bottom-sheet colour picker:
 *
 *  * the current colour with its hex code (tap to copy);
 *  * a grid of the palette swatches, optionally led by "no colour";
 *  * a button to a full HSV spectrum editor with hex input, copy and paste.
 */
object ColorPickerSheet {

    /**
     * [allowNone] offers the "no colour" swatch at the start of the grid.
     */
    fun show(
        context: Context,
        title: String,
        current: Int,
        allowNone: Boolean = true,
        onPicked: (Int) -> Unit,
    ) {
        val inflater = LayoutInflater.from(context)
        val binding = SheetColorPaletteBinding.inflate(inflater)
        // The dialog is created before any listener is set, because the swatch, spectrum and close
        // listeners all capture it to dismiss the sheet.
        val dialog = ManagerSheets.expandedSheet(context, binding.root)
        binding.textTitle.text = title

        showCurrent(binding, current)

        val density = context.resources.displayMetrics.density
        // For example, at density 2 a swatch is 80 px with an 8 px gutter on each side, so each
        // tile takes 96 px of row width.
        val swatchSize = (SWATCH_DP * density).toInt()
        val gutter = (SWATCH_MARGIN_DP * density).toInt()
        binding.gridSwatches.columnCount = columnsThatFit(context, swatchSize + 2 * gutter)
        binding.gridSwatches.removeAllViews()

        // This yields [0] followed by the swatches when allowNone is set, otherwise just the
        // swatches; 0 is the "no colour" entry.
        val palette = listOfNotNull(0.takeIf { allowNone }) + Palette.SWATCHES
        palette.forEach { color ->
            val swatch = View(context).apply {
                // The highlight needs an exact match with current, so a colour outside this list
                // leaves no swatch selected.
                background = swatchDrawable(color, color == current)
                contentDescription =
                    if (color == 0) context.getString(R.string.color_none)
                    else Palette.toShortHex(color)
                layoutParams = GridLayout.LayoutParams().apply {
                    width = swatchSize
                    height = swatchSize
                    setMargins(gutter, gutter, gutter, gutter)
                }
                setOnClickListener {
                    onPicked(color)
                    dialog.dismiss()
                }
            }
            binding.gridSwatches.addView(swatch)
        }

        binding.buttonSpectrum.setOnClickListener {
            // The palette sheet closes before the spectrum opens, so only one sheet is shown. The
            // spectrum gets the original starting colour and the same onPicked, so Apply there
            // reports to the same caller.
            dialog.dismiss()
            showSpectrum(context, title, current, onPicked)
        }
        // This copies the starting colour passed in, since nothing picked here changes it.
        binding.textCurrent.setOnClickListener { copyToClipboard(context, current) }
        binding.buttonClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // ---- Full spectrum ---------------------------------------------------------

    private fun showSpectrum(
        context: Context,
        title: String,
        current: Int,
        onPicked: (Int) -> Unit,
    ) {
        val binding = SheetColorSpectrumBinding.inflate(LayoutInflater.from(context))
        val dialog = ManagerSheets.expandedSheet(context, binding.root)
        binding.textTitle.text = title

        // Index 0 is used as hue in degrees, and indices 1 and 2 are fractions scaled by 100 onto
        // the saturation and value sliders.
        val hsv = Palette.toHsv(current)

        // The colour currently set on the three sliders.
        fun mixed(): Int = Palette.fromHsv(
            binding.seekHue.progress.toFloat(),
            binding.seekSaturation.progress / 100f,
            binding.seekValue.progress / 100f,
        )

        // Every value is read back from the slider positions, so whatever moved them, whether a
        // drag, hex entry or paste, is rendered the same way.
        fun refresh() {
            val hue = binding.seekHue.progress.toFloat()
            val sat = binding.seekSaturation.progress / 100f
            val value = binding.seekValue.progress / 100f
            // Mutate so the change does not leak to other users of the same drawable.
            val preview = binding.viewPreview.background?.mutate() as? GradientDrawable
            preview?.apply {
                setColor(Palette.fromHsv(hue, sat, value))
                setStroke(
                    (2 * context.resources.displayMetrics.density).toInt(),
                    outlineFor(Palette.fromHsv(hue, sat, value)),
                )
            }
            val colour = Palette.fromHsv(hue, sat, value)
            binding.textHex.text = Palette.toShortHex(colour)
            binding.textHex.setTextColor(Palette.contrastingText(colour))
            // While the user is typing in the hex field, its text is left alone so keystrokes are
            // not overwritten by the formatted colour.
            if (!binding.inputHex.hasFocus()) {
                binding.inputHex.setText(Palette.toShortHex(colour))
            }
            // Each track shows its own channel sweeping from 0 to 1 while the other two channels
            // keep their current values. A hue change therefore repaints both tracks.
            paintTrack(binding.seekSaturation,
                Palette.fromHsv(hue, 0f, value),
                Palette.fromHsv(hue, 1f, value))
            paintTrack(binding.seekValue,
                Palette.fromHsv(hue, sat, 0f),
                Palette.fromHsv(hue, sat, 1f))
        }

        // Rounding to whole percent can shift the colour slightly. For example, a saturation of
        // 0.456 becomes progress 46 and reads back as 0.46.
        binding.seekHue.progress = hsv[0].roundToInt()
        binding.seekSaturation.progress = (hsv[1] * 100f).roundToInt()
        binding.seekValue.progress = (hsv[2] * 100f).roundToInt()
        paintHueTrack(binding.seekHue)
        // The listeners are attached only below, so this first paint has to be requested directly.
        refresh()

        val watcher = object : SeekBar.OnSeekBarChangeListener {
            // fromUser is ignored, so progress set by hex entry or paste refreshes just as a drag
            // does.
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                refresh()
            }

            override fun onStartTrackingTouch(bar: SeekBar) = Unit
            override fun onStopTrackingTouch(bar: SeekBar) = Unit
        }
        binding.seekHue.setOnSeekBarChangeListener(watcher)
        binding.seekSaturation.setOnSeekBarChangeListener(watcher)
        binding.seekValue.setOnSeekBarChangeListener(watcher)

        binding.inputHex.setOnEditorActionListener { _, _, _ ->
            val parsed = Palette.parse(binding.inputHex.text?.toString(), PARSE_FAILED)
            // Palette.parse returns the PARSE_FAILED default it was given when the text cannot be
            // read as a colour.
            if (parsed == PARSE_FAILED) {
                binding.layoutHexInput.error = context.getString(R.string.color_code_invalid)
            } else {
                binding.layoutHexInput.error = null
                val parsedHsv = Palette.toHsv(parsed)
                binding.seekHue.progress = parsedHsv[0].roundToInt()
                binding.seekSaturation.progress = (parsedHsv[1] * 100f).roundToInt()
                binding.seekValue.progress = (parsedHsv[2] * 100f).roundToInt()
                // SeekBar only notifies when progress actually changes, so this call covers input
                // that leaves all three sliders where they were.
                refresh()
            }
            // Returning true marks the editor action as handled, whether or not the text parsed.
            true
        }

        // This copies the slider colour, which can differ from the typed text after percent
        // rounding.
        binding.buttonCopyHex.setOnClickListener { copyToClipboard(context, mixed()) }
        binding.buttonPasteHex.setOnClickListener {
            val pasted = pasteFromClipboard(context)
            if (pasted != null) {
                // The field is filled first, because refresh skips the hex field while it has
                // focus.
                binding.inputHex.setText(Palette.toShortHex(pasted))
                val pastedHsv = Palette.toHsv(pasted)
                binding.seekHue.progress = pastedHsv[0].roundToInt()
                binding.seekSaturation.progress = (pastedHsv[1] * 100f).roundToInt()
                binding.seekValue.progress = (pastedHsv[2] * 100f).roundToInt()
                refresh()
            } else {
                Toast.makeText(context, R.string.color_paste_failed, Toast.LENGTH_SHORT).show()
            }
        }

        binding.buttonApply.setOnClickListener {
            // Apply reports the slider colour, not the raw hex text.
            onPicked(mixed())
            dialog.dismiss()
        }
        binding.buttonCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // ---- Display & gestures ----------------------------------------------------

    /**
     * The current colour as a small swatch plus its hex label.
     */
    private fun showCurrent(binding: SheetColorPaletteBinding, color: Int) {
        val density = binding.root.resources.displayMetrics.density
        (binding.viewCurrent.background?.mutate() as? GradientDrawable)?.apply {
            setColor(color)
            setStroke((2 * density).toInt(), outlineFor(color))
        }
        binding.textCurrent.text = Palette.toShortHex(color)
    }

    /**
     * A swatch drawable that stays visible on any background: a contrasting
     * outline, a thicker ring when selected, and a dashed outline for "none"
     * (otherwise an empty tile would look like a layout gap).
     */
    private fun swatchDrawable(color: Int, selected: Boolean) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 8f
            setColor(color)
            if (color == 0) {
                // Colour 0 gets a dashed stroke of 10 px dashes with 8 px gaps, so it still shows
                // as a tile.
                setStroke(4, if (selected) SELECTION else OUTLINE_DARK, 10f, 8f)
            } else {
                // A selected swatch gets a 6 px ring in the selection blue. Any other swatch gets
                // a 3 px outline that contrasts with its fill.
                setStroke(
                    if (selected) 6 else 3,
                    if (selected) SELECTION else outlineFor(color),
                )
            }
        }

    private const val SELECTION = 0xFF1565C0.toInt()
    private const val OUTLINE_DARK = 0xFF3F4C5A.toInt()

    private const val OUTLINE_LIGHT = 0xFFDDE3EA.toInt()

    /** Whichever of the dark and light outlines contrasts more with [color]. */
    private fun outlineFor(color: Int): Int {
        // On a tie, the dark outline is chosen.
        return if (Palette.contrast(OUTLINE_DARK, color) >= Palette.contrast(OUTLINE_LIGHT, color))
            OUTLINE_DARK else OUTLINE_LIGHT
    }

    private fun copyToClipboard(context: Context, color: Int) {
        val code = Palette.toShortHex(color)
        val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The hex code is used as both the clip label and its text.
        clip.setPrimaryClip(ClipData.newPlainText(code, code))
        Toast.makeText(context, context.getString(R.string.color_copied, code),
            Toast.LENGTH_SHORT).show()
    }

    /** Returns `null` when the clipboard holds no parsable colour. */
    private fun pasteFromClipboard(context: Context): Int? {
        val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read. A missing clip or item gives null text, which is
        // passed to Palette.parse unchanged.
        val text = clip.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
        val parsed = Palette.parse(text, PARSE_FAILED)
        return if (parsed == PARSE_FAILED) null else parsed
    }

    private const val SWATCH_DP = 40
    private const val SWATCH_MARGIN_DP = 4
    private const val MIN_COLUMNS = 4
    private const val MAX_COLUMNS = 6
    private const val TRACK_HEIGHT_PX = 24
    private const val HUE_STOPS = 13

    private fun columnsThatFit(context: Context, tileWidthPx: Int): Int {
        val screen = context.resources.displayMetrics.widthPixels -
            (SHEET_PADDING_DP * context.resources.displayMetrics.density).toInt()
        // For example, a 1080 px wide screen at density 2 leaves 1040 px. Divided by 96 px tiles
        // that gives 10, which is clamped down to 6 columns.
        return (screen / tileWidthPx).coerceIn(MIN_COLUMNS, MAX_COLUMNS)
    }

    /** A spectrum strip for the hue slider. */
    private fun paintHueTrack(bar: SeekBar) {
        // The 13 stops step by 30 degrees, from hue 0 through 360, so the strip ends on the same
        // hue it starts with.
        val stops = IntArray(HUE_STOPS) { Palette.fromHsv(360f * it / (HUE_STOPS - 1), 1f, 1f) }
        bar.progressDrawable = trackDrawable(stops)
    }

    /** A track that fades from one colour to another. */
    private fun paintTrack(bar: SeekBar, from: Int, to: Int) {
        bar.progressDrawable = trackDrawable(intArrayOf(from, to))
    }

    private fun trackDrawable(colors: IntArray) =
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply {
            shape = GradientDrawable.RECTANGLE
            // A radius of 12 px is half the 24 px track height, which gives the track rounded
            // ends.
            cornerRadius = 12f
            setSize(0, TRACK_HEIGHT_PX)
        }

    private const val SHEET_PADDING_DP = 20

    /**
     * This is a sentinel passed as the default to Palette.parse and compared against its result to
     * detect failure.
     */
    private const val PARSE_FAILED = 0xABCDEF
}
