package com.finance.ino.invoice.cart

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.CartHelper
import com.finance.ino.items.CartItems
import com.google.android.material.textfield.TextInputEditText
import java.util.Date
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dm7.barcodescanner.zbar.ZBarScannerView

class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {

    private lateinit var preference:LinkedHashMap<String,String>
    private lateinit var dialogViewAddCart: View
    var invoiceDate:Long = 0L
    var invoiceDueDate:Long = 0L
    private var itemPro: Long = 0
    private var itemTotalPrice: Long = 0 // Total price
    private var itemDiscount: Long = 0 // Discount price
    private var itemTax: Long = 0 // Tax price
    private var taxPercent: Int = 0 // Tax percentage
    lateinit var cartHelper: CartHelper
    private var activeCart: Long = 0
    // Editing cart item
    private var itemCartEdit:Long = 0
    companion object {
        @JvmStatic
        fun newInstance(editId: Long, copyId: Long): CartFragment {
            return CartFragment().apply {
                arguments = Bundle().apply {
                    putLong("edit_id", editId)
                    putLong("copy_id", copyId)
                }
            }
        }
    }

    /**
     * This runs on Dispatchers.Default, so the database query stays off the main thread.
     */
    suspend fun fillCartData(): List<CartItems> = withContext(Dispatchers.Default){
        val data:MutableList<CartItems> = mutableListOf()
        val query = "SELECT * FROM `tbl_Cart` WHERE `cart_CartsId` = " +
                "${getActiveCart()} ORDER BY `cart_Id` DESC;"
        val cursor = BaseActivity.db?.rawQuery(query,null)
        // Header row
        data.add(CartItems(2, 0L, "", 0L, 0.0, 0L, 0L, 0L, 0L, ""))
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()){
            while (!cursor.isAfterLast){
                val cartId = cursor.getLong(cursor.getColumnIndex("cart_Id"))
                val description: String = cursor.getString(cursor.getColumnIndex("cart_Description"))
                val price = cursor.getLong(cursor.getColumnIndex("cart_UnitPrice"))
                val amount = cursor.getDouble(cursor.getColumnIndex("cart_Amount"))
                val discount = cursor.getLong(cursor.getColumnIndex("cart_DiscountPrice"))
                val tax = cursor.getLong(cursor.getColumnIndex("cart_TaxPrice"))
                val total = cursor.getLong(cursor.getColumnIndex("cart_TotalPrice"))
                val productId = cursor.getLong(cursor.getColumnIndex("cart_ProductId"))
                data.add(CartItems(1,cartId,description,price,amount,discount,
                        tax,total,productId,""))
                cursor.moveToNext()
            }
        }
        // The cursor is closed even when it returned no rows.
        cursor?.close()
        return@withContext data
    }

    fun getData(){
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        MainScope().launch {
            val data = fillCartData()
            // If view is still available
            if (view == null)
                // The fragment's view may have been destroyed while the query ran. Without this
                // check, requireView() below would throw.
                return@launch
            cartAdapter.setNewInstance(data)
            // Get cart data and set
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // A count of 1 means only the header row is present, so the cart has no items.
            if (cartAdapter.itemCount == 1){
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                // Empty cart layout
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
                // - Date time
                invoiceDate = baseActivity!!.time
                invoiceDueDate = baseActivity!!.time
                // While the cart is empty, its time and due time are reset to the current time, so
                // a new invoice starts from now.
                BaseActivity.db?.execSQL("UPDATE `tbl_Carts` SET `carts_Time` = $invoiceDate WHERE `carts_Id` = ${getActiveCart()};")
                BaseActivity.db?.execSQL("UPDATE `tbl_Carts` SET `carts_DueTime` = $invoiceDueDate WHERE `carts_Id` = ${getActiveCart()};")
            }else{
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                // Empty cart layout
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
        }
    }

    private fun editItemInCart(){
        // Thousands separators are stripped before parsing, so "1,250" becomes 1250. A blank field
        // counts as 0, and any other non-numeric text throws.
        val unitPrice = (if (dialogViewAddCart
                        .findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString().isBlank()) "0" else dialogViewAddCart
                        .findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString().replace(",".toRegex(),"")
                        .trim()).toLong()
        val db = BaseActivity.db
        if (db != null) {
            val description = dialogViewAddCart
                    .findViewById<TextInputEditText>(R.id.txt_edit_description)
                    .text.toString().trim()
            val queryEdit = "UPDATE `tbl_Cart` SET " +
                    "`cart_Description` = ?, " + "`cart_Amount` = " + baseActivity!!
                    .currency!!.getDecimalNum(dialogViewAddCart
                            .findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString().trim().toDouble()) + ", " +
                    "`cart_UnitPrice` = " + unitPrice + ", " + "`cart_DiscountPrice` = " + itemDiscount + ", " +
                    "`cart_TaxPrice` = " + itemTax + ", " + "`cart_TotalPrice` = " +
                    itemTotalPrice + ", " + "`cart_Time` = " + Date().time +
                    " WHERE `cart_Id` = " + itemCartEdit + ";"
            // The description is bound as a parameter, so quotes typed by the user do not break
            // the statement.
            db.execSQL(queryEdit, arrayOf<Any?>(description))
        }
    }

    private fun addItemToCart(){
        // Get unit price
        val unitPriceType = cartHelper.getCartUnitPriceType(activeCart)
        // Type 1 takes the product's last sell price, type 2 its last buy price. Any other type
        // falls back to 1.
        val unitPrice:Long = when(unitPriceType){
            1 -> cartHelper.getLastSellPrice(itemPro) // Last sell price
            2 -> cartHelper.getLastBuyPrice(itemPro) // Last buy price
            // Default set unit price 1
            else -> 1
        }

        // Tax calculations
        val taxPrice:Long = if (cartHelper.getCartTax(activeCart)) (unitPrice * taxPercent) / 100 else 0
        // A new line always starts with amount 1, so its total is one unit plus tax.
        val amountPrice = unitPrice + taxPrice
        // Insert
        val db = BaseActivity.db
        if (db != null) {
            val productName = baseActivity!!.helper!!.getProductName(itemPro)
            val query = "INSERT INTO `tbl_Cart`(" +
                        "`cart_ProductId`, " +
                        "`cart_CartsId`, " +
                        "`cart_TransactionId`, " +
                        "`cart_Description`, " +
                        "`cart_Amount`, " +
                        "`cart_UnitPrice`, " +
                        "`cart_TaxPrice`, " +
                        "`cart_TotalPrice`, " +
                        "`cart_Type`, " +
                        "`cart_Time`" +
                    ") VALUES(" +
                        "$itemPro, " +
                        "$activeCart, " +
                        "0, " +
                        "?, " +
                        "1, " +
                        "$unitPrice, " +
                        "$taxPrice, " +
                        "$amountPrice, " +
                        "0, " +
                        (baseActivity!!.time) +
                    ");"
            // The product name is bound as a parameter for the same reason.
            db.execSQL(query, arrayOf<Any?>(productName))
        }
    }

    // Add cart in DB
    fun addCart(){
        BaseActivity.db?.execSQL("INSERT INTO `tbl_Carts`(" +
                "`carts_Description`, " +
                "`carts_Time`, " +
                "`carts_DueTime`, " +
                "`carts_Tax`" +
                ") VALUES(" +
                "'', " +
                "${baseActivity!!.time}, " +
                "${baseActivity!!.time}, " +
                "${if (preference["InvoiceDisableTax"]!! == "0") 1 else 0}" +
                ");")

        // This reads the largest carts_Id right after the insert and takes it as the new cart's
        // id.
        activeCart = getMaxId()
        // update active cart
        baseActivity!!.helper!!.updatePreferences("ActiveCart",activeCart.toString())
    }

    // Get max cart id
    private fun getMaxId():Long{
        val cursor = BaseActivity.db?.rawQuery("SELECT max(`carts_Id`) FROM `tbl_Carts`;", null)
        // max() always returns one row. On an empty table its value is NULL, which getLong reads
        // as 0.
        cursor!!.moveToFirst()
        val id = cursor.getLong(0)
        cursor.close()
        return id
    }

    fun getLastCart(){
        val cursor = BaseActivity.db?.rawQuery("SELECT * FROM `tbl_Carts` WHERE " +
                "`carts_Time` = (SELECT min(`carts_Time`) " +
                "FROM `tbl_Carts`);", null)
        if (cursor != null && cursor.count > 0){
            if (cursor.moveToFirst()){
                // If several carts share the earliest time, the loop keeps the last row returned.
                while (!cursor.isAfterLast){
                    activeCart = cursor.getLong(cursor.getColumnIndex("carts_Id"))
                    cursor.moveToNext()
                }
            }
        }else{
            // With no carts at all, a new one is created, and addCart sets activeCart.
            addCart()
        }
        cursor?.close()
        // The chosen cart is persisted so later reads of "ActiveCart" agree with activeCart.
        baseActivity!!.helper!!.updatePreferences("ActiveCart",activeCart.toString())
    }
}
