package com.cynonex.modbusclient

/** Storage for the brand override on this device. */
interface BrandingStore {
    /** All branding fields as a plain value. */
    fun read(): Branding

    /** Overwrite the branding fields. */
    fun write(branding: Branding)

    /** The stored logo bytes, or null when none has been stored. */
    fun logo(): ByteArray?

    /** Whether a logo is stored. */
    fun hasLogo(): Boolean

    /** Store the logo's raw bytes; null removes the stored logo. */
    fun writeLogo(png: ByteArray?)

    /** The sealed brand file, or null when none is stored. */
    fun sealed(): SealedBrand?

    /** Store a sealed brand file; null removes the stored one. */
    fun writeSealed(file: String?)

    /** Whether the launcher shortcut is due for an update. */
    fun shortcutDue(): Boolean

    /** Set whether the launcher shortcut is due for an update. */
    fun writeShortcutDue(due: Boolean)
}
