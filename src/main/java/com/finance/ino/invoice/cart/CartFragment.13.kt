package com.finance.ino.invoice.cart

import android.database.Cursor
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.cart.adapter.CartAdapter
import com.github.clans.fab.FloatingActionMenu
import me.dm7.barcodescanner.zbar.ZBarScannerView

class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {

    private var copyId: Long = 0
    private var editId: Long = 0
    private var invoiceContact: Long = 0
    private var mScannerView: ZBarScannerView? = null

    private lateinit var cartAdapter: CartAdapter

    private var activeCart: Long = 0

    private var pageSize: Int = 0

    // Builds the buyer info block of the invoice HTML; the last row read wins.
    private fun getContact(): String {
        var html: String
        // Interpolated directly into the SQL; invoiceContact is a Long, so only a number can
        // appear in the query text.
        val query = "SELECT * FROM `tbl_Contacts` WHERE `contact_Id` = $invoiceContact"
        val cursor: Cursor? = BaseActivity.db?.rawQuery(query, null)
        // No matching row leaves html empty, so the buyer block is simply missing from the invoice
        // rather than showing placeholder dashes.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            html = ""
            while (!cursor.isAfterLast) {
                // A pageSize of 3 selects the taller two-column layout with the "-a5" details
                // class; every other value, including the default 0, gets the wider five-column
                // layout.
                if (pageSize == 3) {
                    // Each field falls back to "-" when blank so the table cell never collapses.
                    // The national-id cell reads contact_EconomicCode again, so it always shows
                    // the same value as the economic-code cell.
                    html = (
                        "<table class=\"tbl-info\" style=\"height: 124px;\">\n" +
                                "<tr>\n" +
                                "<td><p class=\"title\" style=\"height: 120px;\">خریدار</p></td>\n" +
                                "<td style=\"width: 100%;" + "padding-right: 15px" + "\">\n" +
                                "<table class=\"tbl-info-details-a5\">\n" +
                                "<tr>\n" +
                                "<td colspan=\"2\" style=\"width: 100%\"><span>خریدار : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Alias")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Alias")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td style=\"width: 50%\"><span>کد اقتصادی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_EconomicCode")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_EconomicCode")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 50%\"><span>شماره ثبت : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_RegistrationNumber")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_RegistrationNumber")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td style=\"width: 50%\"><span>استان : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Area")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Area")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 50%\"><span>شهر : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_City")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_City")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td style=\"width: 50%\"><span>کد پستی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_PostalCode")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_PostalCode")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 50%\"><span>شناسه ملی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_EconomicCode")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_EconomicCode")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td colspan=\"2\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Address")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Address")) else "-") + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Phone")
                        ).isNotBlank()
                    ) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>" + cursor.getString(
                        cursor.getColumnIndex("contact_Phone")
                    ) else "") + "</span></td>\n" +
                                "</tr>\n" +
                                "</table>" +
                                "</td>\n" +
                                "</tr>\n" +
                                "</table>\n" +
                                "</div>"
                    )
                } else {
                    // Same fields as the branch above, packed into fewer rows. The address cell
                    // spans five columns to cover the row of four 25% cells.
                    html = (
                        "<table class=\"tbl-info\">\n" +
                                "<tr>\n" +
                                "<td><p class=\"title\">خریدار</p></td>\n" +
                                "<td style=\"width: 100%;" + "padding-right: 15px" + "\">\n" +
                                "<table class=\"tbl-info-details\">\n" +
                                "<tr>\n" +
                                "<td colspan=\"2\" style=\"width: 50%\"><span>خریدار : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Alias")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Alias")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 25%\"><span>کد اقتصادی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_EconomicCode")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_EconomicCode")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 25%\"><span>شماره ثبت : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_RegistrationNumber")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_RegistrationNumber")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td style=\"width: 25%\"><span>استان : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Area")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Area")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 25%\"><span>شهر : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_City")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_City")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 25%\"><span>کد پستی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_PostalCode")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_PostalCode")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 25%\"><span>شناسه ملی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_EconomicCode")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_EconomicCode")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td colspan=\"5\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Address")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Address")) else "-") + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Phone")
                        ).isNotBlank()
                    ) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>" + cursor.getString(
                        cursor.getColumnIndex("contact_Phone")
                    ) else "") + "</span></td>\n" +
                                "</tr>\n" +
                                "</table>" +
                                "</td>\n" +
                                "</tr>\n" +
                                "</table>\n" +
                                "</div>"
                    )
                }
                // The loop runs over every matching row, but html is reassigned rather than
                // appended, so only the last row's markup is returned.
                cursor.moveToNext()
            }
        } else html = ""
        // Reached on both paths, so the cursor is released even when the query matched nothing.
        cursor?.close()
        return html
    }

    /**
     * Switches between the empty placeholder and the list.
     */
    private fun emptyManager() {
        // A count of 1, not 0, is treated as empty, so the adapter is expected to hold one row
        // that is not a cart item. If that extra row is ever removed, the empty view will only
        // show when a single real item remains.
        if (cartAdapter.itemCount == 1) {
            requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    /**
     * Adds the cart menu before the base class handles the call, so the base class sees the
     * inflated items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_cart, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The return value tells the caller whether the back press may leave the screen. False means
     * the press was consumed here.
     */
    override fun onBackPressed(): Boolean {
        // An open action menu is closed first. The screen stays open, the camera keeps running and
        // no cart rows are deleted until the next back press.
        if (requireView().findViewById<FloatingActionMenu>(R.id.fab_add).isOpened) {
            requireView().findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
            return false
        }

        // Stops the scanner before leaving. When no scanner was created, the safe call makes this
        // a no-op.
        mScannerView?.stopCamera()

        // Only in edit mode is the working cart removed on leave. With editId of 0 the rows for
        // activeCart stay in tbl_Carts.
        if (editId > 0)
            // activeCart is a Long, so it can only add a number to the statement. A value of 0
            // deletes only rows whose carts_Id is 0.
            BaseActivity.db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Id` = $activeCart;")

        return super.onBackPressed()
    }

    companion object {
        /**
         * Both ids travel in the arguments bundle under "edit_id" and "copy_id", so they survive
         * the fragment being recreated. A 0 for editId takes the non-edit path in onBackPressed.
         */
        fun newInstance(editId: Long, copyId: Long): CartFragment {
            val args = Bundle()
            args.putLong("edit_id", editId)
            args.putLong("copy_id", copyId)
            val fragment = CartFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
