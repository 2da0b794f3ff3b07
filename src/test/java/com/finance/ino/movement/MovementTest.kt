/*
 * Exercises receipts, payments and transfers end to end. Each test builds the same shop with
 * start, records documents through the forms, then edits and deletes them from Show ›
 * transactions. Rows are filled with the money and cheque helpers, which use the invoice package's
 * calc taking a field id and an amount. After each save the test checks the figures on screen. It
 * also checks, through postings, the net debit minus credit per account of the document's journal
 * lines.
 */
package com.finance.ino.movement

import com.finance.ino.AppTest
import com.finance.ino.invoice.calc
import com.finance.ino.invoice.invoice
import com.finance.ino.invoice.shop
import com.finance.ino.main.local
import com.finance.ino.main.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubdevice.Driver

/** Receipts, payments and transfers, from MainActivity's "+", an invoice's receipts tab and Show › transactions. */
class MovementTest : AppTest() {

    /** The shop of the invoice tests, a cash box and a bank account, and a purchase of 10 apples from the supplier. */
    private fun start() {
        startMain()
        shop()
        Driver.tap("tab_business")
        Driver.tap("linear_safes_bank")
        Driver.menu("action_add")
        Driver.tap("radio_cash")
        Driver.type("txt_name", "صندوق اصلی")
        Driver.menu("action_done")
        // The bank gets no typed name; after picking its image, later steps find it by that same
        // text.
        Driver.menu("action_add")
        Driver.tap("img_source")
        Driver.tap("بانک آینده")
        Driver.menu("action_done")
        Driver.back()
        Driver.tap("tab_home")
        invoice("radio_purchase", "حسن فروشنده", Triple("سیب", "10", "1000"))
    }

    /** A cash, bank or petty-cash row: the source, the amount and, for a bank, the fee. */
    private fun money(fab: String, source: String, amount: String?, wage: String? = null) {
        // fab_add opens the add choices and [fab] picks the kind of row.
        Driver.tap("fab_add")
        Driver.tap(fab)
        Driver.tap("linear_money_name")
        Driver.tap(source)
        // A null amount keeps what the form offers; the fee field is touched only when a wage is
        // given.
        if (amount != null) calc("linear_money_price", amount)
        if (wage != null) calc("linear_money_wage_price", wage)
        Driver.tap("btn_money_done")
    }

    /** A received cheque row, due today; its amount is the one the form offers unless [amount] is given. */
    private fun cheque(number: String, amount: String? = null) {
        Driver.tap("fab_add")
        Driver.tap("fab_cheque")
        Driver.tap("img_bank")
        Driver.tap("بانک آینده")
        Driver.type("txt_cheque_no", number)
        Driver.tap("linear_cheque_date")
        // button1 is the dialog's positive button, accepting the date the picker opens on.
        Driver.tap("button1")
        if (amount != null) calc("linear_cheque_price", amount)
        Driver.tap("btn_cheque_done")
    }

    private fun party(contact: String) {
        Driver.tap("linear_choose_account")
        Driver.tap(contact)
    }

    /** The lines of a document as account:debit-credit per account; a balanced one sums to 0. */
    private fun postings(doc: String) = local("SELECT group_concat(a || ':' || n, ' ') FROM (SELECT trans_AccountId a, " +
        "sum(trans_Debit-trans_Credit) n FROM tbl_Transactions WHERE trans_DocId=($doc) GROUP BY a ORDER BY a)")

    @Test
    fun receiptsAgainstAnInvoiceByCashAndCheque() {
        start()
        // A sale of 4 at 3,000, total 12,000, saved with the view button so its page with the
        // receipts tab stays open.
        invoice("radio_sell", "مریم مشتری", Triple("سیب", "4", "3000"), done = "btn_invoice_done_view")
        Driver.tap("دریافت ها")
        Driver.tap("btn_operation")
        assertEquals("1001", text("txt_number"))
        money("fab_cash", "صندوق اصلی", "5000")
        cheque("123456", "4000")
        Driver.menu("action_done")
        // 12,000 − (5,000 cash + 4,000 cheque) leaves 3,000.
        assertEquals("3,000 ریال", text("tv_remain"))
        assertEquals("88:5000 94:-9000 96:4000", postings("SELECT receive_DocId FROM tbl_Receives"))
        Driver.tap("جزئیات")
        Driver.tap("btn_delete")
        Driver.tap("btn_done")
        assertEquals("1", local("SELECT count(*) FROM tbl_Invoices WHERE invoice_Type=4"))  // refused: a receipt points at it

        Driver.back()
        Driver.menu("home")
        Driver.tap("tab_show")
        Driver.tap("btn_transactions")
        // The list row shows the receipt's total, 5,000 + 4,000.
        assertEquals("مبلغ : 9,000 ریال", text("tv_price"))
        Driver.tap("مریم مشتری")
        assertEquals("شماره دریافت : 1001", text("tv_number"))
        Driver.tap("btn_edit")
        // Read before editing, to prove the cheque's stored bank image survives the save.
        val image = local("SELECT sub_ChequeBankImage FROM tbl_SubReceives WHERE sub_ChequeNo='123456'")
        Driver.tap("چک #123456")  // confirmed as stored: its bank image is not picked again
        Driver.tap("btn_cheque_done")
        // Confirming the cheque closes its form.
        assertTrue(Driver.find("btn_cheque_done") == null)
        Driver.tap("صندوق اصلی")
        calc("linear_money_price", "8000")
        Driver.tap("btn_money_done")
        Driver.menu("action_done")
        // 8,000 cash + 4,000 cheque now cover the whole 12,000 invoice, so invoice_Checkout turns
        // 1.
        assertEquals("12,000 ریال", text("tv_total_price"))
        assertEquals("88:8000 94:-12000 96:4000", postings("SELECT receive_DocId FROM tbl_Receives"))
        assertEquals("1", local("SELECT invoice_Checkout FROM tbl_Invoices WHERE invoice_Type=4"))
        assertEquals(image, local("SELECT sub_ChequeBankImage FROM tbl_SubReceives WHERE sub_ChequeNo='123456'"))

        Driver.tap("btn_delete")
        Driver.tap("btn_done")
        // Deleting the receipt removes its row and all its sub rows.
        assertEquals("0 0", local("SELECT (SELECT count(*) FROM tbl_Receives) || ' ' || (SELECT count(*) FROM tbl_SubReceives)"))
    }

    @Test
    fun paymentsByBankWithAFeeAndBySpendingAReceivedCheque() {
        start()
        Driver.tap("btn_new")
        Driver.tap("دریافت")
        party("مریم مشتری")
        // A standalone receipt of a 7,000 cheque, so there is a received cheque to spend.
        cheque("555", "7000")
        Driver.menu("action_done_view")
        Driver.menu("home")

        Driver.tap("btn_new")
        Driver.tap("پرداخت")
        party("حسن فروشنده")
        money("fab_bank", "بانک آینده", "8000", "500")
        Driver.tap("fab_add")
        Driver.tap("fab_pay_cheque")
        Driver.tap("555")
        // 8,000 from the bank plus the 7,000 cheque; the 500 fee is not part of the total.
        assertEquals("جمع : 15,000 ریال", text("tv_total_price"))
        Driver.menu("action_done_view")
        assertEquals("4", local("SELECT sub_ChequeStatus FROM tbl_SubReceives"))
        // The bank side carries amount and fee, −8,500; 500 − 8,500 − 7,000 + 15,000 = 0.
        assertEquals("71:500 89:-8500 96:-7000 110:15000", postings("SELECT payment_DocId FROM tbl_Payments"))
        Driver.tap("fab_add")
        Driver.tap("fab_pay_cheque")
        assertTrue(Driver.find("موردی یافت نشد") != null && Driver.find("555") == null)  // the spent cheque has left the picker
        Driver.back()
        Driver.menu("home")

        Driver.tap("tab_show")
        Driver.tap("btn_transactions")
        Driver.tap("پرداخت ها")
        Driver.tap("حسن فروشنده")
        Driver.tap("btn_edit")
        val number = text("txt_number")
        Driver.type("txt_number", "")
        // Drains earlier toasts so the next list holds only the one the save raises.
        Driver.toasts()
        Driver.menu("action_done")
        // The empty number stops the save with this toast.
        assertEquals(listOf("شماره پرداخت را وارد کنید"), Driver.toasts())
        Driver.type("txt_number", number)
        Driver.tap("tv_bank_name")
        calc("linear_money_price", "3000")
        Driver.tap("btn_money_done")
        Driver.menu("action_done")
        assertEquals("10,000 ریال", text("tv_total_price"))
        // With the bank row at 3,000, the bank side is −3,500 and the supplier 10,000, while the
        // cheque line is unchanged.
        assertEquals("71:500 89:-3500 96:-7000 110:10000", postings("SELECT payment_DocId FROM tbl_Payments"))
        Driver.tap("btn_delete")
        Driver.tap("btn_done")
        // Deleting the payment releases the cheque, whose status goes from 4 back to 1.
        assertEquals("0 1", local("SELECT (SELECT count(*) FROM tbl_Payments) || ' ' || (SELECT sub_ChequeStatus FROM tbl_SubReceives)"))
    }

    @Test
    fun transfersBetweenCashAndBankWithAFee() {
        start()
        Driver.tap("btn_new")
        Driver.tap("دریافت")
        party("مریم مشتری")
        // This receipt of 9,000 puts money in the cash box and takes number 1001.
        money("fab_cash", "صندوق اصلی", "9000")
        Driver.menu("action_done_view")
        Driver.menu("home")

        Driver.tap("btn_new")
        Driver.tap("انتقال")
        calc("linear_origin_wage_price", "300")  // a bank origin's fee, then cash after all
        Driver.tap("radio_origin_cash")
        Driver.tap("linear_origin")
        Driver.tap("صندوق اصلی")
        Driver.tap("linear_destination")
        Driver.tap("بانک آینده")
        calc("linear_destination_wage_price", "200")
        calc("linear_price", "3000")
        Driver.menu("action_done_view")
        // The receipt holds 1001, so the transfer gets 1002.
        assertEquals("1002", text("txt_number"))
        // Cash −3,000, bank +2,800 after the 200 destination fee, fee 200; the 300 typed for a
        // bank origin is gone once the origin is cash.
        assertEquals("71:200 88:-3000 89:2800", postings("SELECT transfer_DocId FROM tbl_Transfer"))

        Driver.type("txt_number", "1001")  // a number already used
        Driver.tap("radio_origin_cash")
        Driver.tap("linear_origin")
        Driver.tap("صندوق اصلی")
        Driver.tap("linear_destination")
        Driver.tap("بانک آینده")
        calc("linear_price", "1000")
        Driver.menu("action_done_view")
        // The used number is refused: the saved transfer keeps 1002 and no second one is stored.
        assertEquals("1002", text("txt_number"))
        assertEquals("1", local("SELECT count(*) FROM tbl_Transfer"))
        Driver.menu("home")

        Driver.tap("tab_show")
        Driver.tap("btn_transactions")
        Driver.tap("انتقال ها")
        Driver.tap("مبلغ : 3,000 ریال")
        Driver.tap("btn_edit")
        Driver.type("txt_number", "")
        Driver.toasts()
        Driver.menu("action_done")
        assertEquals(listOf("شماره انتقال را وارد کنید"), Driver.toasts())
        Driver.type("txt_number", "1001")
        calc("linear_price", "4000")
        Driver.menu("action_done")
        assertEquals("4,000 ریال", text("tv_total_price"))
        // At 4,000 the bank receives 4,000 − 200 = 3,800.
        assertEquals("71:200 88:-4000 89:3800", postings("SELECT transfer_DocId FROM tbl_Transfer"))
        Driver.tap("btn_delete")
        Driver.tap("btn_done")
        // Deleting also removes the transfer's journal document, found here by its description
        // prefix.
        assertEquals("0 0", local("SELECT (SELECT count(*) FROM tbl_Transfer) || ' ' || (SELECT count(*) FROM tbl_Documents WHERE doc_Description LIKE 'انتقال%')"))
        assertTrue(Driver.find("مبلغ : 4,000 ریال") == null)
    }
}
