/*
 * Holds lookup data and small database queries for the finance screens. It uses the shared
 * database from BaseActivity. Three arrays in the same order store bank names, icon resource names
 * and hex colours. Each query method reads one value by id and falls back to 0 or an empty string
 * when nothing matches or the database is null. Preferences are read and written in
 * tbl_Preferences. hasFiscalYear checks a time against the two bounds stored there.
 */
package com.finance.ino.utils

import android.content.Context
import android.database.Cursor
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.BaseActivity.Companion.db

class Helper(context: Context) {
    /**
     * The cast throws ClassCastException unless the context is a BaseActivity, so Helper can only
     * be built from such an activity.
     */
    private val baseActivity: BaseActivity = context as BaseActivity

    /**
     * bankName, bankImage and bankColor each have 34 entries in the same order, so one index picks
     * a name, an icon resource name and a colour string together.
     */
    val bankName=arrayOf("بانک آینده", "بانک اقتصاد نوین","بانک انصار","بانک ایران زمین",
            "بانک پارسیان","بانک پاسارگاد","بانک تجارت", "بانک توسعه تعاون", "بانک توسعه صادرات",
            "بانک حکمت","بانک خاورمیانه","بانک دی","بانک رفاه", "بانک سامان",
            "بانک سپه","بانک سرمایه","بانک سینا","بانک شهر", "بانک صادرات",
            "بانک صنعت و معدن","بانک قرض الحسنه رسالت", "بانک قرض الحسنه مهر",
            "بانک قوامین","بانک گردشگری","بانک مسکن","بانک مهر اقتصاد",
            "بانک ایران ونزوئلا","بانک ملت","بانک ملی","بانک کارآفرین", "بانک کشاورزی",
            "بانک پست بانک","بانک اعتباری توسعه","بانک کوثر")

    val bankImage=arrayOf("ic_bank_23","ic_bank_2","ic_bank_1","ic_bank_27","ic_bank_8",
            "ic_bank_12","ic_bank_15","ic_bank_25","ic_bank_10","ic_bank_26","ic_bank_28","ic_bank_24",
            "ic_bank_6","ic_bank_22","ic_bank_14","ic_bank_18","ic_bank_17","ic_bank_19","ic_bank_3",
            "ic_bank_9","ic_bank_4","ic_bank_33","ic_bank_11","ic_bank_13","ic_bank_16","ic_bank_31",
            "ic_bank_34","ic_bank_5","ic_bank_20","ic_bank_7","ic_bank_21","ic_bank_30","ic_bank_32",
            "ic_bank_29")

    val bankColor=arrayOf("#eb6561","#8d68cd","#f37934","#8d68cd","#f74664",
            "#fac500","#4186e0","#1abc9c","#5bc767","#4186e0","#f37934","#7ccdf4","#4186e0","#7ccdf4",
            "#4186e0","#4186e0","#4186e0","#ec353c","#4186e0","#4186e0","#7ccdf4","#5bc767","#5bc767",
            "#f74664","#eb6561","#5bc767","#4186e0","#ec353c","#4186e0","#5bc767","#a4cf30","#5bc767",
            "#f74664","#ec353c")



    /**
     * Returns the doc_Id of the document flagged doc_First = 1. If several match, the last row
     * read wins.
     */
    private fun getFirstDoc(): Long {
        var c: Cursor?=db?.rawQuery("select doc_Id from tbl_Documents where doc_First = 1", null)
        var docId:Long=0
        // The loop overwrites docId on each row, so the last row's value is kept. When there are
        // no rows, or db is null, the result stays 0.
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c.isAfterLast) {
                docId = c.getLong(0)
                c.moveToNext()
            }
        }
        c?.close()
        return docId
    }

    /**
     * Returns debit minus credit for one account and detail pair. ifnull turns a missing sum into
     * 0. Example: debits 500 and credits 200 give 300. With no matching rows the result is 0 - 0 =
     * 0.
     */
    fun getSumDetailInventory(account: Long, detail: Long): Long {
        val sql="select ifnull(sum(trans_Debit),0)-ifnull(sum(trans_Credit),0) from tbl_Transactions where " +
                "trans_AccountId = $account and trans_DetailId = $detail;"
        var c: Cursor? = db?.rawQuery(sql, null)
        var count:Long=0
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c.isAfterLast) {
                count = c.getLong(0)
                c.moveToNext()
            }
        }
        c?.close()
        return count
    }
    fun getSumDetailInventoryFirst(account: Long, detail: Long): Long {
        // The sum is limited to the document from getFirstDoc. If no document is flagged, that id
        // is 0, and only rows with trans_DocId = 0 are counted.
        val sql="select ifnull(sum(trans_Debit),0)-ifnull(sum(trans_Credit),0) from tbl_Transactions where " + "trans_DocId = ${getFirstDoc()} and trans_AccountId = $account and trans_DetailId = $detail;"
        var c: Cursor? =db?.rawQuery(sql, null)
        var count:Long=0
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c.isAfterLast) {
                count = c.getLong(0)
                c.moveToNext()
            }
        }
        c?.close()
        return count
    }


    /**
     * Returns an empty string when the id has no row or db is null.
     */
    fun getAccountName(id:Long):String{
        val sql="select account_Name from tbl_Accounts where account_Id = $id;"
        val c: Cursor? = db?.rawQuery(sql,null)
        var name=""
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c.isAfterLast) {
                name = c.getString(0)
                c.moveToNext()
            }
        }
        c?.close()
        return name
    }

    /**
     * Selects all columns and then finds contact_Alias by name. That works because a select *
     * result keeps the table's column names.
     */
    fun getContactName(id:Long):String{
        val sql="select * from tbl_Contacts where contact_Id = $id;"
        var c: Cursor? = db?.rawQuery(sql,null)
        var name=""
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c.isAfterLast) {
                name = c.getString(c.getColumnIndex("contact_Alias"))
                c.moveToNext()
            }
        }
        c?.close()
        return name
    }

    /**
     * The query matches the one in getSourceName. The two methods differ only in which column they
     * read.
     */
    fun getBankBranch(id:Long):String{
        val sql="select * from tbl_Sources where source_Id = $id;"
        val c: Cursor? = db?.rawQuery(sql,null)
        var name=""
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c.isAfterLast) {
                name = c.getString(c.getColumnIndex("source_Branch"))
                c.moveToNext()
            }
        }
        c?.close()
        return name
    }

    fun getSourceName(id:Long):String{
        val sql="select * from tbl_Sources where source_Id = $id;"
        val c: Cursor? = db?.rawQuery(sql,null)
        var name=""
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c.isAfterLast) {
                name = c.getString(c.getColumnIndex("source_Name"))
                c.moveToNext()
            }
        }
        c?.close()
        return name
    }

    fun getProductName(id:Long):String{
        val sql="select * from tbl_Products where product_Id = $id;"
        val c: Cursor? = db?.rawQuery(sql,null)
        var name=""
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c.isAfterLast) {
                name = c.getString(c.getColumnIndex("product_Name"))
                c.moveToNext()
            }
        }
        c?.close()
        return name
    }

    fun getPreferences(name: String):String{
        // single quotes are doubled so the name stays inside the SQL literal
        return baseActivity.stringForQuery("select preference_value from tbl_Preferences where preference_name = '${name.replace("'", "''")}';")
    }
    /**
     * Bound arguments carry both values, so quotes in them need no escaping here, unlike the
     * quoted literal in getPreferences.
     */
    fun updatePreferences(name:String, value:String){
        db?.execSQL("update tbl_Preferences set preference_value = ? where preference_name = ?;", arrayOf<Any>(value, name))
    }

    /**
     * type picks the table. Types 2 and 8 are contacts, 3 to 5 are sources and 6 and 7 are
     * products. Each query renames its column to name, so one read works for all three.
     */
    fun getDetailName(detail:Long, type:Int):String{
        var sql=""
        when(type){
            2,8->{
                sql="select contact_Alias as name from tbl_Contacts where contact_Id = $detail;"
            }
            3, 4, 5->{
                sql="select source_Name as name from tbl_Sources where source_Id = $detail;"
            }
            6, 7->{
                sql="select product_Name as name from tbl_Products where product_Id = $detail;"
            }
        }

        val c: Cursor? = db?.rawQuery(sql,null)
        var name=""
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c.isAfterLast) {
                name = c.getString(c.getColumnIndex("name"))
                c.moveToNext()
            }
        }
        c?.close()
        return name
    }

    /**
     * Both bounds are inclusive. toLong throws NumberFormatException if either stored preference
     * is not a whole number.
     */
    fun hasFiscalYear(time: Long): Boolean {
        return time>=getPreferences("FinancialYearStartDate").toLong()&&time<=getPreferences("FinancialYearEndDate").toLong()
    }

}
