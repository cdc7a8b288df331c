/*
 * Entry screen that builds its view binding, wipes the remembered login password and guard, and
 * sets up five action rows, each with icon, title, subtitle and a click target. Rows open the
 * launcher, one of three info pages, or the activation dialog. The licence summary and the
 * branding are re-rendered in onResume, so changes made elsewhere show when the user comes back. A
 * successful activation also refreshes straight from its callback.
 */
package com.cynonex.modbusclient

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.cynonex.modbusclient.databinding.ActivityGateBinding
import com.cynonex.modbusclient.ui.ActivationDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * The gate: the entry screen that links to the projects, the guide, the
 * about and contact pages and the licence activation, and shows the
 * current branding and licence status.
 */
class GateActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, which runs before onResume and before any click, so later reads never
     * see it unset.
     */
    private lateinit var binding: ActivityGateBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Anything remembered from the previous session is cleared on
        // arrival at the gate.
        AppAccess.forgetLoginPassword(this)
        BrandingStorage.forgetGuard(this)

        binding.actionProjects.icon.setImageResource(R.drawable.ic_projects)
        binding.actionProjects.textTitle.setText(R.string.gate_projects)
        binding.actionProjects.textSubtitle.setText(R.string.gate_projects_hint)
        binding.actionProjects.root.setOnClickListener { openLauncher() }

        binding.actionGuide.icon.setImageResource(R.drawable.ic_guide)
        binding.actionGuide.textTitle.setText(R.string.gate_guide)
        binding.actionGuide.textSubtitle.setText(R.string.gate_guide_hint)
        binding.actionGuide.root.setOnClickListener {
            InfoActivity.open(this, InfoActivity.Page.GUIDE)
        }

        binding.actionAbout.icon.setImageResource(R.drawable.ic_about)
        binding.actionAbout.textTitle.setText(R.string.gate_about)
        binding.actionAbout.textSubtitle.setText(R.string.gate_about_hint)
        binding.actionAbout.root.setOnClickListener {
            InfoActivity.open(this, InfoActivity.Page.ABOUT)
        }

        binding.actionContact.icon.setImageResource(R.drawable.ic_contact)
        binding.actionContact.textTitle.setText(R.string.gate_contact)
        binding.actionContact.textSubtitle.setText(R.string.gate_contact_hint)
        binding.actionContact.root.setOnClickListener {
            InfoActivity.open(this, InfoActivity.Page.CONTACT)
        }

        binding.actionLicence.icon.setImageResource(R.drawable.ic_licence)
        binding.actionLicence.textTitle.setText(R.string.gate_licence)
        binding.actionLicence.textSubtitle.setText(R.string.gate_licence_hint)
        binding.actionLicence.root.setOnClickListener { showActivation() }

        // Features.isLab is fixed to false in this build, so the plain version format is always
        // chosen.
        binding.textVersion.text = getString(
            if (Features.isLab) R.string.gate_version_lab else R.string.gate_version,
            "1.35.1"
        )
    }

    override fun onResume() {
        super.onResume()
        // Refresh on every visit.
        refreshStatus()
    }

    /** Render the licence summary and the branding. */
    private fun refreshStatus() {
        binding.textStatus.text = ActivationDialog.summary(this)
        showBranding()
    }

    private fun showBranding() {
        val identity = BrandingStorage.identity(this)
        binding.textAppName.text = identity.name
        binding.textAppTagline.text = identity.tagline
        // A blank tagline, including whitespace only, is removed from layout rather than leaving
        // an empty line.
        binding.textAppTagline.visibility =
            if (identity.tagline.isBlank()) View.GONE else View.VISIBLE
        // The logo's accessibility text is the app name.
        binding.imageLogo.contentDescription = identity.name

        // A custom logo is always shown; the default one only when it is
        // neither hidden nor sealed away.
        val logo = if (identity.customLogo) BrandingStorage.logo(this) else null
        // If customLogo is set but no bitmap loads, the default rules apply: with hideLogo false
        // and source not SEALED the default drawable shows; with either condition true the image
        // is gone.
        binding.imageLogo.visibility =
            if (logo != null || (!identity.hideLogo && identity.source != BrandSource.SEALED))
                View.VISIBLE else View.GONE
        if (logo != null) binding.imageLogo.setImageBitmap(logo)
        else binding.imageLogo.setImageResource(R.drawable.ic_brand_logo)

        // Runs on every refresh, so each resume and each activation reapplies it.
        BrandTask.apply(this)
    }

    private fun openLauncher() {
        // The gate stays on the back stack, so returning from the launcher resumes it and
        // refreshes the status.
        startActivity(Intent(this, LauncherActivity::class.java))
    }

    /** Open the activation dialog and report the granted level. */
    private fun showActivation() {
        // The callback refreshes directly instead of relying on a later onResume.
        ActivationDialog.show(this) { granted ->
            toast(getString(
                R.string.activation_level_done, granted.label(this)))
            refreshStatus()
        }
    }

    private fun toast(message: String) {
        // Anchored to the binding's root view and shown for the long duration.
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }
}
