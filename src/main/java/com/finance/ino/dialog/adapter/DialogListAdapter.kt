/*
 * Shows each option's title in the single text view of the dialog list item layout, using whatever
 * list is passed to the base adapter.
 */
package com.finance.ino.dialog.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.items.OptionItems

class DialogListAdapter(data: MutableList<OptionItems>?) : BaseQuickAdapter<OptionItems, BaseViewHolder>(R.layout.item_dialog_list, data){
    override fun convert(holder: BaseViewHolder, item: OptionItems) {
        holder.getView<TextView>(R.id.tv_title_list).text = item.title
    }
}
