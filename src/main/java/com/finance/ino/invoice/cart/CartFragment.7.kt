package com.finance.ino.invoice.cart

import android.media.MediaPlayer
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.cart.adapter.CartListAdapter
import com.finance.ino.items.CartItems
import com.finance.ino.items.CartListItems
import com.finance.ino.utils.InputFilterMinMax
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.kyleduo.switchbutton.SwitchButton
import me.dm7.barcodescanner.zbar.ZBarScannerView
import kotlin.math.floor

class CartFragment : BaseFragment(),
    ZBarScannerView.ResultHandler {

    private var referenceId: Long = 0L
    private var activeCart: Long = 0L
    private var taxPercent: Int = 0

    private var discountPercent = false

    private lateinit var cartListAdapter: CartListAdapter
    private lateinit var extFabAdapter: ExtendedFabAdapter
    private lateinit var dialogEditCart: AlertDialog
    private lateinit var dialogViewAddCart: View
    private val allAmountTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    private lateinit var beepSound: MediaPlayer

    private var itemCartEdit: Long = 0
    private var itemPro: Long = 0
    private var itemPos: Int = 0
    private var itemDiscount: Long = 0
    private var itemTax: Long = 0
    private var itemTotalPrice: Long = 0

    private fun getCartDetails(pos: Int, id: Long) {
        itemPos = pos
        // The watcher is detached while the fields are filled from the database, so loading a row
        // does not fire it; it is attached again only after every field is set.
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).removeTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).removeTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).removeTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent).removeTextChangedListener(allAmountTextWatcher)

        val sqlCart = "SELECT * " +
                "FROM `tbl_Cart` " +
                "WHERE `cart_Id` = $id;"
        val cursor = BaseActivity.db?.rawQuery(sqlCart, null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            // cart_Id selects one row, so this loop runs at most once; if no row matches, the
            // fields keep whatever the previous edit left in them.
            while (!cursor.isAfterLast) {
                // Get Data
                itemPro = cursor.getLong(cursor.getColumnIndex("cart_ProductId"))

                dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_description).setText(
                    cursor.getString(
                        cursor.getColumnIndex("cart_Description")
                    )
                )
                dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount)
                    .setText(baseActivity!!.currency!!.getDecimalNum(cursor.getDouble(cursor.getColumnIndex("cart_Amount"))))
                dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)
                    .setText(cursor.getString(cursor.getColumnIndex("cart_UnitPrice")))

                itemTotalPrice = cursor.getLong(cursor.getColumnIndex("cart_TotalPrice"))
                itemTax = cursor.getLong(cursor.getColumnIndex("cart_TaxPrice"))
                itemDiscount = cursor.getLong(cursor.getColumnIndex("cart_DiscountPrice"))

                cursor.moveToNext()
            }
        }
        // Closed on every path, including an empty result.
        if (cursor != null) cursor.close()

        // Remembered so a later save can target the row that was loaded.
        itemCartEdit = id
        dialogViewAddCart.findViewById<TextInputLayout>(R.id.input_edit_description).isErrorEnabled = false
        dialogViewAddCart.findViewById<TextInputLayout>(R.id.input_edit_amount).isErrorEnabled = false
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_description).requestFocus()

        // Tax is shown as applied only when the stored tax amount is positive; a zero tax row
        // opens with the switch off.
        dialogViewAddCart.findViewById<SwitchButton>(R.id.switch_edit_set_tax).isChecked = itemTax > 0

        dialogViewAddCart.findViewById<TextView>(R.id.tv_edit_tax_percent).text = "%$taxPercent"

        // With no tax percent set, the tax row is hidden instead of offering a 0% tax.
        if (taxPercent == 0) dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_set_tax).visibility =
            View.GONE else {
            dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_set_tax).visibility =
                View.VISIBLE
        }

        // The cap is floor(amount × unit price); e.g. amount 2.5 and unit price "1,200" give 2.5 ×
        // 1200 = 3000.0, so the discount may be 0..3000. Blank fields count as 0, which caps the
        // discount at 0.
        val maxPriceDouble =
            baseActivity!!.currency!!.getDecimalNumDouble(
                (if (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString()
                        .isBlank()
                ) "0" else dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString()
                    .trim())
                    .toDouble()
            ) *
                    (if (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString()
                            .isBlank()
                    ) "0" else dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString().replace(
                        ",",
                        ""
                    ).trim())
                        .toLong()
        // Rounds down so the cap never exceeds the whole-unit product of amount and unit price.
        val maxPrice = floor(maxPriceDouble).toLong()

        // Every edit starts in absolute-discount mode with the percent row hidden, whatever mode
        // the last edit was left in.
        discountPercent = false
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).visibility =
            View.VISIBLE
        dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_discount).visibility =
            View.GONE
        dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount).isChecked = false
        // Replaces any earlier filters, so the cap always matches the row being edited and not a
        // previously opened one.
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).filters = arrayOf<InputFilter>(
            InputFilterMinMax(0L, maxPrice)
        )
        // Set after the filter is installed, so the stored discount is shown in the field.
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).setText(itemDiscount.toString())
        dialogViewAddCart.findViewById<TextView>(R.id.tv_edit_total_price).text =
            baseActivity!!.currency!!.getMoneyText(itemTotalPrice, true, false, false)

        // Attached only after all values and the discount filter are in place, so only user edits
        // reach the watcher.
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount)
            .addTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)
            .addTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount)
            .addTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent)
            .addTextChangedListener(allAmountTextWatcher)
        dialogEditCart.show()
    }

    /**
     * Builds the cart tabs newest first, followed by one trailing entry of type 2 with id 0 after
     * every real cart.
     */
    internal fun fillCartListData() {
        var pos = 0
        var posActiveCart = -1
        val cartListItems: ArrayList<CartListItems> = ArrayList()
        val sqlItemClass = "SELECT * FROM `tbl_Carts` ORDER BY `carts_Time` DESC;"
        val cursorCart = BaseActivity.db?.rawQuery(sqlItemClass, null)

        if (cursorCart != null && cursorCart.count > 0) {
            cursorCart.moveToFirst()
            while (!cursorCart.isAfterLast) {
                // Counts rows from -1 so the first row is index 0, matching its adapter position.
                posActiveCart++
                if (cursorCart.getLong(cursorCart.getColumnIndex("carts_Id")) == activeCart) pos = posActiveCart
                cartListItems.add(
                    CartListItems(
                        1, cursorCart.getLong(
                            cursorCart.getColumnIndex(
                                "carts_Id"
                            )
                        )
                    )
                )
                cursorCart.moveToNext()
            }
        }
        if (cursorCart != null) cursorCart.close()

        // Added after the loop, so it is always last and is present even when there are no carts.
        cartListItems.add(CartListItems(2, 0L))

        cartListAdapter.setNewInstance(cartListItems)
        requireView().findViewById<RecyclerView>(R.id.recycler_cart_list).scrollToPosition(pos)
    }

    /**
     * Lists the rows of the active cart, newest first, behind a leading entry of type 2 with id 0.
     */
    private fun getGetCartData(): List<CartItems> {
        val cartItems: MutableList<CartItems> = ArrayList()
        val sqlItemClass =
            "SELECT * FROM `tbl_Cart` WHERE `cart_CartsId` = $activeCart ORDER BY `cart_Id` DESC;"
        val cursorCart = BaseActivity.db?.rawQuery(sqlItemClass, null)

        // Added before the query rows, so it is always at position 0 and is present even when the
        // cart is empty.
        cartItems.add(CartItems(2, 0, "", 0, 0.0, 0, 0, 0, 0, ""))
        if (cursorCart != null && cursorCart.count > 0) {
            cursorCart.moveToFirst()
            while (!cursorCart.isAfterLast) {
                cartItems.add(
                    CartItems(
                        1,
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_Id")),
                        cursorCart.getString(cursorCart.getColumnIndex("cart_Description")),
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_UnitPrice")),
                        cursorCart.getDouble(cursorCart.getColumnIndex("cart_Amount")),
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_DiscountPrice")),
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_TaxPrice")),
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_TotalPrice")),
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_ProductId")),
                        ""
                    )
                )
                cursorCart.moveToNext()
            }
        }
        if (cursorCart != null) cursorCart.close()

        return cartItems
    }
}
