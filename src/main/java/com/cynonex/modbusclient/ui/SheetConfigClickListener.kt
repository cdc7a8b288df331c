/*
 * Click listener that opens the sheet's write-action editor with the draft action holder, servers,
 * sibling tags, widget config and binding captured at construction.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.View
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WriteAction
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import com.cynonex.modbusclient.project.NetworkServer
import kotlin.jvm.internal.Ref

/** Forwards clicks to [WidgetSettingsSheet] together with the captured widget config. */
class SheetConfigClickListener(
    private val context: Context,
    private val draftAction: Ref.ObjectRef<WriteAction>,
    private val servers: List<NetworkServer>,
    private val siblings: List<TagRef>,
    private val config: WidgetConfig,
    private val binding: SheetWidgetSettingsBinding,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Passes the holder, not its element, so the editor sees the current draft action and can
        // replace it.
        WidgetSettingsSheet.editWriteAction(context, draftAction, servers, siblings, config, binding, view)
    }
}
