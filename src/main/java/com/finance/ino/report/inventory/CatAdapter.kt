/*
 * Binds CatItems into item_cat rows. Each row gets a fresh layout margin set by its position, and
 * its name is colored by whether its id equals the fragment's groupId.
 */
package com.finance.ino.report.inventory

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

class CatAdapter(
    data: MutableList<CatItems>?,
    context: Context,
    private val fragment: InventoryFragment
) : BaseQuickAdapter<CatItems, BaseViewHolder>(R.layout.item_cat, data) {

    /**
     * Throws ClassCastException unless the context is a BaseActivity, whose dpToPx sizes the
     * margins.
     */
    private val baseActivity = context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: CatItems) {
        // setMargins takes left, top, right and bottom, so the first row gets 5dp on its right and
        // the other rows get 0. A position of -1, which is reported while the holder has no
        // adapter position, falls to the else branch.
        if (holder.adapterPosition == 0) {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(10)
            )
            // A new WRAP_CONTENT params object replaces whatever size the layout file set.
            holder.itemView.findViewById<DrawMeLinearLayout>(R.id.linear_main).layoutParams =
                params
        } else {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(0),
                baseActivity.dpToPx(10)
            )
            holder.itemView.findViewById<DrawMeLinearLayout>(R.id.linear_main).layoutParams =
                params
        }
        // groupId is read only when a row is bound, so a change to it shows only after the rows
        // are bound again.
        if (fragment.groupId == item.id) {
            holder.itemView.findViewById<TextView>(R.id.tv_name)
                .setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_name)
                .setTextColor(ContextCompat.getColor(context, R.color.main_color))
        }
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name

    }


}
