/*
 * Two-button dialog about the device admin policy. Each button first dismisses the dialog and then
 * tells the DeviceAdminPolicyListener which button was pressed.
 */
package com.zaldetia.screenon.always.on.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.zaldetia.screenon.always.on.R
import com.zaldetia.screenon.always.on.listeners.DeviceAdminPolicyListener
import com.zaldetia.screenon.always.on.widgets.TVTitle

class DeviceAdminPolicyDialog(context: Context?, private val mListener: DeviceAdminPolicyListener) : Dialog(context) {
    private lateinit var tv_know : TVTitle
    private lateinit var tv_cancel: TVTitle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_device_admin_policy)

        tv_cancel = findViewById(R.id.tv_cancel)
        tv_know = findViewById(R.id.tv_know)

        // Closing with back or a touch outside calls neither listener method.
        tv_cancel.setOnClickListener {
            dismiss()
            mListener.onCancelClicked()
        }

        tv_know.setOnClickListener {
            dismiss()
            mListener.onKnowClicked()
        }
    }
}
