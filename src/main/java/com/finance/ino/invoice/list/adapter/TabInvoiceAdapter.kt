/*
 * Binds invoice rows and a total row for a RecyclerView list shown by TabInvoiceFragment. Each
 * InvoiceItems entry's item type selects its layout. convert fills invoice rows with a title,
 * date, price, cart count, an icon, and status and due-date icons. The visibility and tint of
 * those icons depend on the owning fragment's invoiceType and on the item's checkout, reg and
 * dueDate fields. The total row shows how many invoices the list holds, and the host context must
 * be a BaseActivity, which supplies formatting and the current time.
 */
package com.finance.ino.invoice.list.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.amulyakhare.textdrawable.util.ColorGenerator
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.invoice.list.TabInvoiceFragment
import com.finance.ino.items.InvoiceItems

import kotlinx.android.synthetic.main.item_invoice_list.view.*
import kotlinx.android.synthetic.main.item_total_invoice_item.view.*

class TabInvoiceAdapter(data: MutableList<InvoiceItems>?, context: Context,private val fragment: TabInvoiceFragment) :
    BaseMultiItemQuickAdapter<InvoiceItems, BaseViewHolder>(data) {

    // The context must be a BaseActivity, or this cast throws when the adapter is built; it
    // supplies the date, currency and time helpers used in convert.
    private val baseActivity: BaseActivity = context as BaseActivity
    init {
        // Each row's item type picks its layout: the invoice layout or the total layout.
        addItemType(InvoiceItems.MAIN_TYPE, R.layout.item_invoice_list)
        addItemType(InvoiceItems.TOTAL_TYPE, R.layout.item_total_invoice_item)

        // Clicks on these child views are reported through the adapter's child-click listener
        // rather than as a click on the whole row.
        addChildClickViewIds(R.id.img_menu, R.id.btn_num,R.id.btn_invoice_status,R.id.btn_due_date,R.id.btn_remain)
    }

    override fun convert(holder: BaseViewHolder, item: InvoiceItems) {
        when (holder.itemViewType) {
            InvoiceItems.MAIN_TYPE -> {
                // For type 6 the title is the invoice number with a trailing #, so no 12 gives
                // 12#; every other type shows the contact instead.
                holder.itemView.findViewById<android.widget.TextView>(R.id.tv_title).text = if (fragment.invoiceType == 6)
                    item.no.toString() + "#" else item.contact
                holder.itemView.tv_invoice_date.text = baseActivity.getSolarDateTextShort(item.date)
                // currency must be non-null here, or the !! throws while binding.
                holder.itemView.tv_total_price.text = "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price,true,false,false)
                holder.itemView.tv_cart_number.text = item.cartCount.toString()
                // Every row shows the same basket drawable, loaded through Picasso from an
                // android.resource URI and resized to 300 by 300 pixels.
                val imageUri =Uri.parse("android.resource://"+context.applicationContext.packageName+"/drawable/"+"basket")
                com.squareup.picasso.Picasso.get().load(imageUri).resize(300,300).into(holder.itemView.img_icon)

                val generator = ColorGenerator.MATERIAL
                // The color is derived from the invoice number, so a given number gets the same
                // background each time the row is bound.
                val color = generator.getColor(item.no)
                holder.itemView.img_icon.setBackgroundColor(color)

                // Outside type 6 there are three cases. If checkout is 1, the status icon is
                // tinted for success and the due date is hidden. Otherwise, if reg is above 0, the
                // status icon is tinted as a warning and the due date is shown. Otherwise only the
                // due date is shown.
                if( fragment.invoiceType != 6 ){
                    if(item.checkout == 1 ){
                        holder.itemView.btn_invoice_status.visibility = View.VISIBLE
                        ImageViewCompat.setImageTintList(holder.itemView.btn_invoice_status, ColorStateList.valueOf(ContextCompat.getColor(context,R.color.success)))
                        holder.itemView.btn_due_date.visibility = View.GONE
                    }else{
                        if(item.reg>0){
                            holder.itemView.btn_invoice_status.visibility = View.VISIBLE
                            ImageViewCompat.setImageTintList(holder.itemView.btn_invoice_status, ColorStateList.valueOf(ContextCompat.getColor(context,R.color.warning)))
                            holder.itemView.btn_due_date.visibility = View.VISIBLE
                            // A due date at or before the current time from baseActivity.getTime
                            // is tinted red, and a later one uses colorChooseTitle; a dueDate
                            // exactly equal to now already counts as red.
                            if( item.dueDate <= baseActivity.getTime()){
                                ImageViewCompat.setImageTintList(holder.itemView.btn_due_date, ColorStateList.valueOf(ContextCompat.getColor(context,R.color.colorRed)))
                            }else{
                                ImageViewCompat.setImageTintList(holder.itemView.btn_due_date, ColorStateList.valueOf(ContextCompat.getColor(context,R.color.colorChooseTitle)))
                            }

                        }else{
                            holder.itemView.btn_invoice_status.visibility = View.GONE
                            holder.itemView.btn_due_date.visibility = View.VISIBLE
                            if( item.dueDate <= baseActivity.getTime()){
                                ImageViewCompat.setImageTintList(holder.itemView.btn_due_date, ColorStateList.valueOf(ContextCompat.getColor(context,R.color.colorRed)))
                            }else{
                                ImageViewCompat.setImageTintList(holder.itemView.btn_due_date, ColorStateList.valueOf(ContextCompat.getColor(context,R.color.colorChooseTitle)))
                            }
                        }
                    }

                }else{
                    // Type 6 rows hide the status, number and due-date buttons entirely.
                    holder.itemView.btn_invoice_status.visibility = View.GONE
                    holder.itemView.btn_num.visibility = View.GONE
                    holder.itemView.btn_due_date.visibility = View.GONE
                }


                // Types 2 and 3 replace the status icon with a payment outline drawable; other
                // types keep the icon from the layout.
                if (fragment.invoiceType == 2 || fragment.invoiceType == 3 ){
                    holder.itemView.btn_invoice_status.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.ic_payment_outline_24dp))
                }

            }
            InvoiceItems.TOTAL_TYPE -> {
                // One row is subtracted for this total row, so 8 rows give 7; this holds only
                // while the total is the only row that is not an invoice.
                holder.itemView.tv_total_item.text = (itemCount - 1).toString() + " فاکتور"
            }
        }

    }




}
