/*
 * Turns a Project into JSON file text and back. Encoding builds one JSONObject from per-part
 * encoders. It then either pretty-prints that object or, when there is a design lock, hands the
 * compact text to ProjectSeal inside an outer object that holds just the schema and the sealed
 * part. Decoding runs outer() (or a raw-byte scan) to read the schema, then unsealed() to open and
 * check any seal, then decodeProject(), which fills defaults and legacy fallbacks for missing
 * keys. The schema stamped on encode follows from what the project needs, and decode passes it
 * down to choose the older widget colour rules.
 */
package com.cynonex.modbusclient.project

import com.cynonex.modbusclient.ActionTrigger
import com.cynonex.modbusclient.Alarm
import com.cynonex.modbusclient.Axis
import com.cynonex.modbusclient.BitBehaviour
import com.cynonex.modbusclient.BitImage
import com.cynonex.modbusclient.BrandFile
import com.cynonex.modbusclient.ChartSeries
import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.EmulatorMotion
import com.cynonex.modbusclient.EmulatorVariable
import com.cynonex.modbusclient.FontStyle
import com.cynonex.modbusclient.GlobalSettings
import com.cynonex.modbusclient.ImageFit
import com.cynonex.modbusclient.LegacyWidgetColor
import com.cynonex.modbusclient.ListItem
import com.cynonex.modbusclient.NotifyAction
import com.cynonex.modbusclient.Palette
import com.cynonex.modbusclient.PictureImport
import com.cynonex.modbusclient.ProjectImage
import com.cynonex.modbusclient.ProjectImages
import com.cynonex.modbusclient.ReadFunction
import com.cynonex.modbusclient.ReadGrouping
import com.cynonex.modbusclient.ScreenOrientation
import com.cynonex.modbusclient.SharedReads
import com.cynonex.modbusclient.SliderWrite
import com.cynonex.modbusclient.TextAlign
import com.cynonex.modbusclient.TrendPeriod
import com.cynonex.modbusclient.TrendUnit
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetFont
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.WriteFunction
import com.cynonex.modbusclient.logic.LogicCodec
import com.cynonex.modbusclient.logic.LogicTargets

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Converts a [Project] to and from its JSON file form. A project with a design lock is written
 *  as a sealed file; missing keys decode to defaults, so files saved by earlier versions still open. */
object ProjectCodec {

    /** The newest file format this build reads and writes. */
    const val SCHEMA_VERSION = 26

    /** Schemas stamped on a project without a design lock, by what its pages and servers need. */
    const val SCHEMA_WITH_ACTION_LISTS = 24
    /**
     * The lowest stamp schemaOf can pick, used when no page, server or lock needs anything newer.
     */
    const val SCHEMA_WITHOUT_ACTION_LISTS = 23
    /**
     * Ranks above action lists in schemaOf, so a project that needs both stateful blocks and
     * action lists is stamped 25.
     */
    const val SCHEMA_WITH_STATEFUL_BLOCKS = 25

    /** The schema a file for [project] is stamped with: 26 with a design lock, 25 when a page rule
     *  needs state or mode or an emulator uses its own memory unit, 24 when a page needs action
     *  lists, 23 otherwise. */
    fun schemaOf(project: Project): Int = schemaOf(project, bitTagsOf(project))

    /**
     * The branches are tried in order, so the highest needed schema wins. A design lock gives 26
     * whatever the pages hold; otherwise stateful rules or an emulator memory unit give 25 before
     * action lists are checked. isBit is a parameter so that encodeProject can build the tag
     * lookup once and share it with encodePage.
     */
    private fun schemaOf(project: Project, isBit: (String) -> Boolean?): Int = when {
        project.designLock != null -> SCHEMA_VERSION
        needsSchema25(project) -> SCHEMA_WITH_STATEFUL_BLOCKS
        // isBit lets LogicCodec tell which tag ids are bits when it decides whether a rule needs
        // action lists.
        project.pages.any { LogicCodec.needsActionLists(it.rule, isBit) } -> SCHEMA_WITH_ACTION_LISTS
        else -> SCHEMA_WITHOUT_ACTION_LISTS
    }

    /** Whether a page rule needs state or mode, or an emulator uses a memory unit of its own. */
    private fun needsSchema25(project: Project): Boolean =
        project.pages.any { LogicCodec.needsStateOrMode(it.rule) } ||
            project.servers.any { it.isEmulator && it.memoryUnit != 0 }

    /** Tells for a tag id whether it is a bit (true), numeric (false) or neither or unknown (null). */
    private fun bitTagsOf(project: Project): (String) -> Boolean? {
        // Tags are gathered once; the returned lambda captures this map, so each later lookup is
        // only a map read.
        val tags = LogicTargets.tagsOf(project)
        // A tag that is both bit and numeric counts as a bit, because isBit is tested first; an id
        // missing from the map gives null.
        return { id -> tags[id]?.let { if (it.isBit) true else if (it.isNumeric) false else null } }
    }

    /** Pretty-printed JSON, or a sealed wrapper around the compact form when the project has a
     *  design lock. */
    fun encode(project: Project): String {
        // Two-space indentation for the plain file; the sealed branch below uses the compact form
        // instead.
        if (project.designLock == null) return encodeProject(project).toString(2)
        // The prefix and suffix handed to ProjectSeal spell {"schema":N,"sealed": and }, the same
        // literals sealedAsWritten checks when the bytes are read back. N is 26 here, since
        // schemaOf returns SCHEMA_VERSION whenever designLock is non-null.
        return ProjectSeal.sealedText("{\"$KEY_SCHEMA\":${schemaOf(project)},\"$KEY_SEALED\":", "}") {
            // Kotlin's toByteArray encodes as UTF-8, and the byte path decodes opened content with
            // String(bytes), also UTF-8.
            compact(project).toByteArray()
        }
    }

    /** The project as compact JSON, the text a sealed file wraps. */
    internal fun compact(project: Project): String = encodeProject(project).toString()

    private fun encodeProject(project: Project): JSONObject {
        val isBit = bitTagsOf(project)
        return JSONObject().apply {
            // The schema goes into the root as well, so a sealed file carries the same number
            // inside and outside the seal, which unsealed() checks.
            put(KEY_SCHEMA, schemaOf(project, isBit))
            // id and name are read back with getString, so a file without them fails to open; the
            // timestamps fall back to 0 when missing.
            put("id", project.id)
            put("name", project.name)
            put("createdAt", project.createdAt)
            put("updatedAt", project.updatedAt)
            put("settings", encodeSettings(project.settings))
            put("servers", JSONArray().apply { project.servers.forEach { put(encodeServer(it)) } })
            put("pages", JSONArray().apply { project.pages.forEach { put(encodePage(it, isBit)) } })
            put("alarms", JSONArray().apply { project.alarms.forEach { put(encodeAlarm(it)) } })
            put("phoneBook", JSONArray().apply { project.phoneBook.forEach { put(encodePhone(it)) } })
            put("messages", JSONArray().apply { project.messages.forEach { put(encodeMessage(it)) } })
            // Only the images the pages still reference.
            put("images", JSONArray().apply {
                ProjectImages.referenced(project.images, project.pages).forEach { put(encodeImage(it)) }
            })
            // The lock is stored inside the root, so in a sealed file it lies within the sealed
            // content, where decode requires it to be.
            project.designLock?.let { put(KEY_DESIGN_LOCK, DesignLockCodec.encode(it)) }
            // An unsealed file carries the brand as a JSON object where it parses as one.
            project.carriedBrand?.let { put("brand", if (project.designLock == null) brandAtRoot(it) else it) }
            // Written only when true; decodeProject reads a missing key as false, so the two
            // shapes mean the same.
            if (project.imported) put(KEY_IMPORTED, true)
        }
    }

    /** The brand as a JSON object where it parses as one, else as the text it came in. */
    private fun brandAtRoot(brand: String): Any =
        BrandFile.parseRoot(brand) ?: brand

    /** Reads a project from its file text. Anything unopenable is a [ProjectFormatException]. */
    @Throws(ProjectFormatException::class)
    fun decode(json: String, withImages: Boolean = true): Project = try {
        // Parsing and the schema check happen in outer(). A schema newer than SCHEMA_VERSION
        // throws ProjectFormatException directly, which the JSONException handler below does not
        // catch.
        val outer = outer(json)
        // For a plain file this passes the root through; for a sealed one it opens the seal and
        // checks the inner JSON.
        val unsealed = unsealed(outer)
        // A sealed file must decode to a project with a design lock.
        decodeProject(unsealed.root, unsealed.schema, withImages).also {
            // Rejects a sealed wrapper around a project without a lock, which would otherwise open
            // as an unlocked project.
            if (unsealed.sealed && it.designLock == null)
                throw ProjectFormatException("This project file is damaged or was changed outside the app")
        }
    } catch (e: JSONException) {
        // Any org.json parse or type error raised while reading, including a missing required key
        // such as id or name, ends up with this message.
        throw ProjectFormatException("Not a valid project file", e)
    }

    /** The same, from the file's bytes: a sealed file in the shape [encode] writes is recognised
     *  without parsing the whole file as text. */
    @Throws(ProjectFormatException::class)
    fun decodeFrom(withImages: Boolean = true, file: () -> ByteArray): Project = try {
        // The bytes are fetched lazily through file(), and firstLook calls it once and reuses the
        // array for both the byte scan and the text parse.
        val outer = outer(file)
        val unsealed = unsealed(outer)
        // The byte path applies the same rule as decode: a sealed file must yield a design lock.
        decodeProject(unsealed.root, unsealed.schema, withImages).also {
            if (unsealed.sealed && it.designLock == null)
                throw ProjectFormatException("This project file is damaged or was changed outside the app")
        }
    } catch (e: JSONException) {
        throw ProjectFormatException("Not a valid project file", e)
    }

    private fun read(withImages: Boolean, outer: () -> Outer): Project {
        return try {
            val o = outer()
            val unsealed = unsealed(o)
            decodeProject(unsealed.root, unsealed.schema, withImages).also {
                if (unsealed.sealed && it.designLock == null)
                    throw ProjectFormatException("This project file is damaged or was changed outside the app")
            }
        } catch (e: JSONException) {
            throw ProjectFormatException("Not a valid project file", e)
        }
    }

    /** The file's schema; fails on a format newer than this build understands. */
    private fun schemaIn(root: JSONObject): Int {
        // A file with no schema key reads as 0. The range checks in decodeWidget and
        // legacyBodyColor test 1..8 and 1..6, so 0 falls outside them.
        val schema = root.optInt(KEY_SCHEMA, 0)
        // Example: a file stamped 27 fails here, while 26 and anything lower pass.
        if (schema > SCHEMA_VERSION) throw ProjectFormatException(
            "This project was made with a newer version of the app (format $schema)"
        )
        return schema
    }

    /**
     * The whole text is parsed as JSON first, and then the schema is checked before anything else
     * is read.
     */
    private fun outer(text: String): Outer {
        val root = JSONObject(text)
        val schema = schemaIn(root)
        // With no sealed key the root is a plain project. Otherwise the sealed value must be a
        // JSON object, and ProjectSeal.shut turns it into the form that unsealed() opens. A
        // string, number or null under sealed fails here.
        return if (!root.has(KEY_SEALED)) Outer(schema, root, null)
        else Outer(schema, null, ProjectSeal.shut(root.optJSONObject(KEY_SEALED)
            ?: throw ProjectFormatException("This project file is damaged or was changed outside the app")))
    }

    /** The byte form of [outer]: the sealed shape is tried first (see [firstLook]). */
    private fun outer(file: () -> ByteArray): Outer {
        // The byte scan comes first; only when it declines are the bytes turned into text and
        // passed to the text form of outer.
        val first = firstLook(file)
        first.sealed?.let { return it }
        // text is non-null whenever sealed is null, because firstLook sets exactly one of the two.
        return outer(checkNotNull(first.text))
    }

    /** A sealed file in exactly the shape [encode] writes, or else the file as UTF-8 text. */
    private fun firstLook(file: () -> ByteArray): FirstLook {
        // The only call to file() on this path.
        val bytes = file()
        sealedAsWritten(bytes)?.let { return FirstLook(it, null) }
        // Kotlin's String(ByteArray) decodes as UTF-8.
        return FirstLook(null, String(bytes))
    }

    /**
     * Holds either the recognised sealed Outer or the file's text, never both.
     */
    private class FirstLook(val sealed: Outer?, val text: String?)

    /**
     * Matches the bytes against the layout encode writes without building a string: the literal
     * prefix {"schema":, one to four digits, the ,"sealed": key, and a closing brace as the last
     * byte. Any mismatch returns null, which leaves the full JSON parser to decide; this also
     * covers files with whitespace or a different key order.
     */
    private fun sealedAsWritten(file: ByteArray): Outer? {
        var i = 0
        /**
         * Compares literal s byte by byte at the cursor and advances i only on a full match, so a
         * failed try leaves i unchanged.
         */
        fun at(s: String): Boolean {
            if (i + s.length > file.size) return false
            // Each character's code is compared as a single byte, which only matches for ASCII
            // literals such as the ones passed in here.
            repeat(s.length) { if (file[i + it] != s[it].code.toByte()) return false }
            i += s.length
            return true
        }
        /**
         * This prefix spells out the value of KEY_SCHEMA by hand.
         */
        if (!at("{\"schema\":")) return null
        var schema = 0
        /**
         * digits marks where the number starts, so i - digits counts the digits read so far.
         */
        val digits = i
        /**
         * At most four digits are read, so the value stays below 10000 and cannot overflow.
         * Example: the bytes '2' and '6' give 2*10 + 6 = 26.
         */
        while (i < file.size && i - digits < 4 && file[i] in DIGIT_0..DIGIT_9) {
            schema = schema * 10 + (file[i] - DIGIT_0)
            i++
        }
        // No digits, a leading zero or a schema newer than this build: left to the full parser.
        if (i == digits || file[digits] == DIGIT_0 || schema > SCHEMA_VERSION) return null
        /**
         * After the key there must be at least one byte before the final brace, and the last byte
         * must be }. The sealed body is then the bytes from i up to, but not including, that
         * brace.
         */
        if (!at(",\"$KEY_SEALED\":") || file.size - 1 <= i || file[file.size - 1] != '}'.code.toByte()) return null
        /**
         * A null from shutAsWritten makes this scan return null, so the same bytes go on to the
         * text parser.
         */
        val shut = ProjectSeal.shutAsWritten(file, i, file.size - 1) ?: return null
        /**
         * root stays null; the content is parsed only when unsealed() opens the seal.
         */
        return Outer(schema, null, shut)
    }

    /**
     * Byte values of the ASCII digits, for comparing raw file bytes without decoding them.
     */
    private const val DIGIT_0 = '0'.code.toByte()
    private const val DIGIT_9 = '9'.code.toByte()

    /** The outer schema and either the plain root or the still-sealed content. */
    private class Outer(val schema: Int, val root: JSONObject?, val seal: ProjectSeal.Shut?)
    /**
     * sealed records whether the root came out of a seal; decode and decodeFrom use it to insist
     * on a design lock.
     */
    private class Unsealed(val root: JSONObject, val schema: Int, val sealed: Boolean)

    /**
     * outer() builds an Outer with either a root or a seal. With no seal the root is present,
     * because the text form sets it in that case.
     */
    private fun unsealed(outer: Outer): Unsealed {
        val seal = outer.seal ?: return Unsealed(checkNotNull(outer.root), outer.schema, false)
        val inner = try {
            // The opened bytes are decoded and parsed here. A parse failure is reported as damage
            // rather than as an invalid file, since the outer JSON was already well formed.
            JSONObject(String(ProjectSeal.open(seal)))
        } catch (e: JSONException) {
            throw ProjectFormatException("This project file is damaged or was changed outside the app", e)
        }
        // The sealed content must carry the outer schema and must not hold another seal.
        if (schemaIn(inner) != outer.schema || inner.has(KEY_SEALED))
            throw ProjectFormatException("This project file is damaged or was changed outside the app")
        // The outer schema is kept; after the check above it equals the inner one.
        return Unsealed(inner, outer.schema, true)
    }

    /** The design lock, or null when the file has none. */
    private fun decodeDesignLock(root: JSONObject): DesignLock? {
        // A missing key and an explicit JSON null both mean no lock; any other value that is not
        // an object is treated as damage below.
        if (!root.has(KEY_DESIGN_LOCK) || root.isNull(KEY_DESIGN_LOCK)) return null
        return DesignLockCodec.decode(
            root.optJSONObject(KEY_DESIGN_LOCK) ?: throw ProjectFormatException(
                "This project file is damaged or was changed outside the app"))
    }

    /** The carried brand as text, whether it was stored as an object or a string. */
    private fun decodeCarriedBrand(root: JSONObject): String? =
        if (holdsBrand(root)) root[KEY_BRAND].toString() else null

    /**
     * A JSON null counts as no brand, both for loading it and for brandLeftOut.
     */
    private fun holdsBrand(root: JSONObject) = root.has(KEY_BRAND) && !root.isNull(KEY_BRAND)

    /**
     * With withImages false, images and brand text are skipped, and brandLeftOut records whether
     * the file held a brand that was not read.
     */
    private fun decodeProject(root: JSONObject, schema: Int, withImages: Boolean): Project {
        // The servers array is used when present. A file with neither servers nor network fails
        // with a JSONException and is reported as an invalid file.
        val servers = if (root.has("servers")) {
            val a = root.getJSONArray("servers")
            (0 until a.length()).map { decodeServer(a.getJSONObject(it)) }
        } else {
            // Older files held a single gateway under "network".
            listOf(decodeLegacyServer(root.getJSONObject("network")))
        }
        // Servers are normalised before pages are decoded, because the legacy widget path takes
        // first() of this normalised list as its default gateway.
        val normalisedServers = Project.normalised(servers)
        // When both keys are present, pages takes precedence over widgets; a file with neither
        // fails as an invalid file.
        val pages = if (root.has("pages")) {
            val a = root.getJSONArray("pages")
            (0 until a.length()).map { decodePage(a.getJSONObject(it), schema) }
        } else {
            // Pre-pages, one screen: put everything on a single "Main" page.
            val a = root.getJSONArray("widgets")
            // Legacy widgets get the first normalised server's id as their fallback serverId; a
            // widget that has its own serverId keeps it.
            val widgets = (0 until a.length()).map {
                decodeWidget(a.getJSONObject(it), schema, normalisedServers.first().id)
            }
            // Migrated files always get this fixed page id and name, and their widgets are
            // restacked by layOutLegacy.
            listOf(Page(id = "page1", name = "Main", widgets = layOutLegacy(widgets)))
        }
        // Normalisation runs on the list built by either path.
        val normalisedPages = Project.normalisedPages(pages)
        // For a sealed file this reads from the opened inner object, which is where encodeProject
        // put the lock.
        val designLock = decodeDesignLock(root)
        return Project(
            id = root.getString("id"),
            name = root.getString("name"),
            createdAt = root.optLong("createdAt", 0L),
            updatedAt = root.optLong("updatedAt", 0L),
            servers = normalisedServers,
            pages = normalisedPages,
            settings = decodeSettings(root.optJSONObject("settings")),
            alarms = root.optJSONArray("alarms")?.let { a ->
                (0 until a.length()).map { decodeAlarm(a.getJSONObject(it)) }
            } ?: emptyList(),
            phoneBook = root.optJSONArray("phoneBook")?.let { a ->
                (0 until a.length()).mapNotNull { decodePhone(a.getJSONObject(it)) }
            } ?: emptyList(),
            messages = root.optJSONArray("messages")?.let { a ->
                (0 until a.length()).mapNotNull { decodeMessage(a.getJSONObject(it)) }
            } ?: emptyList(),
            images = root.optJSONArray("images")?.takeIf { withImages }?.let { a ->
                (0 until a.length())
                    .mapNotNull { decodeImage(a.getJSONObject(it)) }
                    // Keep the first image for each id.
                    .distinctBy { it.id }
            } ?: emptyList(),
            designLock = designLock,
            carriedBrand = if (withImages) decodeCarriedBrand(root) else null,
            imported = root.optBoolean(KEY_IMPORTED, false),
            brandLeftOut = !withImages && holdsBrand(root),
        )
    }

    /** A fired alarm's sound; off by default. */
    private fun encodeSound(s: com.cynonex.modbusclient.SoundAction) = JSONObject().apply {
        put("enabled", s.enabled)
        put("effect", s.effect.key)
        put("volumePercent", s.volumePercent)
        put("untilAcknowledged", s.untilAcknowledged)
    }

    /**
     * Each field falls back when the object or the key is missing: off, the AlarmSound default, 80
     * percent, and repeat until acknowledged. The volume is clamped to 10..100, so a stored 5
     * becomes 10 and 250 becomes 100.
     */
    private fun decodeSound(o: JSONObject?) = com.cynonex.modbusclient.SoundAction(
        enabled = o?.optBoolean("enabled", false) ?: false,
        effect = com.cynonex.modbusclient.AlarmSound.fromKeyOrDefault(o?.optString("effect")),
        volumePercent = (o?.optInt("volumePercent", 80) ?: 80).coerceIn(10, 100),
        untilAcknowledged = o?.optBoolean("untilAcknowledged", true) ?: true,
    )

    private fun encodeSms(s: com.cynonex.modbusclient.SmsAction) = JSONObject().apply {
        put("enabled", s.enabled)
        put("firstPhoneId", s.firstPhoneId)
        put("secondPhoneId", s.secondPhoneId)
        put("messageId", s.messageId)
        put("minGapMinutes", s.minGapMinutes)
    }

    /**
     * Missing SMS settings decode to disabled, empty ids and a 10-minute gap. The gap is kept
     * within 1..1440 minutes, so 0 becomes 1 and 5000 becomes 1440.
     */
    private fun decodeSms(o: JSONObject?) = com.cynonex.modbusclient.SmsAction(
        enabled = o?.optBoolean("enabled", false) ?: false,
        firstPhoneId = o?.optString("firstPhoneId") ?: "",
        secondPhoneId = o?.optString("secondPhoneId") ?: "",
        messageId = o?.optString("messageId") ?: "",
        minGapMinutes = (o?.optInt("minGapMinutes", 10) ?: 10).coerceIn(1, 1440),
    )

    private fun encodePhone(e: com.cynonex.modbusclient.PhoneEntry) = JSONObject().apply {
        put("id", e.id); put("name", e.name); put("number", e.number)
    }

    private fun decodePhone(o: JSONObject): com.cynonex.modbusclient.PhoneEntry? {
        // An entry with an empty or missing id is dropped by the mapNotNull in decodeProject; the
        // return inside ifEmpty leaves the whole function.
        val id = o.optString("id").ifEmpty { return null }
        return com.cynonex.modbusclient.PhoneEntry(id, o.optString("name"), o.optString("number"))
    }

    private fun encodeMessage(m: com.cynonex.modbusclient.MessageEntry) = JSONObject().apply {
        put("id", m.id); put("title", m.title); put("text", m.text)
    }

    private fun decodeMessage(o: JSONObject): com.cynonex.modbusclient.MessageEntry? {
        // Same rule as for phone entries: a message without an id is dropped.
        val id = o.optString("id").ifEmpty { return null }
        return com.cynonex.modbusclient.MessageEntry(id, o.optString("title"), o.optString("text"))
    }

    /**
     * Enums with a name are stored by name and those with a key by key, matching the
     * fromNameOrDefault and fromKeyOrDefault lookups in decodeAlarm.
     */
    private fun encodeAlarm(a: Alarm) = JSONObject().apply {
        put("id", a.id)
        put("name", a.name)
        put("tagName", a.tagName)
        put("enabled", a.enabled)
        put("serverId", a.serverId)
        put("unitId", a.unitId)
        put("readFunction", a.readFunction.name)
        put("registerAddress", a.registerAddress)
        put("dataType", a.dataType.name)
        put("bitIndex", a.bitIndex)
        put("decimals", a.decimals)
        put("scaleFactor", a.scaleFactor)
        put("offset", a.offset)
        put("useHigh", a.useHigh)
        put("highLimit", a.highLimit)
        put("useLow", a.useLow)
        put("lowLimit", a.lowLimit)
        put("bitTrigger", a.bitTrigger)
        put("watch", a.watch.key)
        put("commsGraceSeconds", a.commsGraceSeconds)
        put("message", a.message)
        put("action", encodeAction(a.action))
        // Only the enabled flag of the notify action is written, and only that flag is read back.
        put("notify", JSONObject().apply { put("enabled", a.notify.enabled) })
        put("sound", encodeSound(a.sound))
        put("sms", encodeSms(a.sms))
    }

    /**
     * Missing fields fall back to: enabled, unit 1, a high limit of 100 that is in use, a low
     * limit of 0 that is off, scale 1, offset 0, and 5 seconds of communications grace.
     */
    private fun decodeAlarm(a: JSONObject): Alarm {
        // An alarm without an id gets one made from the record's hash code.
        val id = a.optString("id").ifEmpty { "a${a.hashCode()}" }
        return Alarm(
            id = id,
            name = a.optString("name"),
            tagName = a.optString("tagName"),
            enabled = a.optBoolean("enabled", true),
            serverId = a.optString("serverId"),
            unitId = a.optInt("unitId", 1),
            readFunction = ReadFunction.fromNameOrDefault(a.optString("readFunction")),
            registerAddress = a.optInt("registerAddress", 0),
            dataType = DataType.fromNameOrDefault(a.optString("dataType")),
            bitIndex = a.optInt("bitIndex", 0),
            decimals = a.optInt("decimals", 0),
            scaleFactor = a.optDouble("scaleFactor", 1.0),
            offset = a.optDouble("offset", 0.0),
            watch = com.cynonex.modbusclient.AlarmWatch.fromKeyOrDefault(a.optString("watch")),
            commsGraceSeconds = a.optInt("commsGraceSeconds", 5),
            useHigh = a.optBoolean("useHigh", true),
            highLimit = a.optDouble("highLimit", 100.0),
            useLow = a.optBoolean("useLow", false),
            lowLimit = a.optDouble("lowLimit", 0.0),
            bitTrigger = a.optBoolean("bitTrigger", true),
            message = a.optString("message"),
            action = decodeAction(a.optJSONObject("action")),
            notify = NotifyAction(enabled = a.optJSONObject("notify")?.optBoolean("enabled", false) ?: false),
            sound = decodeSound(a.optJSONObject("sound")),
            sms = decodeSms(a.optJSONObject("sms")),
        )
    }

    /**
     * The same shape serves both the alarm action and the widget action, and decodeAction reads
     * both.
     */
    private fun encodeAction(a: com.cynonex.modbusclient.WriteAction) = JSONObject().apply {
        put("enabled", a.enabled)
        put("serverId", a.serverId)
        put("unitId", a.unitId)
        put("address", a.address)
        put("dataType", a.dataType.name)
        put("bitIndex", a.bitIndex)
        put("value", a.value)
        put("trigger", a.trigger.key)
    }

    /** A missing write action decodes to the disabled default. */
    private fun decodeAction(o: JSONObject?): com.cynonex.modbusclient.WriteAction {
        if (o == null) return com.cynonex.modbusclient.WriteAction()
        // When the object exists, each missing key has its own fallback: disabled, unit 1, address
        // 0, and an empty or missing value becomes "1".
        return com.cynonex.modbusclient.WriteAction(
            enabled = o.optBoolean("enabled", false),
            serverId = o.optString("serverId"),
            unitId = o.optInt("unitId", 1),
            address = o.optInt("address", 0),
            dataType = DataType.fromNameOrDefault(o.optString("dataType")),
            bitIndex = o.optInt("bitIndex", 0),
            value = o.optString("value").ifEmpty { "1" },
            trigger = ActionTrigger.fromKeyOrDefault(o.optString("trigger")),
        )
    }

    /**
     * Image bytes are stored as standard Base64 text under data, and the pixel sizes under the
     * keys width and height.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private fun encodeImage(i: ProjectImage) = JSONObject().apply {
        put("id", i.id)
        put("mimeType", i.mimeType)
        put("width", i.widthPx)
        put("height", i.heightPx)
        put("data", Base64.encode(i.bytes))
    }

    /** Null for a record without an id or usable image data - the rest of the project still opens. */
    @OptIn(ExperimentalEncodingApi::class)
    private fun decodeImage(i: JSONObject): ProjectImage? {
        // Records without an id are dropped; decodeProject's distinctBy then keeps only the first
        // record for each id.
        val id = i.optString("id").ifEmpty { return null }
        val bytes = try {
            // Malformed Base64 raises IllegalArgumentException, which drops only this image.
            Base64.decode(i.optString("data"))
        } catch (e: IllegalArgumentException) {
            return null
        }
        // A missing data key decodes to an empty array and is dropped the same way.
        if (bytes.isEmpty()) return null
        // A missing MIME type is taken from the image bytes.
        val mime = i.optString("mimeType").ifEmpty { PictureImport.formatOf(bytes)?.mimeType ?: "" }
        // Negative stored sizes are raised to 0; the MIME type may still be empty when the bytes
        // match no known format.
        return ProjectImage(
            id = id,
            mimeType = mime,
            bytes = bytes,
            widthPx = i.optInt("width", 0).coerceAtLeast(0),
            heightPx = i.optInt("height", 0).coerceAtLeast(0),
        )
    }

    private fun encodeSettings(s: GlobalSettings) = JSONObject().apply {
        put("orientation", s.orientation.key)
        put("fullScreen", s.fullScreen)
        put("showGrid", s.showGrid)
        put("snapToGrid", s.snapToGrid)
        put("gridSizeDp", s.gridSizeDp)
        put("groupReads", s.groupReads)
        put("shareIdenticalReads", s.shareIdenticalReads)
        put("maxRegisterGap", s.maxRegisterGap)
        put("requestDelayMs", s.requestDelayMs)
        put("responseTimeoutMs", s.responseTimeoutMs)
    }

    /**
     * A missing settings object gives the defaults outright. A present one falls back field by
     * field to those same defaults and then clamps: grid 4..100 dp, register gap 0..120, delay
     * 0..5000 ms, timeout 100..10000 ms. Example: a stored timeout of 50 becomes 100.
     */
    private fun decodeSettings(o: JSONObject?): GlobalSettings {
        if (o == null) return GlobalSettings()
        val d = GlobalSettings()
        return GlobalSettings(
            orientation = ScreenOrientation.fromKeyOrDefault(o.optString("orientation")),
            fullScreen = o.optBoolean("fullScreen", d.fullScreen),
            showGrid = o.optBoolean("showGrid", d.showGrid),
            snapToGrid = o.optBoolean("snapToGrid", d.snapToGrid),
            gridSizeDp = o.optInt("gridSizeDp", d.gridSizeDp).coerceIn(4, 100),
            groupReads = o.optBoolean("groupReads", d.groupReads),
            shareIdenticalReads = o.optBoolean("shareIdenticalReads", d.shareIdenticalReads),
            maxRegisterGap = o.optInt("maxRegisterGap", d.maxRegisterGap).coerceIn(0, 120),
            requestDelayMs = o.optLong("requestDelayMs", d.requestDelayMs).coerceIn(0, 5000),
            responseTimeoutMs = o.optInt("responseTimeoutMs", d.responseTimeoutMs).coerceIn(100, 10000),
        )
    }

    /**
     * memoryUnit is written for every server, but decodeMemoryUnit keeps it only for the emulator.
     */
    private fun encodeServer(s: NetworkServer) = JSONObject().apply {
        put("id", s.id)
        put("name", s.name)
        put("host", s.host)
        put("port", s.port)
        put("pollIntervalMs", s.pollIntervalMs)
        put("readGrouping", s.readGrouping.key)
        put("sharedReads", s.sharedReads.key)
        put("variables", JSONArray().apply { s.variables.forEach { put(encodeVariable(it)) } })
        put("memoryUnit", s.memoryUnit)
    }

    private fun decodeServer(o: JSONObject): NetworkServer {
        // id is required; a server record without one fails as an invalid file.
        val id = o.getString("id")
        // The emulator is recognised only by this literal id.
        val isEmulator = id == "emulator"
        // A missing name, host, port or poll interval falls back to Gateway 1, a fixed default
        // host, port 502 and 100 ms. The poll interval is clamped to 20..10000 ms.
        return NetworkServer(
            id = id,
            name = o.optString("name").ifEmpty { "Gateway 1" },
            host = o.optString("host").ifEmpty { "192.168.10.1" },
            port = o.optInt("port", 502),
            pollIntervalMs = o.optLong("pollIntervalMs", 100L).coerceIn(20, 10_000),
            readGrouping = ReadGrouping.fromKeyOrDefault(o.optString("readGrouping")),
            sharedReads = SharedReads.fromKeyOrDefault(o.optString("sharedReads")),
            variables = o.optJSONArray("variables")?.let { a ->
                (0 until a.length()).map { decodeVariable(a.getJSONObject(it)) }
            } ?: emptyList(),
            memoryUnit = decodeMemoryUnit(o, isEmulator),
        )
    }

    /** Only the emulator keeps a memory unit; anything outside 1..247 reads as 0. */
    private fun decodeMemoryUnit(o: JSONObject, emulator: Boolean): Int {
        // Any other server reads 0, even if the file holds a value.
        if (!emulator) return 0
        // Example: 0, 248 or -3 all read as 0, while 17 stays 17.
        return o.optInt("memoryUnit", 0).takeIf { it in 1..247 } ?: 0
    }

    private fun encodeVariable(v: EmulatorVariable) = JSONObject().apply {
        put("name", v.name)
        put("unitId", v.unitId)
        put("dataType", v.dataType.name)
        put("address", v.address)
        put("bitIndex", v.bitIndex)
        put("textLengthRegisters", v.textLengthRegisters)
        put("initialValue", v.initialValue)
        put("motion", v.motion.key)
        put("motionMin", v.motionMin)
        put("motionMax", v.motionMax)
        put("motionPeriodMs", v.motionPeriodMs)
    }

    /**
     * Every numeric field is clamped: unit 1..247, address 0..65535, bit 0..15, text length 1..123
     * registers, motion period 100..600000 ms. Example: address 70000 becomes 65535 and bit 20
     * becomes 15.
     */
    private fun decodeVariable(o: JSONObject) = EmulatorVariable(
        name = o.optString("name").ifEmpty { "Variable" },
        unitId = o.optInt("unitId", 1).coerceIn(1, 247),
        dataType = DataType.fromNameOrDefault(o.optString("dataType")),
        address = o.optInt("address", 0).coerceIn(0, 65535),
        bitIndex = o.optInt("bitIndex", 0).coerceIn(0, 15),
        textLengthRegisters = o.optInt("textLengthRegisters", 1).coerceIn(1, 123),
        initialValue = o.optString("initialValue", "0"),
        motion = EmulatorMotion.fromKeyOrDefault(o.optString("motion")),
        motionMin = finite(o.optDouble("motionMin", 0.0), 0.0),
        motionMax = finite(o.optDouble("motionMax", 100.0), 100.0),
        motionPeriodMs = o.optLong("motionPeriodMs", 4000L).coerceIn(100, 600_000),
    )

    /**
     * Replaces NaN and infinite values with the given fallback, so the motion range stays finite.
     */
    private fun finite(value: Double, fallback: Double): Double =
        if (value.isInfinite() || value.isNaN()) fallback else value

    /**
     * Builds the only server of a file that has no servers list. Its id is fixed to server1, the
     * same literal decodeWidget falls back to, and only host, port and poll interval are read from
     * the old object.
     */
    private fun decodeLegacyServer(o: JSONObject): NetworkServer {
        return NetworkServer(
            id = "server1",
            name = "Gateway 1",
            host = o.optString("host").ifEmpty { "192.168.10.1" },
            port = o.optInt("port", 502),
            pollIntervalMs = o.optLong("pollIntervalMs", 100L).coerceIn(20, 10_000),
        )
    }

    /**
     * The rule goes through LogicCodec with the isBit lookup shared from encodeProject; the
     * background is written as hex through Palette.
     */
    private fun encodePage(page: Page, isBit: (String) -> Boolean?) = JSONObject().apply {
        put("id", page.id)
        put("name", page.name)
        put("icon", page.icon.key)
        put("backgroundColor", Palette.toHex(page.backgroundColor))
        put("widgets", JSONArray().apply { page.widgets.forEach { put(encodeWidget(it)) } })
        put("kind", page.kind.key)
        put("rule", LogicCodec.encodeRule(page.rule, isBit))
    }

    /**
     * schema is passed down to every widget, where it selects the older needle and body colour
     * rules.
     */
    private fun decodePage(o: JSONObject, schema: Int): Page {
        // A page without a widgets key gets an empty array, so it decodes with no widgets.
        val widgets = o.optJSONArray("widgets") ?: JSONArray()
        return Page(
            id = o.getString("id"),
            name = o.optString("name").ifEmpty { "Main" },
            icon = PageIcon.fromKeyOrDefault(o.optString("icon")),
            backgroundColor = if (o.has("backgroundColor"))
                Palette.parse(o.optString("backgroundColor"), Palette.PAGE_BACKGROUND)
            else // Older pages named their background instead of storing a colour.
                LegacyPageBackground.resolve(o.optString("background")),
            widgets = (0 until widgets.length()).map { decodeWidget(widgets.getJSONObject(it), schema) },
            kind = PageKind.fromKeyOrDefault(o.optString("kind")),
            rule = LogicCodec.decodeRule(o.optJSONObject("rule")),
        )
    }

    /**
     * Every field is written whatever the kind, so decodeWidget can read back any key. Colours go
     * through Palette.toHex, and enums are written by name or key to match their decoders.
     */
    private fun encodeWidget(w: WidgetConfig) = JSONObject().apply {
        put("id", w.id)
        // Stored by enum name and read back with WidgetKind.fromNameOrDefault.
        put("kind", w.kind.name)
        put("tag", w.tag)
        put("name", w.name)
        put("enabled", w.enabled)
        // Position and size are stored under the short keys x, y, width and height, in dp.
        put("x", w.xDp)
        put("y", w.yDp)
        put("width", w.widthDp)
        put("height", w.heightDp)
        put("serverId", w.serverId)
        put("unitId", w.unitId)
        put("readFunction", w.readFunction.name)
        put("writeFunction", w.writeFunction.name)
        put("registerAddress", w.registerAddress)
        put("dataType", w.dataType.name)
        put("bitIndex", w.bitIndex)
        put("textLengthRegisters", w.textLengthRegisters)
        put("decimals", w.decimals)
        put("digits", w.digits)
        put("scaleFactor", w.scaleFactor)
        put("offset", w.offset)
        put("onText", w.onText)
        put("offText", w.offText)
        put("bitBehaviour", w.bitBehaviour.name)
        // Colours are stored as hex strings.
        put("stateTextPosition", w.stateTextPosition.key)
        put("onImage", w.onImage.key)
        put("offImage", w.offImage.key)
        put("onColor", Palette.toHex(w.onColor))
        put("offColor", Palette.toHex(w.offColor))
        put("text", w.text)
        put("targetPageId", w.targetPageId)
        put("imageId", w.imageId)
        put("imageFit", w.imageFit.key)
        put("backgroundColor", Palette.toHex(w.backgroundColor))
        put("textColor", Palette.toHex(w.textColor))
        put("borderWidth", w.borderWidthDp)
        put("borderColor", Palette.toHex(w.borderColor))
        put("font", w.font.key)
        put("fontSize", w.fontSizeSp)
        put("fontStyle", w.fontStyle.key)
        put("textAlign", w.textAlign.key)
        // Shape and gauge fields are written for every widget kind.
        put("shapeKind", w.shapeKind.key)
        put("shapeMode", w.shapeMode.key)
        put("shapeRotation", w.shapeRotation)
        put("scaleMin", w.scaleMin)
        put("scaleMax", w.scaleMax)
        put("normalLow", w.normalLow)
        put("normalHigh", w.normalHigh)
        put("scaleDivisions", w.scaleDivisions)
        put("zoneLowColor", Palette.toHex(w.zoneLowColor))
        put("zoneNormalColor", Palette.toHex(w.zoneNormalColor))
        put("zoneHighColor", Palette.toHex(w.zoneHighColor))
        put("bodyColor", Palette.toHex(w.bodyColor))
        put("needleColor", Palette.toHex(w.needleColor))
        put("gaugeStyle", w.gaugeStyle.key)
        put("axis", w.axis.key)
        put("sliderWrite", w.sliderWrite.key)
        put("scaleMode", w.scaleMode.key)
        // Chart settings, also written for every widget kind.
        put("showGrid", w.showGrid)
        put("gridColor", Palette.toHex(w.gridColor))
        // The period is split into an amount and a unit key; decode clamps the amount to 1..999
        // and falls back to the default unit.
        put("periodAmount", w.trendPeriod.amount)
        put("periodUnit", w.trendPeriod.unit.key)
        put("showLegend", w.showLegend)
        put("showValues", w.showValues)
        // Each series keeps its own gateway; decodeSeries fills an empty one from the widget's.
        put("series", JSONArray().apply { w.series.forEach { put(encodeSeries(it)) } })
        // List box items.
        put("items", JSONArray().apply { w.items.forEach { put(encodeItem(it)) } })
        // Same shape as an alarm's action, written and read by the same pair of functions.
        put("action", encodeAction(w.action))
    }

    private fun encodeItem(item: ListItem) = JSONObject().apply {
        put("label", item.label)
        put("value", item.value)
    }

    /**
     * A missing value reads as 0 and a missing label as empty.
     */
    private fun decodeItem(o: JSONObject) = ListItem(
        label = o.optString("label"),
        value = o.optInt("value", 0),
    )

    private fun encodeSeries(s: ChartSeries) = JSONObject().apply {
        put("id", s.id)
        put("label", s.label)
        put("serverId", s.serverId)
        put("unitId", s.unitId)
        put("readFunction", s.readFunction.name)
        put("registerAddress", s.registerAddress)
        put("dataType", s.dataType.name)
        put("bitIndex", s.bitIndex)
        put("decimals", s.decimals)
        put("scaleFactor", s.scaleFactor)
        put("offset", s.offset)
        put("color", Palette.toHex(s.color))
    }

    /** A series without a gateway of its own uses the widget's. */
    private fun decodeSeries(o: JSONObject, index: Int, defaultServerId: String) = ChartSeries(
        id = o.optString("id").ifEmpty { "s${index + 1}" },
        label = o.optString("label"),
        serverId = o.optString("serverId").ifEmpty { defaultServerId },
        unitId = o.optInt("unitId", 1),
        readFunction = ReadFunction.fromNameOrDefault(o.optString("readFunction")),
        registerAddress = o.optInt("registerAddress", 0),
        dataType = DataType.fromNameOrDefault(o.optString("dataType")),
        bitIndex = o.optInt("bitIndex", 0),
        decimals = o.optInt("decimals", 0),
        scaleFactor = o.optDouble("scaleFactor", 1.0),
        offset = o.optDouble("offset", 0.0),
        color = Palette.parse(o.optString("color"), Palette.seriesColor(index)),
    )

    /**
     * defaultServerId is given only on the legacy pre-pages path; page widgets pass null and fall
     * back to server1 when they have no serverId.
     */
    private fun decodeWidget(o: JSONObject, schema: Int, defaultServerId: String? = null): WidgetConfig {
        // id is required; it is passed twice to WidgetConfig.create and is also the last fallback
        // for the tag.
        val id = o.getString("id")
        val kind = WidgetKind.fromNameOrDefault(o.optString("kind"))
        // d is a kind-specific default config, used only as the source of fallbacks for the gauge,
        // scale and chart fields.
        val d = WidgetConfig.create(kind, id, id, 0, 0)
        // Bit entries fall back to the button image and every other kind to the lamp, for both the
        // on image and the off image.
        val defaultImage = if (kind == WidgetKind.BIT_ENTRY) BitImage.DEFAULT_BUTTON else BitImage.DEFAULT_LAMP
        // Colours written as "#..." are parsed as such; older files named a colour instead.
        val schema10Colors = o.optString("backgroundColor").startsWith("#")
        // Example: a backgroundColor of "#FF0000" is parsed as hex, while a value without # goes
        // through LegacyWidgetColor with a default chosen by kind.
        val backgroundColor = if (schema10Colors) Palette.parse(o.optString("backgroundColor"), Palette.WIDGET_FACE)
            else LegacyWidgetColor.resolve(o.optString("backgroundColor"), legacyDefaultBackground(kind))
        // Without a serverId the caller's default is used, else server1; this value is also the
        // fallback gateway for every chart series of the widget.
        val serverId = o.optString("serverId").ifEmpty { defaultServerId ?: "server1" }
        // The scheme is chosen by the background's prefix, not the text colour's own, so both
        // colours of a record are read under the same scheme.
        val textColor = if (schema10Colors) Palette.parse(o.optString("textColor"), Palette.WIDGET_TEXT)
            else LegacyWidgetColor.resolve(o.optString("textColor"), legacyDefaultText(kind))
        // The tag tries tag, then the older title, then the id. Example of the scale fallback: an
        // old record with decimals 2 and no scaleFactor gets 10^-2 = 0.01.
        return WidgetConfig(
            id = id,
            kind = kind,
            tag = o.optString("tag").ifEmpty { o.optString("title") }.ifEmpty { id },
            name = o.optString("name"),
            enabled = o.optBoolean("enabled", true),
            xDp = o.optInt("x", 0),
            yDp = o.optInt("y", 0),
            widthDp = o.optInt("width", kind.defaultWidthDp),
            heightDp = o.optInt("height", kind.defaultHeightDp),
            serverId = serverId,
            unitId = o.optInt("unitId", 1),
            readFunction = ReadFunction.fromNameOrDefault(o.optString("readFunction")),
            writeFunction = WriteFunction.fromNameOrDefault(o.optString("writeFunction")),
            registerAddress = o.optInt("registerAddress", 0),
            // Older projects called this registerType.
            dataType = DataType.fromNameOrDefault(o.optString("dataType").ifEmpty { o.optString("registerType") }),
            bitIndex = o.optInt("bitIndex", 0),
            textLengthRegisters = o.optInt("textLengthRegisters", 4),
            decimals = o.optInt("decimals", 0),
            digits = o.optInt("digits", 0),
            // Older projects had only decimals; the scale factor follows from them.
            scaleFactor = if (o.has("scaleFactor")) o.optDouble("scaleFactor", 1.0)
                else 10.0.pow(-o.optInt("decimals", 0).toDouble()),
            offset = o.optDouble("offset", 0.0),
            onText = o.optString("onText").ifEmpty { "ON" },
            offText = o.optString("offText").ifEmpty { "OFF" },
            bitBehaviour = BitBehaviour.fromNameOrDefault(o.optString("bitBehaviour")),
            stateTextPosition = com.cynonex.modbusclient.StateTextPosition.fromKeyOrDefault(o.optString("stateTextPosition")),
            onImage = BitImage.fromKeyOrDefault(o.optString("onImage"), defaultImage),
            offImage = BitImage.fromKeyOrDefault(o.optString("offImage"), defaultImage),
            onColor = Palette.parse(o.optString("onColor"), Palette.BIT_ON),
            offColor = Palette.parse(o.optString("offColor"), Palette.BIT_OFF),
            text = o.optString("text"),
            targetPageId = o.optString("targetPageId"),
            imageId = o.optString("imageId"),
            imageFit = ImageFit.fromKeyOrDefault(o.optString("imageFit")),
            backgroundColor = backgroundColor,
            textColor = textColor,
            borderWidthDp = o.optInt("borderWidth", legacyDefaultBorder(kind, backgroundColor)),
            borderColor = Palette.parse(o.optString("borderColor"), Palette.WIDGET_BORDER),
            font = WidgetFont.fromKeyOrDefault(o.optString("font")),
            fontSizeSp = o.optInt("fontSize", legacyDefaultFontSize(kind)),
            fontStyle = FontStyle.fromKeyOrDefault(
                o.optString("fontStyle").ifEmpty {
                    // Labels default to normal weight and every other kind to bold when fontStyle
                    // is missing.
                    if (kind == WidgetKind.LABEL) FontStyle.NORMAL.key else FontStyle.BOLD.key
                },
            ),
            textAlign = TextAlign.fromKeyOrDefault(o.optString("textAlign")),
            shapeKind = com.cynonex.modbusclient.ShapeKind.fromKeyOrDefault(o.optString("shapeKind")),
            shapeMode = com.cynonex.modbusclient.ShapeMode.fromKeyOrDefault(o.optString("shapeMode")),
            shapeRotation = o.optInt("shapeRotation", 0),
            scaleMin = o.optDouble("scaleMin", d.scaleMin),
            scaleMax = o.optDouble("scaleMax", d.scaleMax),
            normalLow = o.optDouble("normalLow", d.normalLow),
            normalHigh = o.optDouble("normalHigh", d.normalHigh),
            scaleDivisions = o.optInt("scaleDivisions", d.scaleDivisions).coerceIn(1, 20),
            zoneLowColor = Palette.parse(o.optString("zoneLowColor"), Palette.ZONE_LOW),
            zoneNormalColor = Palette.parse(o.optString("zoneNormalColor"), Palette.ZONE_NORMAL),
            zoneHighColor = Palette.parse(o.optString("zoneHighColor"), Palette.ZONE_HIGH),
            bodyColor = legacyBodyColor(o, schema, kind, d),
            // Projects before schema 9 draw the needle in the text colour.
            needleColor = Palette.parse(o.optString("needleColor"), if (schema in 1..8) textColor else d.needleColor),
            gaugeStyle = com.cynonex.modbusclient.GaugeStyle.fromKeyOrDefault(o.optString("gaugeStyle")),
            axis = Axis.fromKeyOrDefault(o.optString("axis")),
            sliderWrite = SliderWrite.fromKeyOrDefault(o.optString("sliderWrite")),
            scaleMode = com.cynonex.modbusclient.ScaleMode.fromKeyOrDefault(o.optString("scaleMode")),
            showGrid = o.optBoolean("showGrid", d.showGrid),
            gridColor = Palette.parse(o.optString("gridColor"), d.gridColor),
            trendPeriod = TrendPeriod(
                amount = o.optInt("periodAmount", d.trendPeriod.amount).coerceIn(1, 999),
                unit = TrendUnit.fromKeyOrDefault(o.optString("periodUnit").ifEmpty { d.trendPeriod.unit.key }),
            ),
            showLegend = o.optBoolean("showLegend", d.showLegend),
            showValues = o.optBoolean("showValues", d.showValues),
            series = o.optJSONArray("series")?.let { a ->
                (0 until a.length()).map { decodeSeries(a.getJSONObject(it), it, serverId) }
            } ?: emptyList(),
            items = o.optJSONArray("items")?.let { a ->
                (0 until a.length()).map { decodeItem(a.getJSONObject(it)) }
            } ?: emptyList(),
            action = decodeAction(o.optJSONObject("action")),
        )
    }

    /** Gauges saved before schema 7 take the default body colour. */
    private fun legacyBodyColor(o: JSONObject, schema: Int, kind: WidgetKind, defaults: WidgetConfig): Int =
        if (schema in 1..6 && kind == WidgetKind.GAUGE) defaults.bodyColor
        else Palette.parse(o.optString("bodyColor"), defaults.bodyColor)

    /** The legacy pre-pages project had no page list; stack its widgets one per row so a migrated
     *  project does not have them all at the same spot. */
    private fun layOutLegacy(widgets: List<WidgetConfig>): List<WidgetConfig> {
        // y starts at the margin and grows by each widget's height plus the gap. Example: heights
        // 40 and 60 give y 12, then 64, then 136 for the next widget.
        var y = LEGACY_MARGIN_DP
        return widgets.map { w ->
            val placed = w.copy(xDp = LEGACY_MARGIN_DP, yDp = y)
            // Each widget's own height is used, so a taller widget pushes the later ones further
            // down.
            y += w.heightDp + LEGACY_GAP_DP
            placed
        }
    }

    /** The font size a widget kind had before it gained one of its own. */
    private fun legacyDefaultFontSize(kind: WidgetKind): Int = when (kind) {
        // Labels and navigation buttons fall back to 16 sp, every other kind to 24 sp.
        WidgetKind.LABEL -> 16
        WidgetKind.NAV_BUTTON -> 16
        else -> 24
    }

    /**
     * Labels and bit widgets get colour value 0, fully transparent as ARGB; legacyDefaultBorder
     * treats a label with background 0 as borderless.
     */
    private fun legacyDefaultBackground(kind: WidgetKind): Int = when (kind) {
        WidgetKind.LABEL -> 0
        WidgetKind.NAV_BUTTON -> Palette.NAV_FACE
        WidgetKind.BIT_DISPLAY, WidgetKind.BIT_ENTRY -> 0
        else -> Palette.WIDGET_FACE
    }

    /**
     * Navigation buttons get their own text colour, and all other kinds get the widget text
     * colour.
     */
    private fun legacyDefaultText(kind: WidgetKind): Int =
        if (kind == WidgetKind.NAV_BUTTON) Palette.NAV_TEXT else Palette.WIDGET_TEXT

    /** Border width for a file without one: none for labels without a background and for bit
     *  widgets, 2 otherwise. */
    private fun legacyDefaultBorder(kind: WidgetKind, backgroundColor: Int): Int =
        if ((kind == WidgetKind.LABEL && backgroundColor == 0) || kind.isBitWidget) 0 else 2

    /**
     * The key of the schema number in both the plain root and the sealed wrapper; sealedAsWritten
     * spells out the same literal.
     */
    private const val KEY_SCHEMA = "schema"

    /**
     * Holds the carried brand, either as a JSON object or as a string; decodeCarriedBrand turns
     * both back into text.
     */
    private const val KEY_BRAND = "brand"

    private const val KEY_DESIGN_LOCK = "designLock"

    /**
     * Written only when the project is imported; decodeProject reads a missing key as false.
     */
    private const val KEY_IMPORTED = "imported"

    /**
     * The key of the sealed payload in the outer wrapper; unsealed() rejects inner content that
     * holds it again.
     */
    private const val KEY_SEALED = "sealed"

    // Margin and row gap for laying out the widgets of a pre-pages project.
    private const val LEGACY_MARGIN_DP = 12
    /**
     * Also the step between rows in layOutLegacy, added to each widget's height.
     */
    private const val LEGACY_GAP_DP = 12
}
