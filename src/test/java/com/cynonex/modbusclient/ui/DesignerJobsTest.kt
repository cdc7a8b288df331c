/*
 * Drives MainActivity's designer under Robolectric, one job per test: drawing, adding and removing
 * widgets with undo and redo, moving and aligning, widget settings, chart series, pictures, pages,
 * servers, global settings, the phone book and message library, the widget list, saving, and chart
 * menus. Each test saves a fresh project and opens the activity on it, then reaches each dialog as
 * the newest one shown. The helpers find rows by their shown text, walk view trees depth first,
 * and idle the main looper after every click. Results are read back from the view model, the
 * canvas children or the repository.
 */
package com.cynonex.modbusclient.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cynonex.modbusclient.Alarm
import com.cynonex.modbusclient.ChartSeries
import com.cynonex.modbusclient.MainActivity
import com.cynonex.modbusclient.MessageEntry
import com.cynonex.modbusclient.PhoneEntry
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.ScreenOrientation
import com.cynonex.modbusclient.SmsAction
import com.cynonex.modbusclient.TrendPeriod
import com.cynonex.modbusclient.TrendUnit
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.Project
import com.cynonex.modbusclient.project.ProjectStorage
import com.cynonex.modbusclient.runUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The designer's jobs, each from MainActivity on a project made by the app's own
 * repository and opened with the extra LauncherActivity sends.
 */
@RunWith(RobolectricTestRunner::class)
class DesignerJobsTest {

    /**
     * Read on each use, from Robolectric's application for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()


    /** A saved project whose first page holds [widgets]; its servers are on 127.0.0.1. */
    private fun project(widgets: List<WidgetConfig> = emptyList(), more: List<Page> = emptyList(), edit: (Project) -> Project = { it }): Project {
        // System.nanoTime() in the name keeps projects from different tests from breaking the
        // repository's unique-name rule.
        val repository = ProjectStorage.repository(app)
        val blank = repository.create("Plant ${System.nanoTime()}")
        val servers = blank.servers.map { if (it.isEmulator) it else it.copy(host = "127.0.0.1", port = 1502) }
        // The first page's widgets are replaced by the given list, and each widget is bound to the
        // first server.
        val first = blank.pages.first().copy(widgets = widgets.map { it.copy(serverId = servers.first().id) })
        // edit runs last, on the whole project, just before the single save whose result is
        // returned.
        return repository.save(edit(blank.copy(servers = servers, pages = listOf(first) + more)))
    }

    /**
     * The tag defaults to the id, and every widget sits at y 0.
     */
    private fun widget(kind: WidgetKind, id: String, tag: String = id, x: Int = 0) =
        WidgetConfig.create(kind, id = id, tag = tag, xDp = x, yDp = 0)

    private fun open(project: Project): MainActivity {
        // setup() takes the activity through create, start and resume. The looper is then idled so
        // posted work has run before the test reads any views.
        val intent = Intent(app, MainActivity::class.java).putExtra("project_id", project.id)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The designer is whatever fragment fills fragmentContainer, and the cast fails if a different
     * fragment is shown.
     */
    private val MainActivity.designer get() = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as DesignerFragment
    private val MainActivity.canvas get() = findViewById<CanvasView>(R.id.canvas)!!
    private val MainActivity.page get() = viewModel.currentPage!!

    private fun latest(): Dialog = ShadowDialog.getLatestDialog()

    /** Taps the menu row labelled [label]. */
    private fun MainActivity.menu(label: Int) {
        findViewById<View>(R.id.buttonMenu)!!.performClick()
        idle()
        val dialog = latest() as AlertDialog
        val list = dialog.listView
        // Menu rows are Pair items whose first value is the label text. The first matching row is
        // clicked, and first() throws when there is no match.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Pair<*, *>)?.first == getString(label) }
        list.performItemClick(null, row, row.toLong())
        idle()
    }

    /** Every view under [root], depth first. */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the shown text [text] in [dialog]: a list row, or the text's nearest clickable parent. */
    private fun tap(dialog: Dialog, text: String) {
        // Only shown TextViews match, so hidden views with the same text are skipped. first()
        // throws when none match.
        var view: View? = views(dialog.window!!.decorView).first { it is TextView && it.isShown && it.text.toString() == text }
        // The walk climbs until it reaches a clickable view or a direct child of a ListView,
        // because list rows respond to item clicks rather than click listeners.
        while (view != null && !view.isClickable && view.parent !is ListView) view = view.parent as? View
        val list = view?.parent as? ListView
        // A list row is clicked through its list, by position.
        if (list != null) list.performItemClick(view, list.getPositionForView(view), 0) else view!!.performClick()
        idle()
    }

    private fun typeInto(dialog: Dialog, id: Int, text: String) = dialog.findViewById<EditText>(id)!!.setText(text)

    private fun positive(dialog: Dialog) {
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun pageDrawsAWidgetOfEveryKind() {
        // One widget per kind, ids w0, w1 and so on, each placed 10 dp further right than the
        // last.
        val kinds = WidgetKind.entries
        val activity = open(project(kinds.mapIndexed { i, kind -> widget(kind, "w$i", x = i * 10) }))
        // Each widget becomes one canvas child in list order, tagged with its widget id.
        assertEquals(kinds.size, activity.canvas.childCount)
        assertEquals(kinds.indices.map { "w$it" }, (0 until kinds.size).map { activity.canvas.getChildAt(it).tag })
        // Charts draw on the chart view and instruments on the instrument view.
        kinds.forEachIndexed { i, kind ->
            val view = activity.canvas.getChildAt(i)
            if (kind.isChart) assertEquals(View.VISIBLE, view.findViewById<View>(R.id.chart)!!.visibility)
            if (kind.isInstrument) assertEquals(View.VISIBLE, view.findViewById<View>(R.id.instrument)!!.visibility)
        }
    }

    @Test
    fun addCopyPasteCutDeleteUndoRedo() {
        val activity = open(project(listOf(widget(WidgetKind.LABEL, "a"))))
        val vm = activity.viewModel
        // Double tap on the canvas opens the library; a gauge is picked.
        activity.designer.onCanvasDoubleTapped(100, 100)
        idle()
        tap(latest(), WidgetKind.GAUGE.label)
        // The picked gauge is added after the existing label, and the canvas draws both.
        assertEquals(listOf(WidgetKind.LABEL, WidgetKind.GAUGE), activity.page.widgets.map { it.kind })
        assertEquals(2, activity.canvas.childCount)
        // Copy from the long-press menu, then paste through the library's paste row.
        activity.designer.onWidgetLongPressed("a")
        idle()
        (latest() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle()
        // Row 0 of the long-press menu is copy, so the clipboard now holds one widget.
        assertEquals(1, vm.clipboard.size)
        activity.designer.onCanvasDoubleTapped(200, 200)
        idle()
        // The paste row adds the copied widget, making three.
        tap(latest(), activity.getString(R.string.action_paste))
        assertEquals(3, activity.page.widgets.size)
        // Cut from the tools sheet; undo brings the widget back and redo takes it again.
        activity.designer.onCanvasTapped()
        // The canvas tap comes first, so the tools sheet acts on "a" as tapped.
        activity.designer.onWidgetTapped("a")
        activity.findViewById<View>(R.id.buttonTools)!!.performClick()
        idle()
        tap(latest(), activity.getString(R.string.action_cut))
        assertEquals(2, activity.page.widgets.size)
        // Undo and redo are menu rows, and the canvas child count follows each step: back to
        // three, then two again.
        activity.menu(R.string.action_undo)
        assertEquals(3, activity.canvas.childCount)
        activity.menu(R.string.action_redo)
        assertEquals(2, activity.canvas.childCount)
        // Delete from the long-press menu, confirmed.
        activity.designer.onWidgetLongPressed(activity.page.widgets.first().id)
        idle()
        // Delete asks for confirmation, and the positive button removes the page's first widget.
        tap(latest(), activity.getString(R.string.action_delete))
        positive(latest())
        assertEquals(1, activity.canvas.childCount)
    }

    @Test
    fun selectMoveResizeAndAlign() {
        val activity = open(project(listOf(widget(WidgetKind.LABEL, "a", x = 10), widget(WidgetKind.LABEL, "b", x = 200))))
        val fragment = activity.designer
        // The lasso selects both widgets. Moving by 5, 7 shifts each selected widget, so x 10 and
        // 200 become 15 and 205.
        fragment.onLassoSelection(setOf("a", "b"))
        assertEquals(setOf("a", "b"), activity.viewModel.selection.value)
        fragment.onSelectionMoved(5, 7)
        assertEquals(listOf(15, 205), activity.page.widgets.map { it.xDp })
        // A geometry change for one widget stores its new size of 100 by 60.
        fragment.onWidgetGeometryChanged("b", 205, 7, 100, 60)
        assertEquals(100, activity.viewModel.widget("b")!!.widthDp)
        // The tools sheet aligns the selection's left edges.
        activity.findViewById<View>(R.id.buttonTools)!!.performClick()
        idle()
        // Aligning left moves both widgets to the smallest left edge, 15.
        tap(latest(), activity.getString(R.string.align_left))
        assertEquals(listOf(15, 15), activity.page.widgets.map { it.xDp })
    }

    @Test
    fun settingsSaveValidAndRefuseABlankTag() {
        val activity = open(project(listOf(widget(WidgetKind.ENTRY, "a", tag = "Pump"))))
        activity.designer.onWidgetDoubleTapped("a")
        idle()
        val sheet = latest()
        // A blank tag is refused: the sheet stays open and the stored tag is still "Pump".
        typeInto(sheet, R.id.inputTag, " ")
        sheet.findViewById<View>(R.id.buttonSave)!!.performClick()
        idle()
        assertTrue(sheet.isShowing)
        assertEquals("Pump", activity.viewModel.widget("a")!!.tag)
        typeInto(sheet, R.id.inputTag, "Valve")
        sheet.findViewById<View>(R.id.buttonSave)!!.performClick()
        idle()
        assertEquals("Valve", activity.viewModel.widget("a")!!.tag)
    }

    @Test
    fun chartSeriesRowsDeleteAndAddStopsAtEight() {
        // Eight series fill the chart, so the add button starts disabled and shows the full hint
        // with 8.
        val full = (1..8).map { ChartSeries(id = "s$it", label = "Level $it", serverId = "") }
        val activity = open(project(listOf(widget(WidgetKind.TREND, "t").copy(series = full))))
        activity.designer.onWidgetDoubleTapped("t")
        idle()
        val sheet = latest()
        val add = sheet.findViewById<TextView>(R.id.buttonAddSeries)!!
        assertFalse(add.isEnabled)
        assertEquals(activity.getString(R.string.hint_series_full, 8), add.text.toString())
        // The first delete button in the series list removes s1 and enables adding again. Saving
        // keeps s2 to s8 in order.
        views(sheet.findViewById(R.id.listSeries)!!).first { it.id == R.id.buttonDelete }.performClick()
        idle()
        assertTrue(add.isEnabled)
        sheet.findViewById<View>(R.id.buttonSave)!!.performClick()
        idle()
        assertEquals(full.drop(1).map { it.id }, activity.viewModel.widget("t")!!.series.map { it.id })
    }

    @Test
    fun pictureChosenThroughTheSheetIsAcceptedAndDrawn() {
        val activity = open(project(listOf(widget(WidgetKind.IMAGE, "i"))))
        // A 64 by 48 PNG is written to the cache directory, to be returned to the picker as a file
        // Uri.
        val png = File(app.cacheDir, "plant.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        activity.designer.onWidgetDoubleTapped("i")
        idle()
        val sheet = latest()
        sheet.findViewById<View>(R.id.buttonChoosePicture)!!.performClick()
        // The sheet starts a picker for a result, and the test delivers RESULT_OK with the PNG's
        // Uri by hand.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val summary = sheet.findViewById<TextView>(R.id.textPictureSummary)!!
        // runUntil waits for the summary to report the picture's size before the sheet is saved.
        runUntil { summary.text.startsWith("Chosen: 64 × 48 px") }
        sheet.findViewById<View>(R.id.buttonSave)!!.performClick()
        idle()
        // After the save, the project holds an image under the widget's imageId with the same
        // pixel size, and the canvas image view has a drawable.
        val image = activity.viewModel.project.value!!.image(activity.viewModel.widget("i")!!.imageId)!!
        assertEquals(64 to 48, image.widthPx to image.heightPx)
        assertTrue(activity.canvas.getChildAt(0).findViewById<android.widget.ImageView>(R.id.imagePicture)!!.drawable != null)
    }

    @Test
    fun pagesAddRenameOpenAndDeleteClearingNavButtons() {
        val activity = open(project(listOf(widget(WidgetKind.NAV_BUTTON, "nav"))))
        val vm = activity.viewModel
        // Opens the pages dialog and returns it as the newest dialog.
        fun pages(): Dialog {
            activity.findViewById<View>(R.id.buttonPages)!!.performClick()
            idle()
            return latest()
        }
        pages().findViewById<View>(R.id.buttonAdd)!!.performClick()
        idle()
        typeInto(latest(), R.id.inputName, "Tanks")
        positive(latest())
        // The added page is the last one and becomes the current page.
        val added = vm.pages.last()
        // The new page is opened; renamed from its row.
        assertEquals(added.id, vm.currentPageId.value)
        // last() picks the edit button on the last row, which is the new page.
        views(pages().window!!.decorView).last { it.id == R.id.buttonEdit }.performClick()
        idle()
        typeInto(latest(), R.id.inputName, "Tank farm")
        positive(latest())
        assertEquals("Tank farm", vm.pages.last().name)
        // Back on the first page, the nav button is pointed at the new page before that page is
        // deleted.
        vm.openPage(vm.pages.first().id)
        vm.updateWidget(vm.widget("nav")!!.copy(targetPageId = added.id))
        // Deleting the last page after confirmation leaves one page, empties the nav button's
        // target, and shows a notice counting one cleared target.
        views(pages().window!!.decorView).last { it.id == R.id.buttonDelete }.performClick()
        idle()
        positive(latest())
        assertEquals(1, vm.pages.size)
        assertEquals("", vm.widget("nav")!!.targetPageId)
        assertTrue(views(latest().window!!.decorView).any { it is TextView && it.text == activity.getString(R.string.nav_targets_cleared, 1) })
    }

    @Test
    fun serversAddEditRefusingABadPortAndDelete() {
        val activity = open(project())
        val vm = activity.viewModel
        activity.menu(R.string.action_manage_servers)
        val sheet = latest()
        sheet.findViewById<View>(R.id.buttonAdd)!!.performClick()
        idle()
        val form = latest()
        typeInto(form, R.id.inputName, "Second")
        typeInto(form, R.id.inputHost, "127.0.0.1")
        // Port 70000 is refused: the form stays open and the server count stays at the two the
        // project started with.
        typeInto(form, R.id.inputPort, "70000")
        positive(form)
        assertTrue(form.isShowing)
        assertEquals(2, vm.servers.size)
        typeInto(form, R.id.inputPort, "1503")
        positive(form)
        // Kept before the emulator, which stays last.
        assertEquals(listOf("Second", "Emulator"), vm.servers.drop(1).map { it.name })
        // Tapping the server's name opens its edit form, and port 1504 is stored at index 1.
        tap(sheet, "Second")
        typeInto(latest(), R.id.inputPort, "1504")
        positive(latest())
        assertEquals(1504, vm.servers[1].port)
        // The second shown delete button belongs to the row at index 1, "Second", and confirming
        // removes it.
        views(sheet.window!!.decorView).filter { it.id == R.id.buttonDelete && it.isShown }[1].performClick()
        idle()
        positive(latest())
        assertEquals(2, vm.servers.size)
    }

    @Test
    fun globalSettingsApply() {
        val activity = open(project())
        activity.menu(R.string.action_global_setting)
        val dialog = latest()
        // A grid of 2 is refused and the dialog stays open. Then a grid of 20 with landscape is
        // applied.
        typeInto(dialog, R.id.inputGridSize, "2")
        dialog.findViewById<View>(R.id.buttonSave)!!.performClick()
        idle()
        assertTrue(dialog.isShowing)
        typeInto(dialog, R.id.inputGridSize, "20")
        // setText with filtering off sets the drop-down's text without popping up suggestions.
        dialog.findViewById<android.widget.AutoCompleteTextView>(R.id.inputOrientation)!!.setText(ScreenOrientation.LANDSCAPE.label, false)
        dialog.findViewById<View>(R.id.buttonSave)!!.performClick()
        idle()
        assertEquals(20, activity.viewModel.settings.gridSizeDp)
        // The landscape choice becomes the activity's requested orientation.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    /** A project whose alarm texts phone-book entry "ph1" with message "m1". */
    private fun textingProject() = project { it.copy(
        phoneBook = listOf(PhoneEntry(id = "ph1", name = "Ann", number = "+4912345")),
        messages = listOf(MessageEntry(id = "m1", title = "High", text = "Level high")),
        alarms = listOf(Alarm(id = "al1", name = "Tank full", sms = SmsAction(enabled = true, firstPhoneId = "ph1", messageId = "m1"))),
    ) }

    /** Adds a row through [fill], edits the first row's [field] to [edited], then asks to delete the first row. */
    private fun MainActivity.directory(menu: Int, field: Int, fill: (Dialog) -> Unit, edited: String): Dialog {
        // The directory dialog is the one kept and returned. The add, edit and delete dialogs are
        // each the newest dialog in turn.
        this.menu(menu)
        val dialog = latest()
        dialog.findViewById<View>(R.id.buttonAdd)!!.performClick()
        idle()
        fill(latest())
        positive(latest())
        // first() picks the first row's edit button. The final lists show the edited entry ahead
        // of the added one.
        views(dialog.findViewById(R.id.listRows)!!).first { it.id == R.id.buttonEdit }.performClick()
        idle()
        typeInto(latest(), field, edited)
        positive(latest())
        // Deleting the first row opens a confirmation, which is left open for the caller to
        // answer.
        views(dialog.findViewById(R.id.listRows)!!).first { it.id == R.id.buttonDelete }.performClick()
        idle()
        return dialog
    }

    @Test
    fun phoneBookAddsEditsAndNamesWhoStillTextsAnEntry() {
        val activity = open(textingProject())
        val book = activity.directory(R.string.action_manage_phones, R.id.inputName, {
            typeInto(it, R.id.inputName, "Bob")
            typeInto(it, R.id.inputNumber, "+4955555")
        }, edited = "Anna")
        // Deleting an entry an alarm texts names the alarm first.
        assertTrue(views(latest().window!!.decorView).any { it is TextView && it.text.contains("Tank full") })
        (latest() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The prompt was answered with the negative button, so the entry stays. After saving, the
        // book holds the edited entry and the added one.
        book.findViewById<View>(R.id.buttonSave)!!.performClick()
        idle()
        assertEquals(listOf("Anna", "Bob"), activity.viewModel.phoneBook.map { it.name })
    }

    @Test
    fun messageLibraryAddsEditsAndNamesWhoStillSendsAnEntry() {
        val activity = open(textingProject())
        val library = activity.directory(R.string.action_manage_messages, R.id.inputText, {
            typeInto(it, R.id.inputText, "Pump stopped")
        }, edited = "Level very high")
        assertTrue(views(latest().window!!.decorView).any { it is TextView && it.text.contains("Tank full") })
        // Confirmed, the entry goes anyway.
        positive(latest())
        // After saving, only the added message is left.
        library.findViewById<View>(R.id.buttonSave)!!.performClick()
        idle()
        assertEquals(listOf("Pump stopped"), activity.viewModel.messages.map { it.text })
    }

    @Test
    fun widgetListRevealsAWidgetOnAnotherPage() {
        val other = Page(id = "p2", name = "Other", widgets = listOf(widget(WidgetKind.LABEL, "far", tag = "Far")))
        val activity = open(project(listOf(widget(WidgetKind.LABEL, "near")), more = listOf(other)))
        activity.menu(R.string.action_widget_list)
        // Tapping the far widget's tag opens its page and selects that widget.
        tap(latest(), "Far")
        assertEquals("p2", activity.viewModel.currentPageId.value)
        assertEquals(setOf("far"), activity.viewModel.selection.value)
    }

    @Test
    fun saveSaveAsAndTheLeavePrompt() {
        val activity = open(project(listOf(widget(WidgetKind.LABEL, "a"))))
        val vm = activity.viewModel
        val repository = ProjectStorage.repository(app)
        // Moving a widget marks the project dirty. The save row clears the flag and writes x 40 to
        // the repository.
        vm.updateWidget(vm.widget("a")!!.copy(xDp = 40))
        assertTrue(vm.dirty.value)
        activity.menu(R.string.action_workspace_save)
        assertFalse(vm.dirty.value)
        assertEquals(40, repository.load(vm.project.value!!.id)!!.pages.first().widgets.first().xDp)
        // Save as takes the name from the dialog's first text field and adds a project under that
        // name.
        activity.menu(R.string.action_project_save_as)
        views(latest().window!!.decorView).filterIsInstance<EditText>().first().setText("Copy of plant")
        positive(latest())
        assertTrue(repository.list().any { it.name == "Copy of plant" })
        // Unsaved work: back asks before leaving.
        vm.updateWidget(vm.widget("a")!!.copy(xDp = 50))
        // With unsaved changes, back shows a prompt and the activity does not finish.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(latest().isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun chartDrawsItsSeriesAndItsMenuPinsAndSetsThePeriod() {
        val trend = widget(WidgetKind.TREND, "t").copy(series = listOf(ChartSeries(id = "s1", label = "Level", serverId = "")))
        val activity = open(project(listOf(trend)))
        // The trend widget's chart view is visible, and a click on it opens the chart's menu.
        val chart = activity.canvas.getChildAt(0).findViewById<ChartView>(R.id.chart)!!
        assertEquals(View.VISIBLE, chart.visibility)
        chart.performClick()
        idle()
        // The first menu action pins widget "t" in the view model's trends.
        tap(latest(), activity.getString(R.string.action_trend_first))
        assertTrue(activity.viewModel.trends.isPinned("t"))
        chart.performClick()
        idle()
        // Select period opens a list of periods by label. Choosing one hour stores that period on
        // the widget.
        tap(latest(), activity.getString(R.string.action_select_period))
        tap(latest(), TrendPeriod(1, TrendUnit.HOURS).label)
        assertEquals(TrendPeriod(1, TrendUnit.HOURS), activity.viewModel.widget("t")!!.trendPeriod)
    }
}
