/*
 * Callback that receives the font file name chosen when OK is pressed.
 */
package com.zaldetia.screenon.always.on.listeners

interface ClockSelectListener {
    fun onOkClicked(mFontName: String)
}
