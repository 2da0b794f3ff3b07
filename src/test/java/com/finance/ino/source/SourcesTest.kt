package com.finance.ino.source

import android.widget.RadioButton
import com.finance.ino.AppTest
import com.finance.ino.main.OtherDevice
import com.finance.ino.main.local
import com.finance.ino.main.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubdevice.Driver

/** Cash boxes, bank accounts and petty cash (issue 8), from Business > bank and cash. */
class SourcesTest : AppTest() {

    private fun calc(amount: String) {
        amount.forEach { Driver.tap("btn_num$it") }
        Driver.tap("btn_results")
    }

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
        Driver.tap("img_source")
        Driver.tap("بانک پارسیان")
        Driver.type("txt_account_no", "1234")
        Driver.menu("action_done")
        Driver.menu("action_add")
        Driver.tap("radio_wallet")
        Driver.type("txt_name", "تنخواه")
        Driver.menu("action_done")
        assertEquals("1:صندوق اصلی:ic_cash,2:بانک پارسیان:ic_bank_8,3:تنخواه:ic_wallet",
            local("SELECT group_concat(source_Type || ':' || source_Name || ':' || source_Image) FROM tbl_Sources"))
        assertEquals("تنخواه", text("tv_name@1"))

        Driver.tap("صندوق اصلی")
        assertEquals("کد : 0001", text("tv_code"))
        Driver.tap("btn_edit")
        assertTrue((Driver.need("radio_cash") as RadioButton).isChecked)
        Driver.type("txt_name", "صندوق فروشگاه")
        Driver.menu("action_done")
        assertEquals("صندوق فروشگاه", text("tv_name"))
        Driver.menu("home")
        Driver.tap("بانک پارسیان")
        assertEquals("1234", text("tv_acc_no"))
    }

}
