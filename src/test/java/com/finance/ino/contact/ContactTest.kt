/*
 * Robolectric UI tests drive the app with Driver taps, typing and menu actions, then check
 * on-screen text, toasts and rows read back through local SQL. Each test calls startMain first.
 * Some tests also seed server data through an OtherDevice on the shared server, then use settle to
 * wait until the synced rows appear. The helpers contacts, sheet and fromToday wrap repeated tap
 * sequences and rely on the right screen being open: the main screen, a list showing the row, or a
 * tab holding the indexed FAB menu.
 */
package com.finance.ino.contact

import android.webkit.WebView
import com.finance.ino.AppTest
import com.finance.ino.R
import com.finance.ino.main.OtherDevice
import com.finance.ino.main.local
import com.finance.ino.main.settle
import com.finance.ino.main.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubdevice.Driver

/** Contacts, their groups and the shareholders, from the Business tab. */
class ContactTest : AppTest() {

    /**
     * Opens the contact list from the Business tab, so it needs the main screen to be showing.
     */
    private fun contacts() {
        Driver.tap("tab_business")
        Driver.tap("linear_contact")
    }

    /**
     * Long-taps a row found by its visible text to open its action sheet, then taps the action by
     * id. The row must be on screen, so a hidden contact first needs the show-hidden toggle.
     */
    private fun sheet(row: String, action: String) {
        Driver.longTap(row)
        Driver.tap(action)
    }

    @Test
    fun contactsAreAddedGroupedEditedPinnedHiddenShownAndViewed() {
        startMain()
        contacts()
        Driver.tap("fab_add")
        Driver.type("txt_name", "حسن")
        Driver.menu("action_done")
        // Saving the same name a second time is expected to be refused by the form's
        // duplicate-name check.
        Driver.type("txt_name", "حسن")
        Driver.menu("action_done")
        assertEquals("نام شخص تکراری است", text("textinput_error"))
        // Creates the group from the contact form, then returns to the form to pick it in the
        // spinner.
        Driver.tap("btn_edit_group")
        Driver.tap("fab_add")
        Driver.type("txt_text", "عمده")
        Driver.tap("btn_done")
        Driver.menu("home")
        Driver.tap("spnr_group")
        Driver.tap("عمده")
        Driver.type("txt_name", "مریم")
        Driver.menu("action_done")
        Driver.menu("home")
        assertEquals("عمده", local("SELECT group_Name FROM tbl_Contacts JOIN tbl_Groups ON group_Id=contact_GroupId WHERE contact_Alias='مریم'"))

        // The group chip narrows the list to its one member, and the همه chip clears the filter. A
        // search for a name prefix gives the same count.
        Driver.tap("عمده")
        assertEquals("1 شخص", text("tv_total_item"))
        Driver.tap("همه")
        Driver.menu("action_search")
        Driver.type("txt_search", "مری")
        assertEquals("1 شخص", text("tv_total_item"))
        Driver.menu("action_search")

        sheet("مریم", "action_edit")
        Driver.type("txt_phone", "09120000002")
        Driver.menu("action_done")
        sheet("مریم", "action_pin")
        assertEquals("مریم", text("tv_name@3"))  // after the chips همه and عمده, pinned first
        sheet("حسن", "action_hide")
        assertNull(Driver.find("حسن"))
        Driver.tap("btn_hide_show")
        sheet("حسن", "action_show")
        Driver.tap("btn_hide_show")
        // The count of 3 includes a contact present before the test, along with the two added
        // here.
        assertEquals("3 شخص", text("tv_total_item"))
        assertEquals("0", local("SELECT contact_Hide FROM tbl_Contacts WHERE contact_Alias='حسن'"))
        assertEquals("1|09120000002", local("SELECT contact_Pin || '|' || contact_Phone FROM tbl_Contacts WHERE contact_Alias='مریم'"))

        Driver.tap("مریم")
        assertEquals("مشخصات شخص", text("toolbar_title"))
        assertEquals("09120000002", text("tv_phone"))
        assertEquals("عمده", text("tv_cat"))
        // Drains earlier toasts so that the next check sees only the delete message.
        Driver.toasts()
        Driver.tap("btn_delete")
        Driver.tap("حذف")
        assertEquals(listOf("شخص با موفقیت حذف شد"), Driver.toasts())
        assertNull(Driver.find("مریم"))
    }

    @Test
    fun aUsedContactShowsItsStatementAndTradeAndIsNotDeleted() {
        startMain()
        val now = System.currentTimeMillis()
        OtherDevice(server, "9120000001").trade(now, now)
        contacts()
        // Synced data arrives asynchronously, so settle waits until the contact seeded by the
        // other device is listed.
        settle { Driver.find("مشتری") != null }
        Driver.tap("btn_filter")
        Driver.tap("radio_seller")
        // The seller filter keeps only the trade's counterpart.
        assertEquals("1 شخص", text("tv_total_item"))
        Driver.tap("مشتری")
        settle { Driver.find("tv_type") != null }
        assertEquals("مشتری  فروشنده", text("tv_type"))
        // sale 1,500 on 94, purchase 1,000 on 110, receipt 1,500 on 94
        assertEquals("1,500 ریال", text("tv_debit"))
        // Credit is the purchase plus the receipt: 1,000 + 1,500 = 2,500. Debit is the single
        // sale.
        assertEquals("2,500 ریال", text("tv_credit"))
        Driver.tap("صورتحساب")
        settle { Driver.find("tv_desc") != null }
        assertTrue(Driver.find("دریافت شماره 1 از مشتری") != null)
        Driver.tap("خرید و فروش")
        settle { Driver.find("tv_buy_amount") != null }
        assertEquals("10 عدد", text("tv_buy_amount"))
        assertEquals("5 عدد", text("tv_sell_amount"))

        Driver.tap("جزئیات")
        Driver.toasts()
        Driver.tap("btn_delete")
        Driver.tap("حذف")
        assertEquals("این شخص در اسناد استفاده شده است", Driver.toasts().first())  // then the app's own "sent data is not correct"
        // The row count staying at 1 shows that the refused delete left the contact in place.
        assertEquals("1", local("SELECT COUNT(*) FROM tbl_Contacts WHERE contact_Alias='مشتری'"))
    }

    /** The filter of the [page]-th FAB menu that the tabs hold, from today's date on. */
    private fun fromToday(page: Int) {
        // The @page suffix picks the page-th view with this id, since each tab holds its own FAB
        // menu. button1 accepts the date dialog's preselected date.
        Driver.tap("fab_more@$page")
        Driver.tap("fab_filter")
        Driver.tap("linear_date")
        Driver.tap("button1")
        Driver.tap("btn_done")
    }

    @Test
    fun fromAStartDateTheStatementCarriesTheEarlierBalanceAndTradeTotalsKeepToTheRange() {
        startMain()
        val now = System.currentTimeMillis()
        val other = OtherDevice(server, "9120000001")
        // Dates the trade 86,400,000 ms, one day, before now. The invoice of type 4 below then
        // adds a 300 sale of one unit dated today.
        other.trade(now - 24 * 3600 * 1000, now)
        other.writeJson("add_invoice", """{"invoice_type":4,"contact_id":2,"date":$now,"due_date":$now,"number":2,"transportation":0,""" +
            """"list":[{"item_type":1,"name":"کالا","unit_price":300,"amount":1,"discount":0,"tax":0,"total_price":300,"product_id":1}]}""")
        contacts()
        settle { Driver.find("مشتری") != null }
        Driver.tap("مشتری")
        Driver.tap("صورتحساب")
        fromToday(1)
        Driver.tap("fab_more@1")
        Driver.tap("fab_print")
        Driver.tap("btn_show")
        // yesterday -1,000, +1,500 and -1,500, then today's sale of 300: the last row and the footer show 700 credit
        val html = shadowOf(Driver.top!!.findViewById<WebView>(R.id.web_print)).lastLoadDataWithBaseURL.data
        // Reads the HTML last loaded into the print WebView through its Robolectric shadow and
        // checks the closing table row.
        assertTrue(html, "<td>700</td>\n<td>بس</td>\n</tr></body>" in html)
        Driver.tap("خرید و فروش")
        fromToday(2)
        settle { Driver.find("tv_sell_amount") != null }
        // Only today's one unit is counted, and yesterday's 5 sold fall outside the range.
        assertEquals("1 عدد", text("tv_sell_amount"))

        // Backs out to the Business tab to open the same figures from the product side.
        Driver.menu("home")
        Driver.back()
        Driver.tap("linear_product")
        settle { Driver.find("کالا") != null }
        Driver.tap("کالا")
        Driver.tap("طرف حساب ها")
        fromToday(2)
        settle { Driver.find("tv_sell_amount") != null }
        assertEquals("1 عدد", text("tv_sell_amount"))
        // the stock card from today still counts yesterday's 10 in and 5 out
        Driver.tap("کاردکس")
        fromToday(1)
        settle { Driver.find("tv_remain") != null }
        // 10 in, minus 5 out yesterday, minus today's 1 sold gives 4.
        assertEquals("مانده : 4", text("tv_remain"))
    }

    @Test
    fun shareholdersAreSentOnlyWhenTheyTotalHundredAndSplitTheCapital() {
        startMain()
        // Gives contact 1 an opening debit of 5,000, which the shareholder save later splits.
        OtherDevice(server, "9120000001").write("set_first_contact_debit", "id" to 1, "price" to 5000)
        contacts()
        Driver.tap("fab_add")
        Driver.type("txt_name", "حسن")
        Driver.menu("action_done")
        Driver.menu("home")
        Driver.menu("home")
        Driver.tap("linear_setting")
        Driver.tap("linear_shareholder")
        Driver.tap("img_remove")
        Driver.tap("ویرایش")
        Driver.type("txt_percent", "60")
        Driver.tap("btn_done")
        Driver.toasts()
        // With contact 1 alone at 60 percent the total is 60, so the save is refused and the table
        // keeps 1:100.
        Driver.menu("action_done")
        assertEquals(listOf("جمع درصد سهامداران باید 100 باشد"), Driver.toasts())
        assertEquals("1:100", local("SELECT group_concat(share_ContactId || ':' || share_Percent) FROM tbl_Shareholders"))

        Driver.tap("fab_add")
        Driver.tap("linear_contact_name")
        Driver.tap("حسن")
        Driver.type("txt_percent", "40")
        Driver.tap("btn_done")
        // 60 + 40 reaches the required 100 percent.
        assertEquals("100%", text("tv_all_percent"))
        Driver.menu("action_done")
        assertEquals(listOf("تغییرات سهامداران با موفقیت ذخیره شد"), Driver.toasts())
        // The ordered subquery makes group_concat list the rows by contact id.
        assertEquals("1:60,2:40", local("SELECT group_concat(share_ContactId || ':' || share_Percent) FROM (SELECT * FROM tbl_Shareholders ORDER BY share_ContactId)"))
        // the opening capital (49) balances the opening debit of 5,000, split 60/40
        assertEquals("1:3000,2:2000", local("SELECT group_concat(trans_DetailId || ':' || trans_Credit) FROM tbl_Transactions WHERE trans_AccountId=49"))
    }
}
