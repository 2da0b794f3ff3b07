/*
 * Binds each CartItems row of an invoice into item_cart_product_list. It builds one styled label
 * from the name and the product id, then fills the unit price, amount, discount, tax and total
 * using the hosting activity's currency formatter. Discount and tax rows are hidden when their
 * value is zero.
 */
package com.finance.ino.invoice.view.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.CartItems
import com.finance.ino.utils.CustomTypefaceSpan

import java.util.Locale

class InvoiceProductListAdapter constructor(
    data: MutableList<CartItems>?,
    context: Context
) : BaseQuickAdapter<CartItems, BaseViewHolder>(R.layout.item_cart_product_list, data) {

    /**
     * The constructor context must be a BaseActivity, or this cast throws when the adapter is
     * created; dpToPx, the assets and currency all come from it.
     */
    private val baseActivity = context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: CartItems) {
        val nameSpannable = SpannableString(item.name)
        // The name uses the pixel size for 14dp, while the id below uses 13dp, so the id reads
        // slightly smaller.
        val txtSize = baseActivity.dpToPx(14)

        nameSpannable.setSpan(
            AbsoluteSizeSpan(txtSize),
            0,
            item.name.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        // Zero-padded product id shown after the name in a smaller, light, grey style
        val pId = "\t${String.format(Locale("en_US"), "%06d", item.proId)}"

        // pId is a tab followed by the six-digit id; for example, proId 42 gives "\t000042". The
        // size, font and colour spans each cover its whole length.
        val idSpannable = SpannableString(pId)

        val idTxtSize = baseActivity.dpToPx(13)

        idSpannable.setSpan(
            AbsoluteSizeSpan(idTxtSize),
            0,
            idSpannable.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        // The font is loaded from assets on every bind of a row.
        val typeface =
            Typeface.createFromAsset(context.assets, "fonts/IRANSansMobileFaLight.ttf")

        idSpannable.setSpan(
            CustomTypefaceSpan("", typeface),
            0,
            idSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        idSpannable.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    context,
                    R.color.grey_70
                )
            ),
            0,
            pId.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        // concat keeps the spans of both pieces, so the name and the id keep their own size, font
        // and colour inside one TextView.
        val fullNameToShow = TextUtils.concat(nameSpannable, idSpannable)
        holder.itemView.findViewById<TextView>(R.id.cart_name).text = fullNameToShow

        holder.itemView.findViewById<TextView>(R.id.cart_unit_price).text =
            baseActivity.currency!!.getMoneyText(item.unitPrice, false, false, false)

        // A blank unit name (empty or only whitespace) shows just the formatted amount; otherwise
        // the unit follows it after a space.
        if (item.unitName.isBlank()) {
            holder.itemView.findViewById<DrawMeTextView>(R.id.cart_amount).text =
                baseActivity.currency!!.getDecimalNum(item.amount)
        } else {
            holder.itemView.findViewById<DrawMeTextView>(R.id.cart_amount).text =
                "${baseActivity.currency!!.getDecimalNum(item.amount)} ${item.unitName}"
        }

        "\t${baseActivity.currency!!.getMoneyText(item.discount, false, false, false)}".also {
            holder.itemView.findViewById<TextView>(R.id.cart_discount).text = it
        }
        // Visibility is set in both branches because a recycled holder may still be GONE from an
        // earlier row with zero discount.
        if (item.discount == 0L) {
            holder.itemView.findViewById<TextView>(R.id.cart_discount).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.cart_discount).visibility =
                View.VISIBLE
        }

        baseActivity.currency!!.getMoneyText(item.tax, false, false, false)
            .also {
                holder.itemView.findViewById<TextView>(R.id.cart_tax).text = "\t$it"
            }
        // Tax follows the same rule as discount: set the text, then show it only when the value is
        // non-zero.
        if (item.tax == 0L) {
            holder.itemView.findViewById<TextView>(R.id.cart_tax).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.cart_tax).visibility = View.VISIBLE
        }

        // Only the total passes true as the first flag to getMoneyText; every other money field
        // here passes false.
        holder.itemView.findViewById<TextView>(R.id.cart_total_price).text =
            baseActivity.currency!!.getMoneyText(item.totalPrice, true, false, false)

    }
}
