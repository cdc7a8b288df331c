package com.cynonex.modbusclient.project

import android.content.Context
import java.io.File

/**
 * Where the project files and exports live, and the remembered last project.
 */
object ProjectStorage {

    /**
     * Changing this name or the key below loses the remembered last project.
     */
    private const val PREFS = "modbus_launcher"
    private const val KEY_LAST_PROJECT = "last_project_id"

    // Directory names inside the app's own private storage.
    private const val DIR_PROJECTS = "projects"
    private const val DIR_EXPORTS = "exports"

    /** Where the saved projects live, in app-private storage. */
    fun repository(context: Context): ProjectRepository =
        ProjectRepository(File(context.filesDir, DIR_PROJECTS))

    /** Where exports are written, in the app's cache; created if missing. */
    fun exportDir(context: Context): File =
        File(context.cacheDir, DIR_EXPORTS).apply { mkdirs() }

    /** The id of the last remembered project, if any. */
    fun lastProjectId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST_PROJECT, null)

    /**
     * A null id removes the entry. apply() writes in the background, so a read right after still
     * sees the new value in this process.
     */
    fun rememberLastProject(context: Context, id: String?) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST_PROJECT, id).apply()
}
