package com.finance.ino.invoice.cart

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.CartHelper
import com.finance.ino.utils.InputFilterMinMax
import com.finance.ino.utils.PermissionHandler
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.textfield.TextInputEditText
import me.dm7.barcodescanner.zbar.ZBarScannerView
import kotlin.math.floor

/**
 * Cart screen fragment that also receives ZBar scan results while the barcode scanner is switched
 * on.
 */
class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {

    //region variables
    var activeCart = 0L
    private var editId = 0L
    private var copyId = 0L
    private lateinit var preference: LinkedHashMap<String, String>
    private var itemPro = 0L
    private val requestProduct = 0
    lateinit var cartHelper: CartHelper
    private lateinit var dialogViewAddCart : View
    lateinit var dialogViewInvoiceDone: View

    companion object {
        /**
         * Both ids go into the arguments under "edit_id" and "copy_id", so they survive the
         * fragment being recreated.
         */
        fun newInstance(editId: Long,copyId: Long): CartFragment {
            val args = Bundle()
            args.putLong("edit_id", editId)
            args.putLong("copy_id", copyId)
            val fragment = CartFragment()
            fragment.arguments = args
            return fragment
        }
    }


    private var invoiceContact = 0L
    private val requestContact = 0
    private val requestUnitPrice = 0
    private val requestDiscountPrice = 0
    private val requestTransportationPrice = 0

    private var scanner = false
    private var mScannerView: ZBarScannerView? = null
    private fun scrollSmoothCenterBarItem(toBarItem: RadioButton) {
        val barItemX = toBarItem.x.toInt()
        val barItemW = toBarItem.width / 2
        // Scrolls so the button's centre lands mid-viewport. For example, a button at x=400 and
        // 200 wide in a 600-wide scroll view gives 400 + 100 - 300 = 200.
        dialogViewInvoiceDone.findViewById<HorizontalScrollView>(R.id.scroll_invoice_type).smoothScrollTo(barItemX + barItemW - dialogViewInvoiceDone.findViewById<HorizontalScrollView>(R.id.scroll_invoice_type).width / 2, 0)
    }

    private fun scrollCenterBarItem(toBarItem: RadioButton) {
        val barItemX = toBarItem.x.toInt()
        val barItemW = toBarItem.width / 2
        dialogViewInvoiceDone.findViewById<HorizontalScrollView>(R.id.scroll_invoice_type).scrollTo(barItemX + barItemW - dialogViewInvoiceDone.findViewById<HorizontalScrollView>(R.id.scroll_invoice_type).width / 2, 0)
    }

    // region toolbar item
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                mScannerView?.stopCamera()
                requireActivity().finish()
                if(editId > 0L) {
                    // In edit mode, leaving with the back arrow deletes the working cart row. The
                    // activity is already finishing at this point, but the statement still runs.
                    BaseActivity.db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Id` = $activeCart;")
                } else if(editId == 0L && copyId == 0L) {
                    // The fade-out transition applies only to a new cart, when neither editId nor
                    // copyId is set.
                    @Suppress("DEPRECATION")
                    requireActivity().overridePendingTransition(
                        R.anim.no_anitmation,
                        R.anim.abc_fade_out
                    )
                }
                // Home is consumed here and never reaches super. The other items fall through to
                // the return at the end.
                return true
            }
            R.id.action_done -> done()

            R.id.action_barcode -> {
                if(scanner) {
                    mScannerView?.stopCamera() // Turn the scanner off
                    // Undoes the dimming and hides the camera frame, so the list is fully visible
                    // again while the scanner is off.
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).alpha = 1f
                    requireView().findViewById<LinearLayout>(R.id.empty_view).alpha = 1f
                    requireView().findViewById<LinearLayout>(R.id.loading_view).alpha = 1f
                    requireView().findViewById<FrameLayout>(R.id.content_frame).visibility = View.GONE
                    scanner = false
                    MDToast.makeText(context, "بارکدخوان خاموش شد", MDToast.LENGTH_LONG,3).show()
                } else {

                    // Request permission
                    PermissionHandler().checkPermission(requireActivity(), arrayOf(Manifest.permission.CAMERA), object : PermissionHandler.OnPermissionResponse {
                        override fun onPermissionGranted() {
                            // The result handler is registered before the camera starts, so the
                            // first decoded code is not lost.
                            mScannerView?.setResultHandler(this@CartFragment) // Register ourselves as a handler for scan results.
                            mScannerView?.startCamera()          // Turn the scanner on

                            // Dims the list to 0.7 so the camera frame stands out above it.
                            requireView().findViewById<RecyclerView>(R.id.recycler_view).alpha = 0.7f
                            requireView().findViewById<LinearLayout>(R.id.empty_view).alpha = 0.7f
                            requireView().findViewById<LinearLayout>(R.id.loading_view).alpha = 0.7f
                            requireView().findViewById<FrameLayout>(R.id.content_frame).visibility = View.VISIBLE
                            // The flag changes only after the permission is granted. A denial
                            // leaves the scanner off, and the next tap asks again.
                            scanner = true
                            MDToast.makeText(context, "بارکدخوان روشن شد", MDToast.LENGTH_SHORT,1).show()
                        }

                        override fun onPermissionDenied() {
                            MDToast.makeText(context, "برای استفاده از بارکدخوان باید به برنامه دسترسی دوربین داده شود", MDToast.LENGTH_LONG,3).show()
                        }
                    })
                }
            }

        }
        // Done and barcode also reach super, so their return value comes from the base class.
        return super.onOptionsItemSelected(item)
    }
    //endregion

    //region activity result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestUnitPrice){
                val result = data.getLongExtra("result",0)
                // A blank amount counts as 0, which makes the discount cap below 0 as well.
                val count = (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString().ifBlank { "0" }.trim().toDouble().let { baseActivity!!.currency!!.getDecimalNumDouble(it) })

                dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).setText(result.toString())
                // Caps the discount at floor(unit price × amount). For example, 1500 × 2.5 gives a
                // maximum of 3750.
                dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).filters = arrayOf<InputFilter>(InputFilterMinMax(0, floor(result * count).toLong()))
            }
            else if (requestCode == requestDiscountPrice){
                val result = data.getLongExtra("result",0)
                val count = (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString().ifBlank { "0" }.trim().toDouble().let { baseActivity!!.currency!!.getDecimalNumDouble(it) })
                // Thousands separators are removed before parsing. A blank price counts as 0.
                val maxPrice = floor(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString().ifBlank { "0" }.replace(",", "").trim().toLong() * count).toLong()

                // A picked discount above the line total is dropped without a message, and the
                // field keeps its old value.
                if (result <= maxPrice){
                    (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).setText(result.toString()))
                }
            }

            else if (requestCode == requestTransportationPrice){
                val result = data.getLongExtra("result",0)

                // The transport price is written straight to the cart row rather than held in a
                // field.
                BaseActivity.db?.execSQL("UPDATE `tbl_Carts` SET `carts_TransportationPrice` = $result WHERE `carts_Id` = $activeCart;")
            }

            else if (requestCode == requestProduct){
                itemPro = data.getLongExtra("product_id",0)

                // Duplicates are blocked only when InvoiceRepeatRow is exactly "0". If the key is
                // missing, the product is added again.
                if (preference["InvoiceRepeatRow"] == "0" && cartHelper.existCartProduct(activeCart, itemPro)) {
                    MDToast.makeText(context, "این آیتم قبلا به سبد اضافه شده است", MDToast.LENGTH_LONG,3).show()
                }
                else {
                    addItemToCart()
                    // Reloads the list so the new row shows.
                    getData()
                }
            }

            else if (requestCode == requestContact){
                invoiceContact = data.getLongExtra("contact_id",0)
                // The label is updated first, then the contact is saved to the active cart row.
                dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact).text = baseActivity!!.helper!!.getContactName(invoiceContact )
                BaseActivity.db?.execSQL("UPDATE `tbl_Carts` SET `carts_ContactId` = $invoiceContact WHERE `carts_Id` = $activeCart;")
            }
        }
    }
    //endregion


}
