/*
 * Shows category rows for the product screen and highlights the one whose id matches the
 * fragment's selected groupId. Margins are rebuilt on every bind so that a recycled view gets the
 * right spacing for its position.
 */
package com.finance.ino.product.adapter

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
import com.finance.ino.product.fragment.ProductFragment

class GroupAdapter(data: MutableList<CatItems>?, context: Context, private val fragment: ProductFragment) :
    BaseQuickAdapter<CatItems, BaseViewHolder>(R.layout.item_cat, data) {

    private val baseActivity = context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: CatItems) {

        // Only the first position gets a 5dp right margin. All rows share 5dp left and top and
        // 10dp bottom margins, and later rows get 0dp right.
        if (holder.adapterPosition == 0) {
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(baseActivity.dpToPx(5), baseActivity.dpToPx(5), baseActivity.dpToPx(5), baseActivity.dpToPx(10))
            holder.itemView.findViewById<DrawMeLinearLayout>(R.id.linear_main).layoutParams = layoutParams
        } else {
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(baseActivity.dpToPx(5), baseActivity.dpToPx(5), baseActivity.dpToPx(0), baseActivity.dpToPx(10))
            holder.itemView.findViewById<DrawMeLinearLayout>(R.id.linear_main).layoutParams = layoutParams
        }

        // Both branches set a colour, so a recycled view never keeps the highlight of another
        // category; a row shows a new groupId only after it is bound again.
        if (fragment.groupId == item.id) {
            holder.itemView.findViewById<TextView>(R.id.tv_name).setTextColor(
                ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_name).setTextColor(
                ContextCompat.getColor(context, R.color.main_color))
        }

        holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name
    }
}
