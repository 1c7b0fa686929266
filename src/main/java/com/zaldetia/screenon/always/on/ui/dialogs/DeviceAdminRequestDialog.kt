/*
 * Asks for device admin permission with cancel and grant buttons. Either button dismisses the
 * dialog and then calls the matching RequestListener method, leaving any follow-up to the
 * listener.
 */
package com.zaldetia.screenon.always.on.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import com.zaldetia.screenon.always.on.R
import com.zaldetia.screenon.always.on.listeners.RequestListener
import com.zaldetia.screenon.always.on.widgets.TVTitle

class DeviceAdminRequestDialog(context: Context?, private val mListener: RequestListener) : AlertDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_admin_device_request)

        // Views are looked up only after setContentView, because before it the dialog has no
        // content.
        findViewById<TVTitle>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            mListener.onCancelClicked()
        }

        findViewById<TVTitle>(R.id.tv_grant).setOnClickListener {
            dismiss()
            mListener.onGrantClicked()
        }
    }
}
