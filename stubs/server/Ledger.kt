// Stands in for the backend's write endpoints: what each TaskApiService call does to the user's ino.db.
// Each handler runs its statements through Tx.exec, which binds the values and keeps the statements for
// the task log.
package stubserver

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToLong

/** Receipts (tbl_Receives) and payments (tbl_Payments) share one shape; the party account is 94 or 110. */
class Mv(val p: String, val head: String, val sub: String, val link: String, val party: Long, val rec: Boolean)

object Ledger {
    val schema: List<String> by lazy {
        (Ledger::class.java.getResource("/ino.sql")?.readText() ?: File("stubs/server/ino.sql").readText())
            .lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("--") }.map { it.removeSuffix(";") }
    }

    private const val FIRST_USER_ACCOUNT = 114L
    private val SOURCE_ACC = mapOf(1L to 88L, 2L to 89L, 3L to 87L)   // source_Type -> account
    private val MOVE_ACC = mapOf(1L to 89L, 2L to 88L, 3L to 87L)     // transfer and collected types -> account
    private val INVOICE = mapOf(2L to "خرید", 3L to "برگشت از فروش", 4L to "فروش", 5L to "برگشت از خرید", 6L to "ضایعات")
    private val REC = Mv("receive", "tbl_Receives", "tbl_SubReceives", "sub_ReceiveId", 94, true)
    private val PAY = Mv("payment", "tbl_Payments", "tbl_SubPayments", "sub_PaymentId", 110, false)
    private val PREFS = setOf("StartStep", "FinancialCurrency", "FinancialWarehouseEvaluationMethod", "FinancialTax", "FinancialYearTitle",
        "InvoiceUpdateSalePrice", "InvoiceUpdatePurchasePrice", "InvoiceDoNotShowUnavailableProduct", "InvoiceAllowDoneUnavailableProduct",
        "InvoiceRepeatRow", "InvoiceDisableTax")
    private val BUSINESS = listOf("name" to "BusinessName", "national_id" to "BusinessNationalId", "economic_code" to "BusinessEconomicCode",
        "registration_number" to "BusinessRegistrationNumber", "area" to "BusinessArea", "city" to "BusinessCity",
        "postal_code" to "BusinessPostalCode", "address" to "BusinessAddress", "phone" to "BusinessPhone", "icon" to "BusinessIcon")
    private val CONTACT = listOf("name" to "contact_Alias", "national_id" to "contact_NationalID", "registration_number" to "contact_RegistrationNumber",
        "economic_code" to "contact_EconomicCode", "phone" to "contact_Phone", "area" to "contact_Area", "city" to "contact_City",
        "postal_code" to "contact_PostalCode", "address" to "contact_Address", "memo" to "contact_Description")
    private val TABLES = listOf("tbl_Transactions", "tbl_Documents", "tbl_Cart", "tbl_Carts", "tbl_Invoices", "tbl_SubPayments", "tbl_Payments",
        "tbl_SubReceives", "tbl_Receives", "tbl_Transfer", "tbl_ChequeStatus", "tbl_Shareholders", "tbl_Descriptions", "tbl_Contacts",
        "tbl_Groups", "tbl_Products", "tbl_Sources", "tbl_Accounts")

    val writes: Map<String, Tx.() -> Unit> = mapOf(
        // settings (3.10 - 3.13)
        "update_preference" to { if (f.s("name") !in PREFS) fail(); setPref(f.s("name"), f.s("value")) },
        "update_business_information" to { BUSINESS.forEach { (k, p) -> setPref(p, f.s(k)) } },
        "update_business_information_start" to {
            if (pref("StartStep") == "true") throw Refuse("start")
            BUSINESS.forEach { (k, p) -> setPref(p, f.s(k)) }
            exec("UPDATE tbl_Contacts SET contact_Alias=? WHERE contact_Id=1", f.s("owner"))
            setPref("StartStep", "2")
        },
        "update_warehouse_type" to {
            if (long("SELECT COUNT(*) FROM tbl_Invoices") > 0) fail("پس از ثبت فاکتور نوع انبارداری قابل تغییر نیست")
            setPref("FinancialWarehouseType", f.l("type"))
        },
        "update_start_year_date" to {
            val d = f.l("date")
            if (d >= pref("FinancialYearEndDate").toLong()) fail("تاریخ شروع باید پیش از پایان سال مالی باشد")
            setPref("FinancialYearStartDate", d)
            exec("UPDATE tbl_Documents SET doc_Time=? WHERE doc_First=1", d)
            exec("UPDATE tbl_Transactions SET trans_Time=? WHERE trans_DocId=?", d, first())
            exec("UPDATE tbl_Cart SET cart_Time=? WHERE cart_Type=1 AND cart_CartsId IS NULL", d)
        },
        "update_end_year_date" to {
            if (f.l("date") <= pref("FinancialYearStartDate").toLong()) fail("تاریخ پایان باید پس از شروع سال مالی باشد")
            setPref("FinancialYearEndDate", f.l("date"))
        },
        "update_business_logo" to {
            val (name, bytes) = files["image"] ?: fail()
            saves.add(File(dir, name) to bytes)
            setPref("BusinessLogo", name)
        },
        "delete_business_logo" to { setPref("BusinessLogo", "") },
        "update_invoice_print" to { print("Invoice") },
        "update_pre_invoice_print" to { print("PreInvoice") },
        "update_document_print" to { print("Document"); setPref("DocumentPaperType", f.l("paper_type")) },
        "clean_all_data" to {
            val f0 = first()
            when (f.l("type")) {
                1L -> {
                    val owner = str("SELECT contact_Alias FROM tbl_Contacts WHERE contact_Id=1")
                    TABLES.forEach { exec("DELETE FROM $it") }
                    exec("DELETE FROM tbl_Preferences WHERE preference_name<>'LastTaskId'")
                    schema.filter { it.startsWith("INSERT") }.forEach { exec(it) }
                    defaults(owner)
                }
                2L -> {
                    listOf("tbl_Invoices", "tbl_Payments", "tbl_Receives", "tbl_Transfer").forEach { exec("DELETE FROM $it") }
                    exec("DELETE FROM tbl_Cart WHERE cart_CartsId IS NULL AND cart_Type<>1")
                    exec("DELETE FROM tbl_SubPayments WHERE sub_ChequeFirstType=0")
                    exec("DELETE FROM tbl_SubReceives WHERE sub_ChequeFirstType=0")
                    exec("UPDATE tbl_SubPayments SET sub_ChequeStatus=1")
                    exec("UPDATE tbl_SubReceives SET sub_ChequeStatus=sub_ChequeFirstType")
                    exec("DELETE FROM tbl_ChequeStatus WHERE status_DocId<>?", f0)
                    exec("DELETE FROM tbl_Transactions WHERE trans_DocId<>?", f0)
                    exec("DELETE FROM tbl_Documents WHERE doc_First=0")
                }
                else -> fail()
            }
        },

        // master data
        "add_account" to {
            val parent = f.l("parent_id")
            adopt(parent)
            insert("tbl_Accounts", listOf("account_Id" to next("tbl_Accounts", "account_Id"), "account_Name" to f.s("name"),
                "account_ParentId" to parent, "account_DetailType" to f.l("detail_type"), "account_Selection" to 1))
        },
        "edit_account" to {
            val id = f.l("edit_id")
            val a = row("SELECT account_DetailType, account_ParentId FROM tbl_Accounts WHERE account_Id=?", id) ?: fail()
            if (id < FIRST_USER_ACCOUNT || f.l("parent_id") >= id) fail("این حساب قابل ویرایش نیست")
            if (a.l(0) != f.l("detail_type") && posted(id)) throw Refuse("change", "نوع تفصیلی حساب دارای گردش قابل تغییر نیست")
            if (a.l(1) != f.l("parent_id")) adopt(f.l("parent_id"))
            update("tbl_Accounts", "account_Id", id, listOf("account_Name" to f.s("name"), "account_ParentId" to f.l("parent_id"), "account_DetailType" to f.l("detail_type")))
            if (a.l(1) != f.l("parent_id")) orphan(a.l(1))
        },
        "delete_account" to {
            val id = f.l("id")
            val parent = row("SELECT account_ParentId FROM tbl_Accounts WHERE account_Id=?", id)?.l(0) ?: fail()
            if (id < FIRST_USER_ACCOUNT || posted(id) || long("SELECT COUNT(*) FROM tbl_Accounts WHERE account_ParentId=?", id) > 0)
                fail("حساب دارای گردش یا زیرحساب است و حذف نمی شود")
            exec("DELETE FROM tbl_Accounts WHERE account_Id=?", id)
            orphan(parent)
        },
        "add_contact" to { contact() },
        "edit_contact" to { contact() },
        "delete_contact" to {
            val id = f.l("id")
            if (long("SELECT (SELECT COUNT(*) FROM tbl_Transactions JOIN tbl_Accounts ON account_Id=trans_AccountId WHERE account_DetailType IN (2,8) AND trans_DetailId=?)" +
                    "+(SELECT COUNT(*) FROM tbl_Invoices WHERE invoice_ContactId=?)+(SELECT COUNT(*) FROM tbl_SubReceives WHERE sub_ChequeContactId=?)" +
                    "+(SELECT COUNT(*) FROM tbl_Shareholders WHERE share_ContactId=?)", id, id, id, id) > 0) fail("این شخص در اسناد استفاده شده است")
            exec("DELETE FROM tbl_Contacts WHERE contact_Id=?", id)
        },
        "show_contact" to flag("contact", "Hide", 0),
        "hide_contact" to flag("contact", "Hide", 1),
        "pin_contact" to flag("contact", "Pin", 1),
        "unpin_contact" to flag("contact", "Pin", 0),
        "show_product" to flag("product", "Hide", 0),
        "hide_product" to flag("product", "Hide", 1),
        "pin_product" to flag("product", "Pin", 1),
        "unpin_product" to flag("product", "Pin", 0),
        "add_group" to {
            if (long("SELECT COUNT(*) FROM tbl_Groups WHERE group_Name=? AND group_Type=?", f.s("name"), f.l("type")) > 0) throw Refuse("repeat")
            insert("tbl_Groups", listOf("group_Id" to next("tbl_Groups", "group_Id"), "group_Name" to f.s("name"), "group_Type" to f.l("type")))
        },
        "edit_group" to {
            val id = f.l("edit_id")
            val type = row("SELECT group_Type FROM tbl_Groups WHERE group_Id=?", id)?.l(0) ?: fail()
            if (long("SELECT COUNT(*) FROM tbl_Groups WHERE group_Name=? AND group_Type=? AND group_Id<>?", f.s("name"), type, id) > 0) throw Refuse("repeat")
            exec("UPDATE tbl_Groups SET group_Name=? WHERE group_Id=?", f.s("name"), id)
        },
        "delete_group" to {
            val id = f.l("id")
            val type = row("SELECT group_Type FROM tbl_Groups WHERE group_Id=?", id)?.l(0) ?: fail()
            if (type == 1L) exec("UPDATE tbl_Products SET product_GroupId=0 WHERE product_GroupId=?", id)
            else exec("UPDATE tbl_Contacts SET contact_GroupId=0 WHERE contact_GroupId=?", id)
            exec("DELETE FROM tbl_Groups WHERE group_Id=?", id)
        },
        "add_product" to { product() },
        "edit_product" to { product() },
        "delete_product" to {
            val id = f.l("id")
            if (long("SELECT COUNT(*) FROM tbl_Cart WHERE cart_ProductId=? AND cart_CartsId IS NULL", id) > 0 ||
                long("SELECT COUNT(*) FROM tbl_Transactions JOIN tbl_Accounts ON account_Id=trans_AccountId WHERE account_DetailType IN (6,7) AND trans_DetailId=?", id) > 0)
                fail("این آیتم در اسناد استفاده شده است")
            exec("DELETE FROM tbl_Products WHERE product_Id=?", id)
        },
        "add_source" to { source() },
        "edit_source" to { source() },
        "delete_source" to {
            val id = f.l("id")
            if (long("SELECT (SELECT COUNT(*) FROM tbl_Transactions WHERE trans_AccountId IN (87,88,89) AND trans_DetailId=?)" +
                    "+(SELECT COUNT(*) FROM tbl_SubPayments WHERE sub_Type=4 AND sub_ChequeBankId=?)" +
                    "+(SELECT COUNT(*) FROM tbl_ChequeStatus WHERE status_BankCollected=?)", id, id, id) > 0)
                fail("این منبع دارای گردش است و حذف نمی شود")
            exec("DELETE FROM tbl_Sources WHERE source_Id=?", id)
        },
        "set_shareholder" to {
            val list = f.list("list")
            if (list.sumOf { it.l("percent") } != 100L || list.any { long("SELECT COUNT(*) FROM tbl_Contacts WHERE contact_Id=?", it.l("contact_id")) == 0L })
                fail("جمع درصد سهامداران باید 100 باشد")
            val f0 = first()
            val kept = listOf(51L, 54L).associateWith {
                long("SELECT COALESCE(SUM(trans_Credit-trans_Debit),0) FROM tbl_Transactions WHERE trans_DocId=? AND trans_AccountId=?", f0, it)
            }
            exec("DELETE FROM tbl_Shareholders")
            list.forEachIndexed { i, s -> insert("tbl_Shareholders", listOf("share_Id" to i + 1, "share_ContactId" to s.l("contact_id"), "share_Percent" to s.l("percent"))) }
            kept.forEach { (acc, net) -> capital(acc, net) }
            rebalance()
        },

        // opening balances
        "set_first_source" to {
            val s = row("SELECT source_Type, source_Name FROM tbl_Sources WHERE source_Id=?", f.l("id")) ?: fail()
            setFirst(SOURCE_ACC[s.l(0)] ?: fail(), f.l("id"), f.l("price"), "موجودی اولیه " + s.s(1))
        },
        "set_first_contact_debit" to { setFirst(94, f.l("id"), f.l("price"), "مانده اولیه " + alias(f.l("id"))) },
        "set_first_contact_credit" to { setFirst(110, f.l("id"), -f.l("price"), "مانده اولیه " + alias(f.l("id"))) },
        "set_first_product_inventory" to {
            val p = f.l("id")
            val name = row("SELECT product_Name FROM tbl_Products WHERE product_Id=?", p)?.s(0) ?: fail()
            exec("DELETE FROM tbl_Cart WHERE cart_Type=1 AND cart_ProductId=? AND cart_CartsId IS NULL", p)
            insert("tbl_Cart", listOf("cart_ProductId" to p, "cart_CartsId" to null, "cart_InvoiceId" to null, "cart_ContactId" to null,
                "cart_TransactionId" to null, "cart_Description" to name, "cart_Amount" to f.d("amount"), "cart_UnitPrice" to f.l("price"),
                "cart_DiscountPrice" to 0, "cart_TaxPrice" to 0, "cart_TotalPrice" to f.l("total"), "cart_Type" to 1, "cart_Time" to start()))
            setFirst(35, p, f.l("total"), "موجودی اولیه $name")
        },
        "delete_first_product_inventory" to {
            exec("DELETE FROM tbl_Cart WHERE cart_Type=1 AND cart_ProductId=? AND cart_CartsId IS NULL", f.l("id"))
            setFirst(35, f.l("id"), 0, "")
        },
        "set_first_rec_cheque" to { firstRecCheque(false) },
        "set_first_collect_cheque" to { firstRecCheque(true) },
        "set_first_pay_cheque" to {
            val id = next("tbl_SubPayments", "sub_Id")
            val tid = line(first(), 111, f.l("bank_id"), 0, f.l("price"), "چک پرداختی شماره " + f.s("cheque_no"), start())
            insert("tbl_SubPayments", listOf("sub_Id" to id, "sub_PaymentId" to null, "sub_InvoiceId" to null, "sub_Type" to 4, "sub_SourceId" to 0,
                "sub_Price" to f.l("price"), "sub_Reference" to "", "sub_WagePrice" to 0, "sub_ChequeNo" to f.s("cheque_no"), "sub_ChequePayTo" to f.s("pay_to"),
                "sub_ChequeTime" to f.l("cheque_date"), "sub_ChequeBankId" to f.l("bank_id"), "sub_ChequeStatus" to 1, "sub_ChequeFirstType" to 1,
                "sub_SpendChequeId" to 0, "sub_TransId" to tid))
            rebalance()
        },
        "delete_first_rec_cheque" to { deleteFirstCheque("tbl_SubReceives", 1) },
        "delete_first_pay_cheque" to { deleteFirstCheque("tbl_SubPayments", 2) },
        "set_first_account" to {
            val f0 = first()
            if (f.l("edit_id") > 0) exec("UPDATE tbl_Transactions SET trans_AccountId=?, trans_Debit=?, trans_Credit=? WHERE trans_Id=? AND trans_DocId=?",
                f.l("id"), f.l("debit_price"), f.l("credit_price"), f.l("edit_id"), f0)
            else line(f0, f.l("id"), 0, f.l("debit_price"), f.l("credit_price"),
                "موجودی اولیه " + str("SELECT account_Name FROM tbl_Accounts WHERE account_Id=?", f.l("id")), start())
            rebalance()
        },
        "delete_first_account" to {
            exec("DELETE FROM tbl_Transactions WHERE trans_Id=? AND trans_DocId=?", f.l("id"), first())
            rebalance()
        },
        "set_first_capital_account" to {
            if (f.l("id") != 51L && f.l("id") != 54L) fail()
            capital(f.l("id"), f.l("credit_price") - f.l("debit_price"))
            rebalance()
        },

        // invoices
        "add_invoice" to { invoice(false) },
        "edit_invoice" to { invoice(true) },
        "delete_invoice" to {
            val id = f.l("id")
            val doc = row("SELECT invoice_DocId FROM tbl_Invoices WHERE invoice_Id=?", id)?.l(0) ?: fail()
            if (long("SELECT (SELECT COUNT(*) FROM tbl_SubReceives WHERE sub_InvoiceId=?)+(SELECT COUNT(*) FROM tbl_SubPayments WHERE sub_InvoiceId=?)", id, id) > 0)
                fail("برای این فاکتور دریافت یا پرداخت ثبت شده است")
            val goods = rows("SELECT DISTINCT cart_ProductId FROM tbl_Cart WHERE cart_InvoiceId=? AND cart_CartsId IS NULL", id).map { it.l(0) }
            exec("DELETE FROM tbl_Cart WHERE cart_InvoiceId=? AND cart_CartsId IS NULL", id)
            checkStock(goods)
            dropDoc(doc)
            exec("DELETE FROM tbl_Invoices WHERE invoice_Id=?", id)
        },
        "change_invoice_checkout" to { exec("UPDATE tbl_Invoices SET invoice_Checkout=1-invoice_Checkout WHERE invoice_Id=?", f.l("id")) },

        // receipts, payments and transfers
        "add_receive" to { movement(REC, false) },
        "edit_receive" to { movement(REC, true) },
        "delete_receive" to { deleteMovement(REC) },
        "add_payment" to { movement(PAY, false) },
        "edit_payment" to { movement(PAY, true) },
        "delete_payment" to { deleteMovement(PAY) },
        "add_transfer" to { transfer(false) },
        "edit_transfer" to { transfer(true) },
        "delete_transfer" to {
            val doc = row("SELECT transfer_DocId FROM tbl_Transfer WHERE transfer_Id=?", f.l("id"))?.l(0) ?: fail()
            dropDoc(doc)
            exec("DELETE FROM tbl_Transfer WHERE transfer_Id=?", f.l("id"))
        },

        // cheques: received cheques are tbl_SubReceives (status type 1), issued ones tbl_SubPayments (type 2)
        "collect_receive_cheque" to {
            val c = cheque(1, setOf(1))
            chequeMove(1, 2, f.l("source_id"), f.l("collect_date"), "واگذاری", f.s("reference"), "") { doc, d ->
                line(doc, 97, c.l(1), c.l(2), 0, d, f.l("collect_date")); line(doc, 96, c.l(1), 0, c.l(2), d, f.l("collect_date"))
            }
        },
        "pass_receive_cheque" to {
            val c = cheque(1, setOf(1))
            val acc = MOVE_ACC[f.l("collected_type")] ?: fail()
            val t = f.l("pass_date")
            chequeMove(1, 3, f.l("source_id"), t, "وصول", "", "") { doc, d ->
                line(doc, acc, f.l("source_id"), c.l(2), 0, d, t); line(doc, 96, c.l(1), 0, c.l(2), d, t)
                fee(doc, acc, f.l("source_id"), f.l("wage_price"), t)
            }
        },
        "pass_collected_receive_cheque" to {
            val c = cheque(1, setOf(2))
            val bank = long("SELECT status_BankCollected FROM tbl_ChequeStatus WHERE status_ChequeId=? AND status_ChequeType=1 AND status_State=2 ORDER BY status_Id DESC", c.l(0))
            val t = f.l("pass_date")
            chequeMove(1, 3, bank, t, "وصول", "", "") { doc, d ->
                line(doc, 89, bank, c.l(2), 0, d, t); line(doc, 97, c.l(1), 0, c.l(2), d, t)
                fee(doc, 89, bank, f.l("wage_price"), t)
            }
        },
        "back_receive_cheque" to {
            val c = cheque(1, setOf(1))
            val t = f.l("back_date")
            chequeMove(1, 5, 0, t, "عودت", "", f.s("description")) { doc, d ->
                line(doc, 94, c.l(1), c.l(2), 0, d, t); line(doc, 96, c.l(1), 0, c.l(2), d, t)
            }
        },
        "normal_receive_cheque" to { chequeNormal(1, cheque(1, setOf(2, 3, 5))) },
        "pass_payment_cheque" to {
            val c = cheque(2, setOf(1))
            val t = f.l("pass_date")
            chequeMove(2, 2, c.l(1), t, "پاس شدن", "", "") { doc, d ->
                line(doc, 111, c.l(1), c.l(2), 0, d, t); line(doc, 89, c.l(1), 0, c.l(2), d, t)
            }
        },
        "normal_payment_cheque" to { chequeNormal(2, cheque(2, setOf(2))) },

        // manual documents
        "add_document" to { document(false) },
        "edit_document" to { document(true) },
        "delete_document" to {
            if (long("SELECT COUNT(*) FROM tbl_Documents WHERE doc_Id=? AND doc_Type=2 AND doc_First=0", f.l("id")) == 0L) fail("این سند قابل حذف نیست")
            dropDoc(f.l("id"))
        }
    )

    // ---- shared helpers ----

    private fun fail(message: String = ""): Nothing = throw Refuse("post", message)

    private fun Tx.pref(name: String) = str("SELECT preference_value FROM tbl_Preferences WHERE preference_name=?", name)
    private fun Tx.setPref(name: String, value: Any) = exec("UPDATE tbl_Preferences SET preference_value=? WHERE preference_name=?", value.toString(), name)
    private fun Tx.first() = long("SELECT doc_Id FROM tbl_Documents WHERE doc_First=1")
    private fun Tx.start() = pref("FinancialYearStartDate").toLong()
    private fun Tx.next(table: String, col: String) = long("SELECT COALESCE(MAX($col),0)+1 FROM $table")
    private fun Tx.alias(id: Long) = str("SELECT contact_Alias FROM tbl_Contacts WHERE contact_Id=?", id)
    private fun Tx.posted(acc: Long) = long("SELECT COUNT(*) FROM tbl_Transactions WHERE trans_AccountId=?", acc) > 0

    private fun Tx.insert(table: String, cols: List<Pair<String, Any?>>) =
        exec("INSERT INTO $table(${cols.joinToString(",") { it.first }}) VALUES(${cols.joinToString(",") { "?" }})", *cols.map { it.second }.toTypedArray())

    private fun Tx.update(table: String, idCol: String, id: Long, cols: List<Pair<String, Any?>>) =
        exec("UPDATE $table SET ${cols.joinToString(", ") { it.first + "=?" }} WHERE $idCol=?", *(cols.map { it.second } + id).toTypedArray())

    /** Inserts with a new id when editId is 0, else updates that row. */
    private fun Tx.save(table: String, idCol: String, editId: Long, cols: List<Pair<String, Any?>>) =
        if (editId > 0) update(table, idCol, editId, cols) else insert(table, listOf(idCol to next(table, idCol)) + cols)

    /** A ledger line; the net of debit and credit decides its side. Returns the new trans_Id, or 0 when the net is 0. */
    private fun Tx.line(doc: Long, acc: Long, detail: Long, debit: Long, credit: Long, desc: String, time: Long): Long {
        val net = debit - credit
        if (net == 0L) return 0
        val id = next("tbl_Transactions", "trans_Id")
        insert("tbl_Transactions", listOf("trans_Id" to id, "trans_DocId" to doc, "trans_AccountId" to acc, "trans_DetailId" to detail,
            "trans_Debit" to maxOf(net, 0L), "trans_Credit" to maxOf(-net, 0L), "trans_Description" to desc, "trans_Time" to time))
        return id
    }

    private fun Tx.fee(doc: Long, acc: Long, detail: Long, wage: Long, time: Long) {
        line(doc, 71, 0, wage, 0, "کارمزد خدمات بانکی", time)
        line(doc, acc, detail, 0, wage, "کارمزد خدمات بانکی", time)
    }

    private fun Tx.newDoc(time: Long, desc: String, type: Int = 1): Long {
        val id = next("tbl_Documents", "doc_Id")
        insert("tbl_Documents", listOf("doc_Id" to id, "doc_Time" to time, "doc_Description" to desc, "doc_Type" to type, "doc_First" to 0))
        return id
    }

    private fun Tx.dropDoc(doc: Long) {
        exec("DELETE FROM tbl_Transactions WHERE trans_DocId=?", doc)
        exec("DELETE FROM tbl_Documents WHERE doc_Id=?", doc)
    }

    /** The fresh business: current fiscal year (Jalali, local midnights) and the owner's name on contact 1. */
    fun Tx.defaults(owner: String) {
        val zone = ZoneId.systemDefault()
        val today = Instant.now().atZone(zone).toLocalDate()
        var year = today.year - 621
        if (today < nowruz(year)) year--
        val start = nowruz(year).atStartOfDay(zone).toInstant().toEpochMilli()
        setPref("FinancialYearStartDate", start)
        setPref("FinancialYearEndDate", nowruz(year + 1).minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli())
        setPref("FinancialYearTitle", "سال مالی $year")
        exec("UPDATE tbl_Documents SET doc_Time=? WHERE doc_First=1", start)
        exec("UPDATE tbl_Contacts SET contact_Alias=? WHERE contact_Id=1", owner)
    }

    /** Gregorian date of 1 Farvardin of Jalali year jy (Borkowski's leap-year breaks). */
    private fun nowruz(jy: Int): LocalDate {
        val breaks = intArrayOf(-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178)
        val gy = jy + 621
        var leapJ = -14
        var jp = breaks[0]
        var jump = 0
        for (i in 1 until breaks.size) {
            jump = breaks[i] - jp
            if (jy < breaks[i]) break
            leapJ += jump / 33 * 8 + jump % 33 / 4
            jp = breaks[i]
        }
        val n = jy - jp
        leapJ += n / 33 * 8 + (n % 33 + 3) / 4
        if (jump % 33 == 4 && jump - n == 4) leapJ++
        val leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150
        return LocalDate.of(gy, 3, 20 + leapJ - leapG)
    }

    private fun Tx.print(prefix: String) {
        setPref(prefix + "Title", f.s("title"))
        setPref(prefix + "SignLocation", f.s("sign_location"))
        for (i in 1..5) setPref("${prefix}Sign$i", f.s("sign$i"))
        setPref(prefix + "Subtitle", f.s("subtitle"))
    }

    private fun flag(p: String, col: String, value: Int): Tx.() -> Unit =
        { exec("UPDATE tbl_${p.replaceFirstChar { it.uppercase() }}s SET ${p}_$col=? WHERE ${p}_Id=?", value, f.l("id")) }

    /** A new child account makes its parent a heading: the parent must exist and carry no postings. */
    private fun Tx.adopt(parent: Long) {
        val p = row("SELECT account_Selection FROM tbl_Accounts WHERE account_Id=?", parent) ?: fail("حساب والد یافت نشد")
        if (posted(parent)) fail("حساب والد دارای گردش است")
        if (p.l(0) == 1L) exec("UPDATE tbl_Accounts SET account_Selection=0 WHERE account_Id=?", parent)
    }

    /** A non-root parent left without children becomes postable again. */
    private fun Tx.orphan(parent: Long) {
        if (parent > 8 && long("SELECT COUNT(*) FROM tbl_Accounts WHERE account_ParentId=?", parent) == 0L)
            exec("UPDATE tbl_Accounts SET account_Selection=1 WHERE account_Id=?", parent)
    }

    private fun Tx.contact() {
        val id = f.l("edit_id")
        if (long("SELECT COUNT(*) FROM tbl_Contacts WHERE contact_Alias=? AND contact_Id<>?", f.s("name"), id) > 0) throw Refuse("repeat")
        save("tbl_Contacts", "contact_Id", id, CONTACT.map { (k, c) -> c to f.s(k) } + ("contact_GroupId" to f.l("group_id")))
    }

    private fun Tx.product() {
        val id = f.l("edit_id")
        if (long("SELECT COUNT(*) FROM tbl_Products WHERE product_Name=? AND product_Id<>?", f.s("name"), id) > 0) throw Refuse("repeat_name")
        if (f.s("barcode").isNotEmpty() && long("SELECT COUNT(*) FROM tbl_Products WHERE product_Barcode=? AND product_Id<>?", f.s("barcode"), id) > 0)
            throw Refuse("repeat_barcode")
        val image = files["image"]
        if (image != null) saves.add(File(dir, image.first) to image.second)
        save("tbl_Products", "product_Id", id, listOf("product_Name" to f.s("name"), "product_Barcode" to f.s("barcode"),
            "product_PurchasePrice" to f.l("purchase_price"), "product_SalesPrice" to f.l("sales_price"), "product_GroupId" to f.l("group_id"),
            "product_MainUnit" to f.s("unit"), "product_Type" to f.l("type")) +
            (if (image != null) listOf("product_Image" to image.first) else emptyList()))
    }

    private fun Tx.source() {
        val id = f.l("edit_id")
        if (id > 0 && long("SELECT source_Type FROM tbl_Sources WHERE source_Id=?", id) != f.l("type") &&
            long("SELECT COUNT(*) FROM tbl_Transactions WHERE trans_AccountId IN (87,88,89) AND trans_DetailId=?", id) > 0)
            fail("نوع منبع دارای گردش قابل تغییر نیست")
        save("tbl_Sources", "source_Id", id, listOf("source_Name" to f.s("name"), "source_Image" to f.s("image"), "source_Type" to f.l("type"),
            "source_Branch" to f.s("branch"), "source_AccountNo" to f.s("account_no"), "source_CardNo" to f.s("card_no")))
    }

    // ---- opening document (doc_First = 1); account 49 (capital) is its balancing figure ----

    /** Splits n over the shareholders by percent: shares of n rounded down to tens, the rest one unit at a time. */
    private fun Tx.split(n: Long): List<Pair<Long, Long>> {
        val sh = rows("SELECT share_ContactId, share_Percent FROM tbl_Shareholders ORDER BY share_Percent DESC, share_Id")
        if (sh.isEmpty()) return emptyList()
        val a = abs(n)
        val share = LongArray(sh.size) { (a - a % 10) * sh[it].l(1) / 100 }
        var i = 0
        while (share.sum() < a) share[i++ % share.size]++
        return sh.indices.map { sh[it].l(0) to if (n < 0) -share[it] else share[it] }
    }

    private fun Tx.rebalance() {
        val f0 = first()
        val x = long("SELECT COALESCE(SUM(trans_Debit-trans_Credit),0) FROM tbl_Transactions WHERE trans_DocId=? AND trans_AccountId<>49", f0)
        exec("DELETE FROM tbl_Transactions WHERE trans_DocId=? AND trans_AccountId=49", f0)
        for ((contact, v) in split(x)) line(f0, 49, contact, 0, v, "سرمایه اولیه", start())
    }

    /** Opening line on acc/detail replaced by amount (positive debit, negative credit), then rebalanced. */
    private fun Tx.setFirst(acc: Long, detail: Long, amount: Long, desc: String) {
        val f0 = first()
        exec("DELETE FROM tbl_Transactions WHERE trans_DocId=? AND trans_AccountId=? AND trans_DetailId=?", f0, acc, detail)
        line(f0, acc, detail, amount, 0, desc, start())
        rebalance()
    }

    /** Opening lines of 51 or 54 replaced by net credit split per shareholder. */
    private fun Tx.capital(acc: Long, net: Long) {
        val f0 = first()
        exec("DELETE FROM tbl_Transactions WHERE trans_DocId=? AND trans_AccountId=?", f0, acc)
        val name = str("SELECT account_Name FROM tbl_Accounts WHERE account_Id=?", acc)
        for ((contact, v) in split(net)) line(f0, acc, contact, 0, v, name, start())
    }

    private fun Tx.firstRecCheque(collect: Boolean) {
        val id = next("tbl_SubReceives", "sub_Id")
        val f0 = first()
        val tid = line(f0, if (collect) 97 else 96, f.l("contact_id"), f.l("price"), 0, "چک دریافتی شماره " + f.s("cheque_no"), start())
        insert("tbl_SubReceives", listOf("sub_Id" to id, "sub_ReceiveId" to null, "sub_InvoiceId" to null, "sub_Type" to 4, "sub_SourceId" to 0,
            "sub_Price" to f.l("price"), "sub_Reference" to "", "sub_WagePrice" to 0, "sub_ChequeContactId" to f.l("contact_id"),
            "sub_ChequeNo" to f.s("cheque_no"), "sub_ChequeBank" to f.s("bank"), "sub_ChequeBankImage" to f.s("bank_img"),
            "sub_ChequeBranch" to f.s("branch"), "sub_ChequeTime" to f.l("cheque_date"), "sub_ChequeStatus" to (if (collect) 2 else 1),
            "sub_ChequeFirstType" to (if (collect) 2 else 1), "sub_TransId" to tid))
        if (collect) status(id, 1, 2, f.l("bank_id"), f.l("collect_date"), f0, "", "")
        rebalance()
    }

    /** An opening cheque can be deleted only while it is still in its first status (1, or 2 for one opened in collection). */
    private fun Tx.deleteFirstCheque(table: String, type: Int) {
        val c = row("SELECT sub_ChequeFirstType, sub_ChequeStatus, sub_TransId FROM $table WHERE sub_Id=?", f.l("id")) ?: fail()
        if (c.l(0) == 0L || c.l(1) != c.l(0)) fail("وضعیت این چک تغییر کرده است و حذف نمی شود")
        exec("DELETE FROM tbl_Transactions WHERE trans_Id=? AND trans_DocId=?", c.l(2), first())
        exec("DELETE FROM tbl_ChequeStatus WHERE status_ChequeId=? AND status_ChequeType=?", f.l("id"), type)
        exec("DELETE FROM $table WHERE sub_Id=?", f.l("id"))
        rebalance()
    }

    // ---- cheque status ----

    private fun Tx.status(cheque: Long, type: Int, state: Int, bank: Long, time: Long, doc: Long, ref: String, desc: String) =
        insert("tbl_ChequeStatus", listOf("status_Id" to next("tbl_ChequeStatus", "status_Id"), "status_ChequeId" to cheque, "status_ChequeType" to type,
            "status_State" to state, "status_BankCollected" to bank, "status_Time" to time, "status_DocId" to doc, "status_Reference" to ref, "status_Description" to desc))

    /** [sub_Id, contact (received) or bank (issued), price, number, first type] of the cheque in f, if its status is allowed. */
    private fun Tx.cheque(type: Int, from: Set<Long>): Array<Any?> {
        val c = row("SELECT sub_Id, ${if (type == 1) "sub_ChequeContactId" else "sub_ChequeBankId"}, sub_Price, sub_ChequeNo, sub_ChequeFirstType, sub_ChequeStatus " +
            "FROM ${if (type == 1) "tbl_SubReceives" else "tbl_SubPayments"} WHERE sub_Id=? AND sub_Type=4", f.l("cheque_id"))
        if (c == null || c.l(5) !in from) fail("وضعیت چک اجازه این عملیات را نمی دهد")
        return c
    }

    private fun Tx.chequeMove(type: Int, state: Int, bank: Long, time: Long, what: String, ref: String, note: String, post: (Long, String) -> Unit) {
        val id = f.l("cheque_id")
        val table = if (type == 1) "tbl_SubReceives" else "tbl_SubPayments"
        val desc = "$what چک شماره " + str("SELECT sub_ChequeNo FROM $table WHERE sub_Id=?", id)
        val doc = newDoc(time, desc)
        post(doc, desc)
        exec("UPDATE $table SET sub_ChequeStatus=? WHERE sub_Id=?", state, id)
        status(id, type, state, bank, time, doc, ref, note)
    }

    /** Back to the first status: the status rows after it go, with their documents. */
    private fun Tx.chequeNormal(type: Int, c: Array<Any?>) {
        val f0 = first()
        for (s in rows("SELECT status_Id, status_DocId FROM tbl_ChequeStatus WHERE status_ChequeId=? AND status_ChequeType=? AND status_DocId<>?", c.l(0), type, f0)) {
            dropDoc(s.l(1))
            exec("DELETE FROM tbl_ChequeStatus WHERE status_Id=?", s.l(0))
        }
        exec("UPDATE ${if (type == 1) "tbl_SubReceives" else "tbl_SubPayments"} SET sub_ChequeStatus=? WHERE sub_Id=?", if (c.l(4) == 2L) 2 else 1, c.l(0))
    }

    // ---- invoices ----

    /** Value of a product's stock from tbl_Cart, by the valuation preference (1 FIFO, 2 LIFO, 3 average). */
    private fun Tx.stockValue(p: Long): Long {
        val ins = rows("SELECT cart_Amount, cart_Amount*cart_UnitPrice-cart_DiscountPrice FROM tbl_Cart " +
            "WHERE cart_ProductId=? AND cart_CartsId IS NULL AND cart_Type IN (1,2,3) ORDER BY cart_Time, cart_Id", p)
        val out = row("SELECT COALESCE(SUM(cart_Amount),0) FROM tbl_Cart WHERE cart_ProductId=? AND cart_CartsId IS NULL AND cart_Type IN (4,5,6)", p)!!.d(0)
        var left = ins.sumOf { it.d(0) } - out
        if (left <= 0) return 0
        val method = pref("FinancialWarehouseEvaluationMethod")
        if (method == "3") return (left * ins.sumOf { it.d(1) } / ins.sumOf { it.d(0) }).roundToLong()
        var value = 0.0
        for (r in if (method == "1") ins.reversed() else ins) {
            val q = min(left, r.d(0))
            if (q <= 0 || r.d(0) <= 0) break
            value += q * r.d(1) / r.d(0)
            left -= q
        }
        return value.roundToLong()
    }

    private fun Tx.checkStock(products: Collection<Long>) {
        for (p in products) if (row("SELECT COALESCE(SUM(CASE WHEN cart_Type IN (1,2,3) THEN cart_Amount ELSE -cart_Amount END),0) " +
                "FROM tbl_Cart WHERE cart_ProductId=? AND cart_CartsId IS NULL", p)!!.d(0) < 0)
            fail("موجودی کالا کافی نیست: " + str("SELECT product_Name FROM tbl_Products WHERE product_Id=?", p))
    }

    private fun Tx.invoice(edit: Boolean) {
        val old = if (edit) row("SELECT invoice_Type, invoice_DocId FROM tbl_Invoices WHERE invoice_Id=?", f.l("edit_id")) ?: fail() else null
        val id = if (edit) f.l("edit_id") else next("tbl_Invoices", "invoice_Id")
        val type = old?.l(0) ?: f.l("invoice_type")
        val lines = f.list("list")
        if (type !in INVOICE || lines.isEmpty()) fail()
        val contact = if (type == 6L) 0L else f.l("contact_id")
        val date = f.l("date")
        val desc = "فاکتور ${INVOICE[type]} شماره ${f.l("number")}" + if (contact > 0) " - " + alias(contact) else ""
        val doc = if (old != null) {
            exec("DELETE FROM tbl_Cart WHERE cart_InvoiceId=? AND cart_CartsId IS NULL", id)
            exec("DELETE FROM tbl_Transactions WHERE trans_DocId=?", old.l(1))
            update("tbl_Documents", "doc_Id", old.l(1), listOf("doc_Time" to date, "doc_Description" to desc))
            old.l(1)
        } else newDoc(date, desc)
        val goods = lines.map { it.l("product_id") }.filter { long("SELECT product_Type FROM tbl_Products WHERE product_Id=?", it) == 1L }.toSet()
        val before = goods.associateWith { stockValue(it) }
        for (l in lines) insert("tbl_Cart", listOf("cart_InvoiceId" to id, "cart_CartsId" to null, "cart_ContactId" to (if (type == 6L) null else contact),
            "cart_ProductId" to l.l("product_id"), "cart_TransactionId" to null, "cart_Description" to l.s("name"), "cart_Amount" to l.d("amount"),
            "cart_UnitPrice" to l.l("unit_price"), "cart_DiscountPrice" to l.l("discount"), "cart_TaxPrice" to l.l("tax"),
            "cart_TotalPrice" to l.l("total_price"), "cart_Type" to type, "cart_Time" to date))
        if (type >= 4 && pref("InvoiceAllowDoneUnavailableProduct") == "0") checkStock(goods)
        // cost = value leaving stock: positive for sales, purchase returns and waste, negative for stock coming in
        val cost = goods.associateWith { before.getValue(it) - stockValue(it) }
        val perpetual = pref("FinancialWarehouseType") != "2"
        var total = 0L
        var tax = 0L
        var net = 0L
        for (l in lines) {
            val p = l.l("product_id")
            val n = l.l("total_price") - l.l("tax")
            total += l.l("total_price"); tax += l.l("tax"); net += n
            when (type) {
                4L -> line(doc, if (p in goods) 55 else 56, p, 0, n, desc, date)
                3L -> line(doc, 57, p, n, 0, desc, date)
                2L -> line(doc, if (p !in goods) 70 else if (perpetual) 35 else 41, p, n, 0, desc, date)
                5L -> line(doc, if (p !in goods) 70 else if (perpetual) 35 else 42, p, 0, n, desc, date)
            }
        }
        for ((p, c) in cost) when {
            type == 6L -> { line(doc, 72, p, c, 0, desc, date); line(doc, if (perpetual) 35 else 85, p, 0, c, desc, date) }
            perpetual && (type == 4L || type == 3L) -> { line(doc, 40, p, c, 0, desc, date); line(doc, 35, p, 0, c, desc, date) }
        }
        val tr = f.l("transportation")
        when (type) {
            4L -> { line(doc, 94, contact, total + tr, 0, desc, date); line(doc, 112, 0, 0, tax, desc, date); line(doc, 60, 0, 0, tr, desc, date) }
            3L -> { line(doc, 94, contact, 0, total + tr, desc, date); line(doc, 112, 0, tax, 0, desc, date); line(doc, 60, 0, tr, 0, desc, date) }
            2L -> { line(doc, 110, contact, 0, total + tr, desc, date); line(doc, 36, 0, tax, 0, desc, date); line(doc, 73, 0, tr, 0, desc, date) }
            5L -> { line(doc, 110, contact, total + tr, 0, desc, date); line(doc, 36, 0, 0, tax, desc, date); line(doc, 73, 0, 0, tr, desc, date) }
        }
        val cols = listOf("invoice_ContactId" to contact, "invoice_Number" to f.l("number"), "invoice_Time" to date, "invoice_DueTime" to f.l("due_date"),
            "invoice_Reference" to f.s("reference"), "invoice_Description" to f.s("description"), "invoice_TransportationPrice" to tr,
            "invoice_Profit" to if (type == 4L) net - cost.values.sum() else 0L)
        if (edit) update("tbl_Invoices", "invoice_Id", id, cols)
        else insert("tbl_Invoices", listOf("invoice_Id" to id, "invoice_Type" to type, "invoice_Checkout" to 0, "invoice_DocId" to doc) + cols)
        val price = if (type == 4L && pref("InvoiceUpdateSalePrice") == "1") "product_SalesPrice"
        else if (type == 2L && pref("InvoiceUpdatePurchasePrice") == "1") "product_PurchasePrice" else null
        if (price != null) for (l in lines) exec("UPDATE tbl_Products SET $price=? WHERE product_Id=?", l.l("unit_price"), l.l("product_id"))
    }

    // ---- receipts and payments ----

    private fun Tx.movement(m: Mv, edit: Boolean) {
        val p = m.p
        val old = if (edit) row("SELECT ${p}_DocId, ${p}_InvoiceId FROM ${m.head} WHERE ${p}_Id=?", f.l("edit_id")) ?: fail() else null
        val id = if (edit) f.l("edit_id") else next(m.head, "${p}_Id")
        if (long("SELECT COUNT(*) FROM ${m.head} WHERE ${p}_Number=? AND ${p}_Id<>?", f.l("number"), id) > 0) throw Refuse("number")
        val type = f.l("type")
        val acc = if (type == 1L) m.party else f.l("account_id")
        val detail = if (type == 1L) f.l("contact_id") else f.l("detail_id")
        val invoice = old?.l(1) ?: f.l("invoice_id")
        val date = f.l("date")
        val name = if (type == 1L) alias(detail) else str("SELECT account_Name FROM tbl_Accounts WHERE account_Id=?", acc)
        val desc = (if (m.rec) "دریافت شماره ${f.l("number")} از " else "پرداخت شماره ${f.l("number")} به ") + name
        val cols = listOf("${p}_Number" to f.l("number"), "${p}_Type" to type, "${p}_AccountId" to acc, "${p}_DetailId" to detail,
            "${p}_Description" to f.s("description"), "${p}_Time" to date)
        val doc = if (old != null) {
            dropSubs(m, id)
            update(m.head, "${p}_Id", id, cols)
            update("tbl_Documents", "doc_Id", old.l(0), listOf("doc_Time" to date, "doc_Description" to desc))
            old.l(0)
        } else newDoc(date, desc).also { insert(m.head, listOf("${p}_Id" to id, "${p}_InvoiceId" to invoice, "${p}_DocId" to it) + cols) }
        for (item in f.list("list")) if (!item.b("disable")) addSub(m, id, if (invoice > 0) invoice else null, date, doc, item)
        postMovement(m, id, doc, date, desc)
        if (invoice > 0 && long("SELECT (SELECT COALESCE(SUM(sub_Price),0) FROM tbl_SubReceives WHERE sub_InvoiceId=?)" +
                "+(SELECT COALESCE(SUM(sub_Price),0) FROM tbl_SubPayments WHERE sub_InvoiceId=?)" +
                "-(SELECT COALESCE(SUM(cart_TotalPrice),0) FROM tbl_Cart WHERE cart_InvoiceId=? AND cart_CartsId IS NULL)" +
                "-(SELECT invoice_TransportationPrice FROM tbl_Invoices WHERE invoice_Id=?)",
                invoice, invoice, invoice, invoice) >= 0)
            exec("UPDATE tbl_Invoices SET invoice_Checkout=1 WHERE invoice_Id=? AND invoice_Checkout=0", invoice)
    }

    private fun Tx.addSub(m: Mv, id: Long, invoice: Long?, date: Long, doc: Long, it: Fields) {
        val type = it.l("item_type")
        val cheque = type == 4L
        val sub = next(m.sub, "sub_Id")
        insert(m.sub, listOf("sub_Id" to sub, m.link to id, "sub_InvoiceId" to invoice, "sub_Type" to type, "sub_SourceId" to it.l("source_id"),
            "sub_Price" to it.l("price"), "sub_Reference" to it.s("reference"), "sub_WagePrice" to it.l("wage_price"),
            "sub_ChequeNo" to (if (cheque) it.l("cheque_no").toString() else ""), "sub_ChequeTime" to it.l("cheque_date"),
            "sub_ChequeStatus" to (if (cheque) 1 else 0), "sub_ChequeFirstType" to 0) +
            if (m.rec) listOf("sub_ChequeContactId" to it.l("cheque_contact_id"), "sub_ChequeBank" to it.s("cheque_bank"),
                "sub_ChequeBankImage" to it.s("cheque_bank_img"), "sub_ChequeBranch" to it.s("cheque_branch"))
            else listOf("sub_ChequePayTo" to it.s("cheque_pay_to"), "sub_ChequeBankId" to it.l("cheque_bank_id"), "sub_SpendChequeId" to it.l("spend_cheque_id")))
        if (!m.rec && type == 5L) {
            val spent = it.l("spend_cheque_id")
            if (long("SELECT sub_ChequeStatus FROM tbl_SubReceives WHERE sub_Id=? AND sub_Type=4", spent) != 1L) fail("چک انتخاب شده قابل خرج نیست")
            exec("UPDATE tbl_SubReceives SET sub_ChequeStatus=4 WHERE sub_Id=?", spent)
            status(spent, 1, 4, 0, date, doc, "", "")
        }
    }

    /** Sub rows go except cheques whose status has moved on; spent cheques return to status 1. */
    private fun Tx.dropSubs(m: Mv, id: Long) {
        if (!m.rec) for (r in rows("SELECT sub_SpendChequeId FROM tbl_SubPayments WHERE sub_PaymentId=? AND sub_Type=5", id)) {
            exec("UPDATE tbl_SubReceives SET sub_ChequeStatus=1 WHERE sub_Id=?", r.l(0))
            exec("DELETE FROM tbl_ChequeStatus WHERE status_ChequeId=? AND status_ChequeType=1 AND status_State=4", r.l(0))
        }
        exec("DELETE FROM ${m.sub} WHERE ${m.link}=? AND NOT (sub_Type=4 AND sub_ChequeStatus>1)", id)
    }

    /** Party side against one line per item: receipts debit the items, payments credit them. */
    private fun Tx.postMovement(m: Mv, id: Long, doc: Long, date: Long, desc: String) {
        exec("DELETE FROM tbl_Transactions WHERE trans_DocId=?", doc)
        val h = row("SELECT ${m.p}_AccountId, ${m.p}_DetailId FROM ${m.head} WHERE ${m.p}_Id=?", id)!!
        val other = if (m.rec) "sub_ChequeContactId"
        else "CASE sub_Type WHEN 4 THEN sub_ChequeBankId ELSE (SELECT r.sub_ChequeContactId FROM tbl_SubReceives r WHERE r.sub_Id=s.sub_SpendChequeId) END"
        val subs = rows("SELECT sub_Type, sub_SourceId, sub_Price, sub_WagePrice, $other FROM ${m.sub} s WHERE ${m.link}=? ORDER BY sub_Id", id)
        val sign = if (m.rec) 1 else -1
        line(doc, h.l(0), h.l(1), 0, sign * subs.sumOf { it.l(2) }, desc, date)
        for (s in subs) {
            val (acc, detail) = when (s.l(0)) {
                1L -> 88L to s.l(1)
                2L -> 89L to s.l(1)
                3L -> 87L to s.l(1)
                4L -> (if (m.rec) 96L else 111L) to s.l(4)
                5L -> if (m.rec) 94L to s.l(1) else 96L to s.l(4)
                else -> 110L to s.l(1)
            }
            line(doc, acc, detail, sign * s.l(2), 0, desc, date)
            if (s.l(0) == 2L) fee(doc, 89, s.l(1), s.l(3), date)
        }
    }

    private fun Tx.deleteMovement(m: Mv) {
        val id = f.l("id")
        val doc = row("SELECT ${m.p}_DocId FROM ${m.head} WHERE ${m.p}_Id=?", id)?.l(0) ?: fail()
        if (long("SELECT COUNT(*) FROM ${m.sub} WHERE ${m.link}=? AND sub_Type=4 AND sub_ChequeStatus>1", id) > 0)
            fail("وضعیت چک های این سند تغییر کرده است")
        dropSubs(m, id)
        dropDoc(doc)
        exec("DELETE FROM ${m.head} WHERE ${m.p}_Id=?", id)
    }

    private fun Tx.transfer(edit: Boolean) {
        val id = if (edit) f.l("edit_id") else next("tbl_Transfer", "transfer_Id")
        if (long("SELECT COUNT(*) FROM tbl_Transfer WHERE transfer_Number=? AND transfer_Id<>?", f.l("number"), id) > 0) throw Refuse("number")
        val from = MOVE_ACC[f.l("origin_type")] ?: fail()
        val to = MOVE_ACC[f.l("destination_type")] ?: fail()
        val date = f.l("date")
        val desc = "انتقال شماره ${f.l("number")} از " + str("SELECT source_Name FROM tbl_Sources WHERE source_Id=?", f.l("origin_source_id")) +
            " به " + str("SELECT source_Name FROM tbl_Sources WHERE source_Id=?", f.l("destination_source_id"))
        val cols = listOf("transfer_Number" to f.l("number"), "transfer_Time" to date, "transfer_Price" to f.l("price"), "transfer_Description" to f.s("description"),
            "transfer_OriginType" to f.l("origin_type"), "transfer_OriginId" to f.l("origin_source_id"), "transfer_OriginWage" to f.l("origin_wage_price"),
            "transfer_OriginReference" to f.s("origin_reference"), "transfer_DestinationType" to f.l("destination_type"),
            "transfer_DestinationId" to f.l("destination_source_id"), "transfer_DestinationWage" to f.l("destination_wage_price"),
            "transfer_DestinationReference" to f.s("destination_reference"))
        val doc = if (edit) {
            val d = row("SELECT transfer_DocId FROM tbl_Transfer WHERE transfer_Id=?", id)?.l(0) ?: fail()
            update("tbl_Transfer", "transfer_Id", id, cols)
            update("tbl_Documents", "doc_Id", d, listOf("doc_Time" to date, "doc_Description" to desc))
            exec("DELETE FROM tbl_Transactions WHERE trans_DocId=?", d)
            d
        } else newDoc(date, desc).also { insert("tbl_Transfer", listOf("transfer_Id" to id, "transfer_DocId" to it) + cols) }
        line(doc, to, f.l("destination_source_id"), f.l("price"), 0, desc, date)
        line(doc, from, f.l("origin_source_id"), 0, f.l("price"), desc, date)
        fee(doc, from, f.l("origin_source_id"), f.l("origin_wage_price"), date)
        fee(doc, to, f.l("destination_source_id"), f.l("destination_wage_price"), date)
    }

    // ---- manual documents ----

    private fun Tx.document(edit: Boolean) {
        val list = f.list("list")
        val date = f.l("date")
        if (list.isEmpty() || list.sumOf { it.l("price") } != 0L) fail("جمع بدهکار و بستانکار سند برابر نیست")
        if (list.any { long("SELECT account_Selection FROM tbl_Accounts WHERE account_Id=?", it.l("account_id")) != 1L })
            fail("حساب انتخاب شده قابل استفاده نیست")
        val doc = if (edit) {
            val d = f.l("edit_id")
            if (long("SELECT COUNT(*) FROM tbl_Documents WHERE doc_Id=? AND doc_Type=2 AND doc_First=0", d) == 0L) fail("این سند قابل ویرایش نیست")
            update("tbl_Documents", "doc_Id", d, listOf("doc_Time" to date, "doc_Description" to f.s("description")))
            exec("DELETE FROM tbl_Transactions WHERE trans_DocId=?", d)
            d
        } else newDoc(date, f.s("description"), 2)
        for (item in list) {
            line(doc, item.l("account_id"), item.l("detail_id"), item.l("price"), 0, item.s("description"), date)
            val text = item.s("description")
            if (text.isNotBlank() && long("SELECT COUNT(*) FROM tbl_Descriptions WHERE desc_Title=?", text) == 0L)
                insert("tbl_Descriptions", listOf("desc_Id" to next("tbl_Descriptions", "desc_Id"), "desc_Title" to text))
        }
    }
}
