package com.cynonex.modbusclient

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynonex.modbusclient.log.PacketDirection
import com.cynonex.modbusclient.log.PacketLog
import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.CompiledEvent
import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.LogicBuild
import com.cynonex.modbusclient.logic.LogicLive
import com.cynonex.modbusclient.logic.LogicPoint
import com.cynonex.modbusclient.logic.LogicRegisters
import com.cynonex.modbusclient.logic.LogicRuntime
import com.cynonex.modbusclient.logic.LogicSamples
import com.cynonex.modbusclient.logic.LogicTag
import com.cynonex.modbusclient.logic.LogicTargets
import com.cynonex.modbusclient.logic.LogicWrite
import com.cynonex.modbusclient.logic.RuleContent
import com.cynonex.modbusclient.logic.TvmQuality
import com.cynonex.modbusclient.logic.TvmSample
import com.cynonex.modbusclient.modbus.EmulatorGateway
import com.cynonex.modbusclient.project.DesignLock
import com.cynonex.modbusclient.project.DesignLockResult
import com.cynonex.modbusclient.project.LockAllowance
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.PageVisibility
import com.cynonex.modbusclient.project.Project
import com.cynonex.modbusclient.project.ProjectNameException
import com.cynonex.modbusclient.project.ProjectStorage
import java.io.IOException
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The single view-model holding the open project: its editing, its run, and the
 * alarms and rules that run with it.
 *
 * A refused command is both returned to the caller and noted on the panel.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /** Persists projects. */
    private val repository = ProjectStorage.repository(application)

    /**
     * The engine is given the view-model's scope, so work it launches there ends when the
     * view-model is cleared.
     */
    private val engine = PollingEngine(
        viewModelScope,
        Dispatchers.IO,
        monotonic = PanelClockElapsed(PanelClock),
    )

    /** The built-in Modbus server that emulator mode talks to. */
    private val emulator = EmulatorGateway()

    val state: StateFlow<EngineState> = engine.state

    /** Every frame the engine exchanges, plus notes — backs the packet log. */
    val packetLog: PacketLog get() = engine.packetLog

    // --- project ------------------------------------------------------------

    /** Null only before the first project is opened. */
    private val _project = MutableStateFlow<Project?>(null)
    val project: StateFlow<Project?> = _project.asStateFlow()

    internal val _currentPageId = MutableStateFlow("")
    val currentPageId: StateFlow<String> = _currentPageId.asStateFlow()

    // --- selection (widget ids on the current page) ---------------------------

    private val _selection = MutableStateFlow<Set<String>>(emptySet())
    val selection: StateFlow<Set<String>> = _selection.asStateFlow()

    /** Unsaved design changes exist. */
    private val _dirty = MutableStateFlow(false)
    val dirty: StateFlow<Boolean> = _dirty.asStateFlow()

    /**
     * Editing is enabled: the design lock was opened this session. Runtime
     * writes are never gated by this.
     */
    private val _sessionUnlocked = MutableStateFlow(false)
    val sessionUnlocked: StateFlow<Boolean> = _sessionUnlocked.asStateFlow()

    /** Editing is enabled for the current project right now. */
    val designAllowed: Boolean
        get() = _project.value?.let { DesignGate.designAllowed(it, _sessionUnlocked.value) } ?: true

    /**
     * Persisted changes may be written. The lock test reads the *saved*
     * baseline, falling back to the open design when there is none.
     */
    val mayBeSaved: Boolean
        get() = _project.value?.let {
            DesignGate.maySave(baseline ?: it, it, _sessionUnlocked.value)
        } ?: false

    /**
     * The recovery key of a design lock just made this session, to be shown
     * once. Null once shown; never persisted.
     */
    private val _recoveryKey = MutableStateFlow<String?>(null)
    val recoveryKeyToShow: StateFlow<String?> = _recoveryKey.asStateFlow()

    /**
     * Once cleared, the key cannot be shown again.
     */
    fun recoveryKeyShown() {
        _recoveryKey.value = null
    }

    // --- undo / redo ----------------------------------------------------------

    /** The design as of the last open or save. */
    private var baseline: Project? = null

    private val history = EditHistory()

    private val _historyDepth = MutableStateFlow(0 to 0)

    /** (undo depth, redo depth) — backs the buttons' enabled state. */
    val historyDepth: StateFlow<Pair<Int, Int>> = _historyDepth.asStateFlow()

    /**
     * Undo and redo also need editing allowed, whatever the history holds.
     */
    val canUndo: Boolean get() = designAllowed && history.undoDepth > 0
    val canRedo: Boolean get() = designAllowed && history.redoDepth > 0

    /**
     * True only when history gave back a design. It is passed the session unlock so it can refuse
     * a locked design.
     */
    fun undo(): Boolean =
        _project.value?.let { current -> history.undo(current, _sessionUnlocked.value) }
            ?.also { applyHistory(it) } != null

    fun redo(): Boolean =
        _project.value?.let { current -> history.redo(current, _sessionUnlocked.value) }
            ?.also { applyHistory(it) } != null

    /** Swaps in a restored design; it is unsaved work. */
    private fun applyHistory(project: Project) {
        _project.value = project
        _dirty.value = true
        // The restored widgets may differ, so the selection is cleared.
        _selection.value = emptySet()
        // The restored design may not have the page shown, so landing picks one.
        _currentPageId.value = PageVisibility.landing(project, _currentPageId.value, Features.logic)
        publishHistory()
    }

    private fun publishHistory() {
        _historyDepth.value = history.undoDepth to history.redoDepth
    }

    // --- clipboard and page preview ---------------------------------------------

    /** The copied widgets, in paste order. Replaced wholesale by [copyWidgets]. */
    var clipboard: List<WidgetConfig> = emptyList()
        private set

    private var clipboardImages: List<ProjectImage> = emptyList()

    /**
     * Numeric entries and indicators show their stored bits instead of their
     * value. Not persisted and not part of the design — it never dirties.
     */
    var bitPreview: Boolean = false
        private set

    /** Returns the new value, or null when the design is locked. */
    fun flipBitPreview(): Boolean? {
        // Refused while locked. The preview never dirties the design.
        if (!designAllowed) return null
        bitPreview = !bitPreview
        return bitPreview
    }

    // --- traffic viewer ---------------------------------------------------------

    /** Presentation of the packet log only — none of it ever dirties the design. */
    var trafficShowHex: Boolean = true
    var trafficAutoScroll: Boolean = true
    var trafficWritesOnly: Boolean = false

    val hasClipboard: Boolean get() = clipboard.isNotEmpty()

    // --- project-wide settings ----------------------------------------------

    /** Routed through [mutate]: a settings change is unsaved, undoable work. */
    val settings: GlobalSettings
        get() = _project.value?.settings ?: GlobalSettings()

    fun updateSettings(settings: GlobalSettings): Boolean =
        mutate(ReplaceSettingsUpdate(settings))

    val servers: List<NetworkServer> get() = _project.value?.servers ?: emptyList()

    val pages: List<Page> get() = _project.value?.pages ?: emptyList()

    val currentPage: Page? get() = _project.value?.page(_currentPageId.value)

    val widgets: List<WidgetConfig> get() = currentPage?.widgets ?: emptyList()

    /** Every placed widget across all pages, with the page it is on. */
    val allTags: List<TagRef>
        get() = pages.flatMap { page -> page.widgets.map { TagRef(it, page.id, page.name) } }

    /** Makes a tag's widget visible: opens its page, then selects the widget. */
    fun revealWidget(pageId: String, widgetId: String) {
        openPage(pageId)
        select(widgetId)
    }

    /**
     * What the engine polls: the current page's widgets (with any held widget
     * kept), the enabled alarm sources and the tags the running rules read.
     */
    val pollTargets: List<WidgetConfig>
        get() = held.withPage(widgets).flatMap { it.pollTargets() } +
            alarmReadTargets + logicReadTargets

    /**
     * One row per enabled alarm source. An alarm with no server set reads from
     * the first server.
     */
    private val alarmReadTargets: List<WidgetConfig>
        get() {
            // An empty id when the project has no servers.
            val defaultServer = servers.firstOrNull()?.id ?: ""
            // Disabled alarms are not polled.
            val schedule = alarms.filter { it.enabled }
            return schedule.map { it.asReadTarget(defaultServer) }
        }

    /** Everything the engine reads or writes while running. */
    val runTargets: List<WidgetConfig> get() = pollTargets + writeTargets

    /**
     * What the engine may write: the current page's widgets, the rules' outputs
     * and the action of every enabled alarm whose action is enabled.
     */
    private val writeTargets: List<WidgetConfig>
        get() {
            val defaultServer = servers.firstOrNull()?.id ?: ""
            // Held widgets are kept with the page's widgets, so a gesture's writes still have a
            // target.
            val fromWidgets = held.withPage(widgets).flatMap { it.writeTargets() } + logicWriteTargets
            val fromAlarms = alarms
                .filter { it.enabled && it.action.enabled }
                .map { it.action.asTarget(WriteAction.alarmActionId(it.id), "⚠ ${it.displayName} → action", it.serverId.ifEmpty { defaultServer }) }
            return fromWidgets + fromAlarms
        }

    // --- alarms ---------------------------------------------------------------

    val alarms: List<Alarm> get() = _project.value?.alarms ?: emptyList()

    /**
     * The alarm schedule with each alarm's live page resolved: the first page
     * holding a widget the alarm watches, recomputed against the current layout.
     */
    val alarmsWithPages: List<Alarm>
        get() {
            val schedule = alarms
            // An empty schedule is returned as is.
            if (schedule.isEmpty()) return schedule
            val defaultServer = servers.firstOrNull()?.id ?: ""
            return schedule.map { alarm ->
                val page = pages.firstOrNull { page -> page.widgets.any { alarm.watches(it, defaultServer) } }
                val name = page?.name.orEmpty()
                // The same instance is kept when the page name is unchanged.
                if (name == alarm.livePageName) alarm else alarm.copy(livePageName = name)
            }
        }

    private val _activeAlarms = MutableStateFlow<List<AlarmEvent>>(emptyList())
    val activeAlarms: StateFlow<List<AlarmEvent>> = _activeAlarms.asStateFlow()

    private val _alarmHistory = MutableStateFlow<List<AlarmEvent>>(emptyList())
    val alarmHistory: StateFlow<List<AlarmEvent>> = _alarmHistory.asStateFlow()

    // --- rules ----------------------------------------------------------------

    /**
     * The compiled rules, cached on the design they came from. Any design change
     * gives a fresh `Project` instance ([mutate] copies), so reference equality
     * tells when to compile again.
     */
    private var cachedBuild: Pair<Project, LogicBuild>? = null
    val logicBuild: LogicBuild
        get() {
            val project = _project.value ?: return LogicBuild.EMPTY
            // Reference equality: an edit gives a new instance, and a new instance compiles again
            // even with equal content.
            cachedBuild?.let { (cached, build) -> if (cached === project) return build }
            return RuleRefs.compile(project).also { cachedBuild = project to it }
        }

    /** Status, block messages and change times the running rules report. */
    private val _logicLive = MutableStateFlow(LogicLive())
    val logicLive: StateFlow<LogicLive> = _logicLive.asStateFlow()

    /** Rule messages on screen, one per block. */
    private val _rulePopups = MutableStateFlow<Map<String, RulePopup>>(emptyMap())
    val rulePopups: StateFlow<Map<String, RulePopup>> = _rulePopups.asStateFlow()

    /** A rule message closed by the operator. */
    fun dismissRulePopup(blockId: String) {
        // Nothing changes when the block has no popup.
        if (blockId in _rulePopups.value) _rulePopups.value -= blockId
    }

    /**
     * A runtime exists only between prepareRules and stopRules.
     */
    val rulesRunning: Boolean get() = logic != null

    /** Alarm events waiting to be announced, oldest first. */
    private val pendingAnnouncements = ArrayDeque<AlarmEvent>()

    /** Tags of the running rules, by id. */
    private var logicTags = mapOf<String, LogicTag>()

    /** Tags the running rules read. */
    private var logicReadTargets = listOf<WidgetConfig>()

    /** Tags the running rules write. */
    private var logicWriteTargets = listOf<WidgetConfig>()

    private val pageHistory = PageHistory()

    /** Poll interval per server, so staleness is measured against the right server. */
    private var pollIntervals = mapOf<String, Long>()

    /** Decides when a rule scan runs and when the rules resume after a gap. */
    private val scanGate = RuleScanGate()

    /** Rolling history per chart-backed widget. */
    val trends = TrendStore()

    /**
     * The trial clock. It runs only when the licence is time-limited and the
     * project does not use the emulator alone.
     */
    private val trial = TrialClock()

    private val _trialExpired = MutableStateFlow(false)
    val trialExpired: StateFlow<Boolean> = _trialExpired.asStateFlow()
    fun trialExpiryShown() { _trialExpired.value = false }

    internal var trialJob: Job? = null

    /** Widgets held by a gesture in progress. */
    private val held = HeldWidgets()

    private val gestures = CommandGestures()

    private var logic: LogicRuntime? = null
    private var logicJob: Job? = null

    // --- device behaviour -----------------------------------------------------

    internal val annunciator = AndroidAnnunciator(application)

    private val governor = SmsGovernor()

    /** Alarm events whose siren was silenced and must not sound again this run. */
    private val silenced = mutableSetOf<String>()

    val smsHeldBack: Int get() = governor.heldBack

    fun canSendSms(): Boolean = annunciator.hasTelephony()
    fun hasNotificationPermission(): Boolean = annunciator.mayNotify()
    fun hasSmsPermission(): Boolean = annunciator.maySendSms()

    /** The alarm stream at zero volume is muted by the OS. */
    fun deviceAlarmVolumeIsZero(): Boolean = annunciator.deviceAlarmVolumeIsZero()

    /** Plays a sound from the editor as a preview. */
    fun previewSound(action: SoundAction) {
        // Plays under PREVIEW_EVENT_ID, which stopPreview and reviewSiren tell apart from alarm
        // events. It always plays once.
        annunciator.startSiren(PREVIEW_EVENT_ID, action.copy(untilAcknowledged = false))
    }

    /**
     * Stops the siren while leaving the alarm standing. The event id is
     * remembered so the same event does not sound again.
     */
    fun silenceSiren() {
        val event = annunciator.soundingFor()
        // The id outlives the stop, so reviewSiren does not restart this event. publishAlarms
        // drops it once the event is no longer active.
        if (event != null) silenced += event
        annunciator.stopSiren()
    }

    /** Something is audible, whether an alarm's siren or a preview. */
    fun isSounding(): Boolean = annunciator.soundingFor() != null

    /** Stops a preview without touching anything an alarm is sounding. */
    fun stopPreview() {
        if (annunciator.soundingFor() == PREVIEW_EVENT_ID) annunciator.stopSiren()
    }

    /** Takes the oldest alarm event waiting to be announced. */
    fun takeAlarmAnnouncement(): AlarmEvent? = pendingAnnouncements.removeFirstOrNull()

    fun addAlarm(alarm: Alarm): Boolean = mutate(AddAlarmUpdate(alarm))

    fun updateAlarm(alarm: Alarm): Boolean =
        mutate(ReplaceAlarmUpdate(alarm))

    fun deleteAlarm(alarmId: String): Boolean =
        mutate(DeleteAlarmUpdate(alarmId))

    /** Acknowledges one alarm event and withdraws its notification. */
    fun acknowledgeAlarm(eventId: String) {
        // The acknowledgement is stamped with wall-clock time.
        monitor.acknowledge(eventId, System.currentTimeMillis())
        annunciator.cancel(eventId)
        publishAlarms()
    }

    val unacknowledgedAlarms: List<AlarmEvent> get() = monitor.unacknowledged

    /**
     * "al-" followed by the first 8 characters of a random UUID, all hex digits.
     */
    fun newAlarmId(): String = "al-${UUID.randomUUID().toString().take(8)}"

    // --- address book and message library -------------------------------------

    val phoneBook: List<PhoneEntry> get() = _project.value?.phoneBook ?: emptyList()
    val messages: List<MessageEntry> get() = _project.value?.messages ?: emptyList()

    /** Replaces the address book. */
    fun savePhoneBook(entries: List<PhoneEntry>): Boolean = mutate(SavePhoneBookTransform(entries))

    /** Replaces the message library. */
    fun saveMessages(entries: List<MessageEntry>): Boolean = mutate(SaveMessagesTransform(entries))

    fun newPhoneId(): String = "ph-${UUID.randomUUID().toString().take(8)}"
    fun newMessageId(): String = "msg-${UUID.randomUUID().toString().take(8)}"

    /** What still sends to someone — used to confirm a delete. */
    fun phoneInUse(phoneId: String): List<String> =
        alarms.filter { phoneId in it.sms.phoneIds }.map { it.displayName } +
            rulesTexting(PhoneInUseCheck(phoneId))

    fun messageInUse(messageId: String): List<String> =
        alarms.filter { it.sms.messageId == messageId }.map { it.displayName } +
            rulesTexting(MessageInUseMatcher(messageId))

    /** Rule blocks matching [uses], each named with its rule page. */
    private fun rulesTexting(uses: (LogicBlock) -> Boolean): List<String> =
        _project.value?.rulePages.orEmpty().flatMap { page ->
            page.rule.blocks.filter { uses(it) }.map { "${it.displayName} on ${page.name}" }
        }

    /**
     * Publishes the monitor's active events and history, withdrawing the
     * notifications of events that are no longer active.
     */
    private fun publishAlarms() {
        val active = monitor.active
        val live = active.map { it.eventId }.toSet()
        // Read from the previously published list before it is replaced below. An event missing
        // from the new active set has its notification withdrawn.
        _activeAlarms.value
            .filterNot { it.eventId in live }
            .forEach { annunciator.cancel(it.eventId) }
        // Only live events stay silenced, so the set does not grow over a run.
        silenced.retainAll(live)
        _activeAlarms.value = active
        _alarmHistory.value = monitor.history
        // Runs after publishing, so the siren follows the new active set.
        reviewSiren()
    }

    fun clearAlarmHistory() {
        monitor.clearHistory()
        _alarmHistory.value = emptyList()
    }

    // --- the engine's readings feed the alarms --------------------------------

    private val monitor = AlarmMonitor()

    /**
     * The collection starts on viewModelScope, whose dispatcher is Main.immediate, so on the main
     * thread the current state can be handled before the constructor finishes. Every property
     * onReadings reaches, monitor included, must be declared above this block.
     */
    init {
        viewModelScope.launch {
            engine.state.collect(ReadingsCollector(this@MainViewModel))
        }
    }

    /**
     * Consumes one set of readings. Runs whether or not a screen is showing,
     * which is what lets monitoring continue once the user leaves the panel.
     */
    internal fun onReadings(state: EngineState) {
        // When the engine stops, the monitor is stopped and what it then reports is published. No
        // evaluation runs.
        if (!state.running) {
            monitor.stop(System.currentTimeMillis())
            publishAlarms()
            return
        }
        val now = System.currentTimeMillis()
        val fired = monitor.evaluate(alarmsWithPages, state.widgets, now)
        publishAlarms()
        fired.forEach { alarm ->
            val event = monitor.active.firstOrNull { it.alarmId == alarm.id }
            // The event is looked up after evaluate. When none is active for the alarm, nothing is
            // queued or announced, but the action write below is still submitted.
            if (event != null) pendingAnnouncements += event
            // Goes to the write target registered under alarmActionId in writeTargets, which
            // exists only for alarms whose action is enabled.
            if (alarm.action.enabled) engine.submitWriteTo(WriteAction.alarmActionId(alarm.id), alarm.action.value)
            event?.let { announce(alarm, it) }
        }
        // Bounded whether or not anything reads it.
        while (pendingAnnouncements.size > MAX_ANNOUNCEMENTS) pendingAnnouncements.removeFirst()
    }

    /** Delivers an alarm's notification and text, as each is enabled. */
    private fun announce(alarm: Alarm, event: AlarmEvent) {
        if (alarm.notify.enabled) annunciator.notify(event)
        if (alarm.sms.enabled) sendSms(alarm, event)
    }

    private fun sendSms(alarm: Alarm, event: AlarmEvent) =
        sendSms(alarm.id, event.eventId, alarm.displayName, alarm.sms, event)

    /**
     * Sends the texts for one occasion unless the governor refuses them; the
     * sending itself runs on the IO dispatcher.
     */
    private fun sendSms(sourceId: String, occasion: String, who: String, sms: SmsAction, event: AlarmEvent) {
        // With nothing to send, the governor records nothing either.
        val outgoing = smsDispatches(sms, event, phoneBook, messages)
        if (outgoing.isEmpty()) return

        val refusal = governor.refuse(sourceId, occasion, sms.gap)
        if (refusal != null) {
            // Refused texts count toward smsHeldBack.
            governor.recordRefusal(outgoing.size)
            packetLog.addNote(PacketDirection.ERROR, "⚠ $who: message not sent — $refusal", System.currentTimeMillis())
            return
        }
        // Recorded before sending, so the gap counts from now even if a send later fails.
        governor.record(sourceId, occasion, outgoing.size)
        // Each send is logged, a failed one as an error.
        viewModelScope.launch(Dispatchers.IO) { sendSms(outgoing, who) }
    }

    /** Starts, keeps or silences the siren to match the active set. */
    private fun reviewSiren() {
        val byId = alarms.associateBy { it.id }
        // An event is eligible only when its alarm has a sound. Silenced events are handed over so
        // they can be passed by.
        val wanted = sirenFor(monitor.active, { event -> SirenSoundLookup(byId)(event.alarmId) != null }, silenced)
        if (wanted == null) {
            // A preview still playing is left alone when no alarm wants the siren.
            if (annunciator.soundingFor() != PREVIEW_EVENT_ID) annunciator.stopSiren()
            return
        }
        byId[wanted.alarmId]?.sound?.let { annunciator.startSiren(wanted.eventId, it) }
    }

    /**
     * Fires a widget's action, returning the engine's refusal, or null when the
     * write was queued or there is no enabled action.
     */
    private fun fireWidgetAction(widget: WidgetConfig): String? {
        if (!widget.action.enabled) return null
        return engine.submitWriteTo(WriteAction.widgetActionId(widget.id), widget.action.value)
    }

    /**
     * While the design may be edited the period is saved on the widget;
     * otherwise it is only held for the screen.
     */
    fun selectTrendPeriod(widgetId: String, period: TrendPeriod): Boolean {
        // Returns false for a widget not on the current page.
        val widget = widget(widgetId) ?: return false
        return if (designAllowed) {
            updateWidget(widget.copy(trendPeriod = period))
        } else {
            // Released at unlock through releasePeriods.
            trends.holdPeriod(widgetId, period)
            true
        }
    }

    val isRunning: Boolean get() = engine.isRunning

    var offline: Boolean
        get() = engine.offline
        set(value) {
            // The gate is told only while rules run, and before the engine goes offline.
            if (value && logic != null) scanGate.wentOffline()
            engine.offline = value
        }

    // --- project lifecycle ----------------------------------------------------

    /** Opens a project for editing, unless it is the one already open. */
    fun open(projectId: String): Boolean {
        // Reopening the open project resets nothing, so unsaved edits and the session unlock
        // survive.
        if (_project.value?.id == projectId) return true
        val project = repository.load(projectId) ?: return false
        history.clear()
        publishHistory()
        // An unlock never carries over to another project.
        _sessionUnlocked.value = false
        _recoveryKey.value = null
        // The loaded design is the baseline that mayBeSaved, saveWorkspace and lockDesignNow
        // compare against.
        baseline = project
        _project.value = project
        // Null: there is no earlier page to prefer.
        _currentPageId.value = PageVisibility.landing(project, null, Features.logic)
        _dirty.value = false
        pageHistory.clear()
        _rulePopups.value = emptyMap()
        trends.clearAll()
        return true
    }

    fun widget(id: String): WidgetConfig? = widgets.firstOrNull { it.id == id }

    fun server(id: String): NetworkServer? = servers.firstOrNull { it.id == id }

    /** Switches the visible page, leaving a return point while running. */
    fun openPage(pageId: String) = showPage(pageId, remember = true)

    /**
     * Shows a page, or the page it lands on. [remember] leaves a return point
     * for a later "previous page", but only while running.
     */
    private fun showPage(pageId: String, remember: Boolean) {
        val current = _project.value ?: return
        if (current.page(pageId) == null) return
        // The page shown may differ from the one asked for; PageVisibility.landing decides.
        val landing = PageVisibility.landing(current, pageId, Features.logic)
        // Already showing it, so no return point is left and the selection is kept.
        if (_currentPageId.value == landing) return
        // Return points are left only while running, which is when "@previous" can use them.
        if (remember && engine.isRunning) pageHistory.left(_currentPageId.value)
        _currentPageId.value = landing
        _selection.value = emptySet()
        // pollTargets follow the current page, so a running engine is pointed at the new one.
        retargetEngine()
    }

    /** Appends a page. A rule page is refused when the licence has no room for one. */
    fun addPage(page: Page): Boolean {
        if (page.isRule && !hasRoomForRulePage()) return false
        return mutate(AddPageUpdate(page))
    }

    fun updatePage(page: Page): Boolean =
        mutate(ReplacePageUpdate(page))

    fun deletePage(pageId: String): PageDeletion? {
        val current = _project.value ?: return null
        val page = current.page(pageId) ?: return null
        // The last monitoring page is never deleted.
        if (!page.isRule && current.monitoringPages.size <= 1) return null

        // What the deletion clears elsewhere: nav buttons aimed at it and rule actions naming it.
        val pageButtons = Ref.IntRef()
        val ruleActions = Ref.IntRef()
        // The counts are set inside the transform, so they describe the design mutate applied.
        // They are read only when it was applied.
        val applied = mutate { project ->
            val kept = DeletePageUpdate(pageId, pageButtons, ruleActions).invoke(project).pages
            // Pictures still used by a widget on a kept page stay; the rest go with the page.
            val keptImages = ProjectImages.carriedBy(project.images, kept.flatMap { it.widgets })
            project.copy(pages = kept, images = keptImages)
        }
        if (!applied) return null
        // A deleted page never becomes a "@previous" target.
        pageHistory.forget(pageId)
        if (_currentPageId.value == pageId) {
            // When the shown page is deleted, its landing page is shown instead, or an empty id
            // with no project.
            _currentPageId.value = _project.value?.let { PageVisibility.landing(it, null, Features.logic) }.orEmpty()
            _selection.value = emptySet()
            retargetEngine()
        }
        return PageDeletion(pageButtons.element, ruleActions.element)
    }

    /** Swaps a rule page with the rule page before or after it. */
    fun moveRulePage(pageId: String, earlier: Boolean): Boolean =
        // Rule pages run in executionOrder, so the move swaps that order, not list positions.
        mutate(MoveRulePageTransform(earlier, pageId))

    /** Enables or disables one rule page without changing its evaluation order. */
    fun setRuleEnabled(pageId: String, enabled: Boolean): Boolean =
        mutateRule(pageId) { it.copy(enabled = enabled) }

    fun newBlockId(): String = "blk-${UUID.randomUUID().toString().take(8)}"

    /** Adds a block at the end of a rule page. */
    fun addBlock(pageId: String, block: LogicBlock): Boolean =
        mutateRule(pageId) { it.copy(blocks = it.blocks + block) }

    /** Replaces one block on its rule page. */
    fun updateBlock(pageId: String, block: LogicBlock): Boolean =
        mutateRule(pageId) { rule -> rule.copy(blocks = rule.blocks.map { if (it.id == block.id) block else it }) }

    fun deleteBlock(pageId: String, blockId: String): Boolean =
        mutateRule(pageId) { rule -> rule.copy(blocks = rule.blocks.filterNot { it.id == blockId }) }

    /** Disables or enables one block without changing page execution order. */
    fun setBlockEnabled(pageId: String, blockId: String, enabled: Boolean): Boolean =
        mutateRule(pageId) { rule ->
            rule.copy(blocks = rule.blocks.map { if (it.id == blockId) it.copy(enabled = enabled) else it })
        }

    /**
     * Creates a copy of a block with a fresh id, placed after the original.
     * Returns the copy, or null when it could not be added.
     */
    fun duplicateBlock(pageId: String, blockId: String): LogicBlock? {
        val project = _project.value ?: return null
        val original = project.page(pageId)?.rule?.block(blockId) ?: return null
        // The copy gets a fresh id and is built against the project's current tags.
        val copy = RuleRefs.duplicate(original, newBlockId(), LogicTargets.tagsOf(project))
        val applied = mutateRule(pageId) { rule ->
            val at = rule.blocks.indexOfFirst { it.id == blockId }
            // Inserted directly after the original, so it is still below any block the original
            // uses.
            rule.copy(blocks = rule.blocks.toMutableList().apply { add(at + 1, copy) })
        }
        return if (applied) copy else null
    }

    /**
     * Moves one block up or down. A block stays below every block it uses;
     * the refusal says which.
     */
    fun moveBlock(pageId: String, blockId: String, up: Boolean): String? {
        if (!designAllowed) return "This project's design is locked"
        val rule = _project.value?.page(pageId)?.rule ?: return null
        val first = rule.blocks.indexOfFirst { it.id == blockId }
        val second = if (up) first - 1 else first + 1
        // With nothing to move (an unknown block or one already at the end), the method returns
        // null, the same as a move that happened.
        if (first !in rule.blocks.indices || second !in rule.blocks.indices) return null

        val producer = rule.blocks[first]
        val below = rule.blocks[second]
        // earlier and later are the pair as it stands before the move. For example, with blocks
        // [A, B] where B uses A, moving B up gives earlier = A and later = B, so the move is
        // refused.
        val (earlier, later) = if (up) below to producer else producer to below
        return if (earlier.id in RuleRefs.blocksOf(later)) {
            "${later.displayName} uses ${earlier.displayName}, so it has to stay below it"
        } else {
            // The two neighbours swap: the removed block goes back in at the other's index.
            mutateRule(pageId) { it.copy(blocks = it.blocks.toMutableList().apply { add(second, removeAt(first)) }) }
            null
        }
    }

    /** Blocks whose formulas use [blockId]. */
    fun blocksUsing(pageId: String, blockId: String): List<String> =
        (_project.value?.page(pageId)?.rule?.blocks.orEmpty())
            .filter { blockId in RuleRefs.blocksOf(it) }
            .map(LogicBlock::displayName)

    /**
     * Enabled rule pages that this build does not run. Reported once per
     * project, then zero.
     */
    fun enabledRulePagesNotRun(): Int {
        // Nothing is reported when the rules run in this build.
        if (Features.logic) return 0
        val project = _project.value ?: return 0
        // Reported once per project id for the view-model's life. The count is of enabled rule
        // pages.
        if (rulesNoticeGivenFor == project.id) return 0
        rulesNoticeGivenFor = project.id
        return project.rulePages.count { it.rule.enabled }
    }

    private var rulesNoticeGivenFor: String? = null

    /** Rule pages that read or command any of [widgetIds]. */
    fun rulesUsing(widgetIds: Set<String>): List<String> =
        _project.value?.rulePages.orEmpty()
            .filter { page ->
                page.rule.blocks.any { block ->
                    RuleRefs.tagsOf(block).any { it in widgetIds }
                }
            }
            .map(Page::name)

    /** Applies [transform] to one page's rule, through [mutate]. */
    private fun mutateRule(pageId: String, transform: (RuleContent) -> RuleContent): Boolean =
        mutate { project ->
            project.copy(pages = project.pages.map { if (it.id == pageId) it.copy(rule = transform(it.rule)) else it })
        }

    fun movePage(from: Int, to: Int): Boolean =
        mutate { project ->
            if (from !in project.pages.indices || to !in project.pages.indices) {
                // Out-of-range indices return the design as is.
                project
            } else {
                // For example, [A, B, C] with from 0 and to 2: removing A leaves [B, C], and
                // inserting at 2 gives [B, C, A].
                project.copy(pages = project.pages.toMutableList().apply { add(to, removeAt(from)) })
            }
        }

    fun newPageId(): String = "page-${UUID.randomUUID().toString().take(8)}"

    /** Appends a server. */
    fun addServer(server: NetworkServer): Boolean =
        mutate(AddServerUpdate(server))

    fun updateServer(server: NetworkServer): Boolean =
        mutate(ReplaceServerUpdate(server))

    /**
     * Returns the reason it was refused, or null when it happened. The emulator
     * and the last other server cannot be removed, nor a server widgets use.
     */
    fun deleteServer(serverId: String): String? {
        val current = _project.value ?: return "No project open"
        if (!designAllowed) return "This project's design is locked"
        // The emulator's entry is recognised by this id.
        if (serverId == "emulator") return "The emulator is part of every project and cannot be removed"
        // Only non-emulator servers count toward the last-server rule.
        if (current.servers.count { !it.isEmulator } <= 1) return "The last server cannot be removed"
        // Counted across every page, not just the current one.
        val inUse = current.pages.sumOf { page -> page.widgets.count { it.serverId == serverId } }
        if (inUse > 0) return "$inUse widget(s) still use this server"
        mutate(DeleteServerUpdate(serverId))
        return null
    }

    /** The design's emulator entry, if any. */
    val emulatorServer: NetworkServer? get() = _project.value?.emulator

    /**
     * Saves an edit to the design's emulator entry through [updateServer].
     * While running, the emulator's contents are refilled from it at once.
     */
    fun updateEmulator(server: NetworkServer): Boolean {
        if (!updateServer(server)) return false
        // Refilled only while running. Before a run, liveEmulator reseeds from the design instead.
        if (engine.isRunning) emulator.refill(server.variables, server.memoryUnit)
        return true
    }

    fun newServerId(): String = "server-${UUID.randomUUID().toString().take(8)}"

    // --- selection ------------------------------------------------------------

    /** Single-select; replaces the selection. Null clears it. */
    fun select(widgetId: String?) {
        // Null gives an empty selection.
        _selection.value = setOfNotNull(widgetId)
    }

    /** Adds or removes the widget from the selection. */
    fun toggleSelected(widgetId: String) {
        _selection.value = _selection.value.let {
            if (widgetId in it) it - widgetId else it + widgetId
        }
    }

    /** Replaces the selection with [widgetIds]. */
    fun selectMany(widgetIds: Set<String>) {
        _selection.value = widgetIds
    }

    /** The single selected widget, for the editor. Null when more or none. */
    val selectedWidgetId: String?
        get() = _selection.value.singleOrNull()

    val selectedWidgets: List<WidgetConfig>
        get() = widgets.filter { it.id in _selection.value }

    // --- licence limits ----------------------------------------------------------

    val licence: Licence get() = AppAccess.licence(getApplication())

    val widgetCount: Int get() = _project.value?.widgetCount ?: 0

    /**
     * Passed into the licence checks for imported projects.
     */
    private val received: Boolean get() = _project.value?.imported == true

    fun widgetRefusal(count: Int): LicenceRefusal? =
        licence.refusesWidgets(received, widgetCount, count)

    fun hasRoomFor(count: Int): Boolean = widgetRefusal(count) == null

    val rulePageCount: Int
        get() = _project.value?.rulePageCount ?: 0

    fun rulePageRefusal(): LicenceRefusal? =
        licence.refusesRulePage(received, rulePageCount)

    fun hasRoomForRulePage(): Boolean = rulePageRefusal() == null

    /** Appends a widget to the current page and selects it. */
    fun addWidget(widget: WidgetConfig): Boolean {
        // Widgets are never placed on a rule page.
        if (currentPage?.isRule == true) return false
        // The licence must have room for one more widget before the edit.
        if (!hasRoomFor(1)) return false
        if (!mutatePage(AddWidgetUpdate(widget))) return false
        // Selected only when the edit was applied.
        _selection.value = setOf(widget.id)
        return true
    }

    /** Replaces a widget on the current page. Returns false when refused. */
    fun updateWidget(widget: WidgetConfig): Boolean =
        mutatePage(ReplaceWidgetUpdate(widget))

    fun image(id: String): ProjectImage? = _project.value?.image(id)

    fun newImageId(): String = "img-${UUID.randomUUID().toString().take(8)}"

    /** Saves a widget and the picture it depends on in a single commit. */
    fun updateWidgetWithPicture(widget: WidgetConfig, picture: ProjectImage): Boolean =
        // A picture already carried byte for byte is reused rather than stored twice.
        mutate(ReplaceWidgetWithPictureUpdate(picture, widget, this))

    fun deleteWidget(widgetId: String): Int = deleteWidgets(setOf(widgetId))

    /** Returns how many of [widgetIds] were on the page, or zero when refused. */
    fun deleteWidgets(widgetIds: Set<String>): Int {
        // Counted before the delete; a refused delete returns zero instead.
        val removed = widgets.count { it.id in widgetIds }
        if (!mutatePage(DeleteWidgetsUpdate(widgetIds))) return 0
        // Deleted ids leave the selection.
        _selection.value = _selection.value - widgetIds
        return removed
    }

    /** Copies one widget. */
    fun copyWidget(widgetId: String): Int = copyWidgets(setOf(widgetId))

    /** Captures widgets and the pictures they use for paste. Returns how many were copied. */
    fun copyWidgets(widgetIds: Set<String>): Int {
        // Copying works while the design is locked, and takes only widgets on the current page.
        clipboard = widgets.filter { it.id in widgetIds }
        // Pictures are captured with the widgets, so a paste still has them after the originals
        // are deleted.
        clipboardImages = ProjectImages.carriedBy(_project.value?.images ?: emptyList(), clipboard)
        return clipboard.size
    }

    fun cutWidgets(widgetIds: Set<String>): Int {
        if (!designAllowed) return 0
        val count = copyWidgets(widgetIds)
        deleteWidgets(widgetIds)
        return count
    }

    /**
     * Pastes the clipboard so its top-left lands at ([xDp], [yDp]) in page DP,
     * keeping the copied layout. The new widgets become the selection. Returns
     * how many were added.
     */
    fun pasteWidgets(xDp: Int, yDp: Int): Int {
        // Read once, so the whole paste works from one clipboard.
        val copied = clipboard
        if (!designAllowed) return 0
        if (currentPage?.isRule == true) return 0
        val bounds = SelectionTools.bounds(copied) ?: return 0
        // Licence room is checked for the whole clipboard up front.
        if (!hasRoomFor(copied.size)) return 0

        // Pictures first, so a widget never references an image that is not yet
        // part of the design.
        val carried = ProjectImages.missingFrom(_project.value?.images ?: emptyList(), clipboardImages)
        // This is a separate mutate call, as is each widget below, so each applied edit is its own
        // undo step.
        if (carried.isNotEmpty()) mutate { it.copy(images = it.images + carried) }

        val pasted = mutableSetOf<String>()
        // The copied layout is kept by moving every widget by the same offset, clamped at zero.
        // For example, with bounds left 40 and top 100, a widget at (60, 120) pasted at (10, 10)
        // lands at (30, 30).
        copied.forEach { widget ->
            val instance = widget.copy(
                id = newWidgetId(),
                tag = uniqueTag(widget.tag),
                xDp = (widget.xDp - bounds.left + xDp).coerceAtLeast(0),
                yDp = (widget.yDp - bounds.top + yDp).coerceAtLeast(0),
            )
            // A widget whose edit is refused is neither counted nor selected.
            if (mutatePage { it.copy(widgets = it.widgets + instance) }) pasted.add(instance.id)
        }
        _selection.value = pasted
        return pasted.size
    }

    /** Aligns the selection; see SelectionTools.align. */
    fun alignSelection(how: SelectionTools.Align): Boolean =
        mutatePage { it.copy(widgets = SelectionTools.align(it.widgets, _selection.value, how)) }

    /** Changes the selection's z-order; see SelectionTools.layer. */
    fun layerSelection(how: SelectionTools.Layer): Boolean =
        mutatePage { it.copy(widgets = SelectionTools.layer(it.widgets, _selection.value, how)) }

    /** Moves the selection by whole-DP deltas; see SelectionTools.move. */
    fun moveSelection(dxDp: Int, dyDp: Int): Boolean =
        mutatePage { it.copy(widgets = SelectionTools.move(it.widgets, _selection.value, dxDp, dyDp)) }

    /** Resizes the selection by a percentage; see SelectionTools.scale. */
    fun scaleSelection(percent: Int): Boolean =
        mutatePage { it.copy(widgets = SelectionTools.scale(it.widgets, _selection.value, percent)) }

    /** Places the selection at an exact position and, optionally, size; see SelectionTools.place. */
    fun placeSelection(xDp: Int, yDp: Int, widthDp: Int?, heightDp: Int?): Boolean =
        mutatePage {
            it.copy(widgets = SelectionTools.place(it.widgets, _selection.value, xDp, yDp, widthDp, heightDp))
        }

    fun newWidgetId(): String = "w-${UUID.randomUUID().toString().take(8)}"

    /**
     * The first of "$base", "$base 2", "$base 3"… that no widget on any page
     * uses, compared case-insensitively. A blank base becomes "Tag".
     */
    fun uniqueTag(base: String): String {
        // Tags are unique across every page, compared in lower case.
        val taken = pages.flatMap { it.widgets.map { widget -> widget.tag.lowercase() } }.toSet()
        val name = base.trim().ifEmpty { "Tag" }
        if (name.lowercase() !in taken) return name
        var number = 2
        // For example, with "pump" and "pump 2" taken, the base " Pump " gives "Pump 3".
        while ("$name $number".lowercase() in taken) number++
        return "$name $number"
    }

    /** The fallback name a widget of this kind is offered before the operator types one. */
    fun defaultTagFor(kind: WidgetKind): String = uniqueTag(
        when (kind) {
            WidgetKind.DISPLAY -> "Display"
            WidgetKind.ENTRY -> "Entry"
            WidgetKind.BIT_DISPLAY -> "Lamp"
            WidgetKind.BIT_ENTRY -> "Switch"
            WidgetKind.LABEL -> "Label"
            WidgetKind.NAV_BUTTON -> "Button"
            WidgetKind.SHAPE -> "Shape"
            WidgetKind.IMAGE -> "Image"
            WidgetKind.GAUGE -> "Gauge"
            WidgetKind.SLIDER -> "Slider"
            WidgetKind.BAR -> "Bar"
            WidgetKind.LIST -> "List"
            WidgetKind.TREND -> "Trend"
            WidgetKind.BAR_CHART -> "Chart"
            WidgetKind.TAG -> "Tag"
        },
    )

    // --- persistence ----------------------------------------------------------

    /** Persists the open project. Returns false when refused. */
    fun saveWorkspace(): Boolean {
        val project = _project.value ?: return false
        // The same test as mayBeSaved.
        if (!DesignGate.maySave(baseline ?: project, project, _sessionUnlocked.value)) return false
        // The project the repository returns replaces the open one and becomes the baseline.
        saved(written(project) ?: return false)
        return true
    }

    /** A save makes the saved design the new baseline and clears unsaved changes. */
    private fun saved(stamped: Project) {
        _project.value = stamped
        baseline = stamped
        _dirty.value = false
    }

    /**
     * Writes the current design to a new project, which becomes the open one.
     * Returns the reason refused, or null on success.
     */
    fun saveAs(name: String): String? {
        val project = _project.value ?: return "No project open"
        if (!designAllowed) return "This project's design is locked"
        return try {
            // If create throws ProjectNameException, its message becomes the refusal. Otherwise
            // the saved copy becomes the open project and the baseline.
            saved(repository.save(DesignGate.savedAs(project, repository.create(name))))
            null
        } catch (e: ProjectNameException) {
            e.message ?: "That name cannot be used"
        } catch (e: IOException) {
            "The project was not saved."
        }
    }

    /** Why export is unavailable under the current licence, or null when it may run. */
    val exportRefusal: String?
        get() = licence.exportRefusal()?.sentence

    /**
     * The export content, or a refusal when the licence does not allow it —
     * see [BrandingRules.exported]. Null when no project is open.
     */
    fun exportJson(includeBrand: Boolean = false, phoneBrand: () -> String? = { null }): ProjectExport? {
        val project = _project.value ?: return null
        val export = BrandingRules.exported(licence, project, includeBrand, phoneBrand)
            ?: return ProjectExport.Refused(LicenceRefusal.EXPORT.sentence)
        return ProjectExport.Written(repository.exportJson(export))
    }

    /** The file name a fresh export of this project would carry; null while export is refused. */
    fun exportFileName(): String? = if (exportRefusal != null) {
        null
    } else {
        _project.value?.let { repository.exportFileName(it) }
    }

    // --- locked-design site data -----------------------------------------------

    /** Changes where a server is reached, which a design lock may allow. */
    fun setServerAddress(serverId: String, host: String, port: Int): Boolean =
        // The emulator's address is not site data, so it is left alone.
        changeSiteData(LockAllowance.SERVER_ADDRESS, SetServerAddressTransform(serverId, host, port))

    /** Saves or adds a contact, which a design lock may allow. */
    fun setPhoneEntry(phoneId: String, name: String, number: String): Boolean =
        changeSiteData(LockAllowance.PHONE_BOOK) { project ->
            val current = project.phoneBook
            val entry = PhoneEntry(phoneId, name, number)
            // An entry with the same id is replaced in place; otherwise the new one is appended.
            val book = if (current.any { it.id == phoneId }) {
                current.map { if (it.id == phoneId) entry else it }
            } else {
                current + entry
            }
            project.copy(phoneBook = book)
        }

    /**
     * Runs a site-data change: through [mutate] where the design is open for
     * editing, otherwise straight to the open project, with no undo history.
     */
    private fun changeSiteData(what: LockAllowance, change: (Project) -> Project): Boolean {
        val current = _project.value ?: return false
        // An editable design takes the normal path, with undo history.
        if (designAllowed) return mutate(change)
        // Null when the lock does not allow this kind of change.
        val changed = DesignGate.siteChange(current, what, change) ?: return false
        // Compared by equality, so a change that alters nothing leaves the design clean.
        if (changed != current) {
            _project.value = changed
            _dirty.value = true
        }
        return true
    }

    // --- design lock management -------------------------------------------------

    /**
     * Locks the design with the password supplied and saves it, returning the
     * recovery key to show once. The key derivation runs off the main thread;
     * the edit history is cleared.
     */
    suspend fun setDesignLock(password: String, allow: Set<LockAllowance>): LockSetting {
        val project = _project.value ?: return LockSetting.Refused
        // Checked before the slow derivation, and again after it.
        lockRefusal(project)?.let { return it }

        // Key derivation is slow, so it is kept off the main thread.
        val made = withContext(Dispatchers.Default) {
            makeDesignLock(password, allow)
        }
        if (made is DesignLockResult.Refused) return LockSetting.BadPassword(made.problem)
        made as DesignLockResult.Made

        // Looked up again: the derivation above takes real time and the open
        // project may have changed meanwhile.
        val current = _project.value?.takeIf { it.id == project.id } ?: return LockSetting.Refused
        lockRefusal(current)?.let { return it }

        val turned = DesignGate.withLock(current, _sessionUnlocked.value, made.lock) ?: return LockSetting.Refused
        val saved = written(turned) ?: return LockSetting.NotSaved
        // Set only after the save succeeded, so whoever set the lock can still edit this session.
        _sessionUnlocked.value = true
        lockChanged(saved)
        // Shown once through recoveryKeyToShow and never persisted.
        _recoveryKey.value = made.recoveryKey
        return LockSetting.Done(made.recoveryKey)
    }

    private fun lockRefusal(project: Project): LockSetting? =
        when (DesignGate.lockChange(licence, project, _sessionUnlocked.value)) {
            LockChange.UNLICENSED -> LockSetting.Unlicensed
            LockChange.DESIGN_LOCKED -> LockSetting.Refused
            LockChange.ALLOWED -> null
        }

    /** Removes the design lock, saves, and ends the unlocked session. */
    fun removeDesignLock(): LockRemoval {
        val project = _project.value ?: return LockRemoval.REFUSED
        when (DesignGate.lockChange(licence, project, _sessionUnlocked.value)) {
            LockChange.UNLICENSED -> return LockRemoval.UNLICENSED
            LockChange.DESIGN_LOCKED -> return LockRemoval.REFUSED // must be unlocked to remove it
            LockChange.ALLOWED -> Unit
        }
        // There is no lock to remove.
        if (project.designLock == null) return LockRemoval.REFUSED
        val turned = DesignGate.withLock(project, _sessionUnlocked.value, null) ?: return LockRemoval.REFUSED
        val saved = written(turned) ?: return LockRemoval.NOT_SAVED
        lockChanged(saved)
        // Cleared only after the save succeeded.
        _sessionUnlocked.value = false
        return LockRemoval.REMOVED
    }

    // --- unlocking a locked design ----------------------------------------------

    /** Saves [next], or returns null when it could not be written. */
    private fun written(next: Project): Project? = try {
        // A lock change that could not be written, for lack of memory or an I/O failure, is
        // abandoned with nothing changed. Other exceptions propagate.
        repository.save(next)
    } catch (_: OutOfMemoryError) {
        null
    } catch (_: IOException) {
        null
    }

    /** A lock change is saved and is never undoable. */
    private fun lockChanged(saved: Project) {
        saved(saved)
        // Cleared so undo cannot bring back a design under the previous lock setting.
        history.clear()
        publishHistory()
    }

    /** Unlocks the open design this session, or returns false on a wrong password. */
    suspend fun unlockDesign(password: String): Boolean = unlockIf(UnlockDesignCheck(password))

    /** Unlocks the open design this session by its recovery key. */
    suspend fun unlockDesignWithRecoveryKey(key: String): Boolean =
        unlockIf(UnlockRecoveryKeyCheck(key))

    /**
     * Runs the slow check off the main thread against the project's design
     * lock, then re-reads the project so a lock changed meanwhile stays locked.
     */
    private suspend fun unlockIf(opens: (DesignLock) -> Boolean): Boolean {
        val project = _project.value ?: return false
        val lock = project.designLock ?: return false
        // The password or key check is slow, so it runs on Default.
        val accepted = withContext(Dispatchers.Default) { unlockIf(lock, opens) }
        if (!accepted) return false
        // Compared by equality with the lock just checked, so a lock set or removed meanwhile
        // keeps the session locked.
        if (_project.value?.designLock != lock) return false
        _sessionUnlocked.value = true
        // Trend periods held for the screen while locked are let go once editing is enabled.
        trends.releasePeriods()
        return true
    }

    /**
     * Returns an unlocked design to locked. Refused while there are design
     * changes that could no longer be saved; the edit history is discarded.
     */
    fun lockDesignNow(): String? {
        val project = _project.value ?: return "No project open"
        if (project.designLock == null) return "This project has no design lock"
        // Already locked: there is nothing to do, and it is reported as success.
        if (!_sessionUnlocked.value) return null
        val saved = baseline ?: project
        // Refused while there are unsaved changes that could not be saved once locked.
        if (!DesignGate.mayEndSession(saved, project)) {
            return "Save or undo the design changes first: once the design is locked they cannot be saved"
        }
        history.clear()
        publishHistory()
        _selection.value = emptySet()
        // The bit preview is switched off along with editing.
        bitPreview = false
        // Recomputed against the baseline rather than simply cleared.
        _dirty.value = DesignGate.unsaved(saved, project)
        _sessionUnlocked.value = false
        return null
    }

    // --- run lifecycle --------------------------------------------------------

    /** Stops a running panel, or starts one; [withRules] decides whether the rules run. */
    fun toggleRun(withRules: Boolean = true) {
        if (engine.isRunning) stop() else {
            // The emulator starts from the design's values on every run.
            _project.value?.emulator?.let { emulator.reseed(it.variables, it.memoryUnit) }
            // The trial is settled here, before armTrial reads remainingMillis.
            if (trialAppliesToThisRun()) trial.start() else trial.clear()
            beginRun()
            // Must come before startEngine, because it fills the rule read and write targets that
            // pollTargets and writeTargets hand to the engine.
            if (Features.logic) prepareRules(withRules)
            startEngine()
            // Started after the engine; a scan does nothing until the engine state reports
            // running.
            if (Features.logic) startRules()
            armTrial()
        }
    }

    /**
     * Compiles the rules and works out the tags they read and write, before the
     * engine starts. Nothing runs unless [withRules] and the build can run.
     */
    private fun prepareRules(withRules: Boolean) {
        // Any previous runtime is cleared first, so a run without rules starts with empty rule
        // targets and rulesRunning false.
        stopRules()
        val project = _project.value ?: return
        val build = logicBuild
        // Returning here leaves logic null. Rules do not run, and no command is refused by a rule.
        if (!withRules || !build.canRun) return

        // The first widget with an id wins.
        val byId = LinkedHashMap<String, WidgetConfig>()
        project.pages.forEach { page -> page.widgets.forEach { byId.putIfAbsent(it.id, it) } }
        // Used only for the count in the note below.
        val fieldTags = build.fieldTags.values.toSet()
        val writeTags = build.outputs.map { it.tagId }.toSet()
        logicTags = LogicTargets.tagsOf(project)
        // Read tags with no placed widget are skipped.
        logicReadTargets = build.readTags.mapNotNull(byId::get).map(LogicTargets::readTarget)
        logicWriteTargets = writeTags.mapNotNull(byId::get).map(LogicTargets::writeTarget)
        // Per server, for judging staleness.
        pollIntervals = project.servers.associate { it.id to it.pollIntervalMs }
        logic = LogicRuntime(build, logicTags, LogicTargets.rulesOf(project))
        packetLog.addNote(
            PacketDirection.INFO,
            "RULES — ${build.rulePages.size} rule page(s), ${build.blocks.size} block(s), ${fieldTags.size} tag(s), ${build.outputs.size} output(s)",
            System.currentTimeMillis(),
        )
    }

    private fun startRules() {
        if (logic == null) return
        logicJob = viewModelScope.launch {
            while (isActive) {
                // A scan runs at most every 100 ms plus the scan's own time. The loop ends when
                // stopRules cancels it or the scope is cleared.
                delay(100L)
                scanRules()
            }
        }
    }

    private fun stopRules() {
        logicJob?.cancel()
        logicJob = null
        // With logic null, the old runtime refuses no more commands and its late write results are
        // ignored.
        logic = null
        scanGate.reset()
        logicTags = emptyMap()
        logicReadTargets = emptyList()
        logicWriteTargets = emptyList()
        _logicLive.value = LogicLive()
    }

    /**
     * One evaluation pass, gated by [scanGate]; an expired trial stops the run
     * instead.
     */
    private fun scanRules() {
        val runtime = logic ?: return
        // remainingMillis is null when no trial runs, so only a trial that has reached zero stops
        // the run here.
        if (trial.remainingMillis() == 0L) return expireTrial()
        val state = engine.state.value
        if (!state.running) return

        val now = engine.monotonicNow()
        val readTargets = logicReadTargets.filter { it.enabled }
        val serverIds = readTargets.mapNotNull { state.servedBy[it.id] }.distinct()
        // Staleness is judged against the slowest server the rules read from. Each server gives
        // the larger of its poll interval (100 ms when unknown) and its reported cycle. With no
        // enabled read targets the limit is 3000 ms.
        val staleAfter = serverIds
            .maxOfOrNull { id -> LogicSamples.staleAfterMs(maxOf(pollIntervals[id] ?: 100L, state.servers[id]?.cycleMs ?: 0L)) }
            ?: 3000L

        // The scan waits until every enabled read target has landed a read since the gate started
        // waiting.
        val step = scanGate.tick(now, state.offline, staleAfter, ReadsReadyCheck(readTargets, state))
        if (step.resume) runtime.resume()
        if (!step.scan) return

        // The emulator's memory image is read only for a runtime that uses memory.
        val writes = runtime.scan(
            now,
            if (runtime.usesMemory) emulator.readMemory() else null,
        ) { tagId -> sampleFor(tagId, state, now) }
        // Memory stores go straight into the emulator, and withdrawals reach the engine before
        // this scan's writes are submitted.
        emulator.writeMemory(runtime.takeStores().map { it.write })
        runtime.takeWithdrawals().forEach { engine.withdrawRuleWrite(LogicTargets.writeId(it.tagId)) }
        writes.forEach { submitRuleWrite(runtime, it) }
        _logicLive.value = runtime.live
        runtime.takeEvents().forEach { onRuleEvent(it, state) }
    }

    /** Acts on one rule event: a text, a page change, or a message shown or closed. */
    private fun onRuleEvent(event: CompiledEvent, state: EngineState) {
        val project = _project.value ?: return
        val page = project.page(event.pageId)
        val block = page?.rule?.block(event.blockId)
        val source = block?.displayName ?: event.action.kind.key
        when (event.action.kind) {
            ActionKind.SMS -> sendRuleSms(event, block, page?.name.orEmpty(), source, state)
            ActionKind.PAGE -> {
                val current = _currentPageId.value
                // "@previous" goes back to the last non-rule page left while running. With none,
                // nothing happens.
                val target = if (event.action.pageId == "@previous") {
                    pageHistory.back(current) { id -> project.page(id)?.isRule == false } ?: return
                } else {
                    event.action.pageId
                }
                // Rule pages are never navigation targets.
                val targetPage = project.page(target) ?: return
                if (targetPage.isRule) return
                // Going back leaves no new return point.
                showPage(target, remember = event.action.pageId != "@previous")
            }
            ActionKind.SHOW_MESSAGE, ActionKind.CLOSE_MESSAGE -> {
                _rulePopups.value = RulePopups.after(_rulePopups.value, event, source)
            }
            else -> Unit
        }
    }

    /** Sends a rule's text, naming its block, page and first tag with the tag's value. */
    private fun sendRuleSms(
        event: CompiledEvent,
        block: LogicBlock?,
        pageName: String,
        blockName: String,
        state: EngineState,
    ) {
        val action = event.action
        // The block's first tag names the text. With no tag, the name and value are empty.
        val tagId = block?.let(RuleSms::firstTag)
        val tag = tagId?.let(logicTags::get)
        val tagName = tag?.name.orEmpty()
        val value = if (tagId == null) {
            ""
        } else if (tag != null && tag.internal) {
            // A memory-bound tag is not polled; its value is read from the emulator.
            val widget = allTags.firstOrNull { it.widget.id == tagId }?.widget
            val image = emulator.readMemory()
            if (widget == null || image == null) "" else RuleSms.storedValue(widget, image)
        } else {
            state.widgets[LogicTargets.readId(tagId)]?.value.orEmpty()
        }
        // A message deleted since authoring is sent empty.
        val text = messages.firstOrNull { it.id == action.messageId }?.text.orEmpty()
        val now = System.currentTimeMillis()
        val sourceId = RuleSms.sourceId(event)
        // Each rule text is its own occasion to the governor, as "<source>#1", "<source>#2" and so
        // on for the view-model's life.
        sendSms(
            sourceId,
            "$sourceId#${++ruleSmsOccasions}",
            blockName,
            RuleSms.action(action),
            RuleSms.occasion(event, blockName, pageName, tagName, value, text, now),
        )
    }

    private var ruleSmsOccasions = 0L

    /** One tag's sample, judged against its server's connection, poll interval and cycle. */
    private fun sampleFor(tagId: String, state: EngineState, nowMs: Long): TvmSample {
        // A tag not in this run reads as uninitialized.
        val tag = logicTags[tagId] ?: return TvmSample(null, TvmQuality.UNINITIALIZED)
        val readId = LogicTargets.readId(tagId)
        val servedBy = state.servedBy[readId]
        val server = servedBy?.let { state.servers[it] }
        // 100 ms is used when the tag's server is unknown.
        val interval = servedBy?.let { pollIntervals[it] } ?: 100L
        return LogicSamples.sample(
            tag,
            state.widgets[readId],
            server?.connected,
            maxOf(interval, server?.cycleMs ?: 0L),
            nowMs,
        )
    }

    /**
     * Sends a rule's write through the polling engine. A refusal is reported to
     * the runtime at once; the later result only reaches it while it is still
     * the running one.
     */
    private fun submitRuleWrite(runtime: LogicRuntime, write: LogicWrite) {
        val tag = logicTags[write.tagId]
        if (tag == null) {
            runtime.onWriteResult(write, false, engine.monotonicNow(), "That tag is not in this run")
        } else {
            val refusal = engine.submitRegisters(
                LogicTargets.writeId(write.tagId),
                LogicRegisters.encode(tag.dataType, write.value),
                LogicRegisters.describe(write.value),
            ) { accepted: Boolean, result: String? ->
                if (logic === runtime) {
                    // Identity check: once stopRules or a new run replaces logic, a late result
                    // from this runtime's write is dropped.
                    runtime.onWriteResult(write, accepted, engine.monotonicNow(), result)
                    _logicLive.value = runtime.live
                }
            }
            // A refusal returned straight from submitRegisters is reported to the runtime here,
            // not through the callback.
            refusal?.let { runtime.onWriteResult(write, false, engine.monotonicNow(), it) }
        }
    }

    private fun armTrial() {
        // Any earlier timer is dropped first, so at most one trial timer runs.
        trialJob?.cancel()
        trialJob = null
        // Null when no trial applies, so no timer is set.
        val remaining = trial.remainingMillis() ?: return
        trialJob = viewModelScope.launch { armTrialTimer(remaining) }
    }

    internal fun expireTrial() {
        // Nothing is running, so a late timer or scan changes nothing.
        if (!engine.isRunning && logic == null) return
        stop()
        _trialExpired.value = true
    }

    /** The licence is time-limited and the project does not use the emulator alone. */
    private fun trialAppliesToThisRun(): Boolean =
        licence.timeLimited && _project.value?.isEmulatorOnly() != true

    /** Points a running engine at the current targets. */
    private fun retargetEngine() {
        // Only a running engine is retargeted; startEngine hands over the targets at start.
        if (engine.isRunning) engine.retarget(pollTargets, writeTargets)
    }

    private fun startEngine() {
        val current = _project.value ?: return
        engine.start(runServers(current), pollTargets, current.settings, writeTargets, directStore())
        // The panel service is given the project name and the count of enabled alarms.
        PanelService.start(getApplication(), current.name, current.alarms.count { it.enabled })
    }

    /** Resets page history, notifications and silenced sirens, and preloads alarm sounds. */
    private fun beginRun() {
        pageHistory.clear()
        val project = _project.value ?: return
        // Notifications left from a previous run are withdrawn first.
        annunciator.cancelAll()
        annunciator.ensureChannel()
        annunciator.preload(project.alarms)
        // Silenced sirens from a previous run do not carry over.
        silenced.clear()
    }

    /**
     * What the engine is pointed at: the design, with the built-in emulator's
     * entry resolved to the host and port it is listening on right now.
     */
    private fun runServers(project: Project): List<NetworkServer> {
        val emulatorServer = project.emulator ?: return project.servers
        val port = emulator.start(emulatorServer.variables, emulatorServer.memoryUnit)
        // Port 0 means the emulator did not start. The design's servers are passed unchanged and a
        // note is logged.
        if (port == 0) {
            packetLog.addNote(PacketDirection.ERROR, "${emulatorServer.name}: could not open the emulated gateway on this phone", System.currentTimeMillis())
            return project.servers
        }
        return project.servers.map {
            // Only the emulator entry is repointed.
            if (it.isEmulator) it.copy(host = emulator.host, port = port) else it
        }
    }

    /** Writes straight into the emulator's memory; null when it has none. */
    private fun directStore(): DirectStore? =
        emulator.memoryUnit.takeIf { it != 0 }?.let { unit ->
            DirectStore("emulator", unit) { widget, registers ->
                emulator.writeMemory(listOf(MemoryWrite.of(widget.dataType, widget.registerAddress, widget.bitIndex, registers)))
            }
        }

    /**
     * The design's emulator entry, pointed at the running emulator. Null when
     * there is none or it could not be started.
     */
    fun liveEmulator(): NetworkServer? {
        val entry = _project.value?.emulator ?: return null
        val port = emulator.start(entry.variables, entry.memoryUnit)
        // Port 0: the emulator could not be started.
        if (port == 0) return null
        // Before a run, a read sees the design's starting values.
        if (!engine.isRunning) emulator.reseed(entry.variables, entry.memoryUnit)
        return entry.copy(host = emulator.host, port = port)
    }

    fun stop() {
        // Rules stop first, so results of rule writes still in the engine are ignored.
        stopRules()
        held.clear()
        _rulePopups.value = emptyMap()
        pageHistory.clear()
        engine.stop()
        trialJob?.cancel()
        trialJob = null
        trial.clear()
        annunciator.stopSiren()
        annunciator.cancelAll()
        governor.endRun()
        silenced.clear()
        PanelService.stop(getApplication())
    }

    // --- commands -------------------------------------------------------------

    /**
     * Requests a write. Returns null when a frame was queued, else the reason it
     * was refused.
     */
    fun write(widgetId: String, text: String): String? {
        val widget = widget(widgetId) ?: return "Unknown widget"
        // The refusal is recorded through the engine, and its message is returned.
        commandRefusal(widget)?.let { return engine.refuse(widget, it) }
        return engine.submitWrite(widget, text)
    }

    /** Starts a gesture and holds the widget for its duration. */
    fun beginGesture(widgetId: String) {
        gestures.begin(widgetId)
        widget(widgetId)?.let { held.hold(it) }
    }

    /** Ends a gesture and lets go of its widget. */
    fun endGesture(widgetId: String) {
        gestures.end(widgetId)
        letGo(widgetId)
    }

    /** Drops the hold; the engine is retargeted when the widget no longer exists. */
    private fun letGo(widgetId: String) {
        held.letGo(widgetId)?.let {
            if (widget(widgetId) == null) retargetEngine()
        }
    }

    /** A write inside a gesture, judged once per gesture. */
    fun writeInGesture(widgetId: String, text: String): String? {
        // The held copy is preferred, so a gesture keeps its widget if the page changes under it.
        val widget = held.get(widgetId) ?: widget(widgetId) ?: return "Unknown widget"
        val verdict = gestures.judge(widgetId) { commandRefusal(widget) }
        // Only the gesture's first refusal goes through the engine; later ones are returned
        // without being recorded.
        verdict.refusal?.let { return if (verdict.first) engine.refuse(widget, it) else it }
        return engine.submitWrite(widget, text)
    }

    /**
     * Why a running rule refuses a command on [widget], naming the block and
     * its page; null when nothing refuses.
     */
    private fun commandRefusal(widget: WidgetConfig): String? {
        val runtime = logic ?: return null
        val refusal = runtime.refusal(commandPoint(widget)) ?: return null
        val page = _project.value?.page(refusal.pageId)
        val block = page?.rule?.block(refusal.blockId)
        return refusal.message(block?.displayName ?: refusal.blockId, page?.name ?: refusal.pageId)
    }

    /** The point a command on [widget] addresses, with its server. */
    private fun commandPoint(widget: WidgetConfig): LogicPoint {
        val defaultServer = servers.firstOrNull()?.id ?: ""
        val boundServerId = _project.value?.serverFor(widget)?.id
        return LogicPoint.ofCommand(widget, defaultServer, boundServerId)
    }

    /** Why a bit widget is under a rule's control, or null when it is sendable. */
    private fun bitRefusal(widget: WidgetConfig, withAction: Boolean): String? {
        commandRefusal(widget)?.let { return it }
        // The action's target is checked only when the action will fire.
        val target = if (withAction) widget.writeTargets().firstOrNull() else null
        return target?.let { commandRefusal(it) }
    }

    /** Sets a widget's value locally, without writing. */
    fun selectLocally(widgetId: String, text: String) {
        engine.setLocalValue(widgetId, text)
    }

    /**
     * Writes a bit. A refusal is both returned and recorded through the engine.
     */
    fun writeBit(widgetId: String, on: Boolean): String? {
        val widget = widget(widgetId) ?: return "Unknown widget"
        bitRefusal(widget, widget.action.trigger.firesOn(on))?.let { return engine.refuse(widget, it) }
        return sendBit(widget, on)
    }

    /** Requests write-true and holds the widget. */
    fun pressMomentary(widgetId: String): String? {
        val widget = widget(widgetId) ?: return "Unknown widget"
        gestures.begin(widgetId)
        // A refused press holds nothing. The gesture stays open until release.
        gestures.judge(widgetId) { bitRefusal(widget, true) }.refusal?.let { return engine.refuse(widget, it) }
        held.hold(widget)
        // Held before sending, so the widget stays a write target until release.
        return sendBit(widget, true)
    }

    /**
     * Requests write-false, unless refused; the gesture ends and the hold is
     * let go either way.
     */
    fun releaseMomentary(widgetId: String): String? {
        val widget = held.get(widgetId) ?: widget(widgetId) ?: run {
            gestures.end(widgetId)
            return "Unknown widget"
        }
        // Judged before the gesture ends. The action target is checked only when the trigger fires
        // on release.
        val verdict = gestures.judge(widgetId) { bitRefusal(widget, widget.action.trigger.firesOn(false)) }
        gestures.end(widgetId)
        val sent = verdict.refusal?.let { if (verdict.first) engine.refuse(widget, it) else it }
            ?: sendBit(widget, false)
        // Let go only after the write-false was sent or refused.
        letGo(widgetId)
        return sent
    }

    private fun sendBit(widget: WidgetConfig, on: Boolean): String? {
        // The widget's action fires only when this write was queued.
        val refusal = engine.submitBitWrite(widget, on)
        // The widget's own action fires only when its trigger matches this edge.
        if (refusal == null && widget.action.trigger.firesOn(on)) fireWidgetAction(widget)
        return refusal
    }

    // --- internal edit helpers --------------------------------------------------

    /** Replaces the whole [Project] with [transform]'s result, if the design gate allows it. */
    private fun mutate(transform: (Project) -> Project): Boolean {
        val project = _project.value ?: return false
        val commit = DesignGate.commit(project, _sessionUnlocked.value, transform)
        val next = when (commit) {
            DesignCommit.Refused -> return false
            // An unchanged design counts as success, with no history entry and no dirty flag.
            DesignCommit.Unchanged -> return true
            is DesignCommit.Applied -> commit.project
        }
        // The design before the edit is what undo restores.
        history.remember(project)
        _project.value = next
        _dirty.value = true
        // Drops the trends of widgets that no longer exist.
        trends.retain(next.pages.flatMap { it.widgets }.map { it.id }.toSet())
        publishHistory()
        return true
    }

    private fun mutatePage(transform: (Page) -> Page): Boolean =
        mutate { project ->
            project.copy(pages = project.pages.map {
                // The current page is read when the transform runs.
                if (it.id == _currentPageId.value) transform(it) else it
            })
        }

    override fun onCleared() {
        // Rules stop before the engine, and the emulator shuts down only after the engine has
        // stopped.
        stopRules()
        engine.stop()
        // A stopped engine must not leave the emulated gateway accepting frames.
        emulator.shutdown()
        annunciator.release()
        PanelService.stop(getApplication())
        super.onCleared()
    }

    private companion object {
        /** Unread alarm announcements kept at most. */
        const val MAX_ANNOUNCEMENTS = 5

        /** The siren id a sound preview plays under. */
        const val PREVIEW_EVENT_ID = "preview"
    }
}
