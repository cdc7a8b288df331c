package com.cynonex.modbusclient.logic

import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.ReadFunction
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.WriteAction
import com.cynonex.modbusclient.WriteFunction
import com.cynonex.modbusclient.project.Project

/**
 * Builds the synthetic read/write targets of logic tags, and gathers the
 * project facts the compiler needs.
 *
 * Every tag T gets two synthetic widgets:
 *
 * 1. **read target** (id [readId]): DISPLAY, or BIT_DISPLAY for bit tags.
 *
 * 2. **write target** (id [writeId]): ENTRY, or BIT_ENTRY for bit tags,
 *    written by rules compiled from `[t] = expr`.
 */
object LogicTargets {
  /** Synthetic read target id for a tag. */
  fun readId(tagId: String) = "logic#$tagId"

  /** Synthetic write target id for a tag. */
  fun writeId(tagId: String) = "logic!$tagId!out"

  /** Read-target shape: a display copy of the tag, labelled "⚙ <tag>",
   *  reading input registers when the tag does and holding registers
   *  otherwise. */
  fun readTarget(tag: WidgetConfig): WidgetConfig {
    val kind = if (tag.dataType.isBit) WidgetKind.BIT_DISPLAY else WidgetKind.DISPLAY
    // Function code 4 is the Modbus read of input registers; every other code, including the coil
    // codes, reads holding registers.
    val fn = if (tag.effectiveReadFunctionCode == 4) ReadFunction.INPUT else ReadFunction.HOLDING
    return tag.copy(
      id = readId(tag.id),
      kind = kind,
      tag = "⚙ ${tag.tag}",
      readFunction = fn,
      action = WriteAction(),
    )
  }

  /** Write-target shape for a tag. Inherits the original tag's address +
   *  dataType; multi-register values are written with MULTIPLE. */
  fun writeTarget(tag: WidgetConfig): WidgetConfig {
    val fn = when {
      // This check comes first. A value spanning several registers must go out in one MULTIPLE
      // write, even when the tag is an ENTRY with its own write function.
      !tag.dataType.isBit && tag.dataType.registerCount > 1 -> WriteFunction.MULTIPLE
      // A single-register ENTRY tag keeps its configured function; every other kind falls back to
      // SINGLE.
      tag.kind == WidgetKind.ENTRY -> tag.writeFunction
      else -> WriteFunction.SINGLE
    }
    val kind = if (tag.dataType.isBit) WidgetKind.BIT_ENTRY else WidgetKind.ENTRY
    return tag.copy(
      id = writeId(tag.id),
      kind = kind,
      tag = "⚙ ${tag.tag} ← rule",
      writeFunction = fn,
      action = WriteAction(),
    )
  }

  /** Writes made outside the logic rules: writable widgets, widget actions
   *  and enabled alarm actions. */
  fun alsoWrittenByWidgets(project: Project): OtherWrites {
    val defaultServerId = project.servers.firstOrNull()?.id ?: ""
    val widgets = buildList {
      for (page in project.pages) for (w in page.widgets) {
        // A writable widget is itself a write to its register; display
        // widgets are reads and are excluded.
        if (w.kind.isWritable && w.dataType != DataType.NONE) {
          add(widgetWritePoint(defaultServerId, project, w))
        }
        // The widget's own write action.
        val tap = w.action
        if (tap.enabled) {
          // The action targets the widget's server, or the first project server when the widget
          // names none.
          val sid = w.serverId.ifEmpty { defaultServerId }
          add(widgetWritePoint(defaultServerId, project, tap.asTarget(w.id, w.tag, sid)))
        }
      }
    }
    // An alarm counts only when both the alarm and its action are enabled.
    val alarms = project.alarms.asSequence()
      .filter { it.enabled && it.action.enabled }
      .map { it.action.asTarget(it.id, it.name, it.serverId.ifEmpty { defaultServerId }) }
      .map { widgetWritePoint(defaultServerId, project, it) }
      .toList()
    return OtherWrites(widgets, alarms)
  }

  private fun widgetWritePoint(
    defaultServerId: String,
    project: Project,
    widget: WidgetConfig,
  ): LogicPoint {
    // The resolved server id is null when no server is found for the widget.
    return LogicPoint.ofCommand(widget, defaultServerId, project.serverFor(widget)?.id)
  }

  /** Project tags by id for the compiler, first occurrence wins. */
  fun tagsOf(project: Project): Map<String, LogicTag> {
    val out = LinkedHashMap<String, LogicTag>()
    val defaultServerId = project.servers.firstOrNull()?.id ?: ""
    for (page in project.pages) {
      for (w in page.widgets) {
        // A widget id repeated on a later page keeps the tag built from its first page.
        if (w.id in out) continue
        val srv = project.serverFor(w)
        // Only an emulator server has a memory unit.
        val unit = srv?.takeIf { it.isEmulator }?.memoryUnit ?: 0
        // An unresolved server sets neither flag: it has no memory unit to coalesce on and is not
        // a real Modbus slave. Coalescing also needs a nonzero unit equal to the widget's unitId.
        val rawModbusServer = srv != null && !srv.isEmulator
        out[w.id] = LogicTag.of(
          w,
          pageName = page.name,
          fallbackServerId = defaultServerId,
          internal = unit != 0 && w.unitId == unit,
          onGateway = rawModbusServer,
          gatewayId = srv?.id,
        )
      }
    }
    return out
  }

  /** Rule pages as compiler sources, in project order. */
  fun rulesOf(project: Project): List<RuleSource> =
    project.rulePages.map { RuleSource(it.id, it.name, it.rule) }

  /** The side-query context the compiler validates callbacks against. */
  fun contextOf(project: Project): LogicContext = LogicContext(
    monitoringPages = project.monitoringPages.map { it.id }.toSet(),
    phones = project.phoneBook.map { it.id }.toSet(),
    messages = project.messages.map { it.id }.toSet(),
    gateways = project.servers.associate { it.id to it.name },
  )

  /** Gather and compile. */
  fun compile(project: Project): LogicBuild {
    val c = LogicCompiler(tagsOf(project), alsoWrittenByWidgets(project), context = contextOf(project))
    return c.compile(rulesOf(project))
  }

}
