/*
 * Callback for a sound choice, given as an integer id, or for cancellation.
 */
package com.zaldetia.screenon.always.on.listeners

interface SoundListener {
    fun onCancelClicked()

    fun onOkClicked(soundId: Int)
}
