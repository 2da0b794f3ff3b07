/*
 * Shows InventoryItems in two row types. MAIN_TYPE rows show a name, an amount and a remaining
 * price. TOTAL_TYPE rows show an item count and a hide/show icon chosen from the fragment's hide
 * flag. Taps on the hide/show and filter buttons are registered as child clicks, so they go to the
 * adapter's child-click listener and are not handled here.
 */
package com.finance.ino.report.inventory

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.InventoryItems

class InventoryAdapter(data: MutableList<InventoryItems>?, context: Context, var fragment: InventoryFragment) :
    BaseMultiItemQuickAdapter<InventoryItems, BaseViewHolder>(data) {

    private val baseActivity = context as BaseActivity

    init {
        addItemType(InventoryItems.MAIN_TYPE, R.layout.item_inventory)
        addItemType(InventoryItems.TOTAL_TYPE, R.layout.item_total_item_hide)
        addChildClickViewIds(R.id.btn_hide_show, R.id.btn_filter)

    }

    @SuppressLint("SetTextI18n")
    override fun convert(holder: BaseViewHolder, item: InventoryItems) {
        when (holder.itemViewType) {
            InventoryItems.MAIN_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_amount).text =
                    baseActivity.currency!!.run {
                       // The amount is formatted by getDecimalNum and then getNavigateNum. The
                       // unit is added after a space only when unitName has non-blank text, so no
                       // trailing space is left.
                       getNavigateNum(baseActivity.currency!!.getDecimalNum(item.amount)) + if(item.unitName.isNotBlank()){" ${item.unitName}"}else{""}
                    }
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_remain_price).text =
                    baseActivity.getPrice("مبلغ : ", baseActivity.currency!!.getMoneyText(item.remain, true, false, false).toString())

            }
            InventoryItems.TOTAL_TYPE -> {
                // itemCount includes this total row, so one is subtracted: with 5 rows, it shows
                // 4.
                holder.itemView.findViewById<TextView>(R.id.tv_total_item).text =
                    (itemCount - 1).toString() + " آیتم"
                // Only the icon follows hide, and this adapter does not hide any rows itself.
                if (fragment.hide) {
                    holder.itemView.findViewById<ImageButton>(R.id.btn_hide_show).setImageDrawable(
                        AppCompatResources.getDrawable(context, R.drawable.ic_visibility_off_24dp))
                } else {
                    holder.itemView.findViewById<ImageButton>(R.id.btn_hide_show).setImageDrawable(
                        AppCompatResources.getDrawable(context, R.drawable.ic_visibility_24dp))
                }
            }
        }
    }
}
