/*
 * Formats amounts and numbers for display, using the FinancialCurrency preference read through
 * Helper to pick a currency label. getMoneyText groups the absolute amount with commas and puts
 * any sign after the digits. It can also append the label, either as plain text or as spans that
 * enlarge the digits and shrink and grey the label, with dpToPx converting those sizes for the
 * screen. The remaining helpers move a minus sign to the end of a string or cut a double to at
 * most eight fraction digits.
 */
package com.finance.ino.utils

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue

import androidx.core.content.ContextCompat

import com.finance.ino.R

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

class Currency //Constructor
    (private val context: Context) {
    private val helper: Helper = Helper(context)



    fun getCurrencyName(): String {

        // Maps the stored codes 1 to 4 to fixed labels; any other value gives an empty string.
        return when(helper.getPreferences("FinancialCurrency")){
            "1"-> "ریال"
            "2"-> "تومان"
            "3"-> "دینار"
            "4"-> "افغانی"
            else ->{
                ""
            }
        }

    }

    fun getMoneyText(
        moneyAmount: Long,
        currency: Boolean,
        gray: Boolean,
        sings: Boolean
    ): CharSequence {
        // The sign comes from the original value and is appended after the digits. So -1234567
        // without currency gives 1,234,567-, and 500 with sings gives 500+; zero never gets a
        // sign.
        val isSign = moneyAmount < 0
        val retValMoneyAmount: String
        val retValSign: String

        val MoneyAmount = Math.abs(moneyAmount).toString().replace(",".toRegex(), "").toLong()
        val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat

        // The pattern groups digits in threes, and Locale.US makes the separator a comma.
        formatter.applyPattern("#,###,###,###")

        retValMoneyAmount = formatter.format(MoneyAmount)
        if (isSign) {
            retValSign = "-"
        } else if (sings && moneyAmount > 0) {
            retValSign = "+"
        } else {
            retValSign = ""
        }

        // Convert from plain text to styled text
        val textMoneyCurrencyAmount: CharSequence
        if (currency) {
            // Uses the same code mapping as getCurrencyName, but each label starts with a space to
            // set it apart from the number.
            val retValCurrency = when (helper.getPreferences("FinancialCurrency")) {
                "1" -> {
                    " ریال"
                }
                "2" -> {
                    " تومان"
                }
                "3" -> {
                    " دینار"
                }
                "4" -> {
                    " افغانی"
                }
                else -> {
                    ""
                }
            }

            if (gray) {
                val priceString = SpannableString("${retValMoneyAmount}${retValSign}")
                // Only the digits get the 15 dp size; the trailing sign keeps the view's own size.
                priceString.setSpan(
                    AbsoluteSizeSpan(dpToPx(15)),
                    0,
                    retValMoneyAmount.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                val spanString = SpannableString(retValCurrency)
                // The label is drawn smaller, at 13 dp and in grey_70, then concatenated after the
                // amount with all spans kept.
                spanString.setSpan(
                    AbsoluteSizeSpan(dpToPx(13)),
                    0,
                    spanString.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                spanString.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.grey_70)),
                    0,
                    spanString.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                textMoneyCurrencyAmount =
                    TextUtils.concat(priceString, spanString)
            } else {
                textMoneyCurrencyAmount = "${retValMoneyAmount}${retValSign}${retValCurrency}"
            }
        } else {
            textMoneyCurrencyAmount = "${retValMoneyAmount}${retValSign}"
        }
        return textMoneyCurrencyAmount
    }

    fun getNavigateNum(num: String): String {
        // Removes every hyphen and appends one if any was present, so -12 becomes 12-, matching
        // the trailing sign that getMoneyText produces.
        var navigateNum = num.replace("-".toRegex(), "")

        if (num.contains("-")) {
            navigateNum = "$navigateNum-"
        }
        return navigateNum
    }


    private fun dpToPx(dp: Int): Int {
        val resources = context.resources
        // applyDimension scales dp by the display density and rint rounds to the nearest pixel, so
        // 15 dp at density 2.0 gives 30 px.
        val px = Math.rint(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), resources.displayMetrics
            ).toDouble()
        )
            .toFloat().toInt()
        return px
    }


    fun getDecimalNum(num:Double?):String{
        val decimalSymbols = DecimalFormatSymbols(Locale.US);

        decimalSymbols.decimalSeparator = '.'
        decimalSymbols.groupingSeparator = '.'
        // Allows up to eight fraction digits, drops trailing zeros and has no grouping in the
        // pattern, so 0.123456789 becomes 0.12345679 and 2.0 becomes 2.
        val decFormat = DecimalFormat("#.########", decimalSymbols)

        return decFormat.format(num)
    }

    fun getDecimalNumDouble(num:Double?):Double{
        val decimalSymbols = DecimalFormatSymbols(Locale.US);

        decimalSymbols.decimalSeparator = '.'
        decimalSymbols.groupingSeparator = '.'
        val decFormat = DecimalFormat("#.########", decimalSymbols)

        // Formats as getDecimalNum does and parses the text back, which rounds the value to eight
        // fraction digits.
        return decFormat.format(num).toDouble()
    }

}
