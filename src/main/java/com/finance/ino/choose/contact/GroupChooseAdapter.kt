/*
 * Binds group chips from CatItems into the item_cat layout, giving the first chip a right margin
 * the others lack and coloring the name of the group whose id matches the fragment's groupId. The
 * selection is read from the fragment at each bind, so changing groupId needs a rebind to recolor
 * the chips.
 */
package com.finance.ino.choose.contact

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.CatItems

class GroupChooseAdapter(data: MutableList<CatItems>?, context: Context, private val fragment: ContactChooseFragment) :
    BaseQuickAdapter<CatItems, BaseViewHolder>(R.layout.item_cat, data) {

    private val baseActivity: BaseActivity = context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: CatItems) {
        // adapterPosition is read at bind time; position 0 gets a 5dp right margin and every other
        // position 0dp, while all get 5dp left and top and 10dp bottom.
        if (holder.adapterPosition == 0) {
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(10)
            )
            val linearMain: DrawMeLinearLayout = holder.itemView.findViewById(R.id.linear_main)
            linearMain.layoutParams = layoutParams
        } else {
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(0),
                baseActivity.dpToPx(10)
            )
            val linearMain: DrawMeLinearLayout = holder.itemView.findViewById(R.id.linear_main)
            linearMain.layoutParams = layoutParams
        }


        // Both colors are set explicitly because recycled views would otherwise keep the selected
        // color; with groupId 3, only the item whose id is 3 uses colorPrimary.
        if (fragment.groupId == item.id) {
            val tvName: TextView = holder.itemView.findViewById(R.id.tv_name)
            tvName.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            val tvName: TextView = holder.itemView.findViewById(R.id.tv_name)
            tvName.setTextColor(ContextCompat.getColor(context, R.color.main_color))
        }

            val tvName: TextView = holder.itemView.findViewById(R.id.tv_name)
            tvName.text = item.name

    }
}
