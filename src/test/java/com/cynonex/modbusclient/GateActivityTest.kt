/*
 * Checks the start screen a FREE device opens on. It covers the brand texts, the licence state
 * followed by the trial note, the version and five rows in a fixed order, and that the Projects
 * row starts LauncherActivity. It also checks that the activation dialog shows and copies the
 * device id, and that it refuses a wrong code while the licence stays FREE. Guide, About and
 * Contact must each open InfoActivity with {app} filled in, and switch to a right-aligned Persian
 * text whose button then offers English. Each test builds the activity and binds its generated
 * view binding again over the content view to reach the views.
 */
package com.cynonex.modbusclient

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.cynonex.modbusclient.databinding.ActivityGateBinding
import com.cynonex.modbusclient.databinding.ActivityInfoBinding
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The gate, the licence activation and the documents, as a FREE device sees them. */
@RunWith(RobolectricTestRunner::class)
class GateActivityTest {

    /**
     * The application itself serves as the context for reading the expected strings.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun gate(): Pair<GateActivity, ActivityGateBinding> {
        val activity = Robolectric.buildActivity(GateActivity::class.java).setup().get()
        // Binding the root that is already inflated gives typed access to the very views the
        // activity shows; nothing is inflated anew.
        return activity to ActivityGateBinding.bind(rootOf(activity))
    }

    /** The content view an activity set, to bind its layout again. */
    private fun rootOf(activity: android.app.Activity): View =
        (activity.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0)

    @Test
    fun gateShowsBrandLicenceVersionAndItsRows() {
        val (activity, gate) = gate()
        assertEquals(context.getString(R.string.app_name), gate.textAppName.text.toString())
        assertEquals(context.getString(R.string.app_tagline), gate.textAppTagline.text.toString())
        assertEquals(View.VISIBLE, gate.imageLogo.visibility)
        // FREE is the time-limited licence, so the trial note follows the licence state.
        assertEquals(
            context.getString(R.string.licence_state_free_stable, LICENCE_WIDGET_CAP, LICENCE_RULE_PAGE_CAP) + "\n" +
                context.getString(R.string.gate_state_trial, AppAccess.TRIAL_MINUTES),
            gate.textStatus.text.toString(),
        )
        // The version row must read exactly the gate_version format filled with 1.35.1.
        assertEquals(context.getString(R.string.gate_version, "1.35.1"), gate.textVersion.text.toString())
        // Titles and order must both match: Projects, Guide, About, Contact, Licence, each read
        // from the textTitle of its included row layout.
        assertEquals(
            listOf(R.string.gate_projects, R.string.gate_guide, R.string.gate_about,
                R.string.gate_contact, R.string.gate_licence).map(context::getString),
            listOf(gate.actionProjects, gate.actionGuide, gate.actionAbout, gate.actionContact,
                gate.actionLicence).map { it.textTitle.text.toString() },
        )
        gate.actionProjects.root.performClick()
        // Robolectric records the intent instead of starting the activity, so the started class is
        // read from that intent's component.
        assertEquals(LauncherActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun activationShowsTheDeviceIdAndRefusesAWrongCode() {
        val (activity, gate) = gate()
        gate.actionLicence.root.performClick()
        // The click only posts the dialog, so the looper is run before the latest dialog is
        // fetched.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val deviceId = AppAccess.deviceId(activity)
        // The id field must hold exactly what AppAccess.deviceId returns for this activity.
        assertEquals(deviceId, dialog.findViewById<TextInputEditText>(R.id.inputDeviceId)!!.text.toString())

        dialog.findViewById<View>(R.id.buttonCopyId)!!.performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy must put the same id on the clipboard as the first item of the primary clip.
        assertEquals(deviceId, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // A code in a well-formed shape that is not valid for this device.
        dialog.findViewById<TextInputEditText>(R.id.inputCode)!!.setText("ABCD-EFGH-JKMN-PQRS")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The positive button must not dismiss the dialog on a wrong code; the reason goes on the
        // code's input layout instead.
        assertTrue(dialog.isShowing)
        assertEquals(context.getString(R.string.code_wrong),
            dialog.findViewById<TextInputLayout>(R.id.layoutCode)!!.error.toString())
        // A refused code leaves the stored licence at FREE.
        assertEquals(Licence.FREE, AppAccess.licence(activity))
    }

    @Test
    fun guideAboutAndContactOpenAndSwitchLanguage() {
        val (activity, gate) = gate()
        // Pairs each row with a word its English title must contain.
        for ((row, title) in listOf(
            gate.actionGuide to "Guide", gate.actionAbout to "About", gate.actionContact to "Contact",
        )) {
            row.root.performClick()
            // Pops the intent the row started, so the page is built exactly as that row asked for
            // it.
            val intent = shadowOf(activity).nextStartedActivity
            val info = Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get()
            val page = ActivityInfoBinding.bind(rootOf(info))
            val english = page.textTitle.text.toString()
            // The title is passed as the assertion message, so a failure shows the text that was
            // actually there.
            assertTrue(english, english.contains(title))
            assertEquals(View.VISIBLE, page.buttonLanguage.visibility)
            // The app's name stands in the text where the document says {app}.
            assertTrue(visibleText(page.root).none { it.contains("{app}") })

            page.buttonLanguage.performClick()
            val persian = page.textTitle.text.toString()
            // After the switch the title must differ from the English one and must not be blank.
            assertTrue(persian != english && persian.isNotBlank())
            // Gravity is masked to its horizontal bits, because vertical bits may be set alongside
            // RIGHT.
            assertEquals(android.view.Gravity.RIGHT, page.textTitle.gravity and android.view.Gravity.HORIZONTAL_GRAVITY_MASK)
            assertEquals("English", page.buttonLanguage.text.toString())
        }
    }

    /**
     * Gathers the text of every TextView under the view, depth first, hidden ones included, so a
     * {app} left anywhere in the page is caught.
     */
    private fun visibleText(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }
}
