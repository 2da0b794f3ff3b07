/*
 * Tests invoices on the app's screens: internal top-level helpers build a shop's contacts and
 * goods, fill cart lines, type calculator amounts and walk a new cart to its done dialog, so other
 * tests of the module can call them too. InvoiceTest checks the cart, the list, the view and its
 * print, and the postings made under perpetual FIFO and periodic LIFO stock. Results are read from
 * views with text() and from the app's database with local(), where stock() sums a good's cart
 * movements and postings() sums an invoice's document per account.
 */
package com.finance.ino.invoice

import android.os.Environment
import android.webkit.WebView
import com.finance.ino.AppTest
import com.finance.ino.R
import com.finance.ino.main.local
import com.finance.ino.main.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubdevice.Driver
import java.io.File

/** A supplier, a customer and two goods, made on their own screens from the Business tab. */
internal fun shop() {
    // Starts from the Business tab and ends on the home tab, so callers go on from MainActivity.
    Driver.tap("tab_business")
    Driver.tap("linear_contact")
    // The add screen is opened once and both names are entered through it in turn.
    Driver.tap("fab_add")
    for (name in listOf("حسن فروشنده", "مریم مشتری")) {
        Driver.type("txt_name", name)
        Driver.menu("action_done")
    }
    Driver.menu("home")
    Driver.back()
    // The goods get barcodes 111 and 222, and the first test finds the second good by scanning
    // 222.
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
internal fun line(product: String, amount: String, price: String) {
    // Tapping the cart row of [product] opens its edit dialog, where amount and unit price are
    // typed before the row is added.
    Driver.tap(product)
    Driver.type("txt_edit_amount", amount)
    Driver.type("txt_edit_unit_price", price)
    Driver.tap("btn_edit_add")
}

/** An amount typed on the calculator that [field] opens. */
internal fun calc(field: String, amount: String) {
    Driver.tap(field)
    // The long tap clears what the calculator holds, so the amount replaces it rather than
    // extending it.
    Driver.longTap("btn_back_space")
    // Each character picks the button named btn_num plus that character, so [amount] must hold
    // only digits.
    for (digit in amount) Driver.tap("btn_num$digit")
    Driver.tap("btn_results")
}

/** A new cart from "+": lines chosen from the product list, then the done dialog with [radio] and [contact]. */
internal fun invoice(radio: String, contact: String?, vararg lines: Triple<String, String, String>, done: String = "btn_invoice_done") {
    Driver.tap("btn_new")
    Driver.tap("فاکتور جدید")
    for ((product, amount, price) in lines) {
        Driver.tap("fab_add")
        // fab_sell is tapped only when shown, so the helper works whether or not the add button
        // first offers a choice.
        if (Driver.find("fab_sell") != null) Driver.tap("fab_sell")
        // This tap picks the good in the product list; line() then taps its row in the cart.
        Driver.tap(product)
        line(product, amount, price)
    }
    finish(radio, contact, done)
}

internal fun finish(radio: String, contact: String?, done: String) {
    // Opens the done dialog, where [radio] sets the invoice type and [contact], if given, is
    // picked from the contact list.
    Driver.menu("action_done")
    Driver.tap(radio)
    if (contact != null) {
        Driver.tap("linear_invoice_contact")
        Driver.tap(contact)
    }
    Driver.tap(done)
    // Only the plain done button returns home; other done buttons, such as the one opening the
    // view, leave the test on the screen they lead to.
    if (done == "btn_invoice_done") Driver.menu("home")
}

/** Invoices: the cart from MainActivity's "+", the list from Show, the view and its print tab. */
class InvoiceTest : AppTest() {

    /**
     * Types 1, 2 and 3 add their amount and every other type subtracts it; rows with a non-null
     * cart_CartsId are left out. total() gives 0 for no rows, so a good never moved reads 0, and a
     * purchase of 10 with a sale of 4 reads 6.
     */
    private fun stock(product: String) = local("SELECT CAST(total(CASE WHEN cart_Type IN (1,2,3) THEN cart_Amount ELSE -cart_Amount END) AS INTEGER) " +
        "FROM tbl_Cart JOIN tbl_Products ON product_Id=cart_ProductId WHERE cart_CartsId IS NULL AND product_Name='$product'")

    /** The document of invoice [number] of [type], as account:debit-credit per account; a balanced one sums to 0. */
    private fun postings(type: Int, number: Int) = local("SELECT group_concat(a || ':' || n, ' ') FROM (SELECT trans_AccountId a, " +
        "sum(trans_Debit-trans_Credit) n FROM tbl_Transactions JOIN tbl_Invoices ON invoice_DocId=trans_DocId " +
        "WHERE invoice_Type=$type AND invoice_Number=$number GROUP BY a ORDER BY a)")

    @Test
    fun cartBuysSellsEditsAndCopies() {
        startMain()
        shop()
        Driver.tap("btn_new")
        Driver.tap("فاکتور جدید")
        Driver.tap("fab_add")
        Driver.tap("fab_buy")
        Driver.tap("سیب")
        // Buys 10 at 1,000 each.
        line("سیب", "10", "1000")
        Driver.menu("action_barcode")
        // Scanning 222 finds the second good by its barcode.
        Driver.scan("222")
        Driver.menu("action_barcode")
        line("موز", "5", "2000")
        Driver.tap("btn_add_cart")
        assertEquals("سبد 2", text("tv_name@2"))
        Driver.tap("btn_del_cart@2")  // the new empty draft goes at once
        // One cart is left after the delete.
        assertEquals("1", local("SELECT count(*) FROM tbl_Carts"))
        Driver.menu("action_done")
        Driver.tap("radio_purchase")
        // The first purchase is numbered 1001.
        assertEquals("1001", text("txt_invoice_num"))
        Driver.tap("linear_invoice_contact")
        Driver.tap("حسن فروشنده")
        Driver.tap("btn_invoice_done")
        Driver.menu("home")

        Driver.tap("btn_new")
        Driver.tap("فاکتور جدید")
        Driver.tap("fab_add")
        Driver.tap("fab_sell")
        Driver.tap("سیب")
        // 4 at 1,500 = 6,000.
        line("سیب", "4", "1500")
        Driver.tap("btn_dis_tax")
        // A discount of 10 on 6,000 gives the 5,400 checked below, so the field acts as a percent.
        Driver.type("txt_discount", "10")
        Driver.tap("btn_discount_done")
        Driver.menu("action_done")
        assertEquals("1001", text("txt_invoice_num"))
        Driver.tap("linear_invoice_contact")
        Driver.tap("مریم مشتری")
        Driver.tap("btn_print_pre")
        Driver.tap("btn_show")
        val pre = shadowOf(Driver.top!!.findViewById<WebView>(R.id.web_print)).lastLoadDataWithBaseURL.data
        assertTrue(pre, "مریم مشتری" in pre && "5,400" in pre)
        Driver.tap("btn_invoice_done_view")
        assertEquals("5,400 ریال", text("tv_invoice_price"))
        assertEquals("1,400 ریال", text("tv_invoice_profit"))  // 4 at the average cost 1000
        // 10 bought − 4 sold = 6 left.
        assertEquals("6", stock("سیب"))

        Driver.tap("btn_edit")
        assertEquals("ویرایش فاکتور", text("toolbar_title"))
        Driver.tap("سیب")
        Driver.type("txt_edit_amount", "5")
        // 5 × 1,500 − 500 discount = 7,000, and at the cost of 1,000 each the profit is 7,000 −
        // 5,000 = 2,000.
        Driver.type("txt_edit_discount", "500")
        Driver.tap("btn_edit_add")
        Driver.menu("action_done")
        Driver.tap("btn_invoice_done")
        assertEquals("7,000 ریال", text("tv_invoice_price"))
        assertEquals("2,000 ریال", text("tv_invoice_profit"))
        assertEquals("5", stock("سیب"))

        // The copy repeats the 5 as a new sale, numbered 1002 after 1001, which empties the stock.
        Driver.tap("btn_copy")
        finish("radio_sell", "مریم مشتری", "btn_invoice_done")
        assertEquals("1001 1002", local("SELECT group_concat(invoice_Number, ' ') FROM tbl_Invoices WHERE invoice_Type=4"))
        assertEquals("0", stock("سیب"))
        // The 5 of the other good were never sold and stay in stock.
        assertEquals("5", stock("موز"))
    }

    @Test
    fun listFiltersSettlesAndDeletes() {
        startMain()
        shop()
        // One purchase of 10, then sales of 4 × 1,500 = 6,000 and 2 × 1,500 = 3,000.
        invoice("radio_purchase", "حسن فروشنده", Triple("سیب", "10", "1000"))
        invoice("radio_sell", "مریم مشتری", Triple("سیب", "4", "1500"))
        invoice("radio_sell", "مریم مشتری", Triple("سیب", "2", "1500"))
        Driver.tap("card_due_invoice")
        // The due card counts the two sales.
        assertEquals("2 فاکتور", text("tv_total_item"))
        Driver.back()

        Driver.tap("tab_show")
        Driver.tap("btn_invoice")
        assertEquals("مبلغ : 3,000 ریال", text("tv_total_price"))  // the newest first
        Driver.tap("btn_remain")
        // The remain screen adds the open sales: 6,000 + 3,000 = 9,000.
        assertEquals("9,000 ریال", text("tv_clear_price"))
        Driver.back()
        Driver.longTap("مبلغ : 6,000 ریال")
        Driver.tap("دریافت شد")
        // Marking 1001 received sets its invoice_Checkout to 1, and the remain drops to 3,000.
        assertEquals("1", local("SELECT invoice_Checkout FROM tbl_Invoices WHERE invoice_Number=1001 AND invoice_Type=4"))
        Driver.tap("btn_invoice_status")
        assertTrue(Driver.screen(), Driver.find("دریافت شده") != null)
        Driver.back()
        Driver.tap("btn_remain")
        assertEquals("3,000 ریال", text("tv_clear_price"))
        Driver.back()
        Driver.longTap("مبلغ : 6,000 ریال")
        Driver.tap("دریافت نشده")
        // Marking it not received sets the flag back to 0.
        assertEquals("0", local("SELECT invoice_Checkout FROM tbl_Invoices WHERE invoice_Number=1001 AND invoice_Type=4"))

        Driver.tap("btn_filters")
        // Filtering on number 1002 leaves one invoice, the 3,000 sale, which is then deleted.
        Driver.type("txt_d_num1", "1002")
        Driver.tap("btn_d_done")
        assertEquals("1 فاکتور", text("tv_total_item"))
        Driver.longTap("مبلغ : 3,000 ریال")
        Driver.tap("حذف")
        Driver.tap("btn_done")
        assertEquals("1", local("SELECT count(*) FROM tbl_Invoices WHERE invoice_Type=4"))
        // The deleted sale's 2 go back: 10 − 4 = 6.
        assertEquals("6", stock("سیب"))

        // The purchase tab lists the purchase by its supplier, and its long-tap edit opens the
        // edit screen.
        Driver.tap("فاکتور خرید")
        Driver.longTap("حسن فروشنده")
        Driver.tap("ویرایش")
        assertEquals("ویرایش فاکتور", text("toolbar_title"))
    }

    @Test
    fun viewShowsTheInvoiceAndBuildsItsPrint() {
        startMain()
        shop()
        Driver.tap("tab_business")
        Driver.tap("linear_contact")
        Driver.longTap("مریم مشتری")
        Driver.tap("action_edit")
        Driver.tap("btn_more")
        // This national id is looked for in the printed HTML later.
        Driver.type("txt_national_id", "0012345678")
        Driver.menu("action_done")
        Driver.back()
        Driver.tap("tab_home")
        invoice("radio_purchase", "حسن فروشنده", Triple("سیب", "10", "1000"))
        // 3 × 2,000 = 6,000; the view button keeps the test on the invoice view.
        invoice("radio_sell", "مریم مشتری", Triple("سیب", "3", "2000"), done = "btn_invoice_done_view")
        assertEquals("فاکتور فروش", text("toolbar_title"))
        assertEquals("شماره فاکتور : 1001", text("tv_invoice_num"))
        assertEquals("6,000 ریال", text("tv_invoice_price"))
        Driver.tap("دریافت ها")
        assertEquals("دریافت وجه فاکتور", text("btn_operation"))

        Driver.tap("چاپ فاکتور")
        Driver.tap("btn_print")
        Driver.tap("btn_show")
        // The HTML goes to the WebView, which renders it and hands it to PdfPrint (here a plain page: stubs/device/Printing.kt).
        val html = shadowOf(Driver.top!!.findViewById<WebView>(R.id.web_print)).lastLoadDataWithBaseURL.data
        assertTrue(html, "فروشگاه نمونه" in html && "سیب" in html && "6,000" in html && "0012345678" in html)
        Driver.toasts()
        Driver.tap("btn_print")
        Driver.tap("btn_save")
        assertEquals(listOf("فاکتور با موفقیت در حافظه داخلی ذخیره شد"), Driver.toasts())
        val saved = File(Environment.getExternalStorageDirectory(), "ino/invoices")
        // The saved file is a PDF, so its text starts with %PDF.
        assertTrue(saved.listFiles()!!.single().readText().startsWith("%PDF"))
        Driver.tap("btn_print")
        Driver.tap("radio_picture")
        Driver.tap("btn_save")
        assertEquals(listOf("فاکتور با موفقیت در گالری ذخیره شد"), Driver.toasts())
        // The picture save adds a non-empty .jpg to the same folder.
        assertTrue(saved.listFiles()!!.any { it.name.endsWith(".jpg") && it.length() > 0 })

        Driver.tap("جزئیات")
        Driver.tap("linear_contact")
        assertEquals("مریم مشتری", text("tv_name"))
        Driver.back()
        Driver.tap("btn_delete")
        Driver.tap("btn_done")
        assertEquals("0", local("SELECT count(*) FROM tbl_Invoices WHERE invoice_Type=4"))
        // Deleting the sale of 3 brings the stock back to the 10 bought.
        assertEquals("10", stock("سیب"))
    }

    /** A new business whose setup picks the warehouse type (null keeps perpetual) and the valuation method. */
    private fun startIn(type: String?, method: String) {
        // Uses signUp rather than startMain, so the second setup step can set the warehouse type
        // and method before it ends.
        signUp()
        Driver.type("txt_name", "فروشگاه نمونه")
        Driver.tap("img_profile")
        Driver.tap("img_icon")
        Driver.tap("btn_next")
        // A null [type] skips the picker and leaves the default.
        if (type != null) {
            Driver.tap("linear_warehouse_type")
            Driver.tap(type)
        }
        Driver.tap("linear_warehouse_evaluation_method")
        Driver.tap(method)
        Driver.tap("btn_next")
        shop()
        // Two purchases, 10 at 1,000 then 10 at 2,000, give two cost layers for FIFO and LIFO to
        // take from.
        invoice("radio_purchase", "حسن فروشنده", Triple("سیب", "10", "1000"))
        invoice("radio_purchase", "حسن فروشنده", Triple("سیب", "10", "2000"))
        Driver.tap("btn_new")
        Driver.tap("فاکتور جدید")
        Driver.tap("fab_add")
        Driver.tap("fab_sell")
        Driver.tap("سیب")
        // The first tap picks the good, the second opens its cart row.
        Driver.tap("سیب")
        Driver.type("txt_edit_amount", "15")
        Driver.type("txt_edit_unit_price", "3000")
        // The tax set here gives the 4,500 on 45,000 seen in the postings.
        Driver.tap("linear_edit_set_tax")
        Driver.tap("btn_edit_add")
        // Adds a transport charge of 1,000 to the sale.
        calc("btn_transportation", "1000")
        finish("radio_sell", "مریم مشتری", "btn_invoice_done")
        // Then one sale return at 3,000, one purchase return at 2,000 and one waste at 0, posted
        // as types 3, 5 and 6.
        invoice("radio_back_sales", "مریم مشتری", Triple("سیب", "1", "3000"))
        invoice("radio_back_purchase", "حسن فروشنده", Triple("سیب", "1", "2000"))
        invoice("radio_waste", null, Triple("سیب", "1", "0"))
    }

    @Test
    fun perpetualFifoPostingsAndProfit() {
        startIn(null, "FIFO")
        // Each purchase debits 35 and credits 110 by the same amount, so each pair sums to 0.
        assertEquals("35:10000 110:-10000", postings(2, 1001))
        assertEquals("35:20000 110:-20000", postings(2, 1002))
        // 15 sold at 3000 plus 10% tax and 1000 transport; FIFO cost 10 at 1000 and 5 at 2000
        assertEquals("35:-20000 40:20000 55:-45000 60:-1000 94:50500 112:-4500", postings(4, 1001))
        // Profit is 45,000 − 20,000 = 25,000, without tax or transport.
        assertEquals("25000", local("SELECT invoice_Profit FROM tbl_Invoices WHERE invoice_Type=4"))
        assertEquals("35:3000 40:-3000 57:3000 94:-3000", postings(3, 1001))
        assertEquals("35:-2000 110:2000", postings(5, 1001))
        assertEquals("35:-2000 72:2000", postings(6, 1001))  // FIFO: the oldest left are the 2000s
        // 20 bought − 15 sold + 1 returned − 1 sent back − 1 wasted = 4.
        assertEquals("4", stock("سیب"))
    }

    @Test
    fun periodicLifoPostingsProfitAndTheStockLimit() {
        startIn("ادواری", "LIFO")
        // Under periodic stock the purchase posts to 41 instead of 35, and the sale below has no
        // cost lines.
        assertEquals("41:10000 110:-10000", postings(2, 1001))
        assertEquals("55:-45000 60:-1000 94:50500 112:-4500", postings(4, 1001))
        assertEquals("20000", local("SELECT invoice_Profit FROM tbl_Invoices WHERE invoice_Type=4"))  // LIFO cost 10 at 2000 and 5 at 1000
        assertEquals("57:3000 94:-3000", postings(3, 1001))
        assertEquals("42:-2000 110:2000", postings(5, 1001))
        // The waste is posted at 1,000 here, against 2,000 under FIFO.
        assertEquals("72:1000 85:-1000", postings(6, 1001))

        Driver.tap("tab_business")
        Driver.tap("linear_setting")
        Driver.tap("linear_general")
        Driver.tap("linear_allow_done_invoice_unavailable_product")
        // Tapping the option turned it off, as the stored value 0 shows.
        assertEquals("0", local("SELECT preference_value FROM tbl_Preferences WHERE preference_name='InvoiceAllowDoneUnavailableProduct'"))
        Driver.menu("home")
        Driver.back()
        // Clears earlier toasts so the check below sees only those of the refused sale.
        Driver.toasts()
        invoice("radio_sell", "مریم مشتری", Triple("سیب", "5", "3000"))
        // 4 are left, so a sale of 5 is refused with a toast and no new sale is stored.
        assertTrue(Driver.toasts().any { "موجودی کالا کافی نیست" in it })
        assertEquals("1", local("SELECT count(*) FROM tbl_Invoices WHERE invoice_Type=4"))
    }
}
