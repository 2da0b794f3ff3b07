/*
 * Fills each shareholder row from a ShareItems entry, showing the contact name looked up through
 * the hosting BaseActivity's helper and the share percentage.
 */
package com.finance.ino.shareholder.adapter

import android.content.Context
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.ShareItems

class ShareholderAdapter(data:MutableList<ShareItems>?, context: Context): BaseQuickAdapter<ShareItems, BaseViewHolder>(R.layout.item_shareholder,data) {
    init {
        // Taps on the remove icon go to whatever child-click listener the owning screen sets on
        // this adapter.
        addChildClickViewIds(R.id.img_remove)
    }
    private val baseActivity=context as BaseActivity
    override fun convert(holder: BaseViewHolder, item: ShareItems) {
        holder.itemView.findViewById<TextView>(R.id.tv_name).text=baseActivity.helper!!.getContactName(item.contactId)
        // The sign comes first, so a percent of 25 shows as %25.
        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_percent).text="%"+item.percent
    }


}
