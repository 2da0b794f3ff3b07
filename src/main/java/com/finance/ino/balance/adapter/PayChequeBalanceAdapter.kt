/*
 * Renders paid cheques as a list that mixes cheque rows with a total row, and picks the layout by
 * each item's type. Cheque rows show the number, a status label, a short solar date, a bank logo,
 * the formatted amount and a swatch coloured from the number. The total row shows a cheque count
 * and hides its filter button. Date formatting, the current time and currency all come from the
 * hosting BaseActivity, so the context passed in must be one and must have currency set.
 */
package com.finance.ino.balance.adapter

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
import com.finance.ino.items.PayChequeItems
import com.finance.roundedimageview.RoundedImageView

class PayChequeBalanceAdapter(data: MutableList<PayChequeItems>?, context: Context) :
    BaseMultiItemQuickAdapter<PayChequeItems, BaseViewHolder>(data) {
    private val baseActivity = context as BaseActivity

    init {
        // The type constants registered here are the same ones convert branches on, so the two
        // must stay in step.
        addItemType(PayChequeItems.MAIN_TYPE, R.layout.item_cheque)
        addItemType(PayChequeItems.TOTAL_TYPE, R.layout.item_total_item)
    }

    override fun convert(holder: BaseViewHolder, item: PayChequeItems) {
        when (holder.itemViewType) {
            PayChequeItems.MAIN_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_no).text = item.no
                // Statuses 1 to 3 get fixed labels. Any other value sets no text, so a recycled
                // view keeps the label from its previous bind.
                when (item.status) {
                    1 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text =
                        "عادی"
                    2 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text =
                        "پاس شده"
                    3 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text =
                        "عودت شده"
                }
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).text =
                    baseActivity.getSolarDateTextShort(item.date)
                // Only a status 1 cheque whose date is at or before the activity's current time
                // turns the error colour. For example, a date exactly equal to getTime() is still
                // flagged. Every other case is set back to grey, because a recycled row may still
                // carry the error colour.
                if (item.status==1){
                    if (item.date<=baseActivity.getTime()) {
                        holder.itemView.findViewById<TextView>(R.id.tv_cheque_date)
                            .setTextColor(ContextCompat.getColor(context, R.color.error))
                    }else{
                        holder.itemView.findViewById<TextView>(R.id.tv_cheque_date)
                            .setTextColor(ContextCompat.getColor(context, R.color.grey_70))
                    }
                }else{
                    holder.itemView.findViewById<TextView>(R.id.tv_cheque_date)
                        .setTextColor(ContextCompat.getColor(context, R.color.grey_70))
                }
                // Resolves the bank image name to a drawable id at runtime.
                // Resources.getIdentifier returns 0 when no drawable has that name.
                val logo= context.resources.getIdentifier(item.bankImg, "drawable", context.packageName)
                holder.itemView.findViewById<ImageView>(R.id.img_logo).setImageResource(logo)
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_price).text =
                    "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price,true,false,false)
                // The colour is derived from the cheque number, so the same number yields the same
                // swatch on every bind.
                val color = ColorGenerator.MATERIAL.getColor(item.no)
                holder.itemView.findViewById<RoundedImageView>(R.id.img_icon).setBackgroundColor(color)
            }
            PayChequeItems.TOTAL_TYPE -> {
                // Counts every row except this one, which assumes the list holds exactly one total
                // row. With 6 rows, for example, the label reads 5.
                holder.itemView.findViewById<TextView>(R.id.tv_total_item).text=(itemCount-1).toString()+" چک"
                holder.itemView.findViewById<ImageButton>(R.id.btn_filter).visibility=View.GONE
            }
        }
    }
}
