/*
 * Callback pair for the two buttons of the device admin policy dialog.
 */
package com.zaldetia.screenon.always.on.listeners

interface DeviceAdminPolicyListener {
    fun onCancelClicked()

    fun onKnowClicked()
}
