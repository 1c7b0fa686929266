/*
 * Callback for a vibration choice, given as a Long duration, or for cancellation.
 */
package com.zaldetia.screenon.always.on.listeners

interface VibrateListener {
    fun onCancelClicked()

    fun onOkClicked(vibrateDuration: Long )
}
