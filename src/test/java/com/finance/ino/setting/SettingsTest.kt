/*
 * Walks through the settings screens as a user would, tapping and typing through Driver. Each
 * change is checked in the tbl_Preferences rows read back with local, or on screen. Every test
 * starts from a signed-in main screen, and settings() opens the Business tab, then the settings
 * list, then one row, so it must be called from the main screen. OtherDevice puts data on the
 * server first where a test needs it: trades to have documents to back up and clean, and a second
 * session to sign out.
 */
package com.finance.ino.setting

import android.os.Environment
import com.finance.ino.AppTest
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.activity.MainActivity
import com.finance.ino.activity.SecurityLockActivity
import com.finance.ino.activity.SplashActivity
import com.finance.ino.activity.StartActivity
import com.finance.ino.activity.UserActivity
import com.finance.ino.main.OtherDevice
import com.finance.ino.main.local
import com.finance.ino.main.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubdevice.Driver
import java.io.File

/** Settings, user account, subscription and about, reached from the Business tab, on the device's screen size. */
@Config(qualifiers = "w360dp-h720dp")
class SettingsTest : AppTest() {

    private val phone = "9120000001"

    /**
     * Reads one preference value as text; every assertion on a saved setting goes through it.
     */
    private fun pref(name: String) = local("SELECT preference_value FROM tbl_Preferences WHERE preference_name='$name'")

    private fun settings(row: String) {
        Driver.tap("tab_business")
        Driver.tap("linear_setting")
        Driver.tap(row)
    }

    @Test
    fun pinIsAskedAtTheNextStartAndAWrongOneIsRefused() {
        startMain()
        settings("linear_security_lock")
        Driver.type("txt_new_password", "12345")
        // The new PIN field keeps four characters, so typing 12345 leaves 1234. The repeat field,
        // also cut to 1234, then matches it.
        assertEquals("1234", text("txt_new_password"))
        Driver.type("txt_repeat_password", "12345")
        Driver.tap("btn_done")
        Driver.back()
        Driver.back()
        // Two backs leave no activity open, so opening the splash next is a fresh start that must
        // check the PIN.
        assertTrue(Driver.top == null)
        Driver.open(SplashActivity::class.java)
        assertTrue(Driver.screen(), Driver.top is SecurityLockActivity)
        "1357".forEach { Driver.tap("btn_$it") }
        assertTrue(Driver.top is SecurityLockActivity)
        assertEquals("", text("txt_password"))
        "1234".forEach { Driver.tap("btn_$it") }
        assertTrue(Driver.screen(), Driver.top is MainActivity)
    }

    @Test
    fun backupAndCleaningDocumentsKeepAccountsAndPreferences() {
        startMain()
        val now = System.currentTimeMillis()
        // Two trades recorded by the other device give this device documents, so the backup and
        // the cleaning have something to work on.
        OtherDevice(server, phone).trade(now, now)
        settings("linear_backup")
        // The backup lands as exactly one file; single() fails if there are none or several.
        val backup = File(Environment.getExternalStorageDirectory(), "ino/backups").listFiles()!!.single()
        // Every SQLite database file begins with the header text "SQLite format 3" followed by a
        // zero byte. Its first 15 bytes therefore show that the backup is a database copy.
        assertEquals("SQLite format 3", String(backup.readBytes(), 0, 15))

        val accounts = local("SELECT COUNT(*) FROM tbl_Accounts")
        // LastTaskId is left out of the comparison, so only the other preferences must survive the
        // cleaning unchanged.
        val prefs = local("SELECT group_concat(preference_name || '=' || preference_value) FROM tbl_Preferences WHERE preference_name<>'LastTaskId'")
        assertEquals("4", local("SELECT COUNT(*) FROM tbl_Documents"))
        Driver.tap("linear_clean_data")
        Driver.tap("radio_clean_documents")
        Driver.tap("btn_clean")
        Driver.tap("btn_done")
        // Of the four documents only the one with id 1 remains, along with its transactions.
        // Invoices, receipts and cart rows are all removed, and a single product row is left.
        assertEquals("1", local("SELECT COUNT(*) FROM tbl_Documents"))
        assertEquals("0", local("SELECT COUNT(*) FROM tbl_Transactions WHERE trans_DocId<>1"))
        assertEquals("0", local("SELECT (SELECT COUNT(*) FROM tbl_Invoices)+(SELECT COUNT(*) FROM tbl_Receives)+(SELECT COUNT(*) FROM tbl_Cart)"))
        assertEquals("1", local("SELECT COUNT(*) FROM tbl_Products"))
        assertEquals(accounts, local("SELECT COUNT(*) FROM tbl_Accounts"))
        assertEquals(prefs, local("SELECT group_concat(preference_name || '=' || preference_value) FROM tbl_Preferences WHERE preference_name<>'LastTaskId'"))

        // resetting the business starts the setup again
        Driver.tap("linear_clean_data")
        // Cleaning again without choosing the documents option runs the full reset. That sends the
        // app back to setup at step 1 and empties the products.
        Driver.tap("btn_clean")
        Driver.tap("btn_done")
        assertTrue(Driver.screen(), Driver.top is StartActivity)
        assertEquals("1", pref("StartStep"))
        assertEquals("0", local("SELECT COUNT(*) FROM tbl_Products"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as on the device: the logo is shown from its content:// uri
    fun generalSettingsChangeTaxTitleSwitchesAndLogo() {
        startMain()
        settings("linear_general")
        Driver.tap("linear_tax_rate")
        Driver.type("txt_text", "9")
        Driver.tap("btn_done")
        assertEquals("9", pref("FinancialTax"))
        Driver.tap("linear_title_year")
        Driver.type("txt_text", "سال نو")
        Driver.tap("btn_done")
        assertEquals("سال نو", text("tv_title_year"))
        Driver.tap("linear_disable_tax")
        Driver.tap("switch_update_sale_price")
        // After one tap each, both switches are stored as "1".
        assertEquals("1" to "1", pref("InvoiceDisableTax") to pref("InvoiceUpdateSalePrice"))
        assertEquals("سال نو", pref("FinancialYearTitle"))
        Driver.tap("btn_logo")
        // Picking the image copies it into the app's photo folder under a name that starts with
        // logo_, and only that name is stored in BusinessLogo.
        Driver.pick(File("src/main/res/drawable/basket.png"))
        val logo = pref("BusinessLogo")
        assertTrue(logo, logo.startsWith("logo_") && File(Driver.app.getExternalFilesDir("photo"), logo).isFile)
        Driver.tap("btn_delete_logo")
        Driver.tap("btn_done")
        // Deleting the logo, after confirmation, stores an empty name.
        assertEquals("", pref("BusinessLogo"))
        // the currency is fixed after the setup
        Driver.tap("linear_currency")
        // Only the activity's own window is present, so tapping the currency row opened no picker.
        assertEquals(1, Driver.roots().size)
    }

    @Test
    fun printSettingsChangeTheInvoiceTitleAndSignature() {
        startMain()
        settings("linear_print")
        Driver.tap("linear_title")
        Driver.type("txt_text", "فاکتور فروشگاه")
        Driver.tap("btn_done")
        Driver.type("txt_sign_one", "مدیر")
        Driver.tap("btn_done")
        // The title dialog and the signature field each write to their own preference,
        // InvoiceTitle and InvoiceSign1.
        assertEquals("فاکتور فروشگاه" to "مدیر", pref("InvoiceTitle") to pref("InvoiceSign1"))
    }

    @Test
    fun businessInformationEditAndAbout() {
        startMain()
        Driver.tap("tab_business")
        Driver.tap("btn_edit")
        assertTrue(Driver.top is FragmentActivity)
        Driver.type("txt_name", "فروشگاه تازه")
        Driver.type("txt_city", "تبریز")
        Driver.menu("action_done")
        assertTrue(Driver.top is MainActivity)
        // The new name shows in the profile header at once, and the city goes to BusinessCity.
        assertEquals("فروشگاه تازه", text("tv_profile"))
        assertEquals("تبریز", pref("BusinessCity"))
        Driver.tap("linear_about_us")
        assertEquals("نسخه 2.3.9", text("tv_version_name"))
    }

    @Test
    fun userAccountListsDevicesAndSignsOut() {
        startMain()
        val other = OtherDevice(server, phone)
        settings("linear_user_account")
        assertEquals("علی رضایی" to phone, text("tv_name") to text("tv_phone"))
        // The second row of the device list is the other device's session. Signing it out removes
        // the row, and that device's next pull returns "user" as its first value.
        assertEquals("Tablet", text("tv_device@2"))
        Driver.tap("btn_sign_out_session@2")
        Driver.tap("btn_done")
        assertTrue(Driver.find("tv_device@2") == null)
        assertEquals("user", other.pull().first)
        Driver.tap("btn_sign_out")
        Driver.tap("btn_done")
        // Signing out this device leads back to UserActivity.
        assertTrue(Driver.screen(), Driver.top is UserActivity)
    }

    @Test
    fun subscriptionStaysUnpaidAfterAPurchase() {
        startMain()
        server.grantSubscriptionForTest(phone, 0)
        settings("linear_general")
        Driver.tap("linear_tax_rate")
        Driver.type("txt_text", "9")
        Driver.tap("btn_done")
        // The tax write is refused, so FinancialTax keeps its earlier value of 10.
        assertEquals("10", pref("FinancialTax"))
        Driver.tap("btn_buy_subscribe")
        assertTrue(Driver.top is FragmentActivity)
        assertEquals("رایگان" to "اشتراک فعال ندارید", text("tv_name") to text("tv_end_date"))
        // Clears the toasts collected so far, so the next call returns only the toast from the
        // purchase.
        Driver.toasts()
        Driver.tap("btn_twelve")
        assertEquals(listOf("پرداخت انجام نشد"), Driver.toasts())
        Driver.back()
        Driver.back()
        Driver.menu("home")
        Driver.tap("linear_subscribe")
        // After the failed payment the subscription page still shows the same no-subscription
        // text.
        assertEquals("اشتراک فعال ندارید", text("tv_end_date"))
    }
}
