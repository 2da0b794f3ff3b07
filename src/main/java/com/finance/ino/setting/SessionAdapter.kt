/*
 * Binds SessionItems to item_session rows that show each item's device, and registers each row's
 * sign-out button so its clicks reach the adapter's child-click listener.
 */
package com.finance.ino.setting

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.items.SessionItems

class SessionAdapter(data: MutableList<SessionItems>?) :
    BaseQuickAdapter<SessionItems, BaseViewHolder>(R.layout.item_session, data) {

    init {
        addChildClickViewIds(R.id.btn_sign_out_session)
    }

    override fun convert(holder: BaseViewHolder, item: SessionItems) {
        holder.itemView.findViewById<TextView>(R.id.tv_device).text = item.device

    }
}
