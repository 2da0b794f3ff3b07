/*
 * Tests manual accounting documents made from the new-document screen: line() adds one debit or
 * credit line through the add dialog, and the tests save, reopen, edit, print and delete a
 * document, checking the view with value() and text() and the tables with local(). The second test
 * checks refusals both on screen and from a second device through the server, and that a document
 * made by an invoice offers no edit or delete.
 */
package com.finance.ino.document

import android.webkit.WebView
import com.finance.ino.AppTest
import com.finance.ino.R
import com.finance.ino.main.OtherDevice
import com.finance.ino.main.calc
import com.finance.ino.main.local
import com.finance.ino.main.text
import com.finance.ino.report.business
import com.finance.ino.report.settle
import com.finance.ino.report.value
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubdevice.Driver

@Config(qualifiers = "w360dp-h2000dp")
class DocumentTest : AppTest() {

    /** One line through the add dialog: side, account from the picker, amount on the calculator, description. */
    private fun line(debit: Boolean, account: String, amount: String) {
        Driver.tap("fab_add")
        Driver.tap(if (debit) "radio_debit" else "radio_credit")
        Driver.tap("linear_choose_account")
        // settle() runs once the picker opens so the account rows can be tapped.
        settle()
        Driver.tap(account)
        Driver.tap("linear_price")
        calc(amount)
        // Every line gets the same description; only side, account and amount differ.
        Driver.type("txt_item_description", "اجاره انبار")
        Driver.tap("btn_done")
    }

    @Test
    fun manualDocumentIsAddedEditedViewedPrintedAndDeleted() {
        startMain()
        Driver.tap("btn_new")
        Driver.tap("سند حسابداری")
        // Debit 5,000 against credit 5,000 balances, so saving is accepted.
        line(true, "سایر دارایی ها", "5000")
        line(false, "مالیات بر ارزش افزوده خرید", "5000")
        Driver.type("txt_description", "سند دستی")
        Driver.menu("action_done")
        settle()
        assertEquals("نمایش سند", text("toolbar_title"))
        assertEquals("5,000", value("دارایی ها : سایر دارایی ها", "tv_debit_price"))

        Driver.tap("btn_edit")
        // The extra credit of 1,000 unbalances the document until the debit line is raised below.
        line(false, "مالیات بر ارزش افزوده خرید", "1000")
        Driver.tap("بدهکار : 5,000 ریال")
        Driver.tap("linear_price")
        // The calculator adds 1,000 to the 5,000 shown: 5,000 + 1,000 = 6,000, matching both
        // credits.
        listOf("btn_plus", "btn_num1", "btn_num000", "btn_results", "btn_done").forEach { Driver.tap(it) }
        Driver.menu("action_done")
        settle()
        assertEquals("6,000", value("دارایی ها : سایر دارایی ها", "tv_debit_price"))
        assertEquals("3", text("tv_row@3"))
        // Three rows now: the debit and the two credits, all on document 2.
        assertEquals("3", local("SELECT count(*) FROM tbl_Transactions WHERE trans_DocId = 2"))

        Driver.menu("action_print")
        Driver.tap("btn_show")
        val html = shadowOf(Driver.top!!.findViewById<WebView>(R.id.web_print)).lastLoadDataWithBaseURL.data
        // The print HTML holds the 6,000 total in words, the document number and the description.
        assertTrue(html, "شش هزار ریال" in html && "شماره سند : 2" in html && "سند دستی" in html)

        Driver.tap("btn_delete")
        Driver.tap("حذف")
        settle()
        assertEquals("0", local("SELECT count(*) FROM tbl_Documents WHERE doc_Id = 2"))
        assertTrue(Driver.find("شماره سند : 2") == null)
    }

    @Test
    fun unbalancedAndSystemDocumentsAreRefused() {
        startMain()
        Driver.tap("btn_new")
        Driver.tap("سند حسابداری")
        line(true, "سایر دارایی ها", "5000")
        // 4,000 against 5,000 leaves a 1,000 gap, so saving is refused with the single toast
        // below.
        line(false, "مالیات بر ارزش افزوده خرید", "4000")
        Driver.type("txt_description", "سند دستی")
        Driver.toasts()
        Driver.menu("action_done")
        assertEquals(listOf("جمع بدهکار و جمع بستانکار برابر نیست"), Driver.toasts())
        Driver.back()
        // Leaves the unsaved document through the exit dialog.
        Driver.tap("خروج بدون ذخیره")

        with(OtherDevice(server, "9120000001")) {
            business()
            val list = """"list":[{"account_id":98,"price":5000},{"account_id":36,"price":-5000}]"""
            // The replace turns the credit into -4,000, so the sums differ by 1,000 and the post
            // reply marks the refusal.
            assertEquals("post", writeJson("add_document", """{"description":"x",${list.replace("-5000", "-4000")}}"""))
            // The edit and the delete of document 3 are refused too, even with the balanced list.
            assertEquals("post", writeJson("edit_document", """{"edit_id":3,"description":"x",$list}"""))
            assertEquals("post", write("delete_document", "id" to 3))
        }
        Driver.tap("tab_show")
        Driver.tap("btn_documents")
        settle()
        Driver.longTap("فاکتور فروش شماره 4 - حسن")
        // The long-tap offers no delete for the invoice's document, and its view below shows
        // neither edit nor delete.
        assertTrue(Driver.find("action_delete") == null)
        Driver.tap("فاکتور فروش شماره 4 - حسن")
        settle()
        assertTrue(Driver.find("btn_edit") == null && Driver.find("btn_delete") == null)
        // Five documents remain after the refused writes.
        assertEquals("5", local("SELECT count(*) FROM tbl_Documents"))
    }
}
