/*
 * Shows PacketRecord entries in a RecyclerView, one row per record with time, direction label,
 * summary and an optional hex line. showHex is adapter-wide state that is passed into every bind,
 * and changing it rebinds all rows. The direction picks both the label and a colour. The hex text
 * and its rule reuse that colour's RGB with fixed alphas.
 */
package com.cynonex.modbusclient.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.databinding.ItemPacketBinding
import com.cynonex.modbusclient.log.PacketDirection
import com.cynonex.modbusclient.log.PacketRecord
import com.cynonex.modbusclient.log.PacketTime

class PacketAdapter : ListAdapter<PacketRecord, PacketAdapter.ViewHolder>(DIFF) {

    /** 是否展示 hex 行；切换时刷新可见项 */
    var showHex: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                // The records themselves do not change here, so a list submit would not rebind the
                // rows. An explicit range change makes every row pick up the new flag.
                notifyItemRangeChanged(0, itemCount)
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemPacketBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), showHex)
    }

    /**
     * Holders are recycled, so bind sets every view each time, including the visibility of the hex
     * row.
     */
    class ViewHolder(private val binding: ItemPacketBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(record: PacketRecord, showHex: Boolean) {
            val ctx = binding.root.context
            binding.textTime.text = PacketTime.format(record.timestampMs)
            binding.textDirection.text = when (record.direction) {
                PacketDirection.TX -> "TX →"
                PacketDirection.RX -> "RX ←"
                PacketDirection.ERROR -> "ERR"
                PacketDirection.INFO -> "•"
            }
            binding.textSummary.text = record.summary

            val directionColorRes = when (record.direction) {
                PacketDirection.TX -> R.color.packet_tx
                PacketDirection.RX -> R.color.packet_rx
                PacketDirection.ERROR -> R.color.status_error
                PacketDirection.INFO -> R.color.status_idle
            }
            val dirColor = ContextCompat.getColor(ctx, directionColorRes)
            binding.textDirection.setTextColor(dirColor)
            binding.textTime.setTextColor(ContextCompat.getColor(ctx, R.color.status_idle))

            // The hex row is hidden either when the flag is off or when the record has an empty
            // hex string.
            if (showHex && record.hex.isNotEmpty()) {
                binding.rowHex.visibility = View.VISIBLE
                binding.textHex.text = record.hex
                // 用方向色统一 hex 与分隔线：RGB 来自 dirColor，alpha 单独控制（hex 亮、线暗）
                val rgb = dirColor and HEX_ALPHA_MASK
                // For dirColor 0xFF336699, rgb is 0x00336699, so the text colour becomes
                // 0xB0336699 and the rule colour becomes 0x55336699. HEX_ALPHA needs toInt because
                // 0xB0000000 is larger than Int.MAX_VALUE and is read as a Long literal.
                binding.textHex.setTextColor(HEX_ALPHA or rgb)
                binding.hexRule.setBackgroundColor(RULE_ALPHA or rgb)
            } else {
                // This must be reset explicitly, because a reused holder may still show the hex
                // row of an earlier record.
                binding.rowHex.visibility = View.GONE
            }
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<PacketRecord>() {
            override fun areItemsTheSame(old: PacketRecord, new: PacketRecord) =
                old.sequence == new.sequence

            // Contents are compared by sequence alone, so a submitted record with the same
            // sequence but a different summary or hex is not rebound.
            override fun areContentsTheSame(old: PacketRecord, new: PacketRecord) =
                old.sequence == new.sequence
        }

        // 0xAARRGGBB：取低 24 位 RGB 作为方向色
        const val HEX_ALPHA_MASK = 0x00FFFFFF
        // hex 文字 alpha =0xB0（稳定半透明，浅色/深色均清晰）
        const val HEX_ALPHA = 0xB0000000.toInt()
        // 分隔线 alpha =0x55（柔和）
        const val RULE_ALPHA = 0x55000000
    }
}
