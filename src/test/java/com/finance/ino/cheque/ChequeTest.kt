/*
 * Tests the life of received and issued cheques: cheques() builds a business with a bank, a cash
 * box, a contact, a receipt carrying two cheques and a payment carrying one, all written from a
 * second device, and the tests then change statuses on the cheque screens or through the server.
 * Each step is checked on the status text shown and with net(), which sums debit minus credit of
 * an account, optionally for one detail, in the app's database. change() picks a status from the
 * button menu.
 */
package com.finance.ino.cheque

import com.finance.ino.AppTest
import com.finance.ino.main.OtherDevice
import com.finance.ino.main.local
import com.finance.ino.main.text
import com.finance.ino.report.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubdevice.Driver

/** Cheques from a receipt (111 due yesterday, 222 due in ten days) and a payment (333 on the bank, due yesterday). */
@Config(qualifiers = "w360dp-h2000dp")
class ChequeTest : AppTest() {

    /**
     * Returns the OtherDevice of the signed-up phone after its writes, so a test can go on writing
     * through the same server.
     */
    private fun cheques(): OtherDevice = startMain().let { OtherDevice(server, "9120000001") }.apply {
        val now = System.currentTimeMillis()
        // Dates are in milliseconds, so now − day puts 111 and 333 a day past due while 222 is ten
        // days ahead.
        val day = 86_400_000L
        write("add_source", "name" to "ملت", "image" to "ic_bank_1", "type" to 2)
        write("add_source", "name" to "صندوق اصلی", "image" to "ic_cash", "type" to 1)
        write("add_contact", "name" to "حسن")
        // The receipt carries both cheques for contact 2, worth 500,000 + 300,000 = 800,000.
        writeJson("add_receive", """{"type":1,"contact_id":2,"number":1001,"date":$now,"list":[
            {"item_type":4,"price":500000,"cheque_contact_id":2,"cheque_no":111,"cheque_date":${now - day},"cheque_bank":"ملت","cheque_bank_img":"ic_bank_1"},
            {"item_type":4,"price":300000,"cheque_contact_id":2,"cheque_no":222,"cheque_date":${now + 10 * day},"cheque_bank":"ملت","cheque_bank_img":"ic_bank_1"}]}""")
        writeJson("add_payment", """{"type":1,"contact_id":2,"number":2001,"date":$now,"list":[
            {"item_type":4,"price":200000,"cheque_no":333,"cheque_pay_to":"حسن","cheque_date":${now - day},"cheque_bank_id":1}]}""")
    }

    /** Debit minus credit of an account (and detail) in the app's database. */
    private fun net(account: Long, detail: Long = -1) = local(
        "SELECT ifnull(sum(trans_Debit - trans_Credit), 0) FROM tbl_Transactions WHERE trans_AccountId = $account" +
            if (detail >= 0) " AND trans_DetailId = $detail" else "").toLong()

    /**
     * Opens the status menu of the open cheque and picks [action] by its text.
     */
    private fun change(action: String) {
        Driver.tap("btn_change")
        Driver.tap(action)
    }

    @Test
    fun receivedChequeIsDepositedCollectedUndoneCashedAndReturned() {
        cheques()
        Driver.tap("tab_show")
        Driver.tap("btn_cheque")
        settle()
        Driver.tap("111")
        change("واگذاری به بانک")
        Driver.tap("linear_cheque_collect_bank")
        Driver.tap("ملت")
        Driver.type("txt_cheque_collect_reference", "ref-7")
        Driver.tap("btn_cheque_collect_done")
        assertEquals("در جریان وصول", text("tv_status"))
        assertEquals("ملت", text("tv_bank_collect"))
        // After the deposit the 500,000 of 111 is on account 97 for detail 2.
        assertEquals(500000, net(97, 2))
        change("وصول شد")
        Driver.tap("linear_cheque_collected_wage_price")
        // Taps 1, then 000 and the result, entering a wage of 1,000.
        listOf("btn_num1", "btn_num000", "btn_results").forEach { Driver.tap(it) }
        Driver.tap("btn_cheque_collected_done")
        assertEquals("وصول شده", text("tv_status"))
        // Collection empties 97: 500,000 − 1,000 wage = 499,000 goes to 89 for detail 1 and the
        // 1,000 to 71.
        assertEquals(listOf(499000L, 0L, 1000L), listOf(net(89, 1), net(97), net(71)))

        change("برگشت به حالت عادی")
        Driver.tap("ثبت")
        assertEquals("عادی", text("tv_status"))
        // Undo clears 89 and 71 and puts 111 back beside 222 on account 96: 500,000 + 300,000 =
        // 800,000.
        assertEquals(listOf(0L, 0L, 800000L), listOf(net(89), net(71), net(96, 2)))
        // Undo also leaves tbl_ChequeStatus with no rows.
        assertEquals("0", local("SELECT count(*) FROM tbl_ChequeStatus"))

        change("وصول شد")
        // Collecting in cash picks the cash box instead of a bank and has its own done button.
        Driver.tap("radio_cash")
        Driver.tap("linear_cash_cash")
        Driver.tap("صندوق اصلی")
        Driver.tap("btn_cheque_done")
        assertEquals("وصول شده", text("tv_status"))
        // The 500,000 reaches account 88 for detail 2.
        assertEquals(500000, net(88, 2))

        Driver.back()
        Driver.tap("222")
        change("برگشت خورد")
        Driver.type("txt_cheque_back_description", "کسری موجودی")
        Driver.tap("btn_cheque_back_done")
        assertEquals("عودت شده", text("tv_status"))
        // With 111 collected and 222 returned, nothing is left on 96.
        assertEquals(listOf(0L, -500000L), listOf(net(96), net(94, 2)))
        Driver.back()
        settle()
        // settle() runs after going back so the list is read with the new status of 222.
        assertEquals("عودت شده", value("222"))
    }

    private fun value(chequeNo: String) = com.finance.ino.report.value(chequeNo, "tv_cheque_status")

    @Test
    fun dueCardCountsAndIssuedChequePassesAndReturnsToNormal() {
        cheques()
        Driver.tap("tab_show")
        Driver.tap("tab_home")
        settle()
        // Only 111 and 333 are past due, so each due counter reads 1; 222, due in ten days, is not
        // counted.
        assertEquals(listOf("1", "1"), listOf(text("tv_receive_due"), text("tv_payment_due")))
        Driver.tap("card_due_cheque")
        settle()
        assertTrue(Driver.find("111") != null && Driver.find("222") == null)
        Driver.tap("چک های پرداختی")
        settle()
        Driver.tap("333")
        change("پاس شد")
        Driver.tap("btn_cheque_pass_done")
        assertEquals("پاس شده", text("tv_status"))
        // Passing 333 takes its 200,000 off account 89 for detail 1 and leaves 111 at 0.
        assertEquals(listOf(-200000L, 0L), listOf(net(89, 1), net(111)))
        change("برگشت به حالت عادی")
        Driver.tap("ثبت")
        assertEquals("عادی", text("tv_status"))
        // Undo clears 89 and puts the 200,000 back on 111 for detail 1.
        assertEquals(listOf(0L, -200000L), listOf(net(89), net(111, 1)))
    }

    @Test
    fun statusChangesTheStatusDoesNotAllowAreRefusedAndOpeningChequesAreDeleted() {
        with(cheques()) {
            // A post reply marks a refused change and success an accepted one: receipt cheque 1
            // and payment cheque 1 are both normal, so passing one as collected or setting either
            // normal again is refused.
            assertEquals("post", write("pass_collected_receive_cheque", "cheque_id" to 1, "pass_date" to 0, "wage_price" to 0))
            assertEquals("post", write("normal_receive_cheque", "cheque_id" to 1))
            assertEquals("post", write("normal_payment_cheque", "cheque_id" to 1))
            // Cheque 2 can be returned, and once returned it cannot be sent for collection.
            assertEquals("success", write("back_receive_cheque", "cheque_id" to 2, "back_date" to 0, "description" to "x"))
            assertEquals("post", write("collect_receive_cheque", "cheque_id" to 2, "source_id" to 1, "collect_date" to 0, "reference" to "r"))
            // Adds 444 as an opening cheque of 70,000, so the list below has three rows.
            write("set_first_rec_cheque", "contact_id" to 2, "cheque_date" to System.currentTimeMillis(), "price" to 70000,
                "cheque_no" to "444", "bank" to "ملت", "bank_img" to "ic_bank_1", "branch" to "")
        }
        Driver.tap("tab_show")
        Driver.tap("btn_cheque")
        settle()
        assertEquals(listOf("عادی", "عودت شده", "عادی"), listOf("111", "222", "444").map { value(it) })
        Driver.tap("444")
        Driver.tap("btn_delete")
        Driver.tap("حذف")
        settle()
        assertTrue(Driver.find("444") == null)
        // With 222 returned and 444 deleted, only the 500,000 of 111 is left on 96 for detail 2.
        assertEquals(500000, net(96, 2))
    }
}
