/*
 * Reads and updates cart data in SQLite through the shared BaseActivity.db. tbl_Carts holds one
 * header row per cart, tbl_Cart holds line items linked by cart_CartsId, and tbl_Products supplies
 * prices, barcodes and types. Each lookup runs a query, reads the cursor, closes it, and returns a
 * default when db is null or no row matches. The update methods recompute each line's discount,
 * tax and total, using the FinancialTax preference, and write them back row by row. The sum
 * methods see the new values only after an update has run.
 */
package com.finance.ino.invoice

import android.content.Context
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.BaseActivity.Companion.db

class CartHelper (context:Context){
    /**
     * The Context passed in must be a BaseActivity; its helper supplies the tax preference and its
     * longForQuery counts carts.
     */
    private val baseActivity = context as BaseActivity

    //Check Exists Cart Whit Id
    fun existsCart(id:Long):Boolean{
        val query = "SELECT * FROM `tbl_Carts` " +
                "WHERE `carts_Id` = " + id + ";"
        val cursor = db?.rawQuery(query, null)
        // A null db gives false rather than an error.
        val exists = cursor != null && cursor.count > 0
        cursor?.close()
        return exists
    }

    //Check Not Row Cart List
    fun notRow():Boolean{
        val query = "SELECT * FROM `tbl_Carts`;"
        val cursor = db?.rawQuery(query, null)
        // True only when tbl_Carts has no rows at all.
        val notRow = (cursor!!.count == 0)
        cursor.close()
        return notRow
    }

    //Get Cart List Type
    fun getCartType(id: Long):Int{
        val query = "SELECT * FROM `tbl_Carts` " +
                "WHERE `carts_Id` = " + id + ";"
        val cursor = db?.rawQuery(query, null)
        var cartsType = 0
        if (cursor != null ) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    // If several rows match, the value from the last row read is returned; if none
                    // match, 0 remains.
                    while ( !cursor.isAfterLast) {
                        cartsType = cursor.getInt(cursor.getColumnIndex("carts_Type"))
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return cartsType
    }

    //Get Cart Description
    fun getCartDescription(id: Long):String{
        val query = "SELECT * FROM `tbl_Carts` " +
                "WHERE `carts_Id` = " + id + ";"
        val cursor = db?.rawQuery(query, null)
        // An empty string is returned when no cart row matches.
        var description = ""
        if (cursor != null ) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        description = cursor.getString(cursor.getColumnIndex("carts_Description"))
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return description
    }

    //Get Cart Tax
    fun getCartTax(id: Long):Boolean{
        val query = "SELECT `carts_Tax` " +
                "FROM `tbl_Carts` " +
                "WHERE `carts_Id` = " + id + ";"
        val cursor = db?.rawQuery(query, null)
        var cartsTax = false
        if (cursor != null ) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        // Only a stored 1 counts as taxed; any other value, or a missing row,
                        // gives false.
                        if (cursor.getInt(0) == 1) cartsTax = true
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return cartsTax
    }

    //Get Cart Transportation
    fun getCartTransportation(id: Long):Long{
        val query = "SELECT `carts_TransportationPrice` " +
                "FROM `tbl_Carts` " +
                "WHERE `carts_Id` = " + id + ";"
        val cursor = db?.rawQuery(query, null)
        var transportation:Long = 0
        if (cursor != null ) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        // carts_TransportationPrice is the only selected column, so index 0 reads
                        // it; 0 is returned for an unknown cart.
                        transportation = cursor.getLong(0)
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return transportation
    }

    //Get Cart Unit Price Type
    fun getCartUnitPriceType(id: Long):Int{
        val query = "SELECT * FROM `tbl_Carts` " +
                "WHERE `carts_Id` = " + id + ";"
        val cursor = db?.rawQuery(query, null)
        // The default is 1, not 0, when the cart row is missing.
        var cartUnitPriceType = 1
        if (cursor != null ) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        cartUnitPriceType = cursor.getInt(cursor.getColumnIndex("carts_UnitPriceType"))
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return cartUnitPriceType
    }
    //Get Last Sell Price
    fun getLastSellPrice(id: Long): Long {
        val query = "SELECT * FROM `tbl_Products` " +
                "WHERE `product_Id` = " + id + ";"
        val cursor = db?.rawQuery(query, null)
        var price: Long = 0
        if (cursor != null ) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        // Reads the product's product_SalesPrice column; 0 is returned when the
                        // product id is not found.
                        price = cursor.getLong(cursor.getColumnIndex("product_SalesPrice"))
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return price
    }
    //Get Last Buy Price
    fun getLastBuyPrice(id: Long): Long {
        val query = "SELECT * FROM `tbl_Products` " +
                "WHERE `product_Id` = " + id + ";"
        val cursor = db?.rawQuery(query, null)
        var price: Long = 0
        if (cursor != null ) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        // Reads the product's product_PurchasePrice column; 0 is returned when the
                        // product id is not found.
                        price = cursor.getLong(cursor.getColumnIndex("product_PurchasePrice"))
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return price
    }
    //Get Cart Product Count
    fun getCartProductCount(Cart_Id:Long): Long {
        // COUNT always returns exactly one row, so a cart with no lines gives 0.
        val query = "SELECT COUNT (*) FROM `tbl_Cart` " +
                "WHERE `cart_CartsId` = " + Cart_Id + ";"
        val cursor = db?.rawQuery(query, null)
        var products_count: Long = 0
        if (cursor != null) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        products_count = cursor.getLong(0)
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return products_count
    }
    //Check Exists Cart Product
    fun existCartProduct(id:Long, Product_ID:Long):Boolean{
        // True when the given product already has a line in the given cart.
        val query = "SELECT * FROM `tbl_Cart` " +
                "WHERE `cart_ProductId` = " + Product_ID + " " +
                "AND `cart_CartsId` = " + id + ";"
        val cursor = db?.rawQuery(query, null)
        val exists = (cursor != null && cursor.count > 0)
        cursor?.close()
        return exists
    }
    //Get Last Invoice Num
    fun getLastInvoiceNum(type: Int): Long {
        // max over no rows is NULL, and only a positive maximum replaces the 1000 default. With no
        // invoices of this type the result is 1001; with a maximum of 1005 it is 1006.
        val query = "SELECT max(`invoice_Number`) " +
                "FROM `tbl_Invoices` " +
                "WHERE `invoice_Type` = " + type + ";"
        val cursor = db?.rawQuery(query, null)
        var products_count: Long = 1000
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while ( !cursor.isAfterLast) {
                    if (cursor.getLong(0) > 0)
                        products_count = cursor.getLong(0)
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()
        return products_count + 1
    }
    //Get Sum Count
    fun getSumCount(cartId:Long): Long {
        // ifnull turns the NULL sum of a cart with no lines into 0, so the single result row
        // always holds a number.
        val query = "SELECT ifnull(sum(`cart_Amount`), 0) " +
                "FROM `tbl_Cart` " +
                "WHERE `cart_CartsId` = " + cartId + ";"
        val cursor = db?.rawQuery(query, null)
        var sumCount: Long = 0
        if (cursor != null) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        sumCount = cursor.getLong(0)
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return sumCount
    }
    //Get Sum Price
    fun getSumPrice(cartId:Long): Long {
        // Adds unit price times amount over all lines of the cart, before discount and tax. For
        // lines of 2 × 1000 and 1 × 500 the result is 2500.
        val query = "SELECT ifnull(sum(`cart_UnitPrice` * " +
                "`cart_Amount`), 0) " +
                "FROM `tbl_Cart` " +
                "WHERE `cart_CartsId` = " + cartId + ";"
        val cursor = db?.rawQuery(query, null)
        var sumPrice: Long = 0
        if (cursor != null) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        sumPrice = cursor.getLong(0)
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return sumPrice
    }
    //Get Sum Discount
    fun getSumDiscount(cartId:Long): Long {
        // Sums the stored per-line discounts, which updateCartItemDiscount writes; a cart with no
        // lines gives 0.
        val query = "SELECT ifnull(sum(`cart_DiscountPrice`), 0) " +
                "FROM `tbl_Cart` " +
                "WHERE `cart_CartsId` = " + cartId + ";"
        val cursor = db?.rawQuery(query, null)
        var sumDiscount: Long = 0
        if (cursor != null) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        sumDiscount = cursor.getLong(0)
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return sumDiscount
    }
    //Get Sum Tax
    fun getSumTax(cartId:Long): Long {
        // Sums the stored per-line taxes, which the three update methods maintain; a cart with no
        // lines gives 0.
        val query = "SELECT ifnull(sum(`cart_TaxPrice`), 0) " +
                "FROM `tbl_Cart` " +
                "WHERE `cart_CartsId` = " + cartId + ";"
        val cursor = db?.rawQuery(query, null)
        var sumDiscount: Long = 0
        if (cursor != null) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        sumDiscount = cursor.getLong(0)
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return sumDiscount
    }
    //Get Sum Total
    fun getSumTotal(id:Long): Long {
        // Sums cart_TotalPrice, which the update methods set per line to the discounted base plus
        // tax; a cart with no lines gives 0.
        val query = "SELECT ifnull(sum(`cart_TotalPrice`), 0) " +
                "FROM `tbl_Cart` " +
                "WHERE `cart_CartsId` = " + id + ";"
        val cursor = db?.rawQuery(query, null)
        var sumDiscount: Long = 0
        if (cursor != null) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        sumDiscount = cursor.getLong(0)
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return sumDiscount
    }
    //Get Transportation Price
    fun getTransportation(id:Long): Long {
        // Same lookup as getCartTransportation: the cart's transportation price, or 0.
        val query = "SELECT `carts_TransportationPrice` " +
                "FROM `tbl_Carts` " +
                "WHERE `carts_Id` = " + id + ";"
        val cursor = db?.rawQuery(query, null)
        var sumDiscount: Long = 0
        if (cursor != null) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        sumDiscount = cursor.getLong(0)
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return sumDiscount
    }
    //Check Rows With Discount Or Tax
    fun checkNotValidWaste(cartId:Long):Boolean{
        // True when any line of the cart carries a discount or a tax greater than 0.
        val query = "SELECT * FROM `tbl_Cart` " +
                "WHERE `cart_CartsId` = " + cartId + " " +
                " AND (`cart_DiscountPrice` > 0 OR `cart_TaxPrice` > 0);"
        val cursor = db?.rawQuery(query, null)
        val notValid = (cursor != null && cursor.count > 0)
        cursor?.close()
        return notValid
    }
    //Check Has Service
    fun checkHasService(cartId:Long):Boolean{
        // Joins the cart's lines to their products and reports whether any of those products has
        // product_Type 2.
        val query = "SELECT * FROM `tbl_Cart`, `tbl_Products` " +
                "WHERE `cart_CartsId` = " + cartId + " " +
                "AND `product_Id` = `cart_ProductId` " +
                "AND `product_Type` = 2;"
        val cursor = db?.rawQuery(query, null)
        val hasService = (cursor != null && cursor.count > 0)
        cursor?.close()
        return hasService
    }
    //Check Exist
    fun getExistBarcode(Barcode:String):Boolean{
        // The barcode is bound as a query argument, so any text can be passed without quoting.
        val query = "SELECT * FROM `tbl_Products` " +
                "WHERE `product_Barcode` = ?;"
        val cursor = db?.rawQuery(query, arrayOf(Barcode))
        if (cursor != null && cursor.count > 0) {
            cursor.close()
            return true
        }
        cursor?.close()
        return false
    }
    //Get Id WhitBarcode
    fun getIdWhitBarcode(barcode:String):Long{
        val query = "SELECT * FROM `tbl_Products` " +
                "WHERE `product_Barcode` = ?;"
        val cursor = db?.rawQuery(query, arrayOf(barcode))
        var productId:Long = 0
        if (cursor != null ) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        // Returns the product_Id of the last matching row, or 0 when the barcode
                        // is not found.
                        productId = cursor.getLong(cursor.getColumnIndex("product_Id"))
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return productId
    }

    //Update Tax
    fun updateCartItemTax(cartId:Long){
        // FinancialTax must hold integer text, because toInt throws on anything else.
        val cartTaxPercent = baseActivity.helper!!.getPreferences("FinancialTax").toInt()
        val query = "SELECT `cart_Id`, `cart_Amount`, " +
                "`cart_UnitPrice`, " +
                "`cart_DiscountPrice` " +
                "FROM `tbl_Cart` " +
                "WHERE `cart_CartsId` = " + cartId + ";"
        val cursor = db?.rawQuery(query, null)
        var cartTaxPrice:Long
        var cartTotalPrice:Long
        var discount:Long
        if (cursor != null ) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        // The line base is floor(amount × unit price) minus the stored discount.
                        // For example, amount 2.5, price 1000 and discount 100 give 2400.
                        discount = (Math.floor(cursor.getDouble(1) *
                                cursor.getLong(2)).toLong() -
                                cursor.getLong(3))
                        // Integer division truncates: with base 2400 and percent 9, the tax is 216
                        // and the total is 2616.
                        cartTaxPrice = discount * cartTaxPercent / 100
                        cartTotalPrice = discount + cartTaxPrice
                        // Each line is written back by its own cart_Id while the cursor is still
                        // open; the stored discount is left unchanged.
                        db?.execSQL("UPDATE `tbl_Cart` SET" +
                                " `cart_TaxPrice` = " + cartTaxPrice + "," +
                                " `cart_TotalPrice` = " + cartTotalPrice +
                                " WHERE `cart_Id` = " + cursor.getLong(0) + ";")
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
    }
    //Update Discount
    fun updateCartItemDiscount(cartId:Long, percent:Float){
        val cartTaxPercent = baseActivity.helper!!.getPreferences("FinancialTax").toInt()
        val query = "SELECT `cart_Id`, `cart_Amount`, " +
                "`cart_UnitPrice`, " +
                "`cart_TaxPrice` " +
                "FROM `tbl_Cart` " +
                "WHERE `cart_CartsId` = " + cartId + ";"
        val cursor = db?.rawQuery(query, null)
        var cartDiscountPrice:Long
        var cartTaxPrice:Long
        var cartTotalPrice:Long
        var discountNew:Long
        var taxNew:Long
        if (cursor != null ) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        // The base is floor(amount × unit price), so fractional amounts round
                        // down: amount 3 at 1000 gives 3000.
                        discountNew = Math.floor(cursor.getDouble(1) *
                                cursor.getLong(2)).toLong()
                        // The percent is applied as a Float and the result is truncated toward
                        // zero; a base of 3000 at 10 percent gives a discount of 300, leaving
                        // 2700.
                        cartDiscountPrice = ((percent / 100f) * discountNew).toLong()
                        taxNew = discountNew - cartDiscountPrice
                        // Tax is recomputed only for lines that already had a positive tax, so
                        // untaxed lines stay untaxed. With FinancialTax 9, a net of 2700 gives a
                        // tax of 243 and a total of 2943.
                        cartTaxPrice = if (cursor.getLong(3) > 0)
                            taxNew * cartTaxPercent / 100
                        else
                            0
                        cartTotalPrice = taxNew + cartTaxPrice
                        db?.execSQL("UPDATE `tbl_Cart` SET" +
                                " `cart_DiscountPrice` = " + cartDiscountPrice + "," +
                                " `cart_TaxPrice` = " + cartTaxPrice + "," +
                                " `cart_TotalPrice` = " + cartTotalPrice +
                                " WHERE `cart_Id` = " + cursor.getLong(0) + ";")
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
    }

    //Update Tax To Zero
    fun updateCartItemTaxZero(cartId:Long){
        val query = "SELECT `cart_Id`, `cart_Amount`, " +
                "`cart_UnitPrice`, " +
                "`cart_DiscountPrice` " +
                "FROM `tbl_Cart` " +
                "WHERE `cart_CartsId` = " + cartId + ";"
        val cursor = db?.rawQuery(query, null)
        var cartTotalPrice:Long
        var discount:Long
        if (cursor != null ) {
            if ( cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while ( !cursor.isAfterLast) {
                        // The total becomes the discounted base with no tax: amount 2, price 1000
                        // and discount 100 give 1900.
                        discount = (Math.floor(cursor.getDouble(1) *
                                cursor.getLong(2)).toLong() -
                                cursor.getLong(3))
                        cartTotalPrice = discount
                        db?.execSQL("UPDATE `tbl_Cart` SET" +
                                " `cart_TaxPrice` = 0," +
                                " `cart_TotalPrice` = " + cartTotalPrice +
                                " WHERE `cart_Id` = " + cursor.getLong(0) + ";")
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
    }

    //Update Description
    fun updateCartDescription(description:String, id:Long){
        // The description is bound through ?, so quotes in it need no escaping; the id is placed
        // directly in the statement text.
        db?.execSQL("UPDATE `tbl_Carts` SET" +
                " `carts_Description` = ?" +
                " WHERE `carts_Id` = $id;", arrayOf(description))
    }

    //One Row List
    fun oneRowCartList():Boolean {
        // True only when tbl_Carts holds exactly one row; zero rows or several rows give false.
        val query  = "SELECT COUNT(*) FROM `tbl_Carts`;"
        var findCart = baseActivity.longForQuery(query)
        return  findCart == 1L
    }

}
