/*
 * Callback pair for the cancel and grant buttons of the permission request dialogs.
 */
package com.zaldetia.screenon.always.on.listeners

interface RequestListener {
    fun onCancelClicked()

    fun onGrantClicked()
}
