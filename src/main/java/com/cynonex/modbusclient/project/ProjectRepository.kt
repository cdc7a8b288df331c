package com.cynonex.modbusclient.project

import java.io.File
import java.util.UUID

/**
 * The projects of an app: one `.tikaproj` file each, inside the given
 * projects directory.
 *
 * Listing only rereads a file when its modification time or length has
 * changed.
 * Metadata is never cached beside the projects on disk. Lookup tries the file
 * named after the id first and falls back to the id inside each file.
 *
 * Every write goes to a temporary file first and is then renamed into place.
 *
 * Names are unique, ignoring case: creating and renaming reject a collision,
 * importing picks a free name.
 */
class ProjectRepository(
    private val projectsDir: File,
    private val timeSource: () -> Long = System::currentTimeMillis,
    private val idSource: () -> String = { UUID.randomUUID().toString() },
) {
    // <path, <mtime * 31 + length, project>>
    private val summaries = HashMap<String, Pair<Long, Project>>()

    init {
        projectsDir.mkdirs()
    }

    /**
     * Newest first. Broken files are skipped here; they surface only when
     * opened, where the reader can act on them.
     */
    fun list(): List<Project> = files().mapNotNull(::summaryOf).sortedByDescending { it.updatedAt}

    // listFiles gives null when the directory cannot be read; that counts as no projects.
    private fun files(): List<File> =
        projectsDir.listFiles { f -> f.isFile && f.extension == "tikaproj" }?.toList() ?: emptyList()

    // A cached summary is reused while the file's mtime and length stay the same;
    // otherwise the file is read again without its images.
    private fun summaryOf(f: File): Project? {
        // Mtime and length are folded into one key, so a changed length within the same mtime
        // still misses the cache; mtime 1000 and length 50 give 31050.
        val edit = (f.lastModified() * 31) + f.length()
        val cached = summaries[f.path]
        if (cached != null && cached.first == edit) return cached.second
        // Broken files are not cached, so they are reread on every listing.
        val project = read(f, readImages = false) ?: return null
        summaries[f.path] = edit to project
        return project
    }

    /** Null when the file is not a valid project. */
    private fun read(f: File, readImages: Boolean): Project? =
        try {
            ProjectCodec.decodeFrom(readImages) { f.readBytes() }
        } catch (e: Exception) {
            // Unreadable or invalid files are treated as absent.
            null
        }

    // This loads the full project with its images, scanning every file when the direct lookup
    // fails.
    fun exists(id: String): Boolean = load(id) != null

    /**
     * With its image records.
     * Tries the file named after the id first, then every project file.
     */
    fun load(id: String): Project? =
        (if (isFileId(id)) read(fileFor(id), readImages = true) else null)
            ?: files().firstNotNullOfOrNull { read(it, readImages = true)?.takeIf { p -> p.id == id} }

    @Throws(ProjectNameException::class)
    fun create(name: String): Project {
        val valid = validateName(name, existingId = null)
        val project = Project.empty(idSource(), valid, timeSource())
        writeFile(project)
        return project
    }

    fun save(project: Project): Project {
        // Every save stamps the current time, so list() order follows the last save.
        val withTime = project.copy(updatedAt = timeSource())
        writeFile(withTime)
        return withTime
    }

    // save() also sets updatedAt, so a rename moves the project to the top of list().
    @Throws(ProjectNameException::class)
    fun rename(project: Project, name: String): Project = save(project.copy(name = validateName(name, project.id)))

    fun delete(id: String): Boolean {
        if (!isFileId(id)) return false
        // The cache entry is dropped even if the delete then fails; the next listing rereads the
        // file.
        summaries.remove(fileFor(id).path)
        return fileFor(id).delete()
    }

    /** For the share sheet. */
    fun exportJson(project: Project): String = ProjectCodec.encode(project)

    /** Reads and validates an export. Name and id are not rewritten. */
    @Throws(ProjectFormatException::class)
    fun readExport(json: String): Project = ProjectCodec.decode(json)

    /** Convenience that combines [readExport] and [import]. */
    @Throws(ProjectFormatException::class)
    fun `import`(json: String): Project = `import`(readExport(json))

    /**
     * Receives a parsed project and writes it.
     *
     * A colliding id gets a fresh one: identity is the id and nothing else.
     * An id that does not name a file directly inside the projects directory
     * gets a fresh one as well.
     * A colliding name gets a fitting free name, and a blank name becomes
     * "Imported project".
     */
    fun `import`(incoming: Project): Project {
        val now = timeSource()
        // An import never overwrites an existing project: an id already present gets a fresh one
        // from idSource.
        val importing = incoming.copy(
            id = if (!isFileId(incoming.id) || fileFor(incoming.id).exists() || exists(incoming.id)) idSource() else incoming.id,
            name = uniqueName(incoming.name.ifBlank { "Imported project" }),
            updatedAt = now,
            imported = true,
        )
        writeFile(importing)
        return importing
    }

    /** Filesystem-safe, stable, and derived from the project name. */
    fun exportFileName(project: Project): String {
        // Example: "Pump A/B" becomes "Pump A_B.json"; a name of only spaces gives "project.json".
        val base = project.name.map { if (it.isLetterOrDigit() || it == '-' || it == '_' || it == ' ') it else '_' }
            .joinToString("").trim().ifEmpty { "project" }
        return "$base.json"
    }

    private fun fileFor(id: String): File = File(projectsDir, "$id.tikaproj")

    /** Whether [id] names a file directly inside [projectsDir]. */
    private fun isFileId(id: String): Boolean {
        val f = fileFor(id)
        // The name check rejects ids holding separators, and the parent check rejects any
        // resolving outside the directory.
        return f.name == "$id.tikaproj" && f.canonicalFile.parentFile == projectsDir.canonicalFile
    }

    /** Write to a temp file, then rename. */
    private fun writeFile(project: Project) {
        // Repeated here in case the directory was removed after construction.
        projectsDir.mkdirs()
        val target = fileFor(project.id)
        summaries.remove(target.path) // Because the length might change anyway.
        // The .tmp extension keeps files() from listing a half-written project.
        val tmp = File(projectsDir, "${project.id}.tmp")
        tmp.writeText(ProjectCodec.encode(project))
        if (target.exists()) {
            // Deleting first lets renameTo succeed where it would not replace an existing file.
            target.delete()
        }
        if (!tmp.renameTo(target)) {
            // The content must arrive under its final name in any case.
            target.writeText(tmp.readText())
            tmp.delete()
        }
    }

    @Throws(ProjectNameException::class)
    private fun validateName(name: String, existingId: String?): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) throw ProjectNameException("Project name is required")
        if (trimmed.length > 60) throw ProjectNameException("At most 60 characters")
        // Case is ignored, so "Pump" and "pump" collide; existingId excludes the project being
        // renamed.
        if (list().any { it.name.equals(trimmed, ignoreCase = true) && it.id != existingId }) {
            throw ProjectNameException("A project called \"$trimmed\" already exists")
        }
        return trimmed
    }

    /**
     * The name unchanged if it is free, otherwise with a ` (2)` suffix or
     * the next free number. The base name is cut to 60 characters, the limit
     * of [validateName].
     */
    private fun uniqueName(name: String): String {
        val taken = list().map { it.name.lowercase() }.toSet()
        val base = name.trim().take(60)
        if (base.lowercase() !in taken) return base
        // Numbering starts at 2, so the first copy of "Pump" becomes "Pump (2)"; the loop ends
        // because taken is finite.
        var n = 2
        while (true) {
            val candidate = "$base ($n)"
            if (candidate.lowercase() !in taken) return candidate
            n++
        }
    }

    companion object {
        const val EXPORT_BRAND_KEY = "brand"
    }
}
