/*
 * Binds received-cheque items to rows, choosing the layout by each item's view type. The total
 * type shows a count, and the main type fills in number, solar date, one of five status labels, a
 * bank logo or placeholder, a colour swatch, an overdue-aware date colour and the amount. The host
 * must be a BaseActivity, which supplies date formatting, the current time and the currency
 * formatter used while binding.
 */
package com.finance.ino.cheque.adapter

import android.content.Context
import android.view.View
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

/**
 * Registers two layouts and a child-click id at construction. The list passed in must hold exactly
 * one total-type item for the footer count to match the cheque rows.
 */
class RecChequeAdapter(data: MutableList<RecChequeItems>?, context: Context) : BaseMultiItemQuickAdapter<RecChequeItems, BaseViewHolder>(data) {

    /**
     * Cast from the constructor's context, which throws ClassCastException unless the adapter is
     * created from a BaseActivity.
     */
    private val baseActivity: BaseActivity

    init {
        baseActivity=context as BaseActivity
        addItemType(RecChequeItems.MAIN_TYPE, R.layout.item_cheque)
        addItemType(RecChequeItems.TOTAL_TYPE, R.layout.item_total_item)
        // Taps on btn_filter reach the child-click listener attached to this adapter.
        addChildClickViewIds(R.id.btn_filter)
    }


    override fun convert(holder: BaseViewHolder, item: RecChequeItems) {
        when (holder.itemViewType) {
            RecChequeItems.TOTAL_TYPE -> {
                // Removes the total row from the count, e.g. itemCount 4 (three cheques plus
                // total) shows 3.
                holder.itemView.findViewById<TextView>(R.id.tv_total_item).text = (itemCount - 1).toString() + " چک"
            }

            RecChequeItems.MAIN_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_no).text = item.no

                holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).text = baseActivity.getSolarDateTextShort(item.date)

                // Codes 1 to 5 each map to a label, and any other status leaves the label text
                // untouched.
                when(item.status){
                    1->{
                        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text = "عادی"
                    }
                    2->{
                        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text = "در جریان وصول"
                    }
                    3->{
                        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text = "وصول شده"
                    }
                    4->{
                        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text = "خرج شده"
                    }
                    5->{
                        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_status).text = "عودت شده"
                    }
                }
                // Both branches set both views' visibility because rows are recycled. Setting only
                // one view could leave a logo or placeholder showing from a previous item.
                if(item.img.isBlank()){
                    holder.itemView.findViewById<ImageView>(R.id.img_no_pic).visibility=View.VISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.img_logo).visibility=View.GONE

                }else{
                    // The image field holds a drawable name, and getIdentifier returns 0 if no
                    // drawable matches it.
                    val bImg = context.resources.getIdentifier(item.img, "drawable", context.packageName)
                    holder.itemView.findViewById<ImageView>(R.id.img_logo).setImageResource(bImg)

                    holder.itemView.findViewById<ImageView>(R.id.img_no_pic).visibility=View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.img_logo).visibility=View.VISIBLE
                }

                val generator = ColorGenerator.MATERIAL
                // Colour comes from the cheque number's hash, so each number keeps a stable colour
                // across rebinds.
                val color = generator.getColor(item.no)
                holder.itemView.findViewById<RoundedImageView>(R.id.img_icon).setBackgroundColor(color)

                // Only status 1 can turn red, and only when its date is at or before
                // baseActivity.time. Later dates and other statuses reset to grey.
                if(item.status==1){
                    if(item.date<=baseActivity.time){
                        holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).setTextColor(ContextCompat.getColor(context, R.color.error))
                    }else{
                        holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).setTextColor(ContextCompat.getColor(context, R.color.grey_70))
                    }
                }else{
                    holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).setTextColor(ContextCompat.getColor(context, R.color.grey_70))
                }

                // The non-null assertion throws if BaseActivity has no currency set when a row
                // binds.
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_price).text = "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price, true, false, false)

            }
        }
    }
}
