/*
 * Checks how Currency formats money: digit grouping, the sign written after the digits, and the
 * currency name taken from the FinancialCurrency preference. It also checks that decimals drop
 * trailing zeros. setUp builds a fresh activity so the static database handle points at this
 * test's file, then creates the preferences table that Currency reads.
 */
package com.finance.ino.utils

import android.text.Spanned
import com.finance.ino.activity.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrencyTest {

    private lateinit var currency: Currency

    @Before
    fun setUp() {
        // The database handle is static; start from this test's own file.
        BaseActivity.db = null
        // Building the activity while db is null opens the database again, which the !! on the
        // next line relies on.
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        BaseActivity.db!!.execSQL("CREATE TABLE IF NOT EXISTS tbl_Preferences (preference_Id INTEGER PRIMARY KEY AUTOINCREMENT, preference_name TEXT NOT NULL UNIQUE, preference_value TEXT NOT NULL DEFAULT '')")
        currency = Currency(activity)
    }

    private fun useCurrency(code: String) {
        // INSERT OR REPLACE relies on the UNIQUE preference_name, so a second call replaces the
        // row and the latest code wins.
        BaseActivity.db!!.execSQL(
            "INSERT OR REPLACE INTO tbl_Preferences (preference_name, preference_value) VALUES (?, ?)",
            arrayOf<Any>("FinancialCurrency", code)
        )
    }

    @Test
    fun moneyTextGroupsDigitsAndPutsTheSignAfter() {
        useCurrency("1")
        // As these asserts show, the second argument adds the currency name, the third makes the
        // result Spanned, and the fourth adds + to positive amounts. Zero gets no sign even with
        // the fourth set.
        assertEquals("1,234,567", currency.getMoneyText(1234567, false, false, false).toString())
        assertEquals("0", currency.getMoneyText(0, false, false, true).toString())
        assertEquals("1,500-", currency.getMoneyText(-1500, false, false, false).toString())
        assertEquals("1,500+", currency.getMoneyText(1500, false, false, true).toString())
        assertEquals("1,500-", currency.getMoneyText(-1500, false, false, true).toString())
        assertEquals("1,500- ریال", currency.getMoneyText(-1500, true, false, false).toString())
        // getNavigateNum moves a leading minus to the end.
        assertEquals("1,500-", currency.getNavigateNum("-1,500"))
    }

    @Test
    fun moneyTextNamesTheStoredCurrency() {
        val names = mapOf("1" to "ریال", "2" to "تومان", "3" to "دینار", "4" to "افغانی")
        for ((code, name) in names) {
            useCurrency(code)
            assertEquals(name, currency.getCurrencyName())
            assertEquals("25,000 $name", currency.getMoneyText(25000, true, false, false).toString())
        }
        useCurrency("2")
        val gray = currency.getMoneyText(25000, true, true, false)
        assertTrue(gray is Spanned)
        assertEquals("25,000 تومان", gray.toString())
        useCurrency("0")
        // A code with no name gives the bare number.
        assertEquals("25,000", currency.getMoneyText(25000, true, false, false).toString())
    }

    @Test
    fun decimalNumbersDropTrailingZeros() {
        assertEquals("2.5", currency.getDecimalNum(2.5))
        assertEquals("3", currency.getDecimalNum(3.0))
        assertEquals(1.125, currency.getDecimalNumDouble(1.125), 0.0)
    }
}
