/*
 * Binds each BankItems entry to an item_bank row, showing its name and image resource and
 * outlining the rounded image in the item's color.
 */
package com.finance.ino.source.adapter

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.items.BankItems
import com.finance.roundedimageview.RoundedImageView

class BankAdapter(data:MutableList<BankItems>?): BaseQuickAdapter<BankItems, BaseViewHolder>(R.layout.item_bank,data) {
    override fun convert(holder: BaseViewHolder, item: BankItems) {
        holder.itemView.findViewById<TextView>(R.id.tv_name).text=item.name
        holder.itemView.findViewById<RoundedImageView>(R.id.img_bank).setImageResource(item.image)
        // parseColor throws IllegalArgumentException on a string it cannot parse, such as one
        // without a leading #.
        holder.itemView.findViewById<RoundedImageView>(R.id.img_bank).setBorderColor(Color.parseColor(item.color))
    }
}
