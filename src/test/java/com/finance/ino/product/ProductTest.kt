/*
 * Walks the Business tab's product list: adding goods and services, groups, photos, barcode scans
 * and hiding. It also covers the refusals for duplicates and for deleting a good in use. The first
 * test builds its data through the forms; the second takes a traded good from OtherDevice. Rows
 * are found by their text and actions reached through a long-tap sheet. Results are read back from
 * views, input errors and the local tbl_Products table.
 */
package com.finance.ino.product

import com.finance.ino.AppTest
import com.finance.ino.main.OtherDevice
import com.finance.ino.main.local
import com.finance.ino.main.settle
import com.finance.ino.main.text
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import stubdevice.Driver
import java.io.File

/** Goods and services, their groups, photos and the barcode scanner, from the Business tab. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as on the device: the picked photo is decoded and compressed before upload
class ProductTest : AppTest() {

    private fun products() {
        Driver.tap("tab_business")
        Driver.tap("linear_product")
    }

    /**
     * The error text a TextInputLayout shows under its field, as a String.
     */
    private fun error(layout: String) = (Driver.need(layout) as TextInputLayout).error.toString()

    private fun sheet(row: String, action: String) {
        // A long tap on a row opens its action sheet, from which [action] is chosen.
        Driver.longTap(row)
        Driver.tap(action)
    }

    @Test
    fun goodsAndServicesAreAddedEditedScannedHiddenShownAndViewed() {
        startMain()
        products()
        Driver.tap("fab_add")
        Driver.type("txt_name", "شیر")
        Driver.tap("btn_scanner")
        Driver.scan("6260100")
        assertEquals("6260100", text("txt_barcode"))
        Driver.type("txt_unit", "بطری")
        Driver.tap("linear_sales_price")
        // 1, 2 and 000 make 12000, the sales price checked below.
        listOf("btn_num1", "btn_num2", "btn_num000", "btn_results").forEach { Driver.tap(it) }
        Driver.tap("btn_gallery")
        Driver.pick(File("src/main/res/drawable/basket.png"))
        Driver.menu("action_done")
        val image = local("SELECT product_Image FROM tbl_Products WHERE product_Name='شیر'")
        // The stored image name must name a non-empty file in the server's data for user 1, so the
        // photo was uploaded.
        assertTrue(image, File(server.dataDir, "users/1/files/$image").length() > 0)
        // The form stays open after saving; the service keeps the unit typed for the good and gets
        // no price, hence 2:0 with the same unit below.
        Driver.tap("radio_serve")
        Driver.type("txt_name", "تعمیر")
        Driver.menu("action_done")
        Driver.tap("btn_edit_group")
        Driver.tap("fab_add")
        Driver.type("txt_text", "لبنیات")
        Driver.tap("btn_done")
        Driver.menu("home")
        // Two Up presses leave the groups screen and then the add form, back to the list.
        Driver.menu("home")
        assertEquals("1:12000:بطری,2:0:بطری", local("SELECT group_concat(product_Type || ':' || product_SalesPrice || ':' || product_MainUnit) FROM tbl_Products"))

        sheet("شیر", "action_edit")
        Driver.tap("spnr_group")
        Driver.tap("لبنیات")
        Driver.type("txt_name", "شیر پاک")
        Driver.menu("action_done")
        assertEquals("لبنیات", local("SELECT group_Name FROM tbl_Products JOIN tbl_Groups ON group_Id=product_GroupId WHERE product_Name='شیر پاک'"))
        Driver.tap("لبنیات")
        // Filtering by the new group leaves only the renamed good.
        assertEquals("1 آیتم", text("tv_total_item"))
        Driver.tap("همه")

        Driver.menu("action_search")
        Driver.tap("btn_scanner")
        Driver.scan("6260100")
        // A scan from search opens the found good's details instead of filtering the list.
        assertEquals("مشخصات آیتم", text("toolbar_title"))
        settle { Driver.find("tv_barcode")?.let { text("tv_barcode") } == "6260100" }
        assertEquals("شیر پاک", text("tv_name"))
        assertEquals("لبنیات", text("tv_cat"))
        Driver.menu("home")

        sheet("شیر پاک", "action_hide")
        assertNull(Driver.find("شیر پاک"))
        // The same button toggles whether hidden rows are listed.
        Driver.tap("btn_hide_show")
        sheet("شیر پاک", "action_show")
        Driver.tap("btn_hide_show")
        // Both items are listed again and the flag is cleared in the database.
        assertEquals("2 آیتم", text("tv_total_item"))
        assertEquals("0", local("SELECT product_Hide FROM tbl_Products WHERE product_Name='شیر پاک'"))
    }

    @Test
    fun repeatedNameOrBarcodeAndDeletingAUsedGoodAreRefusedAndPickersFindGoods() {
        startMain()
        val now = System.currentTimeMillis()
        OtherDevice(server, "9120000001").trade(now, now)
        products()
        // The traded good arrives by sync, so the test waits for its row.
        settle { Driver.find("کالا") != null }
        Driver.tap("fab_add")
        Driver.type("txt_name", "شیر")
        Driver.type("txt_barcode", "111")
        Driver.menu("action_done")
        Driver.type("txt_name", "کالا")
        Driver.menu("action_done")
        assertEquals("نام آیتم تکراری است", error("input_name"))
        Driver.type("txt_name", "ماست")
        Driver.type("txt_barcode", "111")
        Driver.menu("action_done")
        assertEquals("بارکد تکراری است", error("input_barcode"))
        Driver.menu("home")
        // Only the traded good and the first new one; both refused saves added nothing.
        assertEquals("2", local("SELECT COUNT(*) FROM tbl_Products"))

        // Drains old toasts so first() reads the one the delete raises.
        Driver.toasts()
        sheet("کالا", "action_delete")
        Driver.tap("حذف")
        assertEquals("این آیتم در اسناد استفاده شده است", Driver.toasts().first())  // then the app's own "sent data is not correct"

        // its stock card and the contacts who bought or sold it
        Driver.tap("کالا")
        Driver.tap("کاردکس")
        settle { Driver.find("tv_remain") != null }
        // 10 bought − 5 sold = 5 left.
        assertEquals("مانده : 5", text("tv_remain"))
        Driver.tap("طرف حساب ها")
        settle { Driver.find("مشتری") != null }
        Driver.tap("مشتری")
        settle { Driver.find("tv_invoice_type@2") != null }
        // The customer took part in both the sale and the purchase, since trade gives both
        // invoices contact 2.
        assertEquals("فروش|خرید", text("tv_invoice_type") + "|" + text("tv_invoice_type@2"))

        // the picker a new invoice opens, and the cart's scanner
        Driver.tap("btn_new")
        Driver.tap("فاکتور جدید")
        Driver.tap("fab_add")
        Driver.tap("fab_sell")
        Driver.tap("شیر")
        assertEquals("شیر", text("cart_name"))
        Driver.menu("action_barcode")
        Driver.toasts()
        Driver.scan("111")
        // The scanned barcode 111 belongs to the good already in the cart.
        assertEquals(listOf("این آیتم قبلا به سبد اضافه شده است"), Driver.toasts())
    }
}
