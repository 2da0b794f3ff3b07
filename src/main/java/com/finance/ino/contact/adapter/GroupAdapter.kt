/*
 * Binds each CatItems entry to an item_cat row, setting its margins by position and coloring the
 * name to mark the group that the owning ContactFragment has selected. The selection is read from
 * fragment.groupId only during binding, so rows must be rebound after it changes for the highlight
 * to move.
 */
package com.finance.ino.contact.adapter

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
import com.finance.ino.contact.fragment.ContactFragment
import com.finance.ino.items.CatItems

class GroupAdapter(data: MutableList<CatItems>?, context: Context, private val fragment: ContactFragment) :
    BaseQuickAdapter<CatItems, BaseViewHolder>(R.layout.item_cat, data) {

    /**
     * Throws ClassCastException at construction if the given Context is not a BaseActivity.
     */
    private val baseActivity: BaseActivity = context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: CatItems) {
        // Only the first row keeps a 5dp right margin; for example, position 0 gets 5,5,5,10 and
        // position 3 gets 5,5,0,10.
        if (holder.adapterPosition == 0) {
            val params =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(10)
            )
            holder.itemView.findViewById<DrawMeLinearLayout>(R.id.linear_main).layoutParams = params
        } else {
            val params =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(0),
                baseActivity.dpToPx(10)
            )
            holder.itemView.findViewById<DrawMeLinearLayout>(R.id.linear_main).layoutParams = params
        }

        // Both branches set a color because rows are recycled, so a formerly highlighted view must
        // be reset.
        if (fragment.groupId == item.id){
            holder.itemView.findViewById<TextView>(R.id.tv_name).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else{
            holder.itemView.findViewById<TextView>(R.id.tv_name).setTextColor(ContextCompat.getColor(context, R.color.main_color))
        }

        holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name
    }
}
