/*
 * Binds each category item to an item_cat row: the first row gets a 5dp right margin and later
 * rows 0dp. The category name turns colorPrimary when its id equals the fragment's groupId, and
 * main_color otherwise. The fragment owns the selected id, so rows show a new selection only when
 * they are bound again.
 */
package com.finance.ino.choose.product

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.CatItems

class GroupChooseAdapter(data: MutableList<CatItems>?, context: Context, private val fragment: ProductChooseFragment) : BaseQuickAdapter<CatItems, BaseViewHolder>(R.layout.item_cat, data) {
    /**
     * The cast throws ClassCastException unless the context is a BaseActivity; it is needed for
     * dpToPx.
     */
    private val baseActivity: BaseActivity = context as BaseActivity
    override fun convert(holder: BaseViewHolder, item: CatItems) {
        // setMargins takes left, top, right, bottom. Row 0 gets 5, 5, 5, 10 dp, and every other
        // row gets 5, 5, 0, 10 dp, so only the first row has a right margin.
        if (holder.adapterPosition == 0) {
            val parm = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            parm.setMargins(baseActivity.dpToPx(5), baseActivity.dpToPx(5), baseActivity.dpToPx(5), baseActivity.dpToPx(10))
            holder.itemView.findViewById<DrawMeLinearLayout>(R.id.linear_main).layoutParams = parm
        } else {
            val parm = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            parm.setMargins(baseActivity.dpToPx(5), baseActivity.dpToPx(5), baseActivity.dpToPx(0), baseActivity.dpToPx(10))
            holder.itemView.findViewById<DrawMeLinearLayout>(R.id.linear_main).layoutParams = parm
        }

        // Both branches set a color, so a recycled holder never keeps the previous row's
        // highlight.
        if (fragment.groupId == item.id)
            holder.itemView.findViewById<TextView>(R.id.tv_name).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        else
            holder.itemView.findViewById<TextView>(R.id.tv_name).setTextColor(ContextCompat.getColor(context, R.color.main_color))
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name

     }

}
