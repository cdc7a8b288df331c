/*
 * Catalogues the raster images a bit widget can show, one enum entry per image, each with a string
 * key, a display label, a group name, a base drawable and an optional glyph drawn over that base.
 * The companion object resolves an image from its key, lists the entries of one group, and names
 * the default images for lamp and button widgets. Lookups compare only the key string, so renaming
 * a key makes that string no longer resolve. Group names are top-level constants shared by the
 * entries, [GROUPS] and [inGroup].
 */
package com.cynonex.modbusclient

import androidx.annotation.DrawableRes

/**
 * The library of raster images available to a bit widget, looked up by [key].
 */
enum class BitImage(
    val key: String,
    val label: String,
    val group: String,
    /** Base image. */
    @param:DrawableRes val drawableRes: Int,
    /** Symbol drawn over the base image, or 0 for none. */
    @param:DrawableRes val glyphRes: Int = 0,
) {
    // ---- Lamps and indicators ----
    LAMP_ROUND("lamp_round", "Round lamp", GROUP_LAMPS, R.drawable.bit_img_lamp_round),
    LAMP_SQUARE("lamp_square", "Square lamp", GROUP_LAMPS, R.drawable.bit_img_lamp_square),
    LAMP_DOME("lamp_dome", "Dome light", GROUP_LAMPS, R.drawable.bit_img_lamp_dome),
    LAMP_BEACON("lamp_beacon", "Beacon", GROUP_LAMPS, R.drawable.bit_img_lamp_beacon),
    LAMP_RING("lamp_ring", "Ring", GROUP_LAMPS, R.drawable.bit_img_lamp_ring),
    LAMP_BAR("lamp_bar", "LED bar", GROUP_LAMPS, R.drawable.bit_img_lamp_bar),

    // ---- Glossy push buttons ----
    GLOSSY_ROUND("glossy_round", "Glossy round", GROUP_GLOSSY, R.drawable.bit_img_glossy_round),
    GLOSSY_DOME("glossy_dome", "Glossy sphere", GROUP_GLOSSY, R.drawable.bit_img_glossy_dome),
    GLOSSY_SQUARE("glossy_square", "Glossy square", GROUP_GLOSSY, R.drawable.bit_img_glossy_square),
    GLOSSY_LENS("glossy_lens", "Signal lens", GROUP_GLOSSY, R.drawable.bit_img_glossy_lens),
    GLOSSY_LENS_DARK("glossy_lens_dark", "Signal lens, dark bezel", GROUP_GLOSSY,
        R.drawable.bit_img_glossy_lens_dark),
    GLOSSY_RING("glossy_ring", "Glossy ring", GROUP_GLOSSY, R.drawable.bit_img_glossy_ring),

    /**
     * Power and Stop share the plain glossy round base and differ only by glyph. The label "Power"
     * is also used by POWER in the alarm group, so labels are not unique and only the key tells
     * the two apart.
     */
    GLOSSY_POWER("glossy_power", "Power", GROUP_GLOSSY,
        R.drawable.bit_img_glossy_round, R.drawable.bit_glyph_power),
    GLOSSY_STOP("glossy_stop", "Stop", GROUP_GLOSSY,
        R.drawable.bit_img_glossy_round, R.drawable.bit_glyph_stop),
    /**
     * The four arrow entries share one arrow body drawable and differ only in the glyph overlay.
     */
    GLOSSY_UP("glossy_up", "Arrow up", GROUP_GLOSSY,
        R.drawable.bit_img_glossy_arrow_body, R.drawable.bit_glyph_arrow_up),
    GLOSSY_DOWN("glossy_down", "Arrow down", GROUP_GLOSSY,
        R.drawable.bit_img_glossy_arrow_body, R.drawable.bit_glyph_arrow_down),
    GLOSSY_LEFT("glossy_left", "Arrow left", GROUP_GLOSSY,
        R.drawable.bit_img_glossy_arrow_body, R.drawable.bit_glyph_arrow_left),
    GLOSSY_RIGHT("glossy_right", "Arrow right", GROUP_GLOSSY,
        R.drawable.bit_img_glossy_arrow_body, R.drawable.bit_glyph_arrow_right),

    // ---- Switches ----
    BTN_PUSH("btn_push", "Push button", GROUP_SWITCHES, R.drawable.bit_img_btn_push),
    /**
     * A pressed or turned state is a separate entry with its own drawable and key. Nothing in this
     * enum links it to its released counterpart.
     */
    BTN_PUSH_PRESSED("btn_push_pressed", "Push button, pressed", GROUP_SWITCHES,
        R.drawable.bit_img_btn_push_pressed),
    BTN_ESTOP("btn_estop", "Emergency stop", GROUP_SWITCHES, R.drawable.bit_img_btn_estop),
    BTN_ESTOP_PRESSED("btn_estop_pressed", "Emergency stop, latched", GROUP_SWITCHES,
        R.drawable.bit_img_btn_estop_pressed),
    BTN_TOGGLE_LEFT("btn_toggle_left", "Toggle switch, left", GROUP_SWITCHES,
        R.drawable.bit_img_btn_toggle_left),
    BTN_TOGGLE_RIGHT("btn_toggle_right", "Toggle switch, right", GROUP_SWITCHES,
        R.drawable.bit_img_btn_toggle_right),
    /**
     * The key btn_toggle has no direction suffix, yet its label names the down position, unlike
     * the left, right and up keys beside it.
     */
    BTN_TOGGLE("btn_toggle", "Toggle switch, down", GROUP_SWITCHES,
        R.drawable.bit_img_btn_toggle),
    BTN_TOGGLE_UP("btn_toggle_up", "Toggle switch, up", GROUP_SWITCHES,
        R.drawable.bit_img_btn_toggle_up),
    /**
     * The unsuffixed rocker and selector keys are the left positions, while their right positions
     * carry a _right suffix.
     */
    BTN_ROCKER("btn_rocker", "Rocker, left", GROUP_SWITCHES, R.drawable.bit_img_btn_rocker),
    BTN_ROCKER_RIGHT("btn_rocker_right", "Rocker, right", GROUP_SWITCHES,
        R.drawable.bit_img_btn_rocker_right),
    BTN_SELECTOR("btn_selector", "Selector, left", GROUP_SWITCHES,
        R.drawable.bit_img_btn_selector),
    BTN_SELECTOR_RIGHT("btn_selector_right", "Selector, right", GROUP_SWITCHES,
        R.drawable.bit_img_btn_selector_right),
    BTN_ROTARY("btn_rotary", "Rotary switch", GROUP_SWITCHES, R.drawable.bit_img_btn_rotary),
    BTN_ROTARY_LEFT("btn_rotary_left", "Rotary, left", GROUP_SWITCHES,
        R.drawable.bit_img_btn_rotary_left),
    BTN_ROTARY_RIGHT("btn_rotary_right", "Rotary, right", GROUP_SWITCHES,
        R.drawable.bit_img_btn_rotary_right),
    BTN_KEY("btn_key", "Key switch", GROUP_SWITCHES, R.drawable.bit_img_btn_key),
    BTN_KEY_TURNED("btn_key_turned", "Key switch, turned", GROUP_SWITCHES,
        R.drawable.bit_img_btn_key_turned),

    // ---- Valves ----
    VALVE_GATE("valve_gate", "Gate valve", GROUP_VALVES, R.drawable.bit_img_valve_gate),
    VALVE_BALL("valve_ball", "Ball valve", GROUP_VALVES, R.drawable.bit_img_valve_ball),
    VALVE_BUTTERFLY("valve_butterfly", "Butterfly valve", GROUP_VALVES,
        R.drawable.bit_img_valve_butterfly),
    VALVE_SOLENOID("valve_solenoid", "Solenoid valve", GROUP_VALVES,
        R.drawable.bit_img_valve_solenoid),
    VALVE_GATE_SHUT("valve_gate_shut", "Gate valve, shut", GROUP_VALVES,
        R.drawable.bit_img_valve_gate_shut),
    VALVE_CHECK("valve_check", "Check valve", GROUP_VALVES, R.drawable.bit_img_valve_check),

    // ---- Rotating machinery ----
    MOTOR("motor", "Motor", GROUP_ROTATING, R.drawable.bit_img_motor),
    PUMP("pump", "Pump", GROUP_ROTATING, R.drawable.bit_img_pump),
    FAN("fan", "Fan", GROUP_ROTATING, R.drawable.bit_img_fan),
    COMPRESSOR("compressor", "Compressor", GROUP_ROTATING, R.drawable.bit_img_compressor),
    CONVEYOR("conveyor", "Conveyor", GROUP_ROTATING, R.drawable.bit_img_conveyor),

    // ---- Process ----
    TANK("tank", "Tank", GROUP_PROCESS, R.drawable.bit_img_tank),
    LEVEL("level", "Level switch", GROUP_PROCESS, R.drawable.bit_img_level),
    FLOW("flow", "Flow meter", GROUP_PROCESS, R.drawable.bit_img_flow),
    GAUGE("gauge", "Pressure gauge", GROUP_PROCESS, R.drawable.bit_img_gauge),
    HEATER("heater", "Heater", GROUP_PROCESS, R.drawable.bit_img_heater),
    THERMOMETER("thermometer", "Thermometer", GROUP_PROCESS, R.drawable.bit_img_thermometer),

    // ---- Alarm and power ----
    BELL("bell", "Alarm bell", GROUP_SAFETY, R.drawable.bit_img_bell),
    SIREN("siren", "Siren", GROUP_SAFETY, R.drawable.bit_img_siren),
    WARNING("warning", "Warning", GROUP_SAFETY, R.drawable.bit_img_warning),
    RELAY("relay", "Relay", GROUP_SAFETY, R.drawable.bit_img_relay),
    /**
     * The semicolon ends the entry list and must come before the companion object.
     */
    POWER("power", "Power", GROUP_SAFETY, R.drawable.bit_img_power);

    companion object {
        /**
         * Order in which groups are offered. It puts glossy buttons before indicators, which
         * differs from declaration order. Iterating this list with inGroup reaches an entry only
         * if its group appears here.
         */
        val GROUPS: List<String> = listOf(
            GROUP_GLOSSY, GROUP_LAMPS, GROUP_SWITCHES, GROUP_VALVES, GROUP_ROTATING,
            GROUP_PROCESS, GROUP_SAFETY)

        /** Default image for lamp widgets. */
        val DEFAULT_LAMP: BitImage = GLOSSY_LENS

        /** Default image for button-style widgets. */
        val DEFAULT_BUTTON: BitImage = GLOSSY_ROUND

        /**
         * Scans entries in declaration order and returns the first exact, case-sensitive key
         * match. For example, "pump" gives PUMP, while "Pump", an unknown key or null matches
         * nothing and returns the fallback. With no fallback passed that is GLOSSY_LENS. All shown
         * keys are distinct, so "first" never chooses between duplicates.
         */
        fun fromKeyOrDefault(key: String?, fallback: BitImage = DEFAULT_LAMP): BitImage =
            entries.firstOrNull { it.key == key } ?: fallback

        /**
         * Keeps declaration order inside the group. Any name that is not one of the group
         * constants, including a differently cased one, yields an empty list.
         */
        fun inGroup(group: String): List<BitImage> = entries.filter { it.group == group }
    }
}

/**
 * Each group string is both the text shown for the group and the value inGroup compares against.
 * Editing the text changes both.
 */
const val GROUP_LAMPS = "Indicators"

const val GROUP_GLOSSY = "Glossy buttons"

const val GROUP_SWITCHES = "Switches"

const val GROUP_VALVES = "Valves"

const val GROUP_ROTATING = "Rotating"

const val GROUP_PROCESS = "Process"

/**
 * The text "Alarm and power" differs from the constant's name. Callers should pass the constant
 * rather than a literal.
 */
const val GROUP_SAFETY = "Alarm and power"
