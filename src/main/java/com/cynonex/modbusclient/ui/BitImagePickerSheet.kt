/*
 * Builds and shows an expanded sheet that lists the bit-image bank, with a heading and a grid for
 * each group, and outlines the current image. show converts the dp sizes to pixels, picks a column
 * count that fits the screen width, and fills one grid per group with tiles from tileFor. Tapping
 * a tile passes its image to onPicked and then dismisses the sheet.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.gridlayout.widget.GridLayout

import com.cynonex.modbusclient.BitImage
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.databinding.SheetImageBankBinding

/**
 * Grid picker over the bit-image bank, one titled grid per group.
 */
object BitImagePickerSheet {

    private const val TILE_DP = 64
    private const val MARGIN_DP = 6
    private const val SHEET_PADDING_DP = 14
    private const val MIN_COLUMNS = 3
    private const val MAX_COLUMNS = 6

    // ARGB.
    private const val HEADING = 0xFF1B7F3B.toInt()
    private const val OUTLINE = 0x22000000
    private const val SELECTION = 0xFF1565C0.toInt()

    fun show(
        context: Context,
        title: String,
        current: BitImage,
        @ColorInt color: Int,
        onPicked: (BitImage) -> Unit,
    ) {
        val binding = SheetImageBankBinding.inflate(LayoutInflater.from(context))
        val dialog = ManagerSheets.expandedSheet(context, binding.root)

        binding.textTitle.text = title
        binding.textSubtitle.text = context.getString(R.string.hint_image_bank, current.label)
        binding.buttonClose.setOnClickListener { dialog.dismiss() }

        val density = context.resources.displayMetrics.density
        val tile = (TILE_DP * density).toInt()
        val margin = (MARGIN_DP * density).toInt()
        // Each column takes the tile plus the margins on both sides. At density 2 that is 128 + 2
        // × 12 = 152 px.
        val columns = columnsThatFit(context, tile + margin * 2)

        // Empties the container first, so it holds only the headings and grids added below.
        binding.groups.removeAllViews()
        for (group in BitImage.GROUPS) {
            binding.groups.addView(heading(context, group, margin))

            val grid = GridLayout(context).apply { columnCount = columns }
            for (image in BitImage.inGroup(group)) {
                // Only the tile equal to current gets the thicker selection stroke.
                val chosen = image == current
                grid.addView(
                    tileFor(context, image, color, tile, margin, chosen) {
                        // The caller gets the image before the sheet closes.
                        onPicked(image)
                        dialog.dismiss()
                    },
                )
            }
            binding.groups.addView(grid)
        }
        dialog.show()
    }

    private fun columnsThatFit(context: Context, tilePx: Int): Int {
        val padding = (SHEET_PADDING_DP * 2 * context.resources.displayMetrics.density).toInt()
        val usable = context.resources.displayMetrics.widthPixels - padding
        // For example, a 1080 px wide screen at density 2 loses 56 px of padding, leaving 1024.
        // That gives 1024 / 152 = 6 columns. On narrow screens the count is clamped up to 3 even
        // when three cells are wider than the usable width.
        return (usable / tilePx).coerceIn(MIN_COLUMNS, MAX_COLUMNS)
    }

    private fun heading(context: Context, text: String, margin: Int) = TextView(context).apply {
        this.text = text
        setTextColor(HEADING)
        textSize = 13f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // The top padding is twice the margin and the bottom is half of it, so each heading sits
        // closer to its own grid than to the grid above.
        setPadding(margin, margin * 2, margin, margin / 2)
    }

    private fun tileFor(
        context: Context,
        image: BitImage,
        @ColorInt color: Int,
        size: Int,
        margin: Int,
        chosen: Boolean,
        onPick: () -> Unit,
    ) = ImageView(context).apply {
        paintBitImage(this, image, color)
        contentDescription = image.label
        // The padding insets the image inside the tile's outline.
        setPadding(margin, margin, margin, margin)

        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 10f
            setColor(Color.TRANSPARENT)
            // The stroke widths are raw pixels and are not scaled by density.
            val width = if (chosen) 6 else 2
            setStroke(width, if (chosen) SELECTION else OUTLINE)
        }
        layoutParams = GridLayout.LayoutParams().apply {
            width = size
            height = size
            setGravity(Gravity.CENTER)
            setMargins(margin, margin, margin, margin)
        }
        setOnClickListener { onPick() }
    }
}
