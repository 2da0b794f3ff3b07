package com.finance.ino

import com.finance.ino.activity.MainActivity
import com.finance.ino.activity.SplashActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubdevice.Driver
import stubserver.InoServer

/**
 * Base of the job tests: a fresh stand-in server per test, and a user who signs up through the
 * real screens. The subscription is set by the test's own call, never by the app or the server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @get:Rule
    val folder = TemporaryFolder()
    lateinit var server: InoServer

    @Before
    fun startServer() {
        // A new folder for each test, so no server state carries over.
        server = Driver.start(folder.newFolder("server"))
    }

    @After
    fun stopServer() {
        // Runs after every test, a failed one included.
        Driver.stop()
    }

    /** Splash, phone, the code the server "sent", sign-up; with [paid] the test grants the subscription. */
    fun signUp(phone: String = "9120000001", paid: Boolean = true) {
        Driver.launch(SplashActivity::class.java)
        Driver.type("txt_phone", phone)
        Driver.tap("btn_next")
        // The code is read from the server; !! fails the test when none was issued.
        Driver.type("txt_code", server.verifyCodeForTest(phone)!!)
        Driver.type("txt_first_name", "علی")
        Driver.type("txt_last_name", "رضایی")
        Driver.type("txt_password", "secret1")
        Driver.type("txt_re_password", "secret1")
        Driver.tap("btn_signup")
        // 30 days is 2,592,000,000 ms, more than Int can hold, hence the 30L.
        if (paid) server.grantSubscriptionForTest(phone, System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
    }

    /** A paid new user who finishes both setup steps and lands on MainActivity. */
    fun startMain(phone: String = "9120000001") {
        signUp(phone)
        Driver.type("txt_name", "فروشگاه نمونه")
        // Both setup steps are passed with one btn_next each.
        Driver.tap("img_profile")
        Driver.tap("img_icon")
        Driver.tap("btn_next")
        Driver.tap("btn_next")
        // The current screen is the failure message.
        assertTrue(Driver.screen(), Driver.top is MainActivity)
    }
}
