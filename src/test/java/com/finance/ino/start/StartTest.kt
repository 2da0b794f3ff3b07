/*
 * Follows the app from launch to the main screen. The splash routes by whether a user is signed
 * in, whether a PIN is set and whether setup is done. Sign-up, sign-in and password reset use
 * codes read from the test server, the download screen refetches the database, and the two setup
 * steps store general settings. restart finishes every activity and launches the splash again,
 * optionally after wiping the database and both preference stores, so the app behaves as on a
 * phone holding none of its data.
 */
package com.finance.ino.start

import android.widget.RadioButton
import androidx.preference.PreferenceManager
import com.finance.ino.AppTest
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.activity.MainActivity
import com.finance.ino.activity.SecurityLockActivity
import com.finance.ino.activity.SplashActivity
import com.finance.ino.activity.StartActivity
import com.finance.ino.activity.UserActivity
import com.finance.ino.document.fragment.OperationDocumentFragment
import com.finance.ino.invoice.cart.CartFragment
import com.finance.ino.main.local
import com.finance.ino.main.text
import com.finance.ino.movement.payment.operation.OperationPaymentFragment
import com.finance.ino.movement.receive.operation.OperationReceiveFragment
import com.finance.ino.movement.transfer.OperationTransferFragment
import com.finance.ino.user.DownloadDataActivity
import com.finance.ino.utils.PrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubdevice.Driver
import java.io.File

/** The start chain: routing, sign-up and sign-in, the download, the two setup steps and the main shell. */
class StartTest : AppTest() {

    private val phone = "9120000001"

    /**
     * Reads a preference as text. StartStep is "1" or "2" during setup and "true" once setup is
     * done.
     */
    private fun pref(name: String) = local("SELECT preference_value FROM tbl_Preferences WHERE preference_name='$name'")

    /**
     * True when the radio for setup step n is checked, which is how the screen shows the current
     * step.
     */
    private fun step(n: Int) = (Driver.need("radio_step$n") as RadioButton).isChecked

    /** Leaves the app and starts it again; with [wipe] on a phone that holds none of its data. */
    private fun restart(wipe: Boolean = false) {
        // Finishing every activity and then idling lets each one close before the splash starts.
        Driver.stack.forEach { it.get().finish() }
        Driver.idle()
        if (wipe) {
            // The static database handle is closed and cleared before the file is deleted, so the
            // next start opens a new, empty database.
            BaseActivity.db?.close(); BaseActivity.db = null
            Driver.app.deleteDatabase("ino.db")
            BaseActivity.myPrefs!!.edit().clear().commit()
            PreferenceManager.getDefaultSharedPreferences(Driver.app).edit().clear().commit()
        }
        Driver.launch(SplashActivity::class.java)
    }

    private fun signIn(password: String) {
        Driver.type("txt_phone", phone)
        Driver.tap("btn_next")
        Driver.type("txt_password", password)
        Driver.tap("btn_signin")
    }

    @Test
    fun splashRoutesByUserPinAndSetup() {
        Driver.launch(SplashActivity::class.java)
        // With no user stored, the splash goes to UserActivity.
        assertTrue(Driver.screen(), Driver.top is UserActivity)
        signUp()
        restart()
        // A signed-up user whose setup is not done lands on StartActivity.
        assertTrue(Driver.screen(), Driver.top is StartActivity)
        // a PIN is asked first; after it the lock repeats the checks
        PrefHelper.setVal("password", "1234")
        restart()
        assertTrue(Driver.screen(), Driver.top is SecurityLockActivity)
        "12".forEach { Driver.tap("btn_$it") }
        Driver.tap("btn_back_space")
        "357".forEach { Driver.tap("btn_$it") }
        assertTrue(Driver.top is SecurityLockActivity)
        assertEquals("", text("txt_password"))
        "1234".forEach { Driver.tap("btn_$it") }
        // The right PIN passes, and the lock then runs the same routing, here to StartActivity.
        assertTrue(Driver.screen(), Driver.top is StartActivity)
        // Setting the password to "0" turns the lock off, so the restart below goes straight to
        // MainActivity.
        PrefHelper.setVal("password", "0")
        Driver.type("txt_name", "فروشگاه نمونه")
        Driver.tap("img_profile")
        Driver.tap("img_icon")
        // The two nexts finish both setup steps, which the restart then routes to MainActivity.
        Driver.tap("btn_next")
        Driver.tap("btn_next")
        restart()
        assertTrue(Driver.screen(), Driver.top is MainActivity)
    }

    @Test
    fun newUserPassesAWrongCodeAndAResendAndMeetsTheSubscriptionAtTheFirstWrite() {
        Driver.launch(SplashActivity::class.java)
        // The phone is typed with a leading 0, yet the server holds the code under the number
        // without it, so the app drops the 0.
        Driver.type("txt_phone", "0$phone")
        Driver.tap("btn_next")
        val first = server.verifyCodeForTest(phone)
        Driver.tap("tv_resend")
        // A resend right away keeps the same code.
        assertEquals(first, server.verifyCodeForTest(phone))
        // After a minute a resend is accepted. toasts() first clears older toasts, so only the
        // success message is compared.
        Driver.waitFor(60_000)
        Driver.toasts()
        Driver.tap("tv_resend")
        assertEquals(listOf("کد تایید با موفقیت ارسال شد"), Driver.toasts())
        val code = server.verifyCodeForTest(phone)!!
        // A code one higher, wrapped and padded to four digits, is always wrong: 1234 becomes
        // 1235, and 9999 becomes 0000.
        Driver.type("txt_code", String.format("%04d", (code.toInt() + 1) % 10000))
        assertEquals(listOf("کد وارد شده صحیح نمی باشد"), Driver.toasts())
        Driver.type("txt_code", code)
        Driver.type("txt_first_name", "علی")
        Driver.type("txt_last_name", "رضایی")
        Driver.type("txt_password", "secret1")
        Driver.type("txt_re_password", "secret1")
        Driver.tap("btn_signup")
        assertTrue(Driver.screen(), Driver.top is StartActivity)
        assertEquals("علی رضایی", text("txt_owner_name"))
        // unpaid: the first write answers with the subscribe dialog and the setup stays at step 1
        Driver.type("txt_name", "فروشگاه نمونه")
        Driver.tap("img_profile")
        Driver.tap("img_icon")
        Driver.tap("btn_next")
        // The first write answers with the subscribe dialog because the account is unpaid.
        assertTrue(Driver.screen(), Driver.find("btn_buy_subscribe") != null)
        Driver.back()
        assertTrue(step(1))
        // Nothing from step 1 was saved: StartStep stays "1" and BusinessName stays empty.
        assertEquals("1" to "", pref("StartStep") to pref("BusinessName"))
    }

    @Test
    fun secondStartSignsInAndAResetPasswordSignsInAgain() {
        startMain()
        // The wipe makes the next start a sign-in on an empty phone.
        restart(wipe = true)
        signIn("secret2")
        // last() picks the newest toast, the wrong-password message.
        assertEquals("رمز عبور اشتباه است", Driver.toasts().last())
        Driver.type("txt_password", "secret1")
        Driver.tap("btn_signin")
        assertTrue(Driver.screen(), Driver.top is MainActivity)
        // Signing in downloads the server's copy, which brings back the business name set up
        // earlier.
        assertEquals("فروشگاه نمونه", pref("BusinessName"))

        restart(wipe = true)
        Driver.type("txt_phone", phone)
        Driver.tap("btn_next")
        // The reset sends a new code, read here from the server, and the new password signs in at
        // once.
        Driver.tap("tv_reset_pass")
        Driver.type("txt_code", server.verifyCodeForTest(phone)!!)
        Driver.type("txt_password", "secret2")
        Driver.type("txt_re_password", "secret2")
        Driver.tap("btn_done")
        assertTrue(Driver.screen(), Driver.top is MainActivity)
        // After another wipe, the new password works for a plain sign-in too.
        restart(wipe = true)
        signIn("secret2")
        assertTrue(Driver.screen(), Driver.top is MainActivity)
    }

    @Test
    fun downloadOfAnOlderDatabaseRetriesAfterAFailure() {
        startMain()
        // A stored version of 4, below the 5 the download ends with, sends the next start to the
        // download screen.
        BaseActivity.db!!.version = 4
        // Points the app at port 1 on the local host, so the first download fails and shows the
        // error title.
        System.setProperty("ino.server", "http://127.0.0.1:1/")
        restart()
        assertTrue(Driver.screen(), Driver.top is DownloadDataActivity)
        assertEquals("خطا در دریافت اطلاعات", text("tv_title"))
        System.setProperty("ino.server", server.url)
        // Moving the server's copy aside makes the retry fail a second way, with no file to send.
        val copy = File(server.dataDir, "users/1/ino.db")
        val aside = File(copy.path + ".aside")
        copy.renameTo(aside)
        Driver.tap("btn_retry")  // the server has no copy to send: 404
        assertEquals("خطا در دریافت اطلاعات", text("tv_title"))
        aside.renameTo(copy)
        Driver.tap("btn_retry")
        assertTrue(Driver.screen(), Driver.top is MainActivity)
        // The downloaded database replaces the old one and is at version 5.
        assertEquals(5, BaseActivity.db!!.version)
        assertEquals("فروشگاه نمونه", pref("BusinessName"))
    }

    @Test
    fun setupStepsStoreTheGeneralSettingsAndGoBack() {
        signUp()
        Driver.type("txt_name", "فروشگاه نمونه")
        Driver.tap("btn_next")
        assertTrue(step(1))
        Driver.tap("img_profile")
        // Picking the second icon stores ino_icon_2 when moving on to step 2.
        Driver.tap("img_icon@2")
        Driver.tap("btn_next")
        assertTrue(step(2))
        assertEquals("2" to "ino_icon_2", pref("StartStep") to pref("BusinessIcon"))
        Driver.tap("linear_currency")
        Driver.tap("تومان")
        Driver.tap("linear_warehouse_type")
        Driver.tap("ادواری")
        Driver.tap("linear_warehouse_evaluation_method")
        Driver.tap("FIFO")
        Driver.tap("linear_title_year")
        Driver.type("txt_text", "سال اول")
        Driver.tap("btn_done")
        assertEquals(listOf("تومان", "ادواری", "FIFO", "سال اول"),
            listOf("tv_currency", "tv_warehouse_type", "tv_warehouse_evaluation_method", "tv_title_year").map { text(it) })
        // The pickers store codes, not names: تومان as 2, ادواری as 2 and FIFO as 1. The year
        // title is stored as typed.
        assertEquals(listOf("2", "2", "1", "سال اول"),
            listOf("FinancialCurrency", "FinancialWarehouseType", "FinancialWarehouseEvaluationMethod", "FinancialYearTitle").map { pref(it) })
        // Going back sets StartStep to "1" and keeps the name typed in step 1.
        Driver.tap("btn_previous")
        assertTrue(step(1))
        assertEquals("1" to "فروشگاه نمونه", pref("StartStep") to text("txt_name"))
        Driver.tap("btn_next")
        Driver.tap("btn_next")
        assertTrue(Driver.screen(), Driver.top is MainActivity)
        // Finishing setup stores "true" in StartStep.
        assertEquals("true", pref("StartStep"))
    }

    @Test
    fun mainShowsTheFourTabsAndOpensTheNewRecords() {
        startMain()
        // Each tab is checked by a view that only it shows.
        for ((tab, view) in listOf("tab_transaction" to "viewpager", "tab_show" to "btn_invoice", "tab_business" to "linear_setting", "tab_home" to "card_income")) {
            Driver.tap(tab)
            assertTrue(Driver.screen(), Driver.find(view) != null)
        }
        val routes = listOf("فاکتور جدید" to CartFragment::class.java, "دریافت" to OperationReceiveFragment::class.java,
            "پرداخت" to OperationPaymentFragment::class.java, "انتقال" to OperationTransferFragment::class.java,
            "سند حسابداری" to OperationDocumentFragment::class.java)
        for ((item, fragment) in routes) {
            Driver.tap("btn_new")
            Driver.tap(item)
            // Exactly one visible fragment must be the class the menu item opens, and back must
            // return to MainActivity each time.
            val shown = (Driver.top as FragmentActivity).supportFragmentManager.fragments.filter { it.isVisible }
            assertTrue(Driver.screen(), shown.single().javaClass == fragment)
            Driver.back()
            assertTrue(Driver.screen(), Driver.top is MainActivity)
        }
    }
}
