/*
 * Binds each FinanceYearsItems entry to an item_finance_years row, showing its name, a
 * solar-calendar date range and an active marker. The date range comes from the
 * FinancialYearStartDate and FinancialYearEndDate preferences through the host BaseActivity, not
 * from the item, so every row shows the same range.
 */
package com.finance.ino.fragment.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeFrameLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.FinanceYearsItems

class FinanceYearsAdapter : BaseQuickAdapter<FinanceYearsItems, BaseViewHolder> {
    private val baseActivity: BaseActivity
    constructor(data: MutableList<FinanceYearsItems>?, context: Context) : super(
        R.layout.item_finance_years, data){
        // The context must be a BaseActivity; any other Context makes this cast throw a
        // ClassCastException when the adapter is built.
        baseActivity = context as BaseActivity
    }

    override fun convert(holder: BaseViewHolder, item: FinanceYearsItems) {
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name
        holder.itemView.findViewById<TextView>(R.id.tv_date).apply {
            // Both preference values go through toLong, so they must hold numeric text, and helper
            // must be non-null whenever a row is bound.
            text = "${baseActivity.getSolarDate(baseActivity.helper!!.getPreferences("FinancialYearStartDate").toLong())} تا " +
                    baseActivity.getSolarDate(baseActivity.helper!!.getPreferences("FinancialYearEndDate").toLong())
        }
        // Only the item whose id is 1 shows the active frame. INVISIBLE rather than GONE keeps the
        // frame's space, so every row has the same layout.
        if (item.id == 1L){
            holder.itemView.findViewById<DrawMeFrameLayout>(R.id.frame_active).visibility = View.VISIBLE
        } else{
            holder.itemView.findViewById<DrawMeFrameLayout>(R.id.frame_active).visibility = View.INVISIBLE
        }
    }
}
