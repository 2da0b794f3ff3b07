/*
 * Drives a screen that adds a new product or service item or edits an existing one, then sends it
 * to the server as a multipart request. The arguments from newInstance choose add or edit mode,
 * the item type, and whether the hosting activity closes after a successful add. In edit mode the
 * form is filled from the local tbl_Products row. Prices come from CalculatorFragment results, the
 * barcode from an embedded ZBar scanner, and the photo from the camera or gallery, then uCrop,
 * then Compressor. Shared fields tie these flows together: scanner gates the camera in onResume
 * and onPause, imageFile and imageName carry the photo into done(), and groupId links the spinner
 * to the stored group.
 */
package com.finance.ino.product.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toFile

import com.finance.ino.BuildConfig
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.group.fragment.GroupProductFragment
import com.finance.ino.items.SpinnerItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.PermissionHandler
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
import com.yalantis.ucrop.UCrop

import id.zelory.compressor.Compressor

import java.io.File
import java.io.FileOutputStream
import java.util.Random

import kotlinx.android.synthetic.main.fragment_operation_product.view.*

import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Implements ZBarScannerView.ResultHandler so the embedded scanner delivers decoded barcodes to
 * handleResult; the fragment registers itself each time it starts the camera.
 */
class OperationProductFragment : BaseFragment(), ZBarScannerView.ResultHandler {

    /**
     * Created once in onCreate and reattached to content_frame in every onViewCreated.
     */
    internal var mScannerView: ZBarScannerView? = null

    /**
     * Photo to upload: the stored file in edit mode, the compressed crop after a new pick, or null
     * after delete or reset. done() uploads it only when the file exists.
     */
    private var imageFile: File? = null
    /**
     * Argument that sets the starting mode; only "product" and "service" change the form, and any
     * other value leaves itemType at 1 with both radios enabled.
     */
    private var type: String = ""
    /**
     * 1 means product and 2 means service; the same numbers are read from product_Type and sent as
     * the type field.
     */
    private var itemType: Int = 1
    /**
     * Backs the group spinner, with index 0 always the no-group placeholder of id 0, so a spinner
     * position is a direct index into this list.
     */
    private val spinnerGroupList = ArrayList<SpinnerItems>()
    /**
     * True only while the scanner preview is showing; onResume restarts and onPause stops the
     * camera based on it, and back and home close the scanner instead of leaving while it is set.
     */
    internal var scanner = false
    /**
     * A value greater than zero selects edit mode: the form is loaded from that product id and
     * editProduct is called instead of addProduct.
     */
    private var editId: Long = 0
    /**
     * When set, a successful add finishes the activity instead of clearing the form for another
     * entry.
     */
    private var choose = false
    /**
     * Selected group id, 0 for none; set from the stored row in edit mode and from spinner
     * selections, and read by fillCatSpinner to restore the selection.
     */
    private var groupId: Long = 0
    /**
     * Target file for the camera capture; it is handed to the crop step after the capture and
     * deleted once cropping succeeds.
     */
    internal var cameraTempPath: File? = null
    /**
     * Request codes for onActivityResult; they must differ from each other and from
     * UCrop.REQUEST_CROP, because each result is dispatched on its code alone.
     */
    internal val requestCamera = 1
    internal val requestGallery = 2
    private val requestPurchasePrice = 3
    private val requestSalesPrice = 4


    /**
     * File name the photo is uploaded under and saved as locally; loaded from product_Image in
     * edit mode and regenerated in done() for each upload.
     */
    private var imageName: String = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Enables the options menu so the done action from menu_done reaches
        // onOptionsItemSelected.
        setHasOptionsMenu(true)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The scanner view is tied to the fragment rather than to its view, so it outlives view
        // recreation.
        mScannerView = ZBarScannerView(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_operation_product, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps toolbar content from being drawn under
        // the status bar.
        view.appbar_toolbar.setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0, 0)
        view.toolbar.title = ""
        getBaseActivity()!!.setSupportActionBar(view.toolbar)
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.toolbar_title.text = "آیتم جدید"

        // These keys must match the ones written by newInstance; missing values fall back to add
        // mode, no auto finish and an empty type.
        editId = requireArguments().getLong("edit_id", 0)
        choose = requireArguments().getBoolean("choose", false)
        type = requireArguments().getString("type", "")

        // Locks the type radio to the passed type by disabling the other choice; the barcode input
        // is shown only for products.
        when (type) {
            "product" -> {
                itemType = 1
                view.linear_barcode.visibility = View.VISIBLE
                view.radio_product.isChecked = true
                view.radio_serve.isEnabled = false

            }
            "service" -> {
                itemType = 2
                view.linear_barcode.visibility = View.GONE
                view.radio_serve.isChecked = true
                view.radio_product.isEnabled = false

            }
        }

        // Each field gets its own CustomEditText watcher bound to that field.
        view.txt_name.addTextChangedListener(CustomEditText(view.txt_name))
        view.txt_barcode.addTextChangedListener(CustomEditText(view.txt_barcode))
        view.txt_unit.addTextChangedListener(CustomEditText(view.txt_unit))


        // Posting with a delay lets the view attach and lay out before the keyboard is requested
        // for the name field.
        view.postDelayed({
            showSoftInput(view.txt_name)
        }, 200)


        // The scanner view is reused across view recreation, so detach it from its old parent first
        if (mScannerView?.parent != null) {
            (mScannerView?.parent as ViewGroup).removeView(mScannerView)
        }
        // content_frame hosts the scanner; it is shown only after camera permission is granted,
        // and hidden when a barcode is read or the scanner is closed.
        mScannerView?.let { view.content_frame.addView(it) }

        // Runs inside onViewCreated, so groupId and the form already hold the stored values before
        // onResume asks for a data reload.
        if (editId > 0) {
            view.toolbar_title.text = "ویرایش آیتم"
            getDataForm()
        }

        // A disabled radio cannot be clicked, so these listeners change state only where both
        // radios are still enabled.
        view.radio_product.setOnClickListener {
            itemType = 1
            view.linear_barcode.visibility = View.VISIBLE
        }

        view.radio_serve.setOnClickListener {
            itemType = 2
            view.linear_barcode.visibility = View.GONE
        }


        view.linear_purchase_price.setOnClickListener {
            // Strips every non-digit so the calculator gets a bare number; for example, a label of
            // 1,250,000 becomes 1250000, and a label with no digits gives an empty string.
            val purchase = view.tv_purchase_price.text.toString().replace(Regex("\\D+"), "")
            startForResult(
                CalculatorFragment.newInstance(
                    purchase.trim(),
                    "مبلغ خرید"
                ), requestPurchasePrice
            )
        }


        view.linear_sales_price.setOnClickListener {
            val sales = view.tv_sales_price.text.toString().replace(Regex("\\D+"), "")
            // Works like the purchase price; the result comes back under requestSalesPrice.
            startForResult(
                CalculatorFragment.newInstance(
                    sales.trim(),
                    "مبلغ فروش"
                ), requestSalesPrice
            )
        }

        view.spnr_group.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // Once fillCatSpinner has run, the list always contains the placeholder; the empty
                // check covers a selection that happens before that.
                groupId = if (spinnerGroupList.isEmpty()) {
                    0
                } else {
                    spinnerGroupList[position].id
                }

            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }

        }

        view.btn_scanner.setOnClickListener {
            // Permission is checked on each tap, and the camera starts only in the grant callback.
            val permissions = arrayOf(Manifest.permission.CAMERA)
            PermissionHandler().checkPermission(
                requireActivity(),
                permissions,
                object : PermissionHandler.OnPermissionResponse {
                    override fun onPermissionGranted() {
                        // Registers the handler before starting the camera so the first decoded
                        // frame reaches handleResult; setting scanner to true lets onResume
                        // restart the camera after a pause.
                        mScannerView?.setResultHandler(this@OperationProductFragment)
                        mScannerView?.startCamera()
                        scanner = true
                        view.content_frame.visibility = View.VISIBLE
                        hideSoftInput()
                    }

                    override fun onPermissionDenied() {
                        MDToast.makeText(
                            context,
                            "برای استفاده از بارکدخوان باید به برنامه دسترسی دوربین داده شود",
                            MDToast.LENGTH_LONG,
                            MDToast.TYPE_ERROR
                        ).show()
                    }
                })
        }

        view.btn_edit_group.setOnClickListener {
            // Opens group management in the fragment stack; the group spinner is refilled whenever
            // onLoadData runs.
            mFragmentNavigation!!.pushFragment(GroupProductFragment.newInstance())
        }

        view.btn_delete_photo.setOnClickListener {
            // With both fields cleared, done() sends no image part.
            imageFile = null
            imageName = ""
            view.rel_photo.visibility = View.GONE
            view.linear_choose.visibility = View.VISIBLE
        }


        view.btn_camera.setOnClickListener {
            val permissions = arrayOf(Manifest.permission.CAMERA)
            PermissionHandler().checkPermission(
                requireActivity(),
                permissions,
                object : PermissionHandler.OnPermissionResponse {
                    @SuppressLint("QueryPermissionsNeeded")
                    override fun onPermissionGranted() {

                        // Unique name built from the current time plus a random number from 0 to
                        // 999998, so repeated captures do not overwrite each other.
                        val handle =
                            "pro_" + System.currentTimeMillis() + Random().nextInt(999999) + ".jpg"
                        val outputFileUri: Uri
                        // Uses app-specific external storage; the temp directory is created if it
                        // is missing before the path is built.
                        val items = requireContext().getExternalFilesDir("temp")!!
                        if (!items.exists())
                            items.mkdirs()
                        cameraTempPath =
                            File(items.path + File.separator + handle)

                        // From API 24, exposing a file URI to another app fails, so the camera
                        // gets a FileProvider content URI whose authority is the application id.
                        outputFileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(
                                requireContext(),
                                BuildConfig.APPLICATION_ID,
                                cameraTempPath!!
                            )
                        } else {
                            Uri.fromFile(cameraTempPath)
                        }

                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // With EXTRA_OUTPUT set, the camera writes the full image to
                        // cameraTempPath, which is why onActivityResult reads that file rather
                        // than the returned intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
                        startActivityForResult(intent, requestCamera)
                    }

                    override fun onPermissionDenied() {
                        MDToast.makeText(
                            context,
                            "برای گرفتن عکس باید به برنامه دسترسی دوربین داده شود",
                            MDToast.LENGTH_LONG,
                            MDToast.TYPE_ERROR
                        ).show()
                    }
                })
        }
        view.btn_gallery.setOnClickListener {
            // Both storage permissions must be granted before the gallery picker opens.
            val permissions =
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            PermissionHandler().checkPermission(
                requireActivity(),
                permissions,
                object : PermissionHandler.OnPermissionResponse {
                    override fun onPermissionGranted() {
                        // The picked image URI comes back in the result intent's data and goes
                        // straight to cropping.
                        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        startActivityForResult(intent, requestGallery)
                    }

                    override fun onPermissionDenied() {
                        MDToast.makeText(
                            context,
                            "برای انتخاب عکس باید به برنامه دسترسی محل ذخیره داده شود",
                            MDToast.LENGTH_LONG,
                            MDToast.TYPE_ERROR
                        ).show()
                    }
                })
        }
    }

    /**
     * Restarts the scanner camera only if the scanner was open when the fragment paused, then
     * requests a data reload through the base class.
     */
    override fun onResume() {
        super.onResume()
        if (scanner) {
            mScannerView?.setResultHandler(this)
            mScannerView?.startCamera()
        }
        getLoadData()
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera on pause; scanner stays true so onResume can reopen it.
        if (scanner)
            mScannerView?.stopCamera()
    }

    /**
     * Refreshes both local lists before the server load; the null view check comes first because
     * both fill methods call requireView.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        if (view == null) {
            return
        }
        fillCatSpinner()
        fillUnit()

        onLoadFromServer(progress)
    }

    /**
     * Loads the row for editId from the local database and copies it into the form and into
     * imageFile, imageName, groupId and itemType. With no matching row, the fields keep their
     * defaults and only the type radios are set.
     */
    private fun getDataForm() {
        val query =
            "SELECT * FROM `tbl_Products` WHERE `product_Id` =  $editId"
        val data = BaseActivity.db?.rawQuery(query, null)
        if ((data?.count ?: 0) > 0) {
            if (data!!.moveToFirst()) {
                while (!data.isAfterLast) {

                    // This local shadows the imageName field, so the field is assigned separately
                    // further down.
                    val imageName: String =
                        data.getString(data.getColumnIndex("product_Image"))
                    if (imageName.isNotBlank()) {
                        val items =
                            requireContext().getExternalFilesDir("photo/product")!!

                        // imageFile is set whenever a name is stored, even if that file is absent;
                        // only an existing file is previewed and hides the choose buttons.
                        imageFile = File(
                            items.path + File.separator + data.getString(
                                data.getColumnIndex(
                                    "product_Image"
                                )
                            )
                        )
                        if (imageFile!!.exists()) {
                            val outputUri: Uri = if (Build.VERSION.SDK_INT
                                >= Build.VERSION_CODES.N
                            ) {
                                FileProvider.getUriForFile(
                                    requireContext(),
                                    BuildConfig.APPLICATION_ID,
                                    imageFile!!
                                )
                            } else {
                                Uri.fromFile(imageFile!!)
                            }
                            requireView().img_product_photo.setImageURI(outputUri)
                            requireView().rel_photo.visibility = View.VISIBLE
                            requireView().linear_choose.visibility = View.GONE
                        }
                    }
                    requireView().txt_barcode.setText(
                        data.getString(data.getColumnIndex("product_Barcode"))
                    )
                    requireView().txt_name.setText(
                        data.getString(data.getColumnIndex("product_Name"))
                    )

                    // A stored price of 0 shows the placeholder label, and done() maps that label
                    // back to 0, so 0 round-trips as not set.
                    requireView().tv_purchase_price.text =
                        if (data.getLong(data.getColumnIndex("product_PurchasePrice")) == 0L)
                            getString(R.string.set)
                        else
                            getBaseActivity()!!.currency!!.getMoneyText(
                                data.getLong(data.getColumnIndex("product_PurchasePrice")),
                                true,
                                false,
                                false
                            )


                    requireView().tv_sales_price.text =
                        if (data.getLong(data.getColumnIndex("product_SalesPrice")) == 0L)
                            getString(R.string.set)
                        else
                            getBaseActivity()!!.currency!!.getMoneyText(
                                data.getLong(data.getColumnIndex("product_SalesPrice")),
                                true,
                                false,
                                false
                            )


                    this.imageName = data.getString(data.getColumnIndex("product_Image"))

                    // Read here so that a later fillCatSpinner call can select this group.
                    this.groupId = data.getLong(data.getColumnIndex("product_GroupId"))

                    requireView().txt_unit.setText(
                        data.getString(
                            data.getColumnIndex(
                                "product_MainUnit"
                            )
                        )
                    )

                    // Overrides the type taken from the arguments; the radios are set from it
                    // after the cursor closes.
                    itemType = data.getInt(data.getColumnIndex("product_Type"))

                    data.moveToNext()
                }
            }
        }
        data?.close()

        // A service also hides the purchase price and barcode inputs; any value other than 1 or 2
        // leaves the radios as onViewCreated set them.
        when (itemType) {
            1 -> {
                requireView().radio_product.isChecked = true
                requireView().radio_serve.isEnabled = false
            }
            2 -> {
                requireView().radio_serve.isChecked = true
                requireView().radio_product.isEnabled = false
                requireView().linear_purchase_price.visibility = View.GONE
                requireView().input_barcode.visibility = View.GONE
            }
        }
    }

    /**
     * Prepares the form for the next entry after a successful add when choose is false. The lists
     * are refilled from the current local tables, and fillCatSpinner then picks the position that
     * matches the current groupId.
     */
    private fun resetForm() {
        requireView().txt_barcode.text?.clear()
        requireView().txt_name.text?.clear()

        requireView().txt_name.requestFocus()

        requireView().tv_purchase_price.text = getString(R.string.set)
        requireView().tv_sales_price.text = getString(R.string.set)

        requireView().spnr_group.setSelection(0)

        fillCatSpinner()
        fillUnit()
        // Clearing imageFile keeps the previous photo from being uploaded with the next item.
        imageFile = null

        requireView().rel_photo.visibility = View.GONE
        requireView().linear_choose.visibility = View.VISIBLE

    }

    /**
     * Rebuilds the spinner list from product groups (group_Type 1), newest id first, and selects
     * the entry whose id equals groupId. The counter i starts at 0 and is incremented before the
     * check, which matches the list offset caused by the placeholder. For group ids 9, 7 and 4
     * with groupId 7, i reaches 2, and spinnerGroupList[2] has id 7. No match, or a groupId of 0,
     * leaves the placeholder at position 0 selected.
     */
    private fun fillCatSpinner() {
        spinnerGroupList.clear()
        spinnerGroupList.add(SpinnerItems(0, "فاقد گروه"))

        val query =
            "SELECT * FROM `tbl_Groups` WHERE `group_Type` = 1 ORDER BY `group_Id` DESC"
        val items = BaseActivity.db?.rawQuery(query, null)
        var selectPos = 0
        if (items != null && items.count > 0) {
            var i = 0
            if (items.moveToFirst()) {
                while (!items.isAfterLast) {
                    val spinnerItems = SpinnerItems(
                        items.getLong(items.getColumnIndex("group_Id")),
                        items.getString(items.getColumnIndex("group_Name"))
                    )
                    spinnerGroupList.add(spinnerItems)

                    i += 1

                    if (items.getLong(items.getColumnIndex("group_Id")) == groupId) {
                        selectPos = i
                    }

                    items.moveToNext()
                }
            }

        }

        items?.close()
        val arrayAdapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, spinnerGroupList)

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // A new adapter is built on each call, so the adapter stays in step with the cleared and
        // refilled list.
        requireView().spnr_group.adapter = arrayAdapter
        requireView().spnr_group.setSelection(selectPos)
    }

    /**
     * The camera branch needs RESULT_OK and a temp path but no intent, since the capture is written
     * to cameraTempPath. The gallery, crop and calculator branches below need
     * RESULT_OK and a non-null intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Sends the capture to cropping using the same URI scheme as the capture request; the
        // camera code matches none of the branches below, so its handling ends here.
        if (requestCode == requestCamera && resultCode == Activity.RESULT_OK && cameraTempPath != null) {
            val outputUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    requireContext(),
                    BuildConfig.APPLICATION_ID,
                    cameraTempPath!!
                )
            } else {
                Uri.fromFile(cameraTempPath)
            }

            startCropActivity(outputUri)

        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestGallery) {
                // Gallery picks are cropped directly from the source URI, without copying.
                val uri = data.data!!
                startCropActivity(uri)
            } else {
                if (requestCode == UCrop.REQUEST_CROP) {
                    // Compresses the cropped file at quality 20 into the upload file, then
                    // compresses it again into a bitmap for the preview; both read from the crop
                    // output.
                    imageFile =
                        Compressor(context).setQuality(20).compressToFile(
                            UCrop.getOutput(data)!!.toFile()
                        )
                    requireView().img_product_photo.setImageBitmap(
                        Compressor(context).setQuality(20).compressToBitmap(
                            UCrop.getOutput(data)!!.toFile()
                        )
                    )
                    requireView().rel_photo.visibility = View.VISIBLE
                    requireView().linear_choose.visibility = View.GONE

                    // The camera temp file is no longer needed once the crop has its own output;
                    // after a gallery pick, cameraTempPath still holds the last capture's path, if
                    // there was one.
                    if (cameraTempPath != null && cameraTempPath!!.exists())
                        cameraTempPath!!.delete()
                } else if (requestCode == requestPurchasePrice) {
                    // The calculator returns its value as a long under "result"; 0 or a missing
                    // value shows the placeholder label.
                    val result = data.getLongExtra("result", 0L)
                    if (result == 0L)
                        requireView().tv_purchase_price.text = getString(R.string.set)
                    else
                        requireView().tv_purchase_price.text =
                            getBaseActivity()!!.currency!!.getMoneyText(
                                result,
                                true,
                                false,
                                false
                            )
                } else if (requestCode == requestSalesPrice) {
                    val result = data.getLongExtra("result", 0L)
                    if (result == 0L)
                        requireView().tv_sales_price.text = getString(R.string.set)
                    else
                        requireView().tv_sales_price.text = getBaseActivity()!!.currency!!.getMoneyText(
                            result,
                            true,
                            false,
                            false
                        )

                }
            }
        }
    }

    /**
     * Starts uCrop with a fixed square ratio and free-style cropping turned off, writing to a
     * single cache file, product.jpg, that each crop overwrites. The result comes back to this
     * fragment under UCrop.REQUEST_CROP.
     */
    private fun startCropActivity(uri: Uri) {

        val options = UCrop.Options()

        val destinationUri = Uri.fromFile(File(requireContext().cacheDir, "product.jpg"))

        val uCrop = UCrop.of(uri, destinationUri)
            .withAspectRatio(1f, 1f)

        options.setHideBottomControls(true)
        options.setFreeStyleCropEnabled(false)
        options.setToolbarTitle("")
        options.setToolbarColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorPrimary
            )
        )
        options.setStatusBarColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorPrimary
            )
        )
        options.setActiveControlsWidgetColor(Color.WHITE)
        options.setToolbarWidgetColor(Color.WHITE)
        options.setRootViewBackgroundColor(Color.WHITE)
        // The options must be applied before start, because start builds the crop intent from
        // them.
        uCrop.withOptions(options)
        uCrop.start(requireContext(), this@OperationProductFragment)

    }

    /**
     * Called by the scanner with the decoded frame: beeps, puts the contents into the barcode
     * field, then stops the camera and clears scanner so onResume does not reopen it.
     */
    override fun handleResult(rawResult: Result?) {
        val sound = MediaPlayer.create(context, R.raw.beep)
        sound.start()

        val barcode = rawResult!!.contents
        requireView().txt_barcode.setText(barcode)
        requireView().txt_name.requestFocus()

        mScannerView?.stopCamera()
        requireView().content_frame.visibility = View.GONE
        scanner = false
    }

    /**
     * Only a blank name fails; the error is shown on the input layout and focus moves to the name
     * field.
     */
    private fun validateName(): Boolean {
        return if (requireView().txt_name.text.toString().isBlank()) {
            requireView().input_name.error = getBaseActivity()!!.errorSpan("نام آیتم را وارد کنید")
            requireView().txt_name.requestFocus()
            false
        } else {
            requireView().input_name.isErrorEnabled = false
            true
        }
    }

    /**
     * Collects the form into text/plain multipart fields, adds the photo when a file exists, and
     * calls editProduct or addProduct depending on editId. Both calls go through
     * getCommunicateServer().sendData. On success the photo is kept locally under imageName, and a
     * repeat_name or repeat_barcode error is shown on the matching input.
     */
    private fun done() {
        if (!validateName()) {
            return
        }
        val barcode = if (requireView().txt_barcode.text.toString().isBlank()) {
            ""
        } else {
            requireView().txt_barcode.text.toString().trim()
        }

        // The price label is either the placeholder, which gives 0, or formatted money whose
        // digits are kept; for example, 1,250,000 becomes 1250000.
        val purchasePrice: Long =
            if (requireView().tv_purchase_price.text.toString().trim() == getString(R.string.set))
                0L
            else
                requireView().tv_purchase_price.text.toString().replace(Regex("\\D+"), "").trim()
                    .toLong()

        val salesPrice: Long =
            if (requireView().tv_sales_price.text.toString().trim() == getString(R.string.set))
                0L
            else
                requireView().tv_sales_price.text.toString().replace(Regex("\\D+"), "").trim()
                    .toLong()


        // Every field, numbers included, is sent as its decimal string in a text/plain body.
        val name: RequestBody =
            requireView().txt_name.text.toString().trim()
                .toRequestBody("text/plain".toMediaTypeOrNull())
        val barcodeSent: RequestBody =
            barcode.toRequestBody("text/plain".toMediaTypeOrNull())
        val purchasePriceSent: RequestBody =
            purchasePrice.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val salesPriceSent: RequestBody =
            salesPrice.toString().toRequestBody("text/plain".toMediaTypeOrNull())

        val groupIdSent: RequestBody =
            groupId.toString().toRequestBody("text/plain".toMediaTypeOrNull())

        val unitSent: RequestBody =
            requireView().txt_unit.text.toString().trim()
                .toRequestBody("text/plain".toMediaTypeOrNull())
        val productTypeSent: RequestBody =
            itemType.toString().toRequestBody("text/plain".toMediaTypeOrNull())

        var filePart: MultipartBody.Part? = null

        // A fresh upload name is generated only when a photo file is present. The success handler
        // of an add or an edit reuses this same imageName for the local copy, so the two must be generated
        // once and in this order.
        if (imageFile != null && imageFile!!.exists()) {
            imageName =
                "pro_" + System.currentTimeMillis() + Random().nextInt(999999) + ".jpg"
            // The file is sent as image/jpeg under the form field "image", with the generated name
            // as its file name.
            val photo: RequestBody = imageFile!!.asRequestBody("image/jpeg".toMediaTypeOrNull())
            filePart = MultipartBody.Part.createFormData(
                "image",
                imageName,
                photo
            )

        }

        // Edit mode sends the product id as an extra field ahead of the others; otherwise the
        // argument order matches addProduct.
        if (editId > 0) {
            val idSent: RequestBody = editId.toString().toRequestBody("text/plain".toMediaTypeOrNull())

            val call = getApiService().editProduct(
                BaseFragment.apiToken,
                5,
                getLastTaskId(),
                idSent,
                name,
                barcodeSent,
                purchasePriceSent,
                salesPriceSent,
                groupIdSent,
                unitSent,
                productTypeSent,
                filePart
            )

            getCommunicateServer()!!.sendData(call, object : CustomCallListener {
                @SuppressLint("SetTextI18n")
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        requireView().input_name.isErrorEnabled = false
                        requireView().input_barcode.isErrorEnabled = false

                        // Keep a local copy of the uploaded photo under the generated name
                        if (imageFile != null) {
                            val items =
                                requireContext().getExternalFilesDir("photo/product")!!
                            if (!items.exists())
                                items.mkdirs()
                            // Overwrites any existing file with the same name, keeping the
                            // compressed bytes exactly as uploaded.
                            imageFile!!.copyTo(
                                File(items.path + File.separator + this@OperationProductFragment.imageName),
                                true
                            )
                        }

                        MDToast.makeText(
                            context,
                            "آیتم مورد نظر با موفقیت ویرایش شد", MDToast.LENGTH_SHORT,
                            MDToast.TYPE_SUCCESS
                        ).show()

                        hideSoftInput()
                        // On success, edit mode always closes the activity, regardless of choose.
                        requireActivity().finish()

                    } else if (error == "repeat_name") {
                        // Only these two error codes get feedback on the form; any other failure
                        // leaves the form unchanged here.
                        requireView().input_name.error = getBaseActivity()!!.errorSpan("نام آیتم تکراری است")
                        requireView().txt_name.requestFocus()
                    } else if (error == "repeat_barcode") {
                        requireView().input_barcode.error =
                            getBaseActivity()!!.errorSpan("بارکد تکراری است")
                        requireView().txt_barcode.requestFocus()
                    }

                }
            })
        } else {
            val call = getApiService().addProduct(
                BaseFragment.apiToken,
                5,
                getLastTaskId(),
                name,
                barcodeSent,
                purchasePriceSent,
                salesPriceSent,
                groupIdSent,
                unitSent,
                productTypeSent,
                filePart
            )
            getCommunicateServer()!!.sendData(call, object : CustomCallListener {
                @SuppressLint("SetTextI18n")
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        requireView().input_name.isErrorEnabled = false
                        requireView().input_barcode.isErrorEnabled = false

                        // Keep a local copy of the uploaded photo under the generated name
                        if (imageFile != null) {
                            val items =
                                requireContext().getExternalFilesDir("photo/product")!!
                            if (!items.exists())
                                items.mkdirs()

                            // Unlike the edit path, the add path decodes the upload file and
                            // re-encodes it as JPEG at quality 100 into the local copy.
                            val imgPath = File(items.path + File.separator + this@OperationProductFragment.imageName)

                            val bmOptions = BitmapFactory.Options()
                            bmOptions.inPreferredConfig =
                                Bitmap.Config.ARGB_8888
                            val bitmap =
                                BitmapFactory.decodeFile(imageFile!!.path, bmOptions)
                            val out =
                                FileOutputStream(imgPath)
                            bitmap!!.compress(
                                Bitmap.CompressFormat.JPEG,
                                100,
                                out
                            )
                            out.flush()
                            out.close()
                        }

                        MDToast.makeText(
                            context,
                            "آیتم جدید با موفقیت ثبت شد", MDToast.LENGTH_SHORT,
                            MDToast.TYPE_SUCCESS
                        ).show()

                        // choose decides whether the user goes back with the new item or stays to
                        // add another.
                        if (choose) {
                            hideSoftInput()
                            requireActivity().finish()
                        } else
                            resetForm()

                    } else if (error == "repeat_name") {
                        requireView().input_name.error = getBaseActivity()!!.errorSpan("نام آیتم تکراری است")
                        requireView().txt_name.requestFocus()
                    } else if (error == "repeat_barcode") {
                        requireView().input_barcode.error = getBaseActivity()!!.errorSpan("بارکد تکراری است")
                        requireView().txt_barcode.requestFocus()
                    }

                }
            })
        }


    }

    /**
     * Collects each distinct main unit used by existing products as autocomplete suggestions for
     * the unit field; GROUP BY yields one row per unit, and with only one column selected it is
     * read by index 0.
     */
    private fun fillUnit() {
        val unitList = ArrayList<String>()
        val query =
            "SELECT `product_MainUnit` FROM `tbl_Products` GROUP BY `product_MainUnit`;"
        val data = BaseActivity.db?.rawQuery(query, null)

        if ((data?.count ?: 0) > 0) {
            if (data!!.moveToFirst()) {
                while (!data.isAfterLast) {

                    val unit: String = data.getString(0)
                    unitList.add(unit)

                    data.moveToNext()
                }
            }

        }
        data?.close()
        val arrayAdapter =
            ArrayAdapter(requireContext(), android.R.layout.select_dialog_item, unitList)

        requireView().txt_unit.setAdapter(arrayAdapter)

    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_done, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * While the scanner is open, back only closes it and returns false instead of delegating to
     * the base handling.
     */
    override fun onBackPressed(): Boolean {
        return if (scanner) {
            mScannerView?.stopCamera()
            requireView().content_frame.visibility = View.GONE
            scanner = false
            false
        } else
            super.onBackPressed()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Home closes the scanner if it is open; otherwise it hides the keyboard and finishes
            // the hosting activity. Either way, the event is consumed.
            android.R.id.home -> {
                if (scanner) {
                    mScannerView?.stopCamera()
                    requireView().content_frame.visibility = View.GONE
                    scanner = false
                } else {
                    hideSoftInput()
                    requireActivity().finish()
                }
                true
            }
            R.id.action_done -> {
                // done() starts an asynchronous request, and the item is still passed to the base
                // handling afterwards.
                done()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Builds the arguments read in onViewCreated: an editId above 0 for edit mode, choose to
         * finish after an add, and a type of "product" or "service".
         */
        fun newInstance(
            editId: Long,
            choose: Boolean,
            type: String
        ): OperationProductFragment {
            val args = Bundle()
            args.putLong("edit_id", editId)
            args.putBoolean("choose", choose)
            args.putString("type", type)
            val fragment =
                OperationProductFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
