package com.cynonex.modbusclient

/**
 * Result of checking the Global Settings. [Invalid] names the field at fault
 * so the user can find it again.
 */
sealed interface SettingsValidation {
    data class Valid(val settings: GlobalSettings) : SettingsValidation
    /**
     * Each result names a single field, so only one problem is reported at a time.
     */
    data class Invalid(val field: Field, val message: String) : SettingsValidation

    /** The setting that [Invalid] refers to. */
    enum class Field { GRID_SIZE, MAX_GAP, DELAY, TIMEOUT }
}
