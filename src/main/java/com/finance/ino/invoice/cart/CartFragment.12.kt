package com.finance.ino.invoice.cart

import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.utils.NumToString
import java.util.LinkedHashMap
import me.dm7.barcodescanner.zbar.ZBarScannerView

class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {
    private var activeCart: Long = 0
    private var pageSize = 0
    private lateinit var preference: LinkedHashMap<String, String>

    // Builds the HTML footer of the invoice from the totals of the active cart.
    private fun getFooter(currencyName: String): String {
        // LEFT JOIN keeps the cart header row even when it has no line items; the ifnull wrappers
        // then turn the missing sums into 0, so a cart with only transportation still yields one
        // row whose grand total equals the transportation price.
        val query = "SELECT " +
                "`cart`.`price`, " +
                "`cart`.`discount`, " +
                "`cart`.`tax`, " +
                "`carts`.`carts_TransportationPrice`, " +
                "`cart`.`total` + `carts`.`carts_TransportationPrice` " +
                "FROM `tbl_Carts` `carts` " +
                "LEFT JOIN (SELECT " +
                "`cart_CartsId`, " +
                "ifnull(sum(`cart_UnitPrice` * `cart_Amount`), 0) AS `price`, " +
                "ifnull(sum(`cart_DiscountPrice`), 0) AS `discount`, " +
                "ifnull(sum(`cart_TaxPrice`), 0) AS `tax`, " +
                "ifnull(sum(`cart_TotalPrice`), 0) AS `total` " +
                "FROM `tbl_Cart` " +
                "GROUP BY `cart_CartsId`) `cart` ON `cart`.`cart_CartsId` = `carts`.`carts_Id` " +
                "WHERE `carts`.`carts_Id` = $activeCart;"

        var footer = ""
        // The cart id is interpolated straight into the SQL text, so activeCart must hold the id
        // of the cart being shown before this runs.
        val cursor = BaseActivity.db?.rawQuery(query, null)
        // Only one row can match because the WHERE clause filters on a single carts_Id, so the
        // loop body runs at most once; with no cursor or no matching cart the footer stays empty.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                footer += "<table class=\"tbl-footer\"><tr>\n"
                // Column 4 is the grand total (line totals plus transportation), written out in
                // words through NumToString next to the currency name.
                footer += "<td style=\"padding-left: 10px;\">" +
                        "<div><p class=\"total-text\">مبلغ کل : ${NumToString.num2str(cursor.getLong(4).toString())} $currencyName</p>" +
                        "<p style=\"font-weight: bold;padding: 5px;display: table;\">شرایط و نحوه فروش :&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;نقدی&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;غیرنقدی</p></div>" +
                        "</td>"
                // Column 0 is the sum of unit price times amount, before discount, tax or
                // transportation are applied.
                footer += "<td><table class=\"tbl_total\">\n" +
                        "<tr>\n" +
                        "<td style=\"width: 30%\"><p>مجموع</p></td>\n" +
                        "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${baseActivity!!.currency!!.getMoneyText(cursor.getLong(0), true, false, false)}</p></td>\n" +
                        "</tr>\n"
                // Discount, tax and transportation rows are shown only when their amount is
                // positive, so zero or negative values leave no row rather than printing a 0 line.
                if (cursor.getLong(1) > 0) {
                    footer += "<tr>\n" +
                            "<td style=\"width: 30%\"><p>تخفیف</p></td>\n" +
                            "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${baseActivity!!.currency!!.getMoneyText(cursor.getLong(1), true, false, false)}</p></td>\n" +
                            "</tr>\n"
                }
                if (cursor.getLong(2) > 0) {
                    footer += "<tr>\n" +
                            "<td style=\"width: 30%\"><p>مالیات</p></td>\n" +
                            "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${baseActivity!!.currency!!.getMoneyText(cursor.getLong(2), true, false, false)}</p></td>\n" +
                            "</tr>\n"
                }
                if (cursor.getLong(3) > 0) {
                    footer += "<tr>\n" +
                            "<td style=\"width: 30%\"><p>حمل و نقل</p></td>\n" +
                            "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${baseActivity!!.currency!!.getMoneyText(cursor.getLong(3), true, false, false)}</p></td>\n" +
                            "</tr>\n"
                }
                // The bottom row repeats column 4 in figures; with price 1000, discount 100, tax
                // 90 and transportation 50, and line totals of 990, it shows 1040.
                footer += "<tr>\n" +
                        "<td style=\"width: 30%;border-top: 1px solid #000;\"><p style=\"font-weight: bold;line-height: 30px;\">مبلغ کل</p></td>\n" +
                        "<td style=\"width: 70%;border-top: 1px solid #000;\"><p style=\"text-align: left;font-weight: bold;line-height: 30px;\">${baseActivity!!.currency!!.getMoneyText(cursor.getLong(4), true, false, false)}</p></td>\n" +
                        "</tr>\n" +
                        "</table></td>\n"
                footer += "</tr></table>\n"
                cursor.moveToNext()
            }
        }

        // The cursor is closed even when it returned no rows; the safe call skips this when the
        // database or query gave null.
        cursor?.close()

        return footer
    }

    // Builds the seller block of the invoice from the stored business preferences;
    // page size 3 uses the narrower two-column layout.
    private fun getBusiness(): String {
        // Every key must be present in preference or the non-null assertion throws; present but
        // blank values are printed as "-" below.
        val businessName = preference["BusinessName"]!!
        val businessNationalId = preference["BusinessNationalId"]!!
        val businessEconomicCode = preference["BusinessEconomicCode"]!!
        val businessRegistrationNumber = preference["BusinessRegistrationNumber"]!!
        val businessArea = preference["BusinessArea"]!!
        val businessCity = preference["BusinessCity"]!!
        val businessPostalCode = preference["BusinessPostalCode"]!!
        val businessPhone = preference["BusinessPhone"]!!
        val businessAddress = preference["BusinessAddress"]!!

        // Page size 3 stacks the fields two per row with a fixed-height title cell; any other
        // value lays them out four per row in the wider table.
        return if (pageSize == 3) {
            "<table class=\"tbl-info\" style=\"height: 124px;\">\n" +
                    "<tr>\n" +
                    "<td><p class=\"title\" style=\"height: 120px;\">فروشنده</p></td>\n" +
                    "<td style=\"width: 100%;padding-right: 15px\">\n" +
                    "<table class=\"tbl-info-details-a5\">\n" +
                    "<tr>\n" +
                    "<td colspan=\"2\" style=\"width: 100%\"><span>فروشنده : </span><span class=\"info-value\">${if (businessName.isBlank()) "-" else businessName}</span></td>\n" +
                    "</tr>\n" +

                    "<tr>\n" +
                    "<td style=\"width: 50%\"><span>کد اقتصادی : </span><span class=\"info-value\">${if (businessEconomicCode.isBlank()) "-" else businessEconomicCode}</span></td>\n" +
                    "<td style=\"width: 50%\"><span>شماره ثبت : </span><span class=\"info-value\">${if (businessRegistrationNumber.isBlank()) "-" else businessRegistrationNumber}</span></td>\n" +
                    "</tr>\n" +

                    "<tr>\n" +
                    "<td style=\"width: 50%\"><span>شناسه ملی : </span><span class=\"info-value\">${if (businessNationalId.isBlank()) "-" else businessNationalId}</span></td>\n" +
                    "<td style=\"width: 50%\"><span>استان : </span><span class=\"info-value\">${if (businessArea.isBlank()) "-" else businessArea}</span></td>\n" +
                    "</tr>\n" +

                    "</tr>\n" +

                    "<tr>\n" +
                    "<td style=\"width: 50%\"><span>شهر : </span><span class=\"info-value\">${if (businessCity.isBlank()) "-" else businessCity}</span></td>\n" +
                    "<td style=\"width: 50%\"><span>کد پستی : </span><span class=\"info-value\">${if (businessPostalCode.isBlank()) "-" else businessPostalCode}</span></td>\n" +
                    "</tr>\n" +

                    "<tr>\n" +
                    "<td colspan=\"2\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">${if (businessAddress.isBlank()) "-" else businessAddress}${if (businessPhone.isNotBlank()) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>$businessPhone" else ""}</span></td>\n" +
                    "</tr>\n" +

                    "</table></td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</div>"
        } else {
            "<table class=\"tbl-info\">\n" +
                    "<tr>\n" +
                    "<td><p class=\"title\">فروشنده</p></td>\n" +
                    "<td style=\"width: 100%;padding-right: 15px\">\n" +
                    "<table class=\"tbl-info-details\">\n" +
                    "<tr>\n" +
                    "<td colspan=\"2\" style=\"width: 50%\"><span>فروشنده : </span><span class=\"info-value\">${if (businessName.isBlank()) "-" else businessName}</span></td>\n" +
                    "<td style=\"width: 25%\"><span>کد اقتصادی : </span><span class=\"info-value\">${if (businessEconomicCode.isBlank()) "-" else businessEconomicCode}</span></td>\n" +
                    "<td style=\"width: 25%\"><span>شماره ثبت : </span><span class=\"info-value\">${if (businessRegistrationNumber.isBlank()) "-" else businessRegistrationNumber}</span></td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td style=\"width: 25%\"><span>استان : </span><span class=\"info-value\">${if (businessArea.isBlank()) "-" else businessArea}</span></td>\n" +
                    "<td style=\"width: 25%\"><span>شهر : </span><span class=\"info-value\">${if (businessCity.isBlank()) "-" else businessCity}</span></td>\n" +
                    "<td style=\"width: 25%\"><span>کد پستی : </span><span class=\"info-value\">${if (businessPostalCode.isBlank()) "-" else businessPostalCode}</span></td>\n" +
                    "<td style=\"width: 25%\"><span>شناسه ملی : </span><span class=\"info-value\">${if (businessNationalId.isBlank()) "-" else businessNationalId}</span></td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"5\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">${if (businessAddress.isBlank()) "-" else businessAddress}${if (businessPhone.isNotBlank()) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>$businessPhone" else ""}</span></td>\n" +
                    "</tr>\n" +
                    "</table>" +
                    "</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</div>"
        }
    }

}
