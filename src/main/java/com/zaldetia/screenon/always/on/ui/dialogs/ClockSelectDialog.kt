/*
 * Dialog that lets the user pick one of eight bundled clock fonts. In onCreate it builds the list
 * of font file names and hands it to a ClockAdapter together with the font stored in
 * PreferenceUtils. The list is shown in a vertical RecyclerView. Cancel only dismisses; OK
 * dismisses and passes the adapter's current choice to the listener, leaving any saving to that
 * listener.
 */
package com.zaldetia.screenon.always.on.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.zaldetia.screenon.always.on.R
import com.zaldetia.screenon.always.on.adapters.ClockAdapter
import com.zaldetia.screenon.always.on.listeners.ClockSelectListener
import com.zaldetia.screenon.always.on.utils.PreferenceUtils
import com.zaldetia.screenon.always.on.widgets.TVTitle

class ClockSelectDialog(context: Context?, private val mListener: ClockSelectListener) : Dialog(context){
    private var mLst: ArrayList<String> = ArrayList()
    private lateinit var mAdapter: ClockAdapter
    private lateinit var mRecyclerView: RecyclerView

    @SuppressLint("StaticFieldLeak")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_clock)

        // The order here is the row order, and getFontSelectedIndex returns positions in it.
        mLst.add("FontClock1.ttf")
        mLst.add("FontClock2.ttf")
        mLst.add("FontClock3.ttf")
        mLst.add("FontClock4.ttf")
        mLst.add("FontClock5.ttf")
        mLst.add("FontClock6.ttf")
        mLst.add("FontClock7.ttf")
        mLst.add("FontClock8.ttf")

        mRecyclerView = findViewById(R.id.rv_clock_template)
        // If the stored font matches none of these names, no row is highlighted at first.
        mAdapter = ClockAdapter(context, PreferenceUtils().getClockFont(context), mLst)
        mRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL,false)
        mRecyclerView.adapter = mAdapter

        findViewById<TVTitle>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TVTitle>(R.id.tv_ok).setOnClickListener {
            dismiss()
            mListener.onOkClicked(mAdapter.getFontSelected())
        }
    }

}
