package com.finance.ino.invoice.cart

import android.database.Cursor
import android.os.Bundle
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.utils.persiandate.PersianDate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.dm7.barcodescanner.zbar.ZBarScannerView

class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {

    private var invoiceReference = ""

    private var invoiceDescription = ""

    companion object {
        /**
         * The ids are stored under "edit_id" and "copy_id" in the fragment arguments.
         */
        fun newInstance(editId: Long, copyId: Long): CartFragment {
            return CartFragment().apply {
                arguments = Bundle().apply {
                    putLong("edit_id", editId)
                    putLong("copy_id", copyId)
                }
            }
        }
    }

    private var pageSize = 0

    private var showBusinessInfo = 0

    private var showDateTime = 0

    /**
     * Epoch value passed to `getSolarDate`; it is internal so other classes in the module can set
     * it.
     */
    internal var invoiceDate = 0L

    private var invoiceNumber = 0L

    private var showDueDate = 0

    internal var invoiceDueDate = 0L


    /**
     * Builds a printable HTML invoice from the fragment's fields, the preferences and the active
     * cart's rows.
     */
    suspend fun dataPrint(): String {
        // The HTML is assembled on the Default dispatcher, and the caller suspends until the whole
        // string is ready.
        return withContext(Dispatchers.Default) {
            val html =
                StringBuilder("<!DOCTYPE HTML>\n" + "<html>\n" + "<head>\n" + "<title>چاپ فاکتور</title>\n" + "<style>@media print {\n" + "@page {\n" + "size: ")

            // The codes map 1–4 to A4 or A5, portrait or landscape. Any other value, including the
            // default 0, falls back to A4.
            html.append(
                when (pageSize) {
                    1 -> "A4"
                    2 -> "A4 landscape"
                    3 -> "A5"
                    4 -> "A5 landscape"
                    else -> "A4"
                }
            )

            // Page size is set inside `@media print`, so it applies only when printing. Screen
            // layout comes from the bundled stylesheet.
            html.append(";\n" + "}\n" + "}\n" + "</style><link href=\"file:///android_asset/css/invoice.css\" rel=\"stylesheet\" /></head>\n" + "<body>\n" + "<div class=\"main\">\n")

            // `!!` makes the build fail if the business name preference is absent, while the other
            // preferences are cast without it.
            val businessName: String = preference["BusinessName"]!! as String
            val businessLogo = preference["BusinessLogo"] as String
            html.append(
                "<div class=\"header\">" +
                        "<div class=\"box-title\">" +
                        "<p class=\"business-name\">$businessName</p><p class=\"subtitle\">" +
                        (preference["PreInvoiceTitle"] as String) +
                        "</p>"
            )

            // The logo is read from the app's external "photo" folder. `!!` throws when that
            // folder is unavailable, and a blank logo name adds no image.
            html.append(
                if (businessLogo.isNotBlank()) "<img src=\"file://${
                    requireContext().getExternalFilesDir(
                        "photo"
                    )!!.path
                }/${businessLogo}\" alt=\"لوگو کسب و کار\" class=\"img-logo\" />"
                else ""
            )

            // A blank reference prints as " - ". The due-date row appears only when `showDueDate`
            // is 1, and both dates are converted to solar form.
            html.append(
                "<table class=\"box-details\">\n" + "<tr>\n" + "<td>شماره : </td>\n" + "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">$invoiceNumber</td>\n" + "</tr>\n" + "<tr>\n" + "<td>ارجاع : </td>\n" + "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">${
                    if (invoiceReference.isNotBlank()) invoiceReference
                    else " - "
                }</td>\n" + "</tr>\n" + "<tr>\n" + "<td>تاریخ : </td>\n" + "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">${
                    baseActivity!!.getSolarDate(
                        invoiceDate
                    )
                }</td>\n" + "</tr>\n" + (if (showDueDate == 1) "<tr>\n" + "<td>تاریخ سررسید : </td>\n" + "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">${
                    baseActivity!!.getSolarDate(
                        invoiceDueDate
                    )
                }</td>\n" + "</tr>\n"
                else "") + "</table>" + "</div>" + "</div>" + "<div class=\"main-body\">"
            )

            // The print time is taken when the HTML is built, not from the invoice date.
            html.append(if (showDateTime == 1) {
                val persianDate = PersianDate()
                val hour = persianDate.hour
                val minute = persianDate.minute
                val second = persianDate.second
                val year = persianDate.shYear
                // Month and day are zero-padded, so 3 becomes "03". Hour, minute and second are
                // not padded, so the time can print as 9:5:7.
                val month =
                    String.format(locale = Locale("en_US"), "%02d", persianDate.shMonth)
                val day = String.format(locale = Locale("en_US"), "%02d", persianDate.shDay)

                "<p class=\"width: 100%\">${"${hour}:${minute}:${second} $year/$month/$day"}</p>"
            } else "")
                .append(if (showBusinessInfo == 1) business else "")
                .append(contact)

            // This closes the `main-body` div opened in the header block.
            html.append("</div>")

            // The currency name is read once and reused for every money column header and for the
            // footer.
            val currencyName = baseActivity!!.currency!!.currencyName

            html.apply {
                append("<table class=\"tbl-product\">\n" + "<thead>\n" + "<tr>\n")
                append("<th style=\"width: 5%\"><p>#</p></th>\n")
                append("<th style=\"width: 20%\"><p>شرح</p></th>\n")
                append("<th style=\"width: 8%\"><p>تعداد</p></th>\n")
                append("<th style=\"width: 7%\"><p>واحد</p></th>\n")
                append("<th style=\"width: 10%\"><p>مبلغ واحد</p><span>($currencyName)</span></th>\n")
                append("<th style=\"width: 10%\"><p>مبلغ</p><span>($currencyName)</span></th>\n")
                append("<th style=\"width: 10%\"><p>تخفیف</p><span>($currencyName)</span></th>\n")
                append("<th style=\"width: 10%\"><p>مالیات</p><span>($currencyName)</span></th>\n")
                append("<th style=\"width: 10%\"><p>مبلغ کل</p><span>($currencyName)</span></th>\n")
                append("</tr>\n")
                append("</thead>\n")
                append("<tbody>\n")
                // The line amount is computed in SQL as unit price times amount, for example 2.5 ×
                // 40000 = 100000. LEFT JOIN keeps cart rows whose product is gone, leaving `unit`
                // null. Rows come newest first, and the row number `i` follows that order.
                val query =
                    "SELECT *, `product`.`product_MainUnit` AS `unit`, (`cart`.`cart_UnitPrice` * `cart`.`cart_Amount`) AS `price` FROM `tbl_Cart` `cart` LEFT JOIN (SELECT `product_Id`, `product_MainUnit` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `cart`.`cart_ProductId` WHERE `cart`.`cart_CartsId` = $activeCart ORDER BY `cart_Id` DESC;"
                // The row counter starts at 0 and is raised before each row is written, so the
                // first printed row is numbered 1.
                var i = 0
                val cursor: Cursor? = BaseActivity.db?.rawQuery(query, null)
                // The cursor is null when no database is open; both that and an empty cart still
                // produce a table with headers and an empty body.
                if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        i += 1
                        append("<tr>\n")
                        append("<td>").append(i).append("</td>\n")
                        append("<td style=\"text-align: right\">").append(
                            cursor.getString(
                                cursor.getColumnIndex(
                                    "cart_Description"
                                )
                            )
                        ).append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getDecimalNum(
                                cursor.getDouble(cursor.getColumnIndex("cart_Amount"))
                            )
                        ).append("</td>\n")
                        append("<td>").append(
                            cursor.getString(cursor.getColumnIndex("unit"))
                        )
                            .append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(cursor.getColumnIndex("cart_UnitPrice")),
                                false,
                                false,
                                false
                            ).toString()
                        ).append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(cursor.getColumnIndex("price")),
                                false,
                                false,
                                false
                            ).toString()
                        ).append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(cursor.getColumnIndex("cart_DiscountPrice")),
                                false,
                                false,
                                false
                            ).toString()
                        ).append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(cursor.getColumnIndex("cart_TaxPrice")),
                                false,
                                false,
                                false
                            ).toString()
                        ).append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(cursor.getColumnIndex("cart_TotalPrice")),
                                false,
                                false,
                                false
                            ).toString()
                        ).append("</td>\n")
                        append("</tr>")
                        cursor.moveToNext()
                    }
                }
                // Closing sits outside the `if`, so the cursor is released even when it held no
                // rows.
                cursor?.close()
                append(("</tbody>\n</table>\n"))
            }
            // فوتـر
            html.append(getFooter(currencyName))
            // توضـیحات
            if (invoiceDescription.isNotBlank()) html.append(
                "<div class=\"box-description\">" + "<p class=\"desc-title\">توضیحات</p>" + "<p>${
                    invoiceDescription.replace(
                        Regex("\\n"), "<br />"
                    )
                }</p>" + "</div>"
            )
            // تذکـر
            val reminder =
                (preference["PreInvoiceSubtitle"]!! as String).replace(Regex("\\n"), "<br />")

            if (reminder.isNotBlank()) html.append("<p style=\"padding: 5px;width: 100%;\">$reminder</p>")
            // محل امضـاء
            if ((preference["PreInvoiceSignLocation"] as String) == "1") {
                val sign1 = preference["PreInvoiceSign1"] as String
                val sign2 = preference["PreInvoiceSign2"] as String
                val sign3 = preference["PreInvoiceSign3"] as String
                val sign4 = preference["PreInvoiceSign4"] as String
                val sign5 = preference["PreInvoiceSign5"] as String

                html.append("<table class=\"tbl-signature\">\n" + "<tr>\n")

                if (sign1.isNotBlank()) html.append("<td><p style=\"text-align: center\">$sign1</p></td>\n")
                if (sign2.isNotBlank()) html.append("<td><p style=\"text-align: center\">$sign2</p></td>\n")
                if (sign3.isNotBlank()) html.append("<td><p style=\"text-align: center\">$sign3</p></td>\n")
                if (sign4.isNotBlank()) html.append("<td><p style=\"text-align: center\">$sign4</p></td>\n")
                if (sign5.isNotBlank()) html.append("<td><p style=\"text-align: center\">$sign5</p></td>\n")

                html.append("</tr>\n" + "</table>\n")
            }

            // This closes the `main` div opened before the header and returns the full document.
            html.append("</div>\n" + "</body>\n" + "</html>\n").toString()
        }
    }

}
