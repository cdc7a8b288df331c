/*
 * Lists the actions a menu row can trigger; the enum carries no data or behavior of its own.
 */
package com.cynonex.modbusclient.ui

/** What a menu row does. */
enum class MenuEntry {
    SAVE, SAVE_AS, EXPORT, GLOBAL_SETTING, SERVERS, LOCK_DESIGN, DESIGN_LOCK, LOCK_NOW, UNLOCK_DESIGN,
    SERVER_ADDRESS, SITE_PHONES, WIDGETS, TRAFFIC, PHONE_BOOK, MESSAGES, BIT_PREVIEW, UNDO, REDO, EXIT
}
