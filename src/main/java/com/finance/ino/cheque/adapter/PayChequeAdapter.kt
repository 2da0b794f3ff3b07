/*
 * Binds paid-cheque items to rows, choosing the layout by each item's view type. The total type
 * shows a count, and the main type fills in number, status label, solar date, bank logo, amount
 * and a colour swatch. Date text, the current time and money formatting all come from the hosting
 * BaseActivity.
 */
package com.finance.ino.cheque.adapter

import android.content.Context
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

/**
 * List adapter for paid cheques: view type 1 is one cheque row, view type 2 is a total footer, and
 * child clicks on btn_filter are reported.
 */
class PayChequeAdapter(data: MutableList<PayChequeItems>?, context: Context) : BaseMultiItemQuickAdapter<PayChequeItems, BaseViewHolder>(data) {

    /**
     * Taken from the constructor's context, so constructing the adapter with any other Context
     * throws ClassCastException.
     */
    private val baseActivity: BaseActivity

    init {
        baseActivity=context as BaseActivity
        addItemType(PayChequeItems.MAIN_TYPE, R.layout.item_cheque)
        addItemType(PayChequeItems.TOTAL_TYPE, R.layout.item_total_item)
        // Clicks on btn_filter inside a row go to the adapter's child-click listener, not the
        // row-click listener.
        addChildClickViewIds(R.id.btn_filter)
    }


    override fun convert(holder: BaseViewHolder, item: PayChequeItems) {
        when (holder.itemViewType) {
            PayChequeItems.TOTAL_TYPE -> {
                // Subtracts one for the total row itself, e.g. five cheques plus one total row
                // gives itemCount 6 and a label of 5.
                holder.itemView.findViewById<TextView>(R.id.tv_total_item).text = (itemCount - 1).toString() + " چک"
            }

            PayChequeItems.MAIN_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_no).text = item.no

                // Only statuses 1 and 2 write a label here.
                when(item.status){
                    1->{
                        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text = "عادی"
                    }
                    2->{
                        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text = "پاس شده"
                    }
                }

                holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).text = baseActivity.getSolarDateTextShort(item.date)

                // A status-1 cheque dated at or before baseActivity.time turns the error colour.
                // Every other case sets grey explicitly so that a recycled row cannot keep an
                // earlier red.
                if(item.status==1){
                    if(item.date<=baseActivity.time){
                        holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).setTextColor(ContextCompat.getColor(context, R.color.error))
                    }else{
                        holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).setTextColor(ContextCompat.getColor(context, R.color.grey_70))
                    }
                }else{
                    holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).setTextColor(ContextCompat.getColor(context, R.color.grey_70))
                }

                // getIdentifier finds the drawable by its name and returns 0 when no drawable has
                // that name.
                val bImg = context.resources.getIdentifier(item.bankImg, "drawable", context.packageName)
                holder.itemView.findViewById<ImageView>(R.id.img_logo).setImageResource(bImg)

                // Throws if the activity's currency formatter is null.
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_price).text = "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price, true, false, false)

                val generator = ColorGenerator.MATERIAL
                // MATERIAL derives the colour from the key's hash, so the same cheque number
                // always gets the same colour.
                val color = generator.getColor(item.no)
                holder.itemView.findViewById<RoundedImageView>(R.id.img_icon).setBackgroundColor(color)

            }
        }
    }
}
