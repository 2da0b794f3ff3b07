package com.finance.ino.invoice.cart

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.CartHelper
import me.dm7.barcodescanner.zbar.ZBarScannerView

class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {
    private var activeCart: Long = 0

    private var taxPercent: Int = 0
    private var discountPercent = false
    private var itemDiscount: Long = 0
    private var itemTax: Long = 0
    private var itemTotalPrice: Long = 0

    lateinit var cartHelper: CartHelper

    private lateinit var dialogTotal: AlertDialog
    private lateinit var dialogDiscount: AlertDialog
    private lateinit var dialogInvoiceDone: AlertDialog
    private lateinit var dialogViewTotal: View
    private lateinit var dialogViewDiscount: View
    private lateinit var dialogViewAddCart: View

    private fun showDialogDiscount() {
        dialogViewDiscount.switch_set_tax.isChecked = cartHelper.getCartTax(activeCart)
        dialogViewDiscount.txt_discount.text?.clear()
        dialogViewDiscount.tv_tax_percent.text = "%$taxPercent"
        // With a zero tax rate the tax controls are hidden and only the discount title is shown.
        if (taxPercent == 0) {
            dialogViewDiscount.tv_dis_tax_title.text = "تخفیف"
            dialogViewDiscount.linear_tax_view.visibility = View.GONE
        } else {
            dialogViewDiscount.tv_dis_tax_title.text = "تخفیف و مالیات"
            dialogViewDiscount.linear_tax_view.visibility = View.VISIBLE
        }
        dialogDiscount.show()
    }

    private fun showDialogTotal() {
        dialogViewTotal.tv_count.text = cartHelper.getSumCount(activeCart).toString()
        dialogViewTotal.tv_sum.text = baseActivity!!.currency!!.getMoneyText(cartHelper.getSumPrice(activeCart), true, true, false)
        dialogViewTotal.tv_discount.text = baseActivity!!.currency!!.getMoneyText(cartHelper.getSumDiscount(activeCart), true, true, false)
        dialogViewTotal.tv_tax.text = baseActivity!!.currency!!.getMoneyText(cartHelper.getSumTax(activeCart), true, true, false)
        val transportation = cartHelper.getTransportation(activeCart)
        dialogViewTotal.tv_transportation.text = baseActivity!!.currency!!.getMoneyText(transportation, true, true, false)
        // Transportation is added on top of the summed total, so it is neither discounted nor
        // taxed here.
        dialogViewTotal.tv_total.text = baseActivity!!.currency!!.getMoneyText(cartHelper.getSumTotal(activeCart) + transportation, true, true, false)
        dialogTotal.show()
    }

    private fun changeDataDoneNext() {
        BaseActivity.db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Id` = $activeCart;")

        // A new cart is started straight away, whatever other carts exist.
        this.addCart()

        getData()

        dialogInvoiceDone.dismiss()
    }

    private fun changeDataDone() {

        // The active cart is deleted first, so the lookups below no longer see it.
        BaseActivity.db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Id` = $activeCart;")

        // If no cart rows remain after the delete, a fresh cart is created. Otherwise the last
        // existing cart becomes active.
        if (cartHelper.notRow())
            this.addCart()
        else
            this.getLastCart()

        fillCartListData()
        getData()

        dialogInvoiceDone.dismiss()
    }

    // Recomputes the item discount, tax and total price from the add-to-cart form
    fun amountTextChanged() {
        // A blank amount counts as 0, so clearing the field yields a zero line price instead of a
        // parse failure.
        val txtEditAmount = baseActivity!!.currency!!.getDecimalNumDouble((if (dialogViewAddCart.txt_edit_amount.text.toString().isBlank()) "0" else dialogViewAddCart.txt_edit_amount.text.toString().trim()).toDouble())
        // Commas are stripped from the unit price before it is multiplied by the amount and
        // floored. For example, "1,250" × 2.5 gives 3125.
        val txtEditUnitPrice = Math.floor((if (dialogViewAddCart.txt_edit_unit_price.text.toString().isBlank()) "0" else dialogViewAddCart.txt_edit_unit_price.text.toString().replace(",", "").trim()).toLong() * txtEditAmount).toLong()
        val itemToatalDiscount: Long
        if (discountPercent) {
            val txtEditDiscountPercent = (if (dialogViewAddCart.txt_edit_discount_percent.text.toString().isBlank()) "0" else dialogViewAddCart.txt_edit_discount_percent.text.toString().replace(",", "").trim()).toFloat()
            // A percent discount is taken from the line price, not the unit price, and truncated
            // toward zero. For example, 10% of 3125 gives 312.
            val intPercentDiscount = ((txtEditDiscountPercent / 100) * txtEditUnitPrice).toLong()
            itemToatalDiscount = if (txtEditDiscountPercent > 0) intPercentDiscount else 0
            dialogViewAddCart.tv_edit_discount_price.text = baseActivity!!.currency!!.getMoneyText(itemToatalDiscount, true, false, false)
        } else {
            val txtEditDiscount = (if (dialogViewAddCart.txt_edit_discount.text.toString().isBlank()) "0" else dialogViewAddCart.txt_edit_discount.text.toString().replace(",", "").trim()).toLong()
            itemToatalDiscount = txtEditDiscount
        }
        // These fields keep the last computed values so they can be read after the form changes.
        itemDiscount = itemToatalDiscount
        val pricePlusDiscount = txtEditUnitPrice - itemToatalDiscount
        // Tax is charged on the price after the discount, with integer division. For example,
        // (3125 - 312) × 9 / 100 = 2813 × 9 / 100 = 253.
        val itemTaxPrice = if (dialogViewAddCart.switch_edit_set_tax.isChecked) (pricePlusDiscount * taxPercent) / 100 else 0L
        itemTax = itemTaxPrice
        // For the example above, the total is 2813 + 253 = 3066.
        itemTotalPrice = pricePlusDiscount + itemTaxPrice
        dialogViewAddCart.tv_edit_total_price.text = baseActivity!!.currency!!.getMoneyText(itemTotalPrice, true, false, false)
    }
}
