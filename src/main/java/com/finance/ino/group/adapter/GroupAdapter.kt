/*
 * Lists OptionItems in item_group rows, each showing its title, and makes the per-row more button
 * report child clicks.
 */
package com.finance.ino.group.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.items.OptionItems

class GroupAdapter : BaseQuickAdapter<OptionItems, BaseViewHolder> {
    constructor(data: MutableList<OptionItems>?) : super(
        R.layout.item_group, data
    ) {
        // Registering btn_option_more passes taps on that button in any row to the adapter's
        // child-click listener.
        addChildClickViewIds(R.id.btn_option_more)
    }

    override fun convert(holder: BaseViewHolder, item: OptionItems) {
        holder.itemView.findViewById<TextView>(R.id.tv_option_title).apply {
            text = item.title
        }
    }
}
