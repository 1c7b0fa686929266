/*
 * Shows a dialog for choosing a vibration duration in 50 ms steps, for either the gesture setting
 * or the lock setting depending on isGesture. onCreate reads the saved duration from
 * PreferenceUtils, binds the views, fills the label and seek bar from that value, and then
 * attaches listeners. Moving the bar updates vibrateDuration and the label. OK passes the chosen
 * value to the VibrateListener, and Cancel passes nothing. The dialog never writes preferences
 * itself, so saving is left to the listener.
 */
package com.zaldetia.screenon.always.on.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.SeekBar

import com.zaldetia.screenon.always.on.R
import com.zaldetia.screenon.always.on.listeners.VibrateListener
import com.zaldetia.screenon.always.on.utils.PreferenceUtils
import com.zaldetia.screenon.always.on.widgets.TVCustom
import com.zaldetia.screenon.always.on.widgets.TVTitle

class VibrateDialog(
    context: Context?,
    private val isGesture: Boolean,
    private val mListener: VibrateListener
) :
    AlertDialog(context), View.OnClickListener {

    private lateinit var tvCancel: TVTitle
    private lateinit var tvOk: TVTitle
    private lateinit var tvVibrateDuration: TVCustom
    private lateinit var sbVibrate: SeekBar
    /**
     * Holds the duration in milliseconds. It starts from the stored preference and changes only
     * when the user drags the seek bar.
     */
    private var vibrateDuration = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_vibrate)
        vibrateDuration =
            if (isGesture) PreferenceUtils().getGestureVibrateDuration(context) else PreferenceUtils().getLockVibrateDuration(
                context
            )
        // These three calls must stay in this order. The lateinit views are bound in initUI, and
        // declareUI and initAction read them, so moving either call earlier throws an
        // uninitialized-property exception.
        initUI()
        declareUI()
        initAction()
    }

    private fun initUI() {
        tvCancel = findViewById(R.id.tv_cancel)
        tvOk = findViewById(R.id.tv_ok)
        tvVibrateDuration = findViewById(R.id.tv_vibrate_duration)
        sbVibrate = findViewById(R.id.sb_vibrate)
    }

    private fun declareUI() {
        when (vibrateDuration) {
            0L -> tvVibrateDuration.text = context.getString(R.string.no_vibrate)
            1000L -> tvVibrateDuration.text = context.getString(R.string.one_second)
            else -> tvVibrateDuration.text =
                vibrateDuration.toString().plus(" ms")
        }


        // Integer division turns milliseconds into bar steps, for example 250 ms gives step 5. A
        // stored value such as 75 ms gives step 1, but the label still shows 75 ms until the user
        // moves the bar.
        sbVibrate.progress = (vibrateDuration / 50).toInt()
    }

    private fun initAction() {
        sbVibrate.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Setting progress in declareUI also fires this callback with fromUser false. This
                // check stops that call from rounding the loaded duration to a multiple of 50.
                if (fromUser) {
                    // Each seek bar step stands for 50 ms of vibration
                    vibrateDuration = (progress * 50).toLong()
                    when (vibrateDuration) {
                        0L -> tvVibrateDuration.text = context.getString(R.string.no_vibrate)
                        1000L -> tvVibrateDuration.text = context.getString(R.string.one_second)
                        else -> tvVibrateDuration.text = vibrateDuration.toString().plus(" ms")
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        tvCancel.setOnClickListener(this)
        tvOk.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_cancel -> {
                dismiss()
                mListener.onCancelClicked()
            }
            R.id.tv_ok -> {
                // The dialog is dismissed before the listener runs, so the listener may safely
                // open another dialog or change state without this one still being visible.
                dismiss()
                mListener.onOkClicked(vibrateDuration)
            }
        }
    }
}
