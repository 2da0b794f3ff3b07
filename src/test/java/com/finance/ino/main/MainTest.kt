/*
 * Checks the main screen's tabs against data that a second device, OtherDevice, writes to the same
 * account through the server. Each test starts the app with startMain and drives views by id or
 * visible text through Driver. Where figures load in the background it waits with settle. It reads
 * results back from views with text, or from the local database with local.
 */
package com.finance.ino.main

import com.finance.ino.AppTest
import com.finance.ino.utils.persiandate.PersianDate
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import stubdevice.Driver

/** The main tabs: Home, Transactions, the calculator and the pull of other devices' changes. */
class MainTest : AppTest() {

    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000); now - day sets both invoices' due date to
     * yesterday.
     */
    private val day = 86_400_000L

    @Test
    fun homeShowsTradeAndDueCards() {
        startMain()
        val now = System.currentTimeMillis()
        OtherDevice(server, "9120000001").trade(now, now - day)
        // Leaving Home and coming back after the other device's writes makes Home load its cards
        // again.
        Driver.tap("tab_business")
        Driver.tap("tab_home")
        // sale 5 x 300, cost of the goods sold 5 x 100 (average), both invoices due yesterday and unpaid
        settle { text("tv_sell") == "1,500 ریال" }
        assertEquals("500 ریال", text("tv_buy"))
        assertEquals("1,000", text("tv_total_profit"))
        // The receipt of 1,500 has invoice_id 0, so it settles neither invoice, and each invoice
        // still counts as one due.
        assertEquals("1", text("tv_sale_due"))
        assertEquals("1", text("tv_purchase_due"))
        Driver.tap("card_income")
        assertEquals("صورت سود و زیان", text("toolbar_title"))
    }

    @Test
    fun transactionsTabListsTheMonthSearchesAndFollowsTheFiscalYear() {
        startMain()
        val now = System.currentTimeMillis()
        val other = OtherDevice(server, "9120000001")
        other.trade(now, now)
        Driver.tap("tab_transaction")
        settle { Driver.find("tv_source_name") != null }
        assertEquals("دریافت شماره 1 از مشتری", text("tv_desc"))
        assertEquals("1,500", text("tv_price"))
        Driver.tap("tv_source_name")
        assertEquals("صندوق", text("tv_dialog_name"))
        Driver.back()

        Driver.menu("action_search")
        Driver.type("txt_search", "مشتری")
        settle { Driver.find("tv_desc")?.let { text("tv_desc") } == "دریافت شماره 1 از مشتری" }
        Driver.type("txt_search", "اجاره")
        // A term that matches nothing must show the empty text and leave no row.
        settle { Driver.find("موردی یافت نشد") != null && Driver.find("tv_desc") == null }
        Driver.menu("action_search")

        // a fiscal year from Mehr to Shahrivar, away from today so no month is "this month"
        val y = PersianDate().shYear + 2
        fun at(year: Int, month: Int, d: Int) = PersianDate().initJalaliDate(year, month, d, 0, 0, 0).time
        assertEquals("success", other.write("update_end_year_date", "date" to at(y + 1, 6, 31)))
        assertEquals("success", other.write("update_start_year_date", "date" to at(y, 7, 1)))
        // Going to Home and back rebuilds the month tabs from the fiscal year just written.
        Driver.tap("tab_home")
        Driver.tap("tab_transaction")
        val tabs = Driver.need("tabs") as TabLayout
        val months = listOf("مهر", "آبان", "آذر", "دی", "بهمن", "اسفند").map { "$it $y" } +
            listOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور").map { "$it ${y + 1}" }
        // Twelve tabs, from Mehr of y through Shahrivar of y + 1, in order.
        assertEquals(months, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }

    @Test
    fun calculatorFillsTheAmountWithPrecedence() {
        startMain()
        Driver.tap("btn_new")
        Driver.tap("انتقال")
        Driver.tap("linear_price")
        listOf("btn_num2", "btn_plus", "btn_num3", "btn_multiplication", "btn_num4").forEach { Driver.tap(it) }
        // × binds first, so this is 2 + 12 = 14; left to right it would be 5 × 4 = 20.
        assertEquals("2 + 3 × 4", text("tv_show"))
        Driver.tap("btn_results")
        assertEquals("14 ریال", text("tv_price"))
        // a negative result is refused: the calculator starts over and stays open
        Driver.tap("linear_price")
        listOf("btn_less", "btn_num2", "btn_num0", "btn_results").forEach { Driver.tap(it) }
        assertEquals("0", text("tv_show"))
        Driver.back()
        assertEquals("14 ریال", text("tv_price"))
    }

    @Test
    fun anotherDevicesChangeArrivesOnResume() {
        startMain()
        Driver.tap("tab_business")
        Driver.tap("linear_setting")
        val other = OtherDevice(server, "9120000001")
        assertEquals("success", other.write("update_business_information", "name" to "شعبه دوم", "icon" to "ino_icon_2"))
        // The write has reached the server but not this app's database yet.
        assertEquals("فروشگاه نمونه", local("SELECT preference_value FROM tbl_Preferences WHERE preference_name='BusinessName'"))
        // Up returns to MainActivity, whose resume pulls the other device's tasks.
        Driver.menu("home")
        assertEquals("شعبه دوم", text("tv_profile"))
        // A fresh pull from task 0 gives the server's last task id, which the app must have stored
        // as LastTaskId.
        assertEquals(other.pull().second.toString(), local("SELECT preference_value FROM tbl_Preferences WHERE preference_name='LastTaskId'"))
    }
}
