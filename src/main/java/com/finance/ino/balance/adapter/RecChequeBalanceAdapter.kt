/*
 * Renders received cheques as a mix of cheque rows and one total row, picking the layout by item
 * type. Cheque rows show the number, one of five status labels and a short solar date. They also
 * show either a bank logo or a placeholder when no image name is set, a swatch coloured from the
 * number, and the formatted amount. Due dates of status 1 cheques are checked against the
 * activity's current time. The context must be a BaseActivity with currency set, since it is cast
 * at construction and used on each bind.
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
import com.finance.ino.items.RecChequeItems
import com.finance.roundedimageview.RoundedImageView

class RecChequeBalanceAdapter(data: MutableList<RecChequeItems>?, context: Context) :
    BaseMultiItemQuickAdapter<RecChequeItems, BaseViewHolder>(data) {
    private val baseActivity = context as BaseActivity

    init {
        // These are the same layouts the paid-cheque list uses, and convert branches on these same
        // constants.
        addItemType(RecChequeItems.MAIN_TYPE, R.layout.item_cheque)
        addItemType(RecChequeItems.TOTAL_TYPE, R.layout.item_total_item)
    }

    override fun convert(holder: BaseViewHolder, item: RecChequeItems) {
        when (holder.itemViewType) {
            RecChequeItems.MAIN_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_no).text = item.no
                // Statuses 1 to 5 have fixed labels. An unlisted value sets no text and leaves the
                // recycled label as it was.
                when (item.status) {
                    1 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text =
                        "عادی"
                    2 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text =
                        "در جریان وصول"
                    3 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text =
                        "وصول شده"
                    4 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text =
                        "خرج شده"
                    5 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text =
                        "عودت شده"
                }
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).text =
                    baseActivity.getSolarDateTextShort(item.date)



                // A blank name, including one made only of spaces, shows the placeholder in place
                // of a logo. Both views get their visibility set in each branch, so a recycled row
                // never shows both or neither.
                if (item.img.isBlank()) {
                    holder.itemView.findViewById<ImageView>(R.id.img_no_pic).visibility=View.VISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.img_logo).visibility=View.GONE
                } else {
                    // getIdentifier returns 0 if the name matches no drawable in this package.
                    val logo= context.resources.getIdentifier(item.img, "drawable", context.packageName)
                    holder.itemView.findViewById<ImageView>(R.id.img_logo).setImageResource(logo)
                    holder.itemView.findViewById<ImageView>(R.id.img_no_pic).visibility=View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.img_logo).visibility=View.VISIBLE
                }



                // The colour comes from the cheque number, so the same number keeps the same
                // swatch across binds.
                val color = ColorGenerator.MATERIAL.getColor(item.no)
                holder.itemView.findViewById<RoundedImageView>(R.id.img_icon).setBackgroundColor(color)


                // Only status 1 with a date at or before getTime() turns the error colour. Any
                // other status stays grey whatever its date. Setting grey explicitly undoes a red
                // colour left on a recycled row.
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

                // The amount gets a fixed prefix label and is formatted with different
                // getMoneyText flags than the price in BalanceAdapter.
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_price).text =
                    "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price,true,false,false)
            }
            RecChequeItems.TOTAL_TYPE -> {
                holder.itemView.findViewById<ImageButton>(R.id.btn_filter).visibility=View.GONE
                // Subtracts one for this row itself, so 4 rows show 3. The count is correct only
                // when the list holds a single total row.
                holder.itemView.findViewById<TextView>(R.id.tv_total_item).text=(itemCount-1).toString()+" چک"
            }
        }
    }
}
