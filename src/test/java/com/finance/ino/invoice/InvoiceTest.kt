package com.finance.ino.invoice

import android.webkit.WebView
import com.finance.ino.AppTest
import com.finance.ino.main.local
import com.finance.ino.main.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubdevice.Driver

/** Invoices (issue 10): the cart from MainActivity's "+", the list from Show, the view and its print tab. */
class InvoiceTest : AppTest() {

    /** A supplier, a customer and two goods, made on their own screens from the Business tab. */
    private fun shop() {
        Driver.tap("tab_business")
        Driver.tap("linear_contact")
        Driver.tap("fab_add")
        for (name in listOf("حسن فروشنده", "مریم مشتری")) {
            Driver.type("txt_name", name)
            Driver.menu("action_done")
        }
        Driver.menu("home")
        Driver.back()
        Driver.tap("linear_product")
        Driver.tap("fab_add")
        for ((name, code) in listOf("سیب" to "111", "موز" to "222")) {
            Driver.type("txt_name", name)
            Driver.type("txt_barcode", code)
            Driver.menu("action_done")
        }
        Driver.menu("home")
        Driver.back()
        Driver.tap("tab_home")
    }

    /** The cart row of [product]: its amount and unit price in the edit dialog. */
    private fun line(product: String, amount: String, price: String) {
        Driver.tap(product)
        Driver.type("txt_edit_amount", amount)
        Driver.type("txt_edit_unit_price", price)
        Driver.tap("btn_edit_add")
    }

    /** A new cart from "+": lines chosen from the product list, then the done dialog with [radio] and [contact]. */
    private fun invoice(radio: String, contact: String?, vararg lines: Triple<String, String, String>, done: String = "btn_invoice_done") {
        Driver.tap("btn_new")
        Driver.tap("فاکتور جدید")
        for ((product, amount, price) in lines) {
            Driver.tap("fab_add")
            if (Driver.find("fab_sell") != null) Driver.tap("fab_sell")
            Driver.tap(product)
            line(product, amount, price)
        }
        finish(radio, contact, done)
    }

    private fun finish(radio: String, contact: String?, done: String) {
        Driver.menu("action_done")
        Driver.tap(radio)
        if (contact != null) {
            Driver.tap("linear_invoice_contact")
            Driver.tap(contact)
        }
        Driver.tap(done)
        if (done == "btn_invoice_done") Driver.menu("home")
    }

    private fun stock(product: String) = local("SELECT total(CASE WHEN cart_Type IN (1,2,3) THEN cart_Amount ELSE -cart_Amount END) " +
        "FROM tbl_Cart JOIN tbl_Products ON product_Id=cart_ProductId WHERE cart_CartsId IS NULL AND product_Name='$product'")

    /** The document of invoice [number] of [type], as account:debit-credit per account; a balanced one sums to 0. */
    private fun postings(type: Int, number: Int) = local("SELECT group_concat(a || ':' || n, ' ') FROM (SELECT trans_AccountId a, " +
        "sum(trans_Debit-trans_Credit) n FROM tbl_Transactions JOIN tbl_Invoices ON invoice_DocId=trans_DocId " +
        "WHERE invoice_Type=$type AND invoice_Number=$number GROUP BY a ORDER BY a)")

    /** A new business whose setup picks the warehouse type (null keeps perpetual) and the valuation method. */
    private fun startIn(type: String?, method: String) {
        signUp()
        Driver.type("txt_name", "فروشگاه نمونه")
        Driver.tap("img_profile")
        Driver.tap("img_icon")
        Driver.tap("btn_next")
        if (type != null) {
            Driver.tap("linear_warehouse_type")
            Driver.tap(type)
        }
        Driver.tap("linear_warehouse_evaluation_method")
        Driver.tap(method)
        Driver.tap("btn_next")
        shop()
        invoice("radio_purchase", "حسن فروشنده", Triple("سیب", "10", "1000"))
        invoice("radio_purchase", "حسن فروشنده", Triple("سیب", "10", "2000"))
        Driver.tap("btn_new")
        Driver.tap("فاکتور جدید")
        Driver.tap("fab_add")
        Driver.tap("fab_sell")
        Driver.tap("سیب")
        Driver.tap("سیب")
        Driver.type("txt_edit_amount", "15")
        Driver.type("txt_edit_unit_price", "3000")
        Driver.tap("linear_edit_set_tax")
        Driver.tap("btn_edit_add")
        finish("radio_sell", "مریم مشتری", "btn_invoice_done")
        invoice("radio_back_sales", "مریم مشتری", Triple("سیب", "1", "3000"))
        invoice("radio_back_purchase", "حسن فروشنده", Triple("سیب", "1", "2000"))
        invoice("radio_waste", null, Triple("سیب", "1", "0"))
    }

    @Test
    fun periodicLifoPostingsProfitAndTheStockLimit() {
        startIn("ادواری", "LIFO")
        assertEquals("41:10000 110:-10000", postings(2, 1001))
        assertEquals("55:-45000 94:49500 112:-4500", postings(4, 1001))
        assertEquals("20000", local("SELECT invoice_Profit FROM tbl_Invoices WHERE invoice_Type=4"))  // LIFO cost 10 at 2000 and 5 at 1000
        assertEquals("57:3000 94:-3000", postings(3, 1001))
        assertEquals("42:-2000 110:2000", postings(5, 1001))
        assertEquals("72:1000 85:-1000", postings(6, 1001))

        Driver.tap("tab_business")
        Driver.tap("linear_setting")
        Driver.tap("linear_general")
        Driver.tap("linear_allow_done_invoice_unavailable_product")
        assertEquals("0", local("SELECT preference_value FROM tbl_Preferences WHERE preference_name='InvoiceAllowDoneUnavailableProduct'"))
        Driver.menu("home")
        Driver.back()
        Driver.toasts()
        invoice("radio_sell", "مریم مشتری", Triple("سیب", "5", "3000"))
        assertTrue(Driver.toasts().any { "موجودی کالا کافی نیست" in it })
        assertEquals("1", local("SELECT count(*) FROM tbl_Invoices WHERE invoice_Type=4"))
    }
}
