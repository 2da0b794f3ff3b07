/*
 * Adds, edits and views cash boxes, bank accounts and petty cash on the sources list. It then
 * checks that a source's balance is the sum of its postings, and that a source with postings can
 * be neither deleted nor changed in type. The first test builds its sources through the screens.
 * The second writes them through OtherDevice, records an opening amount and a transfer, and reads
 * the balances back from the list, the detail page and tbl_Transactions.
 */
package com.finance.ino.source

import android.widget.RadioButton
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

/** Cash boxes, bank accounts and petty cash, from Business > bank and cash. A tall screen: the Driver does not scroll lists. */
@Config(qualifiers = "w360dp-h2400dp")
class SourcesTest : AppTest() {

    private fun sources() {
        Driver.tap("tab_business")
        Driver.tap("linear_safes_bank")
    }

    @Test
    fun cashBoxBankAndPettyCashAreAddedEditedAndViewed() {
        startMain()
        sources()
        Driver.menu("action_add")
        Driver.tap("radio_cash")
        Driver.type("txt_name", "صندوق اصلی")
        Driver.menu("action_done")
        Driver.menu("action_add")
        // Bank accounts are chosen from the bank picker instead of the type radios, and the picked
        // bank sets both the name and the image.
        Driver.tap("img_source")
        Driver.tap("بانک پارسیان")
        Driver.type("txt_account_no", "1234")
        Driver.menu("action_done")
        Driver.menu("action_add")
        Driver.tap("radio_wallet")
        Driver.type("txt_name", "تنخواه")
        Driver.menu("action_done")
        // Types 1, 2 and 3 follow the cash, bank and petty cash choices, and each source stores
        // the image it was shown with.
        assertEquals("1:صندوق اصلی:ic_cash,2:بانک پارسیان:ic_bank_8,3:تنخواه:ic_wallet",
            local("SELECT group_concat(source_Type || ':' || source_Name || ':' || source_Image) FROM tbl_Sources"))
        assertEquals("تنخواه", text("tv_name@1"))

        Driver.tap("صندوق اصلی")
        // The first source's code is shown padded to four digits.
        assertEquals("کد : 0001", text("tv_code"))
        Driver.tap("btn_edit")
        // The edit form opens with the stored type already selected.
        assertTrue((Driver.need("radio_cash") as RadioButton).isChecked)
        Driver.type("txt_name", "صندوق فروشگاه")
        Driver.menu("action_done")
        assertEquals("صندوق فروشگاه", text("tv_name"))
        Driver.menu("home")
        Driver.tap("بانک پارسیان")
        assertEquals("1234", text("tv_acc_no"))
    }

    @Test
    fun balanceIsTheSumOfPostingsAndAUsedSourceStays() {
        startMain()
        val other = OtherDevice(server, "9120000001")
        other.write("add_source", "name" to "صندوق", "image" to "ic_cash", "type" to 1, "branch" to "", "account_no" to "", "card_no" to "")
        other.write("add_source", "name" to "بانک ملت", "image" to "ic_bank_20", "type" to 2, "branch" to "", "account_no" to "", "card_no" to "")
        Driver.tap("tab_business")
        Driver.tap("linear_account_balance")
        Driver.tap("linear_item2")
        Driver.tap("صندوق")
        // Enters 5,000 as the cash box's amount on the balance screen; the transfer below draws on
        // it.
        calc("5000")
        Driver.menu("home")
        Driver.menu("home")
        // a transfer of 2,000 from the cash box, both picked with their balances
        Driver.tap("btn_new")
        Driver.tap("انتقال")
        Driver.tap("linear_price")
        calc("2000")
        Driver.tap("radio_origin_cash")
        Driver.tap("linear_origin")
        // The origin picker lists each source with its balance, so the cash box shows the 5,000
        // entered above.
        assertEquals("5,000 ریال", text("tv_amount"))
        Driver.tap("صندوق")
        Driver.tap("linear_destination")
        Driver.tap("بانک ملت")
        Driver.menu("action_done")
        Driver.back()
        Driver.back()

        Driver.tap("linear_safes_bank")
        // After the transfer the bank holds 2,000 and the cash box holds 5,000 − 2,000 = 3,000.
        assertEquals("2,000 ریال", text("tv_amount@1"))
        assertEquals("3,000 ریال", text("tv_amount@2"))
        // The same 3,000 comes from summing debit minus credit over the rows the query selects, so
        // the shown balance matches the postings.
        assertEquals("3000", local("SELECT SUM(trans_Debit - trans_Credit) FROM tbl_Transactions WHERE trans_AccountId = 88 AND trans_DetailId = 1"))
        Driver.tap("صندوق")
        assertEquals("3,000 ریال", text("tv_inventory"))
        Driver.tap("تراکنش ها")
        // The cash box has two rows, the opening amount and the transfer; the search filter keeps
        // only the transfer.
        assertEquals(2, Driver.screen().lines().count { "#tv_desc" in it })
        Driver.tap("fab_more")
        Driver.tap("fab_filter")
        Driver.type("txt_search", "انتقال")
        Driver.tap("btn_done")
        assertEquals(1, Driver.screen().lines().count { "#tv_desc" in it })

        Driver.tap("جزئیات")
        Driver.toasts()
        Driver.tap("btn_delete")
        Driver.tap("btn_done")
        // Deletion is refused with a toast because the source has postings.
        assertTrue(Driver.toasts().contains("این منبع دارای گردش است و حذف نمی شود"))
        Driver.tap("btn_edit")
        Driver.tap("radio_wallet")
        Driver.type("txt_name", "تنخواه")
        Driver.menu("action_done")
        assertTrue(Driver.toasts().contains("نوع منبع دارای گردش قابل تغییر نیست"))
        // The type change is refused as well. The name edit made in the same form is not saved
        // either, so the row still reads type 1 with its first name.
        assertEquals("1:صندوق", local("SELECT source_Type || ':' || source_Name FROM tbl_Sources WHERE source_Id = 1"))
    }
}
