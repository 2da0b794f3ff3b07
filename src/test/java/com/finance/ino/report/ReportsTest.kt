/*
 * Checks the reports against one fixed set of trades that OtherDevice.business posts to the
 * server. The reports covered are inventory, profit and loss, balance sheet, journal, trial
 * balance, ledger, capital statement and the accounts explorer. Tests open a report from the Show
 * tab and wait with this file's settle until no progress bar is left. They read figures with
 * value, which finds the row that shows a label.
 */
package com.finance.ino.report

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.finance.ino.AppTest
import com.finance.ino.main.OtherDevice
import com.finance.ino.main.text
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import stubdevice.Driver

/** The reports read what the user's other device wrote: an opening balance, a purchase, a sale, a receipt and a payment. */
@Config(qualifiers = "w360dp-h2000dp")
class ReportsTest : AppTest() {

    private fun trade() = OtherDevice(server, "9120000001").apply { business() }

    private fun open(report: String) {
        Driver.tap("tab_show")
        Driver.tap(report)
        settle()
    }

    @Test
    fun inventoryIncomeAndBalanceSheetAgree() {
        startMain()
        trade()
        open("linear_inventory")
        assertEquals("15 عدد", value("کالا الف", "tv_amount"))
        // Average cost is (100,000 opening + 120,000 bought) / 20 = 11,000 a unit, and 15 left ×
        // 11,000 = 165,000.
        assertEquals("مبلغ : 165,000 ریال", value("کالا الف", "tv_remain_price"))
        Driver.back()
        open("linear_cost_and_benefit")
        // 5 sold × 11,000 = 55,000; sales of 100,000 − 55,000 = 45,000 profit.
        assertEquals("55,000 ریال", value("بهای تمام شده کالای فروش رفته", "tv_price"))
        assertEquals("45,000 ریال", text("tv_profit"))
        Driver.back()
        open("linear_balance_sheet")
        // 1,000,000 opening + 60,000 received − 50,000 paid.
        assertEquals("1,010,000 ریال", value("صندوق", "tv_price"))
        assertEquals("45,000 ریال", value("سود یا زیان", "tv_price"))
        // Assets are 1,010,000 cash + 165,000 stock + 40,000 still owed on the sale. Against them
        // stand 70,000 unpaid on the purchase, 1,100,000 opening capital and 45,000 profit.
        assertEquals("1,215,000 ریال", text("tv_end_total_assets"))
        assertEquals("1,215,000 ریال", text("tv_end_total_liabilities_capital"))
    }

    @Test
    fun periodicWarehouseValuesStockFromTheCart() {
        startMain()
        // Periodic stock is set before business() posts the same trades.
        OtherDevice(server, "9120000001").apply { write("update_warehouse_type", "type" to 2) }.business()
        open("linear_cost_and_benefit")
        assertEquals("120,000 ریال", value("خرید کالا", "tv_price"))
        // Cost of sales is 100,000 opening + 120,000 bought − 165,000 closing = 55,000, so profit
        // still comes to 45,000.
        assertEquals("165,000 ریال", value("موجودی کالا پایان دوره", "tv_price"))
        assertEquals("45,000 ریال", text("tv_profit"))
        Driver.back()
        open("linear_balance_sheet")
        assertEquals("165,000 ریال", value("موجودی کالا", "tv_price"))
        assertEquals("1,215,000 ریال", text("tv_end_total_assets"))
        assertEquals("1,215,000 ریال", text("tv_end_total_liabilities_capital"))
    }

    @Test
    fun journalLedgerAndTrialBalance() {
        startMain()
        trade()
        open("linear_daily_office")
        assertEquals("1,000,000", value("موجودی اولیه صندوق اصلی", "tv_debit_price"))
        assertEquals("13", text("tv_row@13"))
        Driver.back()
        open("linear_trial_balance")
        repeat(8) { Driver.tap("btn_expand@${it + 1}") }    // the eight roots, folded
        // Turnover sums every entry: 1,000,000 + 100,000 + 120,000 + 100,000 + 55,000 + 60,000 +
        // 50,000 = 1,485,000.
        assertEquals("1,485,000", value("مجموع", "tv_circulation_debit"))
        assertEquals("1,485,000", value("مجموع", "tv_circulation_credit"))
        // Debit balances are 1,010,000 + 165,000 + 40,000 + 55,000 cost of sales. Credit balances
        // are 70,000 + 1,100,000 + 100,000 sales. Both sides come to 1,270,000.
        assertEquals("1,270,000", value("مجموع", "tv_balance_debit"))
        assertEquals("1,270,000", value("مجموع", "tv_balance_credit"))
        // Unfolds the first root again so the cash row's show button can be reached.
        Driver.tap("btn_expand")
        Driver.tap("btn_show@5")    // صندوق
        settle()
        assertEquals("1,010,000", text("tv_balance_price"))
        Driver.back()
        Driver.back()
        open("linear_ledge")
        Driver.tap("linear_choose_account")
        settle()
        Driver.tap("بدهکاران")
        settle()
        Driver.tap("linear_choose_detail")
        settle()
        Driver.tap("حسن")
        settle()
        assertEquals("40,000", text("tv_balance_price"))
        // The 60,000 received is the customer's credit; 100,000 sold − 60,000 leaves 40,000.
        assertEquals("60,000", text("tv_credit_price"))
    }

    @Test
    fun capitalStatementSplitsByShareholderAndExplorerDrillsDown() {
        startMain()
        // Contact 2 is the person business() adds.
        trade().writeJson("set_shareholder", """{"list":[{"contact_id":1,"percent":60},{"contact_id":2,"percent":40}]}""")
        open("linear_capital")
        // The 45,000 profit split 60/40 gives 27,000 and 18,000. Final capital is 60% × 1,100,000
        // + 27,000 = 687,000 and 40% × 1,100,000 + 18,000 = 458,000.
        assertEquals("27,000", value("سهم سود و زیان علی رضایی", "tv_price"))
        assertEquals("18,000", value("سهم سود و زیان حسن", "tv_price"))
        assertEquals("687,000", value("سرمایه نهایی - علی رضایی", "tv_price"))
        assertEquals("458,000", value("سرمایه نهایی - حسن", "tv_price"))
        Driver.back()
        open("linear_explorer_accounts")
        Driver.tap("دارایی ها")
        settle()
        assertEquals("40,000", value("بدهکاران", "tv_balance_debit"))
        Driver.tap("btn_show@6")    // بدهکاران
        settle()
        assertEquals("40,000", text("tv_balance_price"))
    }
}

/** Cash box and bank, a person, a good; opening cash 1,000,000 and stock 10 at 10,000; buy 10 at 12,000; sell 5 at 20,000; receive 60,000 and pay 50,000 in cash. */
internal fun OtherDevice.business() {
    val now = System.currentTimeMillis()
    write("add_source", "name" to "ملت", "image" to "ic_bank_1", "type" to 2)
    write("add_source", "name" to "صندوق اصلی", "image" to "ic_cash", "type" to 1)
    write("add_contact", "name" to "حسن", "group_id" to 0)
    write("add_product", "name" to "کالا الف", "barcode" to "123", "purchase_price" to 12000, "sales_price" to 20000, "group_id" to 0, "unit" to "عدد", "type" to 1)
    write("set_first_source", "id" to 2, "price" to 1000000)
    write("set_first_product_inventory", "id" to 1, "amount" to 10.0, "price" to 10000, "total" to 100000)
    for ((type, amount, unit) in listOf(Triple(2, 10, 12000), Triple(4, 5, 20000)))
        writeJson("add_invoice", """{"invoice_type":$type,"contact_id":2,"date":$now,"due_date":$now,"number":$type,"list":[{"item_type":1,
            "name":"کالا الف","unit_price":$unit,"amount":$amount,"discount":0,"tax":0,"total_price":${amount * unit},"product_id":1}]}""")
    for ((path, number, price) in listOf(Triple("add_receive", 1001, 60000), Triple("add_payment", 2001, 50000)))
        writeJson(path, """{"type":1,"contact_id":2,"number":$number,"date":$now,"list":[{"item_type":1,"source_id":2,"price":$price}]}""")
}

/** Runs the main looper until the screen's background loads are done (no progress bar left). */
internal fun settle() {
    // At most 200 rounds of about 50 ms; if a progress bar is still there after them, it returns
    // without failing.
    repeat(200) {
        Driver.idle()
        // A line of the screen dump that starts with ProgressBar means a load is still running.
        if (!Regex("^\\s*ProgressBar\\b", RegexOption.MULTILINE).containsMatchIn(Driver.screen())) return
        Thread.sleep(50)
    }
}

/** The text of view [id] in the nearest row around the view that shows [label]. */
internal fun value(label: String, id: String): String {
    // Depth-first search of v's subtree for the view with that id name, which must be a TextView.
    fun inside(v: View): TextView? = if (Driver.idName(v) == id) v as TextView
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { inside(g.getChildAt(it)) } }
    // Climbs from the label view toward the root and returns the match under the nearest ancestor
    // that has one; throws if none does.
    return generateSequence(Driver.need(label)) { it.parent as? View }.firstNotNullOf { inside(it) }.text.toString()
}
