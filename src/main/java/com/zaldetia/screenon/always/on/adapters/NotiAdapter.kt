/*
 * Binds a list of NotiObject items to rows that each show only the item's small icon bitmap. The
 * nullable parent and holder parameters are force-unwrapped, so a null there throws.
 */
package com.zaldetia.screenon.always.on.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.zaldetia.screenon.always.on.R
import com.zaldetia.screenon.always.on.`object`.NotiObject

class NotiAdapter(private val mLst: ArrayList<NotiObject>): RecyclerView.Adapter<NotiAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent!!.context).inflate(R.layout.item_notification, parent, false))
    }

    override fun getItemCount(): Int {
        return mLst.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder!!.im_icon.setImageBitmap(mLst[position].getSmallIcon())
    }

    /**
     * As an inner class, each holder keeps a reference to its adapter. It looks up the icon view
     * once, when it is created.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val im_icon = itemView.findViewById<ImageView>(R.id.im_icon)
    }
}
