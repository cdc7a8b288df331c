package com.cynonex.modbusclient.project

import com.cynonex.modbusclient.Alarm
import com.cynonex.modbusclient.GlobalSettings
import com.cynonex.modbusclient.MessageEntry
import com.cynonex.modbusclient.PhoneEntry
import com.cynonex.modbusclient.ProjectImage
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.logic.InputSource
import com.cynonex.modbusclient.logic.LogicInput

/**
 * A saved project: a named set of [pages] of widgets, each widget pointing at a [NetworkServer]
 * by id, plus the project-wide [alarms], [phoneBook], [messages] and [images]. A page is either a
 * monitoring page or a rule page ([Page.isRule]); rule pages run in their execution order.
 */
data class Project(
    val id: String,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    /** Servers available to widgets; the first one is the fallback for unknown server ids. */
    val servers: List<NetworkServer>,
    val pages: List<Page>,
    val settings: GlobalSettings = GlobalSettings(),
    val alarms: List<Alarm> = emptyList(),
    val phoneBook: List<PhoneEntry> = emptyList(),
    val messages: List<MessageEntry> = emptyList(),
    val images: List<ProjectImage> = emptyList(),
    /** Set while this project's design is locked, or null while it is editable. */
    val designLock: DesignLock? = null,
    /** The brand this project carries, or null when it carries none. */
    val carriedBrand: String? = null,
    val imported: Boolean = false,
    val brandLeftOut: Boolean = false,
) {
    /** Whether this design is read-only. */
    val isDesignLocked: Boolean get() = designLock != null

    /** Whether this project holds a brand: either a carried one or the flag that it was left out. */
    val holdsBrand: Boolean get() = carriedBrand != null || brandLeftOut

    /** One-line "host:port · N pages · M widgets" summary, with the rule tail. */
    val summary: String get() = summary(true)

    /** The summary with an optional appended "N rules" tail. */
    fun summary(withRules: Boolean): String {
        // The endpoint comes from the first non-emulator server; with none, the summary reads
        // "emulator only".
        val first = servers.firstOrNull { !it.isEmulator }
        val endpoint = first?.let { "${it.host}:${it.port}" } ?: "emulator only"
        val ruleTail = if (withRules && rulePageCount != 0) {
            if (rulePageCount == 1) " \u00b7 1 rule" else " \u00b7 $rulePageCount rules"
        } else ""
        // Pages in the summary are monitoring pages only, while the widget count includes widgets
        // on rule pages.
        val pageCount = monitoringPages.size
        return "$endpoint \u00b7 ${if (pageCount == 1) "1 page" else "$pageCount pages"} \u00b7 " +
            "${if (widgetCount == 1) "1 widget" else "$widgetCount widgets"}$ruleTail"
    }

    /** Monitoring pages, in declaration order. */
    val monitoringPages: List<Page> get() = pages.filter { !it.isRule }

    /** Rule pages, sorted by execution order. */
    val rulePages: List<Page> get() = pages.filter { it.isRule }.sortedBy { it.rule.executionOrder }

    val rulePageCount: Int get() = pages.count { it.isRule }

    val widgetCount: Int get() = pages.sumOf { it.widgets.size }

    /** True when every widget either can't reach a gateway or is pointed at the emulator. */
    fun isEmulatorOnly(): Boolean = pages.all { page ->
        page.widgets.all { widget ->
            !widget.kind.canReachGateway || serverFor(widget)?.isEmulator == true
        }
    }

    /** The project's emulator server, or null when it has none. */
    val emulator: NetworkServer? get() = servers.firstOrNull { it.isEmulator }

    /**
     * With duplicate page ids, the first match wins.
     */
    fun page(id: String): Page? = pages.firstOrNull { it.id == id }

    fun server(id: String): NetworkServer? = servers.firstOrNull { it.id == id }

    /** One image by id; an empty id matches nothing. */
    fun image(id: String): ProjectImage? = if (id.isEmpty()) null else images.firstOrNull { it.id == id }

    /** The widget's server, falling back to the first server so dangling ids still resolve. */
    fun serverFor(widget: WidgetConfig): NetworkServer? =
        server(widget.serverId) ?: servers.firstOrNull()

    companion object {
        /** File extension for saved projects. */
        const val FILE_EXTENSION = "tikaproj"

        /** File extension for exported projects. */
        const val EXPORT_EXTENSION = "json"

        /** Maximum length of a project name. */
        const val MAX_NAME_LENGTH = 60

        /** Fresh project: default + emulator servers and a single default page. */
        fun empty(id: String, name: String, now: Long): Project = Project(
            id = id,
            name = name,
            createdAt = now,
            updatedAt = now,
            servers = listOf(NetworkServer.default(), NetworkServer.emulator()),
            pages = listOf(Page.default()),
        )

        /**
         * User-managed [servers] extended with the single emulator server: user entries keep their
         * order (minus any emulator rows), or become the default server when none are left,
         * followed by the one emulator entry — the first existing one, so it keeps its id.
         */
        fun normalised(servers: List<NetworkServer>): List<NetworkServer> {
            // Emulator rows are dropped here and re-added once below, and every user server ends
            // up with memory unit 0.
            val user = servers.filter { !it.isEmulator }.map { server ->
                // User servers never keep a memory unit.
                if (server.memoryUnit != 0) server.copy(memoryUnit = 0) else server
            }.ifEmpty { listOf(NetworkServer.default()) }
            // Only the first emulator survives, so its id stays stable; any further emulator rows
            // are discarded.
            val emulator = servers.firstOrNull { it.isEmulator } ?: NetworkServer.emulator()
            // The emulator is always the last entry.
            return user + emulator
        }

        /**
         * Page-list invariants: the project always has at least one monitoring page, rule pages
         * are numbered 1..n by their execution order (ties kept in list order), and block ids are
         * unique across the project.
         */
        fun normalisedPages(pages: List<Page>): List<Page> = uniqueBlockIds(orderedPages(pages))

        private fun orderedPages(pages: List<Page>): List<Page> {
            // A project of only rule pages gets a "Main" page in front. Its id is "page1", then
            // "page1-main", "page1-main-main", and so on until one is free.
            val withScreen = if (pages.any { !it.isRule }) pages else {
                val taken = pages.map { it.id }.toSet()
                val id = generateSequence("page1") { "$it-main" }.first { it !in taken }
                listOf(Page(id = id, name = "Main")) + pages
            }
            // Rule pages are ranked by execution order and then by list position, and renumbered
            // from 1. For example, orders 5, 2, 5 become 2, 1, 3.
            val order = withScreen.withIndex()
                .filter { (_, page) -> page.isRule }
                .sortedWith(compareBy<IndexedValue<Page>>({ it.value.rule.executionOrder }, { it.index }))
                .mapIndexed { rank, (_, page) -> page.id to rank + 1 }
                .toMap()
            // Monitoring pages have no entry in order, so they pass through unchanged. Rule pages
            // are copied only when their number moves.
            return withScreen.map { page ->
                val executionOrder = order[page.id]
                if (executionOrder == null || page.rule.executionOrder == executionOrder) page
                else page.copy(rule = page.rule.copy(executionOrder = executionOrder))
            }
        }

        /**
         * Makes block ids unique across the project: the first occurrence keeps its id; later
         * duplicates and empty ids get a fresh, project-unique id, and inputs that pointed at a
         * re-numbered id are re-pointed to it.
         */
        private fun uniqueBlockIds(pages: List<Page>): List<Page> {
            val used = HashSet<String>()
            return pages.map { page ->
                if (!page.isRule) page else {
                    val remap = HashMap<String, String>()
                    val claimed = HashSet<String>()
                    var changed = false
                    val blocks = page.rule.blocks.map { block ->
                        val id = block.id
                        // Empty ids never enter used, so every empty id is renamed. A non-empty id
                        // keeps its name only on its first occurrence across all pages, because
                        // used is shared between pages.
                        val keeps = id.isNotEmpty() && used.add(id)
                        if (keeps) { claimed.add(id); return@map block }
                        val stem = id.ifEmpty { "b" }
                        // Candidates are tried as "stem-2", "stem-3", …, so a second "x" becomes
                        // "x-2", or "x-3" when "x-2" is taken.
                        val fresh = generateSequence(2) { it + 1 }.map { "$stem-$it" }
                            .first { it !in used }
                        // Reserving the fresh id stops a later block, on this page or another,
                        // from drawing the same one.
                        used.add(fresh)
                        // Re-point inputs only when no block of this page already kept the id.
                        if (id.isNotEmpty() && claimed.add(id)) remap[id] = fresh
                        changed = true
                        block.copy(id = fresh)
                    }
                    // Pages with no renamed block are returned as they are; otherwise only blocks
                    // with an input or condition pointing at a remapped id are copied.
                    if (!changed) page else page.copy(rule = page.rule.copy(
                        blocks = blocks.map { block ->
                            val condition = block.math.condition
                            if (block.inputs.none { it.followsBlock(remap) } &&
                                !condition.followsBlock(remap)) block else block.copy(
                                inputs = block.inputs.map { it.relink(remap) },
                                math = block.math.copy(condition = condition.relink(remap)),
                            )
                        },
                    ))
                }
            }
        }

        private fun LogicInput.followsBlock(
            remap: Map<String, String>,
        ) = source == InputSource.BLOCK && blockId in remap

        private fun LogicInput.relink(
            remap: Map<String, String>,
        ) = if (!followsBlock(remap)) this else copy(blockId = remap.getValue(blockId))

    }
}
