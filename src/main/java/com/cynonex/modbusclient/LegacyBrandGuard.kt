package com.cynonex.modbusclient

import java.io.File

/**
 * Forgetting the brand guard record kept in the branding directory.
 *
 * The staged half is removed first, then the live record.
 *
 * Idempotent: a second call finds nothing and returns false.
 */
object LegacyBrandGuard {

    const val FILE = "guard.json"

    /** Beside [FILE]; the staged copy of the record. */
    const val STAGED = "guard.json.tmp"

    /** Deletes the record; true when there was one and it was deleted. */
    fun forget(brandingDir: File): Boolean {
        // Whether the staged copy is deleted has no bearing on the result; only the live record
        // decides it.
        File(brandingDir, STAGED).takeIf { it.isFile }?.delete()
        // False when there is no record, or when the delete fails.
        return File(brandingDir, FILE).let { it.isFile && it.delete() }
    }
}
