package com.zaldetia.screenon.always.on.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup

import com.zaldetia.screenon.always.on.R
import com.zaldetia.screenon.always.on.listeners.SoundListener
import com.zaldetia.screenon.always.on.utils.PreferenceUtils
import com.zaldetia.screenon.always.on.widgets.TVTitle

/**
 * Lets the user pick no sound or one of lock_1 to lock_5. isGesture chooses whether the gesture or
 * the lock setting seeds it. The choice is only handed to mListener and is not stored here.
 */
class SoundDialog(
    context: Context?,
    private val isGesture: Boolean,
    private val mListener: SoundListener
) :
    AlertDialog(context), View.OnClickListener {

    // Each option's raw id, 0 for no sound, in the order of the radio buttons below.
    private val sounds = intArrayOf(0, R.raw.lock_1, R.raw.lock_2, R.raw.lock_3, R.raw.lock_4, R.raw.lock_5)
    private val options = intArrayOf(R.id.rb_no_sound, R.id.rb_sound_1, R.id.rb_sound_2,
        R.id.rb_sound_3, R.id.rb_sound_4, R.id.rb_sound_5)
    private lateinit var rgSound: RadioGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sound)
        val soundId =
            if (isGesture) PreferenceUtils().getGestureSound(context) else PreferenceUtils().getLockSound(context)

        rgSound = findViewById(R.id.rg_sound)
        // A stored id that is not one of the options shows as no sound, as the settings row does.
        rgSound.check(options[Math.max(sounds.indexOf(soundId), 0)])

        findViewById<TVTitle>(R.id.tv_cancel).setOnClickListener(this)
        findViewById<TVTitle>(R.id.tv_ok).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_cancel -> {
                dismiss()
                mListener.onCancelClicked()
            }
            R.id.tv_ok -> {
                dismiss()
                mListener.onOkClicked(sounds[options.indexOf(rgSound.checkedRadioButtonId)])
            }
        }
    }
}
