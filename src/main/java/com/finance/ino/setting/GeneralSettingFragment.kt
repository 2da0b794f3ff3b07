/*
 * Shows the business's general settings from a local SQLite preferences table, lets the user
 * change them, and manages a business logo image. onViewCreated wires each settings row and switch
 * to a listener object built from this fragment and the root view. onLoadData first fills the
 * preference map and then has getData copy it into the labels and switches, so the map must be
 * loaded before any rendering. The logo goes from a gallery pick through a square UCrop crop and
 * Compressor to a multipart upload, and a local JPEG copy is kept in the app's external "photo"
 * folder. When the stored logo file is missing locally it is downloaded again, and a "start"
 * argument hides the invoice section and Up navigation.
 */
package com.finance.ino.setting

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toFile

import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.StartCallListener
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.fragment.OnDonePressed
import com.finance.ino.server.ApiClient
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast
import com.finance.roundedimageview.RoundedImageView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.kyleduo.switchbutton.SwitchButton
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.yalantis.ucrop.UCrop

import id.zelory.compressor.Compressor

import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashMap
import java.util.Random

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class GeneralSettingFragment : BaseFragment(), OnDonePressed {

    /**
     * Maps each preference_name to its preference_value as text. getAllPreferences replaces it
     * with a new map on every call, and reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var preference: LinkedHashMap<String, String>

    /**
     * Request code for the gallery pick. It must stay different from UCrop.REQUEST_CROP, because
     * onActivityResult tells the two results apart only by this code.
     */
    val requestGallery: Int = 1

    /**
     * Holds the anonymous download target in a field. Picasso keeps only a weak reference to a
     * Target, so without this field it could be collected before the bitmap arrives.
     */
    private var logoTarget: Target? = null

    companion object {

        /**
         * Stores the flag under "start". onViewCreated reads it back with a default of false, so a
         * fragment built without arguments behaves like start = false.
         */
        fun newInstance(start: Boolean): GeneralSettingFragment {
            val bundle = Bundle()
            bundle.putBoolean("start", start)
            val fragment = GeneralSettingFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_general_setting, container, false)!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appBar = view.findViewById<AppBarLayout>(R.id.appbar_toolbar)
        // Pads the app bar's top by the status bar height, so the toolbar sits below a status bar
        // that the content may draw under.
        appBar.setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        baseActivity!!.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        val tvTitle = view.findViewById<TextView>(R.id.toolbar_title)
        tvTitle.text = "تنظیمات عمومی"
        // When start is true the invoice settings block is hidden, and both the Up arrow and the
        // options menu are turned off. Otherwise three value labels are greyed, the Up arrow is
        // shown, and onOptionsItemSelected can receive the home item.
        val sart = requireArguments().getBoolean("start", false)
        if (sart) {
            val linearInvoiceSetting = view.findViewById<LinearLayout>(R.id.linear_invoice_setting)
            linearInvoiceSetting.visibility = View.GONE
            baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            setHasOptionsMenu(false)
        } else {
            baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            setHasOptionsMenu(true)

            view.findViewById<TextView>(R.id.tv_warehouse_type).setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_60))
            view.findViewById<TextView>(R.id.tv_warehouse_evaluation_method).setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_60))
            view.findViewById<TextView>(R.id.tv_currency).setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_60))
        }

        val linearWarehouseOptions = view.findViewById<LinearLayout>(R.id.linear_warehouse_type)
        linearWarehouseOptions.setOnClickListener(WarehouseTypeClick(this, view))

        val linearWarehouseEvaluationMethods = view.findViewById<LinearLayout>(R.id.linear_warehouse_evaluation_method)
        linearWarehouseEvaluationMethods.setOnClickListener(EvaluationMethodClickListener(this, view))

        val linearCurrency = view.findViewById<LinearLayout>(R.id.linear_currency)
        linearCurrency.setOnClickListener(CurrencyClickListener(this, view))

        val linearTaxRate = view.findViewById<LinearLayout>(R.id.linear_tax_rate)
        linearTaxRate.setOnClickListener(TaxRateClickListener(this, view))

        val linearStartYear = view.findViewById<LinearLayout>(R.id.linear_start_year)
        linearStartYear.setOnClickListener(StartDateClickListener(this, view))

        val linearEndYear = view.findViewById<LinearLayout>(R.id.linear_end_year)
        linearEndYear.setOnClickListener(EndDateClickListener(this, view))

        val linearTitleYear = view.findViewById<LinearLayout>(R.id.linear_title_year)
        linearTitleYear.setOnClickListener(TitleClickListener(this, view))

        val linearSwitchUpdateSalePrice = view.findViewById<LinearLayout>(R.id.linear_update_sale_price)
        // Tapping the whole row calls performClick on its switch. That toggles it and runs the
        // same listener as a direct tap on the switch, which is registered below.
        linearSwitchUpdateSalePrice.setOnClickListener { view.findViewById<SwitchButton>(R.id.switch_update_sale_price).performClick() }

        val linearSwitchUpdatePurchasePrice = view.findViewById<LinearLayout>(R.id.linear_update_purchase_price)
        linearSwitchUpdatePurchasePrice.setOnClickListener { view.findViewById<SwitchButton>(R.id.switch_update_purchase_price).performClick() }

        val linearSwitchDoNotShowUnavailableProducts = view.findViewById<LinearLayout>(R.id.linear_do_not_show_unavailable_product)
        linearSwitchDoNotShowUnavailableProducts.setOnClickListener { view.findViewById<SwitchButton>(R.id.switch_do_not_show_unavailable_product).performClick() }

        val linearAllowDoneInvoiceUnavilableProduct = view.findViewById<LinearLayout>(R.id.linear_allow_done_invoice_unavailable_product)
        linearAllowDoneInvoiceUnavilableProduct.setOnClickListener { view.findViewById<SwitchButton>(R.id.switch_allow_done_invoice_unavailable_product).performClick() }

        val linearSwitchAllowRepeatRow = view.findViewById<LinearLayout>(R.id.linear_allow_repeat_row)
        linearSwitchAllowRepeatRow.setOnClickListener { view.findViewById<SwitchButton>(R.id.switch_allow_repeat_row).performClick() }

        val linearSwitchDisableTax = view.findViewById<LinearLayout>(R.id.linear_disable_tax)
        linearSwitchDisableTax.setOnClickListener { view.findViewById<SwitchButton>(R.id.switch_disable_tax).performClick() }

        // Each switch gets its own listener object, built with this fragment and the root view.
        // That gives the listener access to the fragment's members and to the dialog and view
        // lookups.
        view.findViewById<SwitchButton>(R.id.switch_update_sale_price).setOnClickListener(SalePriceClickListener(this, view))
        view.findViewById<SwitchButton>(R.id.switch_update_purchase_price).setOnClickListener(PurchasePriceClickListener(this, view))
        view.findViewById<SwitchButton>(R.id.switch_do_not_show_unavailable_product).setOnClickListener(DoNotShowProductSwitchClick(this, view))
        view.findViewById<SwitchButton>(R.id.switch_allow_done_invoice_unavailable_product).setOnClickListener(AllowDoneUnavailableSwitchClick(this, view))
        view.findViewById<SwitchButton>(R.id.switch_allow_repeat_row).setOnClickListener(AllowRepeatRowSwitchClick(this, view))
        view.findViewById<SwitchButton>(R.id.switch_disable_tax).setOnClickListener(DisableTaxSwitchClick(this, view))

        val btnLogo = view.findViewById<DrawMeButton>(R.id.btn_logo)
        btnLogo.setOnClickListener {
            try {
                // Asks for any app that can pick an image. The chosen Uri comes back in
                // onActivityResult under requestGallery.
                val galleryIntent = Intent(Intent.ACTION_PICK)
                galleryIntent.type = "image/*"
                startActivityForResult(galleryIntent, requestGallery)
            } catch (e: Exception) {
                // Runs when startActivityForResult throws, for example with
                // ActivityNotFoundException when no installed app handles ACTION_PICK for images.
                Toast.makeText(context, "برنامه ای جهت باز کردن گالری یافت نشد", Toast.LENGTH_SHORT).show()
            }
        }

        val btnDeleteLogo = view.findViewById<DrawMeLinearLayout>(R.id.btn_delete_logo)
        btnDeleteLogo.setOnClickListener(DeleteConfirmClickListener(this, view))
    }

    override fun onResume() {
        super.onResume()
        loadData
    }

    override fun onLoadData(visibleProgress: Boolean) {
        super.onLoadData(visibleProgress)
        // Returns when the view is gone, because getData reads every widget through requireView,
        // which would throw. getAllPreferences must run before getData, which reads the map with
        // non-null assertions.
        if (view == null) return
        getAllPreferences()
        getData()
        onLoadFromServer(visibleProgress)
    }

    private fun getData() {
        val tvWarehouseTypes = requireView().findViewById<TextView>(R.id.tv_warehouse_type)
        // Every key below is read with !!, so a row missing from tbl_Preferences throws
        // NullPointerException. An unknown code such as "5" gives an empty label instead.
        val warehouseType = when (preference["FinancialWarehouseType"]!!) {
            "1" -> "دائمی"
            "2" -> "ادواری"
            else -> ""
        }
        tvWarehouseTypes.text = warehouseType

        val tvWarehouseEvaluationMethod = requireView().findViewById<TextView>(R.id.tv_warehouse_evaluation_method)
        val evaluationMethod = when (preference["FinancialWarehouseEvaluationMethod"]!!) {
            "1" -> "FIFO"
            "2" -> "LIFO"
            "3" -> "میانگین موزون"
            else -> ""
        }
        tvWarehouseEvaluationMethod.text = evaluationMethod

        val tvWarehouseEvaluationDesc = requireView().findViewById<TextView>(R.id.tv_warehouse_evaluation_desc)
        // There is no else branch here, so for any value other than "1" to "3" the description
        // keeps whatever text it already had.
        when (preference["FinancialWarehouseEvaluationMethod"]!!) {
            "1" -> tvWarehouseEvaluationDesc.text = "کالا ها به ترتیب تاریخ خرید از «اول به آخر» فروخته خواهند شد."
            "2" -> tvWarehouseEvaluationDesc.text = "کالا ها به ترتیب تاریخ خرید از «آخر به اول» فروخته خواهند شد."
            "3" -> tvWarehouseEvaluationDesc.text = "بهای تمام شده کالا براساس «میانگین مجموع مبلغ کل خرید ها» محاسبه خواهد شد."
        }

        val tvCurrency = requireView().findViewById<TextView>(R.id.tv_currency)
        val currency = when (preference["FinancialCurrency"]!!) {
            "1" -> "ریال"
            "2" -> "تومان"
            "3" -> "دینار"
            "4" -> "افغانی"
            else -> ""
        }
        tvCurrency.text = currency

        val tvCalendar = requireView().findViewById<TextView>(R.id.tv_calendar)
        val calendar = when (preference["FinancialCalendar"]!!) {
            "1" -> "هجری شمسی"
            "2" -> "میلادی"
            else -> ""
        }
        tvCalendar.text = calendar

        val tvTaxRate = requireView().findViewById<TextView>(R.id.tv_tax_rate)
        // The percent sign comes before the raw stored value, so a FinancialTax of "9" is shown as
        // "%9".
        tvTaxRate.text = "%${preference["FinancialTax"]!!}"

        val tvStartYear = requireView().findViewById<TextView>(R.id.tv_start_year)
        // The stored start date is parsed with toLong, so a non-numeric value throws
        // NumberFormatException before it reaches getSolarDateText.
        tvStartYear.text = baseActivity!!.getSolarDateText(preference["FinancialYearStartDate"]!!.toLong())

        val tvEndYear = requireView().findViewById<TextView>(R.id.tv_end_year)
        tvEndYear.text = baseActivity!!.getSolarDateText(preference["FinancialYearEndDate"]!!.toLong())

        val tvTitleYear = requireView().findViewById<TextView>(R.id.tv_title_year)
        tvTitleYear.text = preference["FinancialYearTitle"]!!

        val switchUpdateSalePrice = requireView().findViewById<SwitchButton>(R.id.switch_update_sale_price)
        // A switch is checked only when the value is exactly "1". The values "0", "true" and ""
        // all leave it unchecked.
        switchUpdateSalePrice.isChecked = preference["InvoiceUpdateSalePrice"]!! == "1"

        val switchUpdatePurchasePrice = requireView().findViewById<SwitchButton>(R.id.switch_update_purchase_price)
        switchUpdatePurchasePrice.isChecked = preference["InvoiceUpdatePurchasePrice"]!! == "1"

        val switchDoNotShowUnavailableProduct = requireView().findViewById<SwitchButton>(R.id.switch_do_not_show_unavailable_product)
        switchDoNotShowUnavailableProduct.isChecked = preference["InvoiceDoNotShowUnavailableProduct"]!! == "1"

        val switchAllowDoneUnavailableProduct = requireView().findViewById<SwitchButton>(R.id.switch_allow_done_invoice_unavailable_product)
        switchAllowDoneUnavailableProduct.isChecked = preference["InvoiceAllowDoneUnavailableProduct"]!! == "1"

        val switchAllowRepeatRow = requireView().findViewById<SwitchButton>(R.id.switch_allow_repeat_row)
        switchAllowRepeatRow.isChecked = preference["InvoiceRepeatRow"]!! == "1"

        val switchDisableTax = requireView().findViewById<SwitchButton>(R.id.switch_disable_tax)
        switchDisableTax.isChecked = preference["InvoiceDisableTax"]!! == "1"

        // The stored value is a file name inside the external "photo" folder. When it is blank,
        // the image container is hidden and the add-logo button is shown.
        if (preference["BusinessLogo"]!!.isNotBlank()) {
            val filePath = requireContext().getExternalFilesDir("photo")!!.path
            val file = File(filePath + File.separator + preference["BusinessLogo"]!!)
            if (file.exists()) {
                var imageUri: Uri? = null

                requireView().findViewById<RelativeLayout>(R.id.rel_logo).visibility = View.VISIBLE
                requireView().findViewById<DrawMeButton>(R.id.btn_logo).visibility = View.GONE

                if (Build.VERSION.SDK_INT >= 24) {
                    imageUri = FileProvider.getUriForFile(requireContext(), "com.finance.ino", file)
                } else {
                    imageUri = Uri.fromFile(file)
                }

                Picasso.get().load(imageUri).into(requireView().findViewById<RoundedImageView>(R.id.img_logo))
            } else {
                requireView().findViewById<RelativeLayout>(R.id.rel_logo).visibility = View.GONE
                requireView().findViewById<DrawMeButton>(R.id.btn_logo).visibility = View.VISIBLE

                // The logo is missing locally, so it is downloaded from the server into the expected file
                val downloadUrl = "${ApiClient.API_URL}download_logo?api_token=${apiToken}"
                // Builds a separate Picasso instance whose downloader uses ApiClient's OkHttp
                // client for this request. The URL carries the API token as a query parameter.
                Picasso.Builder(requireContext()).downloader(OkHttp3Downloader(ApiClient.getOkHttpClient)).build().load(downloadUrl).into(object : Target {
                    // Writes the downloaded bitmap as a quality 100 JPEG into the same file that
                    // the exists() check looked for. The screen itself is not updated here, so the
                    // logo appears on the next getData call.
                    override fun onBitmapLoaded(bitmap: Bitmap, loadedFrom: Picasso.LoadedFrom) {
                        val stream =
                            FileOutputStream(file)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream) // The bitmap is compressed into the specified buffer

                        stream.flush()
                        stream.close()
                    }

                    // A failed download is ignored, so the add-logo button stays visible.
                    override fun onBitmapFailed(e: java.lang.Exception, errorDrawable: Drawable?) {}

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                }.also { logoTarget = it })
            }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rel_logo).visibility = View.GONE
            requireView().findViewById<DrawMeButton>(R.id.btn_logo).visibility = View.VISIBLE
        }
    }

    fun getAllPreferences() {
        // Starting from a new map drops keys that are no longer in the table. When a name appears
        // twice, the later row overwrites the earlier one.
        preference = LinkedHashMap()
        val cursor = BaseActivity.db?.rawQuery("SELECT `preference_name`, `preference_value` FROM `tbl_Preferences`", null)
        // When the database is null or the table is empty, the map stays empty, and getData's
        // assertions then throw.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                preference[cursor.getString(0)] = cursor.getString(1)
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or crop, or a null Intent, falls through and nothing happens.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestGallery) {
                val selectedImage = data.data!!
                // The first step of the logo flow only opens the cropper. Its output arrives back
                // in this method under UCrop.REQUEST_CROP.
                startCropActivity(selectedImage)
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // Recompresses the cropped file at quality 30 before upload, so the request
                // carries a smaller file than the crop produced.
                val croppedFile = Compressor(context).setQuality(30).compressToFile(UCrop.getOutput(data)!!.toFile())
                // The name joins the current millis and a random value from 0 to 999998 with no
                // separator. For example, millis 1000 and random 42 give "logo_100042.jpg".
                val imageName = "logo_${System.currentTimeMillis()}${Random().nextInt(999999)}.jpg"
                val reqFile = croppedFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                val multipartImage = MultipartBody.Part.createFormData("image", imageName, reqFile)

                // The image goes in a multipart part named "image" with type image/jpeg, together
                // with the token and lastTaskId.
                val call = apiService.updateBusinessLogo(apiToken, 5, lastTaskId, multipartImage)
                communicateServer!!.sendData(call, object : CustomCallListener {
                    // This runs only when isSuccessful is true. The local copy is written under
                    // imageName and the preferences are reloaded, so BusinessLogo takes whatever
                    // value the database holds after the call.
                    override fun onResult(isSuccessful: Boolean, result: String, message: String) {
                        if (!isSuccessful) return
                        val photoFolder = requireContext().getExternalFilesDir("photo")!!
                        // Creates the "photo" folder when it is missing, because FileOutputStream
                        // cannot create parent directories.
                        if (!photoFolder.exists()) {
                            photoFolder.mkdirs()
                        }

                        val file = File(photoFolder.path + File.separator + imageName)
                        val options = BitmapFactory.Options()
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888
                        // Decodes the compressed upload file at ARGB_8888 and writes it again as a
                        // quality 100 JPEG under imageName. The local copy is this re-encoded
                        // image, not the file that was sent.
                        val bitmap = BitmapFactory.decodeFile(croppedFile.path, options)
                        val stream =
                            FileOutputStream(file)
                        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, stream) // The bitmap is compressed into the specified buffer

                        stream.flush()
                        stream.close()

                        // Only the map is refreshed here, not the labels, because getData is not
                        // called. The logo view is set directly below.
                        getAllPreferences()

                        val imageUri: Uri?
                        requireView().findViewById<RelativeLayout>(R.id.rel_logo).visibility = View.VISIBLE
                        requireView().findViewById<DrawMeButton>(R.id.btn_logo).visibility = View.GONE

                        if (Build.VERSION.SDK_INT >= 24) {
                            imageUri = FileProvider.getUriForFile(requireContext(), "com.finance.ino", file)
                        } else {
                            imageUri = Uri.fromFile(file)
                        }

                        requireView().findViewById<RoundedImageView>(R.id.img_logo).setImageURI(imageUri)
                        MDToast.makeText(context, "لوگو کسب و کار با موفقیت تغییر یافت", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                    }
                })
            }
        }
    }

    private fun startCropActivity(uri: Uri) {
        val options = UCrop.Options()
        // The crop always writes to the same "logo.jpg" in the cache directory, overwriting the
        // previous crop. The 1:1 ratio, with free-style cropping turned off further down, keeps
        // the result square.
        val crop = UCrop.of(uri, Uri.fromFile(File(requireContext().cacheDir, "logo.jpg"))).withAspectRatio(1f, 1f)
        options.setHideBottomControls(true)
        options.setFreeStyleCropEnabled(false)
        options.setToolbarTitle("")
        options.setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        options.setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        options.setActiveControlsWidgetColor(Color.WHITE)
        options.setToolbarWidgetColor(Color.WHITE)
        options.setRootViewBackgroundColor(Color.WHITE)
        crop.withOptions(options)
        // The crop is started with this fragment, so its result is delivered to this fragment's
        // onActivityResult and not only to the activity.
        crop.start(requireContext(), this@GeneralSettingFragment)
    }

    override fun onDonePressed(startCallListener: StartCallListener) {
        // Reports success right away without saving anything. Changes are handled by the
        // individual row and switch listeners.
        startCallListener.onResult(true)
    }

    /**
     * This returns false and shows an error when the trimmed input is above 100, and clears the
     * error otherwise. Empty or non-numeric text also returns false and shows the error.
     */
    fun validateTax(dialog: Dialog): Boolean {
        var isValid = false
        val binding = dialog.findViewById<TextInputEditText>(R.id.txt_text)
        // toLongOrNull returns null for empty or non-numeric text, so the let block rejects both.
        // Only values up to 100 pass; for example "15" is accepted and "101" is rejected.
        if (binding.text.toString().trim().toLongOrNull().let { it == null || it > 100 }) {
            val input = dialog.findViewById<TextInputLayout>(R.id.input_text)
            input.error = baseActivity!!.errorSpan("عدد وارد شده صحیح نمی باشد")
            // Moves focus back to the field so the user can correct the value while the error is
            // shown.
            dialog.findViewById<TextInputEditText>(R.id.txt_text).requestFocus()
        } else {
            val input = dialog.findViewById<TextInputLayout>(R.id.input_text)
            // Turning off the error also hides the text of an earlier error.
            input.isErrorEnabled = false
            isValid = true
        }
        return isValid
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home item is the toolbar's Up arrow. It pops this fragment from the fragment
            // navigation stack, which is non-null asserted here.
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
