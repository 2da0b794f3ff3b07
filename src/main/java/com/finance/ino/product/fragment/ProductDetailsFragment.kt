/*
 * Shows one product's details inside a parent ProductViewFragment, whose proId picks the row to
 * show. Each resume calls getLoadData. onLoadData leaves the screen if the product row is gone.
 * Otherwise it fills the views from tbl_Products joined with tbl_Groups, computes stock as
 * incoming cart amounts minus outgoing ones, and then calls onLoadFromServer. The image is read
 * from the app's external photo/product folder, or downloaded and saved there when the file is
 * missing. Delete asks for confirmation, calls the server, and on success removes the local photo
 * and pops back.
 */
package com.finance.ino.product.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.ApiClient
import com.finance.ino.server.CustomCallListener
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.roundedimageview.RoundedImageView
import com.finance.materialdesigntoast.MDToast
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class ProductDetailsFragment : BaseFragment() {
    /**
     * Content URI of the local photo, built in fillProductData: a FileProvider URI on Android N
     * and later, a file URI before that.
     */
    private var uri: Uri? = null
    private lateinit var parentFrag: ProductViewFragment
    /**
     * Set in fillProductData only when the image column is not blank; the delete handler removes
     * this file after the server confirms.
     */
    var photoFile: File? = null
    // Picasso keeps only a weak reference to its targets, so the download target is held here.
    private var imageTarget: Target? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws ClassCastException if this fragment is not nested in a ProductViewFragment. Every
        // later step reads proId and mFragmentNavigation from this parent.
        parentFrag = parentFragment as ProductViewFragment
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_product_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The product id is passed under the extra key edit_id, next to the fragment name string.
        view.findViewById<ImageButton>(R.id.btn_edit).setOnClickListener {
            val intent = Intent(context, FragmentActivity::class.java)
            intent.putExtra("FragmentName", "OperationProductFragment")
            intent.putExtra("edit_id", parentFrag.proId)
            requireActivity().startActivity(intent)
        }

        view.findViewById<ImageButton>(R.id.btn_delete).setOnClickListener {
            // Confirmation dialog: "Are you sure you want to delete this item?" with the buttons
            // Delete and Cancel.
            CustomErrorDialog(requireContext(),
                "آیا از حذف این آیتم مطمئن هستید؟",
                "حذف",
                "انصراف",
                object : CustomErrorDialog.OnDialogClickListener {
                    override fun onDialogDoneClick(dialog: Dialog) {
                        dialog.dismiss()

                        // Only a successful result acts; on failure the screen and the local photo
                        // stay as they are.
                        communicateServer!!.sendData(
                            apiService.deleteProduct(
                                apiToken,5,
                                lastTaskId, parentFrag.proId
                            ),object : CustomCallListener {
                                override fun onResult(success: Boolean, error: String, message: String) {
                                    if (success) {
                                        // The cached photo is deleted only after the server
                                        // accepts the delete. An I/O error is logged and does not
                                        // stop navigation.
                                        if (photoFile != null) {
                                            try {
                                                if (photoFile!!.exists()) photoFile!!.delete()
                                            } catch (e: Exception) {
                                                Log.e("ino", "", e)
                                            }
                                        }
                                        // Pops back first, then shows the "item deleted
                                        // successfully" toast.
                                        parentFrag.mFragmentNavigation!!.popFragment()
                                        MDToast.makeText(
                                            context,
                                            "آیتم با موفقیت حذف شد",
                                            MDToast.LENGTH_SHORT,
                                            MDToast.TYPE_SUCCESS
                                        ).show()
                                    }
                                }
                            })
                    }

                    override fun onDialogCancelClick(dialog: Dialog) {
                        dialog.dismiss()
                    }
                }).show()
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume, so changes made on the edit screen show when the user returns.
        getLoadData()
    }

    override fun onLoadData(canUpdate: Boolean) {
        super.onLoadData(canUpdate)
        // This can run when no view exists. Every step below uses requireView, which would throw.
        if (view == null) return

        // اگر محصول وجود نداشته باشد برگشت میدهیم
        if (baseActivity!!.longForQuery(
                "SELECT COUNT(*) AS `count` FROM `tbl_Products` WHERE `product_Id` = " + parentFrag.proId + ';'
            ) == 0L
        ) {
            parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        fillProductData(parentFrag.proId)

        // The local fill happens before the server call, so cached data shows first.
        onLoadFromServer(canUpdate)
    }

    private fun fillProductData(proId: Long) {
        // Column indexes used below: 0 id, 1 name, 2 barcode, 3 main unit, 4 purchase price, 5
        // sales price, 6 type, 7 group id, 8 group name, 9 image file name. The LEFT JOIN keeps
        // products without a group, and ifnull shows "no group" for them.
        val sql = ("SELECT " +
                "`product`.`product_Id`, `product`.`product_Name`, `product`.`product_Barcode`, " +
                "`product`.`product_MainUnit`, `product`.`product_PurchasePrice`, `product`.`product_SalesPrice`, " +
                "`product`.`product_Type`, `product`.`product_GroupId`, ifnull(`group`.`group_Name`, 'فاقد گروه'), `product`.`product_Image` " +
                "FROM `tbl_Products` `product` " +
                "LEFT JOIN (SELECT `group_Id` ,`group_Name` FROM `tbl_Groups`) `group` " +
                "ON `group`.`group_Id` = `product`.`product_GroupId` " +
                "WHERE `product`.`product_Id` = " + proId)

        val cursor: Cursor? = BaseActivity.db?.rawQuery(sql, null)

        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            // The filter is on product_Id, so normally one row arrives. Any further row would
            // overwrite the same views.
            while (!cursor.isAfterLast) {
                // show/hide image
                if (cursor.getString(9).isBlank()) {
                    requireView().findViewById<RoundedImageView>(R.id.img_pro_image).visibility = View.GONE
                } else {
                    // The path is the app-specific external folder photo/product plus the stored
                    // file name.
                    photoFile = File(requireContext().getExternalFilesDir("photo/product")!!
                        .path + File.separator + cursor.getString(9))
                    // برسی وجود فایل تصویر در گوشی
                    if (photoFile!!.exists()) {
                        uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            // The authority string has to match a FileProvider declared for the
                            // app, or getUriForFile throws.
                            FileProvider.getUriForFile(requireContext(), "com.finance.ino", photoFile!!)
                        else
                            Uri.fromFile(photoFile)
                        Picasso.get()
                            .load(uri)
                            .into(requireView().findViewById<RoundedImageView>(R.id.img_pro_image))

                        requireView().findViewById<RoundedImageView>(R.id.img_pro_image).visibility = View.VISIBLE
                    } else {
                        // The image stays hidden while it downloads. The downloaded bitmap is only
                        // saved, not shown, so it appears on a later fill once the file exists.
                        requireView().findViewById<RoundedImageView>(R.id.img_pro_image).visibility = View.GONE

                        // دانلود تصویر از سمت سرور و ذخیره ان در گوشی
                        val picasso: Picasso = Picasso.Builder(requireContext())
                            .downloader(OkHttp3Downloader(ApiClient.getOkHttpClient))
                            .build()
                        // The API token and the product id are sent as query parameters.
                        picasso.load("${ApiClient.API_URL}download_product_image?api_token=$apiToken&id=$proId")
                            .into(object : Target {
                                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                    // ذخیره سازی تصویر روی سیستم
                                    val out = FileOutputStream(photoFile!!)
                                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
                                    out.flush()
                                    out.close()
                                }
                                // Failures are ignored, so the image simply stays hidden.
                                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                                }
                                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                                }
                            }.also { imageTarget = it })
                    }
                }

                requireView().findViewById<TextView>(R.id.tv_name).text = cursor.getString(1)
                requireView().findViewById<TextView>(R.id.tv_code).text =
                    "کد : ${String.format(Locale("en_US"), "%06d", cursor.getLong(0))}"
                requireView().findViewById<TextView>(R.id.tv_barcode).text =
                    if (cursor.getString(2).isBlank()) "-" else cursor.getString(2)
                requireView().findViewById<TextView>(R.id.tv_cat).text =
                    cursor.getString(8)

                val productInventory = productInventory(cursor.getLong(0))
                // The negative and positive branches show the same text, a number followed by the
                // main unit. For example, 10 in and 12 out gives -2 followed by the unit. Exactly
                // zero shows "out of stock".
                when {
                    productInventory.toDouble() < 0.0 -> {
                        requireView().findViewById<TextView>(R.id.tv_amount).text =
                            baseActivity!!.currency!!.getNavigateNum(productInventory) + " " + cursor.getString(3)
                    }
                    productInventory.toDouble() > 0.0 -> {
                        requireView().findViewById<TextView>(R.id.tv_amount).text =
                            baseActivity!!.currency!!.getNavigateNum(productInventory) + " " + cursor.getString(3)
                    }
                    else -> requireView().findViewById<TextView>(R.id.tv_amount).text = "ناموجود"
                }

                requireView().findViewById<TextView>(R.id.tv_Purchase_price).text =
                    baseActivity!!.currency!!.getMoneyText(cursor.getLong(4), true, true, false)
                requireView().findViewById<TextView>(R.id.tv_sales_price).text =
                    baseActivity!!.currency!!.getMoneyText(cursor.getLong(5), true, true, false)

                // Type 2 hides the inventory and barcode rows and the inventory, barcode and buy
                // dividers. Other types leave them as the layout defines them.
                if (cursor.getInt(6) == 2) {
                    requireView().findViewById<LinearLayout>(R.id.linear_inventory).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.linear_barcode).visibility = View.GONE
                    requireView().findViewById<View>(R.id.view_inventory).visibility = View.GONE
                    requireView().findViewById<View>(R.id.view_barcode).visibility = View.GONE
                    requireView().findViewById<View>(R.id.view_buy).visibility = View.GONE
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    private fun productInventory(proId: Long): String {
        return baseActivity!!.currency!!.getDecimalNum(
            (productInput(proId).toDouble() - productOutput(proId).toDouble()))
    }

    private fun productInput(proId: Long): String {
        var inventoryQuantity = ""
        // Cart types 1, 2 and 3 count as incoming stock, and only rows whose cart_CartsId is null
        // are included. ifnull turns "no rows" into 0, not null.
        val cursor: Cursor? = BaseActivity.db?.rawQuery(
            "SELECT ifnull(sum(`cart_Amount`), 0) FROM `tbl_Cart` " +
                    "WHERE `cart_ProductId` = " + proId +
                    " AND `cart_Type` IN (1, 2, 3) AND `cart_CartsId` IS NULL;", null)

        // An aggregate query returns one row, so the loop runs once. If the cursor is null, the
        // empty string is returned.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                inventoryQuantity = baseActivity!!.currency!!
                    .getDecimalNum(cursor.getDouble(0))
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return inventoryQuantity
    }

    private fun productOutput(proId: Long): String {
        var inventoryQuantity = ""
        // Cart types 4, 5 and 6 count as outgoing stock, with the same cart_CartsId IS NULL filter
        // as productInput.
        val cursor: Cursor? = BaseActivity.db?.rawQuery("SELECT ifnull(sum(`cart_Amount`), 0) FROM `tbl_Cart` " +
                    "WHERE `cart_ProductId` = " + proId +
                    " AND `cart_Type` IN (4, 5, 6) AND `cart_CartsId` IS NULL;", null)

        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                inventoryQuantity = baseActivity!!.currency!!
                    .getDecimalNum(cursor.getDouble(0))
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return inventoryQuantity
    }
}
