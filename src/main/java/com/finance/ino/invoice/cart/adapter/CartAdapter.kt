/*
 * Binds a cart's rows in two layouts: product lines and one summary row that shows an item count.
 * Product lines get their text from the activity's currency formatter. Their minus and plus
 * buttons change the amount shown in the row, then call updateCartAmount. That method uses the
 * unit price, the discount and the fragment's active cart and tax percent to work out the line's
 * tax and total, redraws the row and writes the values to tbl_Cart. The total, discount/tax,
 * comment and transportation buttons are only registered here, so their clicks go to whatever
 * child-click listener the owner sets.
 */
package com.finance.ino.invoice.cart.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.invoice.CartHelper
import com.finance.ino.invoice.cart.CartFragment
import com.finance.ino.items.CartItems
import com.finance.ino.utils.RepeatListener
import io.requery.android.database.sqlite.SQLiteDatabase
import kotlin.math.floor

class CartAdapter(data: MutableList<CartItems>?, context: Context, private val fragment: CartFragment) :
    BaseMultiItemQuickAdapter<CartItems, BaseViewHolder>(data) {
    private val cartHelper: CartHelper = CartHelper(context)
    /**
     * The cast throws if the adapter is built with a context that is not a BaseActivity, and every
     * currency call below also expects currency to be non-null.
     */
    private val baseActivity = context as BaseActivity

    init {
        addItemType(CartItems.MAIN_TYPE, R.layout.item_cart)
        addItemType(CartItems.TOTAL_TYPE, R.layout.item_total_item_cart)
        addChildClickViewIds(
            R.id.btn_total,
            R.id.btn_dis_tax,
            R.id.btn_comment,
            R.id.btn_transportation
        )
    }

    override fun convert(holder: BaseViewHolder, item: CartItems) {
        when (holder.itemViewType) {
            CartItems.MAIN_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.cart_name).text = item.name
                holder.itemView.findViewById<TextView>(R.id.cart_unit_price).text =
                    baseActivity.currency!!.getMoneyText(item.unitPrice, false, false, false)
                holder.itemView.findViewById<TextView>(R.id.cart_amount).text =
                    baseActivity.currency!!.getDecimalNum(item.amount.toDouble())
                val cartDiscount =
                    "\t" + baseActivity.currency!!.getMoneyText(item.discount, false, false, false)
                holder.itemView.findViewById<TextView>(R.id.cart_discount).text = cartDiscount
                // The discount line is hidden only when the discount is exactly zero; any other
                // value, negative included, stays visible.
                if (item.discount == 0L) {
                    holder.itemView.findViewById<TextView>(R.id.cart_discount).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<TextView>(R.id.cart_discount).visibility = View.VISIBLE
                }
                val cartTax = "\t" + baseActivity.currency!!.getMoneyText(item.tax, false, false, false)
                holder.itemView.findViewById<TextView>(R.id.cart_tax).text = cartTax
                // The tax line follows the same rule as the discount: it is hidden only at zero.
                if (item.tax == 0L) {
                    holder.itemView.findViewById<TextView>(R.id.cart_tax).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<TextView>(R.id.cart_tax).visibility = View.VISIBLE
                }
                holder.itemView.findViewById<TextView>(R.id.cart_total_price).text =
                    baseActivity.currency!!.getMoneyText(item.totalPrice, true, false, false)

                // Decrease the amount by one while held, never going below 1
                holder.itemView.findViewById<DrawMeLinearLayout>(R.id.btn_navigate).setOnTouchListener(RepeatListener(400, 100,
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // The amount is parsed back from the displayed text rather than taken
                            // from item.amount, so each repeat builds on the value the previous
                            // step wrote.
                            val cartAmount = baseActivity.currency!!.getDecimalNumDouble(
                                holder.itemView.findViewById<TextView>(R.id.cart_amount).text.toString()
                                    .trim().toDouble()
                            ) - 1.0
                            // For example, a shown amount of 2 becomes 1 and is applied, while a
                            // shown 1 becomes 0 and the press does nothing.
                            if (cartAmount >= 1) {
                                val decimalNum = baseActivity.currency!!.getDecimalNum(cartAmount)
                                holder.itemView.findViewById<TextView>(R.id.cart_amount).text = decimalNum
                                // The formatted string is parsed again, so the value saved and
                                // priced is the rounded number the user sees.
                                updateCartAmount(
                                    holder,
                                    item,
                                    item.unitPrice,
                                    decimalNum.toDouble()
                                )
                            }

                        }
                    }))

                // Increase the amount by one while held
                holder.itemView.findViewById<DrawMeLinearLayout>(R.id.btn_plus)
                    .setOnTouchListener(RepeatListener(400, 100, object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val cartAmount = baseActivity.currency!!.getDecimalNumDouble(
                                holder.itemView.findViewById<TextView>(R.id.cart_amount).text.toString()
                                    .trim().toDouble()
                            )
                            // There is no upper limit here: each press adds one to the displayed
                            // amount, then reformats and reprices the row.
                            val decimalNum = baseActivity.currency!!.getDecimalNum(cartAmount + 1)
                            holder.itemView.findViewById<TextView>(R.id.cart_amount).text = decimalNum
                            updateCartAmount(
                                holder,
                                item,
                                item.unitPrice,
                                decimalNum.toDouble()
                            )
                        }
                    }))
            }
            CartItems.TOTAL_TYPE -> {
                // One is subtracted so the summary row does not count itself; for example, three
                // products plus the summary give itemCount 4 and show 3.
                val count =  (itemCount - 1).toString()

                holder.itemView.findViewById<TextView>(R.id.tv_total_item).text =
                    "$count آیتم"
            }
        }
    }

    /**
     * Recomputes one line from price × amount, redraws the tax and total views of that row, and
     * saves amount, tax and total for the row's id.
     */
    private fun updateCartAmount(helper: BaseViewHolder, item: CartItems, price: Long, amount: Double) {
        // The product is floored to whole units; for example, price 12500 × amount 2.5 gives
        // 31250.
        val cartPrice = floor(price * amount).toLong()
        // The discount is a fixed amount per line, subtracted after flooring.
        val cartTotalPrice = cartPrice - item.discount
        val taxPrice: Long
        if (cartHelper.getCartTax(fragment.activeCart)) {
            // This uses integer arithmetic, so fractions are cut off. For example, (31250 − 1250)
            // × 9 / 100 = 2700 when taxPercent is 9.
            taxPrice = cartTotalPrice * fragment.taxPercent / 100
        } else {
            taxPrice = 0
        }
        // Visibility is set again because an amount change can move the line between having tax
        // and having none.
        if (taxPrice == 0L) {
            helper.itemView.findViewById<TextView>(R.id.cart_tax).visibility = View.GONE
        } else {
            helper.itemView.findViewById<TextView>(R.id.cart_tax).visibility = View.VISIBLE
        }
        val cartTax = "\t" + baseActivity.currency!!.getMoneyText(taxPrice, false, false, false)
        helper.itemView.findViewById<TextView>(R.id.cart_tax).text = cartTax
        val totalPrice = cartTotalPrice + taxPrice
        helper.itemView.findViewById<TextView>(R.id.cart_total_price).text =
            baseActivity.currency!!.getMoneyText(totalPrice, true, false, false)
        // When there is no database handle, the row still shows the new figures but nothing is
        // written.
        if (BaseActivity.db != null) {
            (BaseActivity.db as SQLiteDatabase).execSQL("UPDATE `tbl_Cart` SET `cart_Amount` = $amount, `cart_TaxPrice` = $taxPrice, `cart_TotalPrice` = $totalPrice WHERE `cart_Id` = ${item.id};")
        }
    }
}
