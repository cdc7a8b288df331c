package com.cynonex.modbusclient

/** The editor state for any widget kind — a flat record. */
data class WidgetForm(
    val tag: String,
    val name: String,
    val enabled: Boolean,
    val serverId: String,        // which configured server this widget talks to
    val unitId: String,          // unit id on that server
    val readFunction: ReadFunction,
    val writeFunction: WriteFunction,
    val registerAddress: String,
    val dataType: DataType,
    val bitIndex: String,        // bit position within a register
    val textLength: String,
    val decimals: String,
    val digits: String,
    val scaleFactor: String,
    val offset: String,
    val onText: String,
    val offText: String,
    val bitBehaviour: BitBehaviour,
    val stateTextPosition: StateTextPosition,
    val onImage: BitImage,
    val offImage: BitImage,
    val onColor: Int,
    val offColor: Int,
    val text: String,
    val targetPageId: String,    // destination page of a navigation widget
    val backgroundColor: Int,
    val textColor: Int,
    val borderWidth: String,
    val borderColor: Int,
    val font: WidgetFont,
    val fontSize: String,
    val fontStyle: FontStyle,
    val textAlign: TextAlign,
    val xDp: String,
    val yDp: String,
    val widthDp: String,
    val heightDp: String,
    val shapeKind: ShapeKind,
    val shapeMode: ShapeMode,
    val shapeRotation: Int,
    val scaleMin: String,
    val scaleMax: String,
    val normalLow: String,    // normal-range start
    val normalHigh: String,   // normal-range end
    val scaleDivisions: String,
    val zoneLowColor: Int,
    val zoneNormalColor: Int,
    val zoneHighColor: Int,
    val bodyColor: Int,
    val gaugeStyle: GaugeStyle,
    val axis: Axis,
    val needleColor: Int,
    val series: List<ChartSeries> = emptyList(),
    val items: List<ListItem> = emptyList(),
    val scaleMode: ScaleMode = ScaleMode.FIXED,
    val showGrid: Boolean = true,
    val gridColor: Int = 0xFFB9C2CC.toInt(),
    val trendPeriod: TrendPeriod = TrendPeriod.DEFAULT,
    val showLegend: Boolean = true,
    val showValues: Boolean = true,
    val action: WriteAction = WriteAction(),
    val sliderWrite: SliderWrite = SliderWrite.ON_RELEASE,
    val imageId: String = "",    // id of the image this widget displays
    val imageFit: ImageFit = ImageFit.FIT, // how it scales to the widget's frame
)
