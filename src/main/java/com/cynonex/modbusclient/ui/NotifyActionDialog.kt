/*
 * Builds a Material alert dialog that edits the enabled flag of a NotifyAction and shows a
 * notification-permission hint under its switch. The switch state drives showPermission when the
 * dialog opens and again on every toggle, and the grant button only forwards to onRequest. Save
 * creates a new NotifyAction from the switch, and Cancel closes the dialog with no callback.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.NotifyAction
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.databinding.DialogAlarmNotifyBinding

/**
 * 告警通知配置弹窗：开关 + 通知权限提示与授权按钮。
 * 保存时把开关状态交给 onSave；申请权限交给调用方传入的 onRequest。
 */
object NotifyActionDialog {

    fun show(
        context: Context,
        action: NotifyAction,
        mayNotify: () -> Boolean,
        onRequest: (() -> Unit)?,
        onSave: (NotifyAction) -> Unit,
    ) {
        val binding = DialogAlarmNotifyBinding.inflate(LayoutInflater.from(context))
        binding.switchEnabled.isChecked = action.enabled
        // Runs before the listener is attached, so the hint already matches the switch state the
        // action started with.
        showPermission(binding, mayNotify, onRequest)

        // 打开/关闭开关实时更新权限提示区
        binding.switchEnabled.setOnCheckedChangeListener { _, _ ->
            showPermission(binding, mayNotify, onRequest)
        }

        // 授权按钮交给调用方发起权限申请
        binding.buttonGrant.setOnClickListener { onRequest?.invoke() }

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.title_alarm_notify)
            .setView(binding.root)
            .setPositiveButton(R.string.action_save) { _, _ ->
                onSave(NotifyAction(binding.switchEnabled.isChecked))
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun showPermission(
        binding: DialogAlarmNotifyBinding,
        mayNotify: () -> Boolean,
        onRequest: (() -> Unit)?,
    ) {
        // mayNotify is queried again on each call, so a permission granted while the dialog is
        // open shows up at the next toggle.
        val need = binding.switchEnabled.isChecked && !mayNotify()
        binding.textPermission.visibility = if (need) View.VISIBLE else View.GONE
        // With a null onRequest, only the explanatory text appears and there is no way to ask for
        // permission from the dialog.
        binding.buttonGrant.visibility =
            if (need && onRequest != null) View.VISIBLE else View.GONE
    }
}
