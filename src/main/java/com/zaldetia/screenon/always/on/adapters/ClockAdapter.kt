/*
 * Shows clock font file names as selectable cards and tracks which one is selected. Each row
 * passes its name to the row's TCCustom view through applyCustomFont, and the selected row is
 * drawn white on the primary color. A tap on an unselected card moves the selection and rebinds
 * both the old and the new row. The owner reads the final choice through getFontSelected.
 */
package com.zaldetia.screenon.always.on.adapters

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zaldetia.screenon.always.on.R
import com.zaldetia.screenon.always.on.widgets.TCCustom

class ClockAdapter(private val mContext: Context , fontSelected: String, private val mLst: ArrayList<String>) : RecyclerView.Adapter<ClockAdapter.ViewHolder>(){
    /**
     * Mutable copy of the constructor value. Only updateFontSelected changes it, and every bind
     * compares its row against it.
     */
    private var fontSelected = fontSelected

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvClock.applyCustomFont(mContext, mLst[position])

        // The selected font is shown in white on the primary color
        if (mLst[position] == fontSelected) {
            holder.tvClock.setTextColor(Color.WHITE)
            holder.cvClock.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
        } else {
            holder.tvClock.setTextColor(Color.BLACK)
            holder.cvClock.setCardBackgroundColor(Color.WHITE)
        }

        // Tapping the already selected row does nothing. The position used is the one captured
        // when the row was bound.
        holder.cvClock.setOnClickListener { if (position != getFontSelectedIndex(fontSelected)) updateFontSelected(position) }
    }

    private fun updateFontSelected(positionUpdate: Int) {
        // The old index must be read before fontSelected is replaced, or the old row could not be
        // found to redraw. Example: with the selection at 2, a tap on 5 sets fontSelected to
        // mLst[5] and notifies rows 2 and 5. Row 2 turns back to black on white, and row 5 turns
        // white on the primary color.
        val position = getFontSelectedIndex(fontSelected)

        fontSelected = mLst[positionUpdate]
        notifyItemChanged(position)
        notifyItemChanged(positionUpdate)
    }

    // Returns -1 when the font is not in the list
    fun getFontSelectedIndex(fontName: String): Int {
        // Linear scan. If names repeat, the first match wins.
        mLst.indices.forEach { if (mLst[it] == fontName) return it }
        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_clock, parent, false))
    }

    override fun getItemCount(): Int {
        return mLst.size
    }

    class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
        val tvClock = itemView.findViewById<TCCustom>(R.id.tv_clock)
        val cvClock = itemView.findViewById<CardView>(R.id.cv_clock)
    }

    fun getFontSelected(): String{
        return fontSelected
    }
}
