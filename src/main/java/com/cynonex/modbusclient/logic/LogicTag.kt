package com.cynonex.modbusclient.logic

import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.RegisterCodec
import com.cynonex.modbusclient.WidgetConfig

/**
 * A logic tag derived from a widget's config.
 *
 * [id]: the widget-config id (`WidgetConfig.id`).
 * [type]: null for `NONE`/`TEXT_ASCII` (non-scalar), and for unaddressed widgets or an unusable
 * scale/offset. `BIT_IN_REGISTER` maps to `bool` (like `COIL`).
 */
data class LogicTag(
    val id: String,
    val name: String,
    val type: TvmType?,
    val dataType: DataType = DataType.INT16,
    val scale: Double = 1.0,
    val offset: Double = 0.0,
    val readable: Boolean = true,
    val writable: Boolean = false,
    val enabled: Boolean = true,
    val serverId: String = "",
    val pageName: String = "",
    /** The [LogicPoint] built from this widget's own address fields, or null for an unaddressed widget. */
    val point: LogicPoint? = null,
    /** True when an addressed widget is marked internal. */
    val internal: Boolean = false,
    /** True when an addressed widget rides the gateway. */
    val onGateway: Boolean = false,
) {
    val isBit get() = type == TvmType.BOOL
    /**
     * Any non-null type other than bool counts as numeric, including the hex and binary 16-bit
     * types.
     */
    val isNumeric get() = type != null && type != TvmType.BOOL

    companion object {
        /**
         * Builds a [LogicTag] from a widget's own config. [pageName]: the page this widget belongs to.
         * [fallbackServerId]/[gatewayId]: passed on to [LogicPoint.of] to resolve the widget's point.
         */
        fun of(
            widget: WidgetConfig,
            pageName: String = "",
            fallbackServerId: String = "",
            internal: Boolean = false,
            onGateway: Boolean = false,
            gatewayId: String? = null,
        ): LogicTag {
            val dataType = widget.dataType
            // An impossible scale or offset leaves the tag without a type.
            val hasPoint = widget.hasAddress
            val numeric = RegisterCodec.isNumeric(dataType)
            // Non-numeric types get a neutral 1.0 and 0.0, so for them the scale check depends
            // only on the address.
            val scale = if (numeric) widget.scaleFactor else 1.0
            val offset = if (numeric) widget.offset else 0.0
            // A zero, infinite or NaN scale, or a non-finite offset, leaves the tag with a null
            // type.
            val scaleOk = hasPoint &&
                scale != 0.0 && !scale.isInfinite() && !scale.isNaN() &&
                !offset.isInfinite() && !offset.isNaN()
            // Only addressed widgets can be internal.
            val sampleInternal = hasPoint && internal
            return LogicTag(
                id = widget.id,
                name = widget.tag,
                type = if (scaleOk) typeOf(dataType) else null,
                dataType = dataType,
                scale = scale,
                offset = offset,
                readable = hasPoint,
                writable = hasPoint && isWritable(widget, sampleInternal),
                enabled = widget.enabled,
                serverId = widget.serverId,
                pageName = pageName,
                point = if (hasPoint) LogicPoint.of(widget, fallbackServerId, gatewayId) else null,
                internal = sampleInternal,
                onGateway = hasPoint && onGateway,
            )
        }

        /**
         * There is no else branch, so a new DataType must be mapped here before this compiles.
         */
        fun typeOf(dataType: DataType): TvmType? = when (dataType) {
            DataType.COIL,
            DataType.BIT_IN_REGISTER,
            -> TvmType.BOOL

            DataType.UINT16,
            DataType.HEX16,
            DataType.BINARY,
            -> TvmType.UINT16

            DataType.INT16 -> TvmType.INT16

            DataType.UINT32,
            DataType.HEX32,
            -> TvmType.UINT32

            DataType.INT32,
            DataType.INT32_LE,
            -> TvmType.INT32

            DataType.FLOAT,
            DataType.FLOAT_SWAPPED,
            -> TvmType.FLOAT32

            DataType.NONE,
            DataType.TEXT_ASCII,
            -> null
        }

        /**
         * Needs a typed value and `RegisterCodec.isWritable`. Internal points are then writable;
         * other points also need a coil or a widget read with function code 3.
         */
        fun isWritable(widget: WidgetConfig, internal: Boolean = false): Boolean {
            val dataType = widget.dataType
            // An untyped or codec-unwritable data type is never writable, even on an internal
            // point.
            if (typeOf(dataType) == null || !RegisterCodec.isWritable(dataType)) return false
            if (internal) return true
            // Function code 3 reads holding registers, which Modbus allows writing back; input
            // registers are read-only.
            return dataType.isCoil || widget.effectiveReadFunctionCode == 3
        }
    }
}
