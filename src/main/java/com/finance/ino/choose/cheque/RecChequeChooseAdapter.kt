/*
 * Lists cheques for selection using two row kinds: a MAIN_TYPE row per cheque and a TOTAL_TYPE
 * summary row. convert branches on the holder's view type. Cheque rows show the number, a short
 * solar date, a status label, a bank logo or placeholder, a colour swatch and the formatted
 * amount. The summary row shows the item count. The context must be a BaseActivity, which supplies
 * the date formatting, the current time and the currency formatter.
 */
package com.finance.ino.choose.cheque

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.amulyakhare.textdrawable.util.ColorGenerator
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.RecChequeItems
import com.finance.roundedimageview.RoundedImageView

class RecChequeChooseAdapter (data: MutableList<RecChequeItems>?, context: Context) :
    BaseMultiItemQuickAdapter<RecChequeItems, BaseViewHolder>(data) {
    /**
     * A non-BaseActivity context throws ClassCastException here, when the adapter is created.
     */
    private val baseActivity: BaseActivity = context as BaseActivity
    init {
        // Each item's type selects its layout: cheques use item_cheque and the summary row uses
        // item_total_item.
        addItemType(RecChequeItems.MAIN_TYPE, R.layout.item_cheque)
        addItemType(RecChequeItems.TOTAL_TYPE, R.layout.item_total_item)
    }

    override fun convert(holder: BaseViewHolder, item: RecChequeItems) {
        when (holder.itemViewType) {
            RecChequeItems.MAIN_TYPE -> {
                val tvChequeNo = holder.itemView.findViewById<TextView>(R.id.tv_cheque_no)
                tvChequeNo.text = item.no
                val tvDate = holder.itemView.findViewById<TextView>(R.id.tv_cheque_date)
                tvDate.text = baseActivity.getSolarDateTextShort(item.date)
                // Status codes 1 to 5 each map to a fixed label; any other value leaves the status
                // view's text unchanged.
                when (item.status) {
                    1 -> {
                        val tvStatus = holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status)
                        tvStatus.text = "عادی"
                    }
                    2 -> {
                        val tvStatus = holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status)
                        tvStatus.text = "در جریان وصول"
                    }
                    3 -> {
                        val tvStatus = holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status)
                        tvStatus.text = "وصول شده"
                    }
                    4 -> {
                        val tvStatus = holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status)
                        tvStatus.text = "خرج شده"
                    }
                    5 -> {
                        val tvStatus = holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status)
                        tvStatus.text = "عودت شده"
                    }
                }
                // A blank img shows the placeholder; otherwise img is a drawable resource name
                // resolved at runtime, and getIdentifier returns 0 when no drawable has that name.
                if (item.img.isBlank()){
                    holder.itemView.findViewById<ImageView>(R.id.img_no_pic).visibility = View.VISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.img_logo).visibility = View.GONE
                }else{
                    val resId = context.resources.getIdentifier(item.img, "drawable", context.packageName)
                    holder.itemView.findViewById<ImageView>(R.id.img_logo).setImageResource(resId)
                    holder.itemView.findViewById<ImageView>(R.id.img_no_pic).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.img_logo).visibility = View.VISIBLE
                }

                // The swatch colour is derived from the cheque number, so rows with the same
                // number always get the same colour.
                val drawable: Int = ColorGenerator.MATERIAL.getColor(item.no)
                val colorView : RoundedImageView = holder.itemView.findViewById(R.id.img_icon)
                colorView.setBackgroundColor(drawable)
                // Only status-1 cheques dated at or before baseActivity.time get the error colour;
                // a date equal to that time counts as due. Every other case sets grey again,
                // because recycled rows could still carry the red.
                if (item.status == 1){
                    if (item.date <= baseActivity.time){
                        holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).setTextColor(ContextCompat.getColor(context,R.color.error))
                    }else{
                        holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).setTextColor(ContextCompat.getColor(context,R.color.grey_70))
                    }
                }else{
                    holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).setTextColor(ContextCompat.getColor(context,R.color.grey_70))
                }
                // currency must be non-null here, or the double-bang throws.
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_price).text = "مبلغ : " + baseActivity.currency!!
                    .getMoneyText(item.price, true, false, false)
            }
            RecChequeItems.TOTAL_TYPE -> {
                val tvTotal = holder.itemView.findViewById<TextView>(R.id.tv_total_item)
                // The count excludes the summary row itself, assuming the data holds exactly one;
                // with 6 items the text begins with 5.
                tvTotal.text = (itemCount - 1).toString() + " چک"
                val btnFilter = holder.itemView.findViewById<ImageButton>(R.id.btn_filter)
                // The filter button from the shared summary layout is hidden in this chooser.
                btnFilter.visibility = View.GONE
            }
        }
    }
}
