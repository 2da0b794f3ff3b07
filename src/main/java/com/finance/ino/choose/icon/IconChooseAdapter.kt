/*
 * Shows each icon by looking up a drawable resource whose name is the item's iconName in the app's
 * own package.
 */
package com.finance.ino.choose.icon

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.items.IconChooseItems

class IconChooseAdapter(data: MutableList<IconChooseItems>?) :
    BaseQuickAdapter<IconChooseItems, BaseViewHolder>(R.layout.item_icon_choose, data) {

    override fun convert(holder: BaseViewHolder, item: IconChooseItems) {
        // getIdentifier returns 0 when no drawable has that name.
        val resourceID: Int = context.resources.getIdentifier(
            item.iconName, "drawable",
            context.packageName
        )

        val imgIcon = holder.itemView.findViewById<ImageView>(R.id.img_icon)
        imgIcon.setImageResource(resourceID)
    }
}
