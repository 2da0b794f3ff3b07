/*
 * Drives the chart-of-accounts and opening-balance screens through the Driver on a business set up
 * by startMain, then checks the result in the app's database with local() and on screen with
 * text(). Two helpers open the accounts list and a row's long-tap sheet, and the opening string is
 * a SQL tail shared by the balance queries. Some data is written from a second device through the
 * server before the screens are opened. The tall screen config keeps every row reachable without
 * scrolling.
 */
package com.finance.ino.account

import com.finance.ino.AppTest
import com.finance.ino.main.OtherDevice
import com.finance.ino.main.calc
import com.finance.ino.main.local
import com.finance.ino.main.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubdevice.Driver

/** Chart of accounts (Settings > accounts) and opening balances (Business > opening balances). A tall screen: the Driver does not scroll lists. */
@Config(qualifiers = "w360dp-h2400dp")
class AccountsTest : AppTest() {

    /**
     * Walks from the Business tab into settings and then the accounts list; tests call it after
     * startMain so the tabs exist.
     */
    private fun accounts() {
        Driver.tap("tab_business")
        Driver.tap("linear_setting")
        Driver.tap("linear_account")
    }

    /**
     * Opens the long-tap sheet of the row showing [row] and picks [action] in it; the row must be
     * on screen, which is why the first test folds a group before using it.
     */
    private fun sheet(row: String, action: String) {
        Driver.longTap(row)
        Driver.tap(action)
    }

    /**
     * Selects the rows of the document flagged doc_First = 1 and ends inside a WHERE clause, so
     * callers put a column list before it and may append AND conditions after it, as the account
     * 49 queries do.
     */
    private val opening = "FROM tbl_Transactions WHERE trans_DocId = (SELECT doc_Id FROM tbl_Documents WHERE doc_First = 1)"

    @Test
    fun accountIsAddedUnderExpensesRenamedAndDeleted() {
        startMain()
        accounts()
        Driver.tap("fab_add")
        Driver.type("txt_name", "اجاره")
        Driver.tap("linear_reference_account")
        Driver.tap("هزینه ها")
        Driver.tap("spnr_detail")
        Driver.tap("شخص")
        Driver.menu("action_done")
        // The new account is stored under parent 7 with detail type 2, from the parent and spinner
        // picks above; the || concatenation turns both into one string such as 7:2.
        assertEquals("7:2", local("SELECT account_ParentId || ':' || account_DetailType FROM tbl_Accounts WHERE account_Name = 'اجاره'"))

        Driver.tap("btn_expand@1") // folds the assets, so the expenses fit on the screen
        sheet("اجاره", "action_edit")
        Driver.type("txt_name", "اجاره دفتر")
        Driver.menu("action_done")
        // The sheet is opened by the new name, so this also shows that the rename reached the
        // list.
        sheet("اجاره دفتر", "action_delete")
        Driver.tap("btn_done")
        // The LIKE prefix covers both the first and the renamed name, so 0 means the row is gone,
        // not only renamed.
        assertEquals("0", local("SELECT COUNT(*) FROM tbl_Accounts WHERE account_Name LIKE 'اجاره%'"))
    }

    @Test
    fun fixedAndUsedAccountsStayAndAUsedTypeCannotChange() {
        startMain()
        // Adds the account through the server from another device, under parent 1 with detail type
        // 1.
        OtherDevice(server, "9120000001").write("add_account", "name" to "سپرده", "parent_id" to 1, "detail_type" to 1)
        Driver.tap("tab_business")
        Driver.tap("linear_account_balance")
        Driver.tap("linear_item8")
        Driver.tap("fab_add")
        Driver.tap("linear_account")
        // The picker offers no row for صندوق, while the synced account is offered and picked next.
        assertEquals(null, Driver.find("صندوق"))
        Driver.tap("سپرده")
        Driver.tap("linear_debit_price")
        calc("700")
        Driver.tap("btn_done")
        // The 700 debit opening balance gives the synced account a turnover, so its deletion below
        // is refused.
        assertEquals("700 ریال", text("tv_price"))
        Driver.menu("home")
        // Two home presses leave the opening balance screens for the Business tab, where
        // linear_setting is tapped directly.
        Driver.menu("home")

        Driver.tap("linear_setting")
        Driver.tap("linear_account")
        // Reads off the toasts shown so far, so the count below sees only the toasts of the two
        // deletes.
        Driver.toasts()
        sheet("صندوق", "action_delete")
        Driver.tap("btn_done")
        sheet("سپرده", "action_delete")
        Driver.tap("btn_done")
        // Both deletes are refused with the same message, so it is counted twice.
        assertEquals(2, Driver.toasts().count { it == "حساب دارای گردش یا زیرحساب است و حذف نمی شود" })
        sheet("سپرده", "action_edit")
        Driver.tap("spnr_detail")
        Driver.tap("شخص")
        Driver.menu("action_done")
        assertTrue(Driver.toasts().contains("نوع تفصیلی حساب دارای گردش قابل تغییر نیست"))
        // After the refused deletes and edit, account 88 still has detail type 4 and account 114
        // detail type 1.
        assertEquals("88:4,114:1", local("SELECT group_concat(account_Id || ':' || account_DetailType) FROM tbl_Accounts WHERE account_Id IN (88, 114)"))
    }

    @Test
    fun openingBalancesAreBalancedByCapitalSplitByShareholder() {
        startMain()
        val other = OtherDevice(server, "9120000001")
        other.write("add_source", "name" to "صندوق", "image" to "ic_cash", "type" to 1, "branch" to "", "account_no" to "", "card_no" to "")
        other.write("add_source", "name" to "بانک ملت", "image" to "ic_bank_20", "type" to 2, "branch" to "", "account_no" to "", "card_no" to "")
        other.write("add_contact", "name" to "حسن", "group_id" to 0)
        other.write("add_product", "name" to "کالا", "barcode" to "", "purchase_price" to 100, "sales_price" to 300, "group_id" to 0, "unit" to "عدد", "type" to 1)
        // Contacts 1 and 2 get 60 and 40 percent, the ratio in which the account 49 credits are
        // split below.
        other.writeJson("set_shareholder", """{"list":[{"contact_id":1,"percent":60},{"contact_id":2,"percent":40}]}""")
        Driver.tap("tab_business")
        Driver.tap("linear_account_balance")
        Driver.tap("linear_item2")
        Driver.tap("صندوق")
        calc("5000")
        Driver.menu("home")
        Driver.tap("linear_item5")
        Driver.tap("حسن")
        calc("3000")
        Driver.menu("home")
        Driver.tap("linear_item4")
        Driver.tap("کالا")
        // The second type leaves the amount at 10, which with the price 100 below gives the 1,000
        // in tv_item4.
        Driver.type("txt_amount", ".")  // the start of ".5"
        Driver.type("txt_amount", "10")
        Driver.tap("linear_price")
        calc("100")
        Driver.tap("btn_done")
        Driver.menu("home")
        Driver.tap("linear_item6")
        Driver.tap("fab_add")
        Driver.tap("img_bank")
        Driver.tap("بانک پارسیان")
        Driver.type("txt_cheque_no", "123456")
        Driver.tap("linear_cheque_contact")
        Driver.tap("حسن")
        Driver.tap("linear_cheque_price")
        calc("4000")
        Driver.tap("linear_cheque_date")
        Driver.tap("button1")
        Driver.tap("btn_cheque_done")
        Driver.menu("home")
        Driver.tap("linear_item10")
        Driver.tap("fab_add")
        Driver.type("txt_cheque_no", "777")
        Driver.type("txt_cheque_pay_to", "علی")
        Driver.tap("linear_cheque_bank")
        Driver.tap("بانک ملت")
        Driver.tap("linear_cheque_price")
        calc("1500")
        Driver.tap("linear_cheque_date")
        Driver.tap("button1")
        Driver.tap("btn_cheque_done")
        Driver.menu("home")
        Driver.tap("linear_item13")
        Driver.tap("linear_credit_price")
        calc("1000")
        Driver.tap("btn_done")

        // assets 13,000 = notes payable 1,500 + legal reserve 1,000 + capital 10,500
        assertEquals(listOf("5,000 ریال", "1,000 ریال", "3,000 ریال", "4,000 ریال", "1,500 ریال", "10,500 ریال", "1,000 ریال", "13,000 ریال", "13,000 ریال"),
            listOf("tv_item2", "tv_item4", "tv_item5", "tv_item6", "tv_item10", "tv_item12", "tv_item13", "tv_end_total_assets", "tv_end_total_liabilities_capital").map { text(it) })
        // The opening document balances: debit minus credit over all its rows is 0.
        assertEquals("0", local("SELECT SUM(trans_Debit - trans_Credit) $opening"))
        // Account 49 is credited per shareholder detail: 10,500 × 60% = 6,300 for detail 1 and
        // 10,500 × 40% = 4,200 for detail 2, ordered by detail id so the string is stable.
        assertEquals("1:6300,2:4200", local("SELECT group_concat(trans_DetailId || ':' || trans_Credit) FROM (SELECT * $opening AND trans_AccountId = 49 ORDER BY trans_DetailId)"))

        Driver.tap("linear_item4")
        Driver.tap("کالا")
        // Deleting the 1,000 of goods lowers the assets, so the balancing figure drops to 10,500 −
        // 1,000 = 9,500.
        Driver.tap("btn_delete_inventory")
        Driver.menu("home")
        assertEquals("9,500 ریال", text("tv_item12"))
        // The split follows the new total: 9,500 × 60% = 5,700 and 9,500 × 40% = 3,800.
        assertEquals("1:5700,2:3800", local("SELECT group_concat(trans_DetailId || ':' || trans_Credit) FROM (SELECT * $opening AND trans_AccountId = 49 ORDER BY trans_DetailId)"))
        // No cart row of type 1 is left once the goods' opening balance is deleted.
        assertEquals("0", local("SELECT COUNT(*) FROM tbl_Cart WHERE cart_Type = 1"))
    }
}
