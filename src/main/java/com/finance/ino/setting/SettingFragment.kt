/*
 * Builds the settings screen: a toolbar with an up arrow, and rows that open sub-screens, download
 * a backup or clear data through a two-step dialog. The clear-data dialog is inflated in onAttach
 * and its buttons are wired in onViewCreated, so onAttach must run before the view is created. A
 * backup download first asks for storage permission, then fetches the file with OkHttp on a
 * background thread. It saves the file under external storage and hops back to the UI thread to
 * show a toast or a snackbar with a share action. Clearing data goes through apiService and
 * communicateServer. Depending on a stored preference, a successful clear restarts the app at
 * StartActivity.
 */
package com.finance.ino.setting

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.StartActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.ApiClient
import com.finance.ino.server.CustomCallListener
import com.finance.ino.shareholder.fragment.ShareholderFragment
import com.finance.ino.subscribe.SubscribeFragment
import com.finance.ino.account.AccountFragment
import com.finance.ino.utils.PermissionHandler
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.Locale

class SettingFragment : BaseFragment() {

    /**
     * Built once in each onAttach and reused on every click; lateinit, so any access before
     * onAttach throws UninitializedPropertyAccessException.
     */
    private lateinit var dialogClean: AlertDialog
    private lateinit var dialogViewClean: View

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)

        // This local builder shadows the field of the same name, and the built dialog is assigned
        // to the field through this.
        val dialogClean = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewClean = View.inflate(context, R.layout.dialog_clean_data, null)
        dialogClean.setView(dialogViewClean)
        this.dialogClean = dialogClean.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set padding for status bar
        val toolbar = view.findViewById<AppBarLayout>(R.id.appbar_toolbar)
        // The top padding equals the status bar height, so the app bar content sits below the
        // status bar; the !! throws if baseActivity is null.
        toolbar.setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        // The built-in title is blanked because the separate toolbar_title TextView shows the text
        // instead.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        // The up arrow's clicks arrive as android.R.id.home in onOptionsItemSelected, which pops
        // this fragment.
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val titleToolbar = view.findViewById<TextView>(R.id.toolbar_title)
        titleToolbar.text = "تنظیمات"

        view.findViewById<DrawMeLinearLayout>(R.id.linear_user_account).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Each row pushes a freshly created fragment onto the stack owned by
                // mFragmentNavigation, so repeated taps push new instances.
                mFragmentNavigation!!.pushFragment(UserAccountFragment.newInstance())
            }
        })

        view.findViewById<DrawMeLinearLayout>(R.id.linear_subscribe).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mFragmentNavigation!!.pushFragment(SubscribeFragment.newInstance())
            }
        })

        view.findViewById<DrawMeLinearLayout>(R.id.linear_account).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mFragmentNavigation!!.pushFragment(AccountFragment.newInstance())
            }
        })

        view.findViewById<DrawMeLinearLayout>(R.id.linear_shareholder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mFragmentNavigation!!.pushFragment(ShareholderFragment.newInstance())
            }
        })

        view.findViewById<DrawMeLinearLayout>(R.id.linear_general).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mFragmentNavigation!!.pushFragment(GeneralSettingFragment.newInstance(false))
            }
        })

        view.findViewById<DrawMeLinearLayout>(R.id.linear_print).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mFragmentNavigation!!.pushFragment(PrintSettingFragment.newInstance(2))
            }
        })

        // The backup flow starts with a permission check; nothing is downloaded until permission
        // is granted.
        view.findViewById<DrawMeLinearLayout>(R.id.linear_backup).setOnClickListener {
            downloadBackup()
        }

        view.findViewById<DrawMeLinearLayout>(R.id.linear_clean_data).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The first option is re-selected every time the dialog opens, so an earlier
                // choice is not carried over.
                dialogViewClean.findViewById<RadioButton>(R.id.radio_rest_business).isChecked = true
                dialogClean.show()
            }
        })

        view.findViewById<DrawMeLinearLayout>(R.id.linear_security_lock).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mFragmentNavigation!!.pushFragment(SecurityLockFragment.newInstance())
            }
        })

        view.findViewById<DrawMeLinearLayout>(R.id.linear_close_finance).setOnClickListener {
            // This row only shows an info toast and opens no screen.
            MDToast.makeText(context, "بستن دوره مالی در آپدیت بعدی ارائه می شود", MDToast.LENGTH_LONG, MDToast.TYPE_INFO).show()
        }

        dialogViewClean.findViewById<DrawMeButton>(R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialogClean.dismiss()
            }
        })

        // Pressing clean opens a second confirmation dialog; the request is sent only from its
        // done button.
        dialogViewClean.findViewById<DrawMeButton>(R.id.btn_clean).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                val customErrorDialog = CustomErrorDialog(requireContext(), "آیا از پاک کردن اطلاعات مطمئن هستید؟", "بله", "خیر", object : CustomErrorDialog.OnDialogClickListener {
                    override fun onDialogDoneClick(dialog: Dialog) {
                        dialog.dismiss()

                        // The radio choice maps to a type: radio_rest_business gives 1,
                        // radio_clean_documents gives 2, and 0 stays if neither is checked.
                        var type = 0
                        if (dialogViewClean.findViewById<RadioButton>(R.id.radio_rest_business).isChecked) {
                            type = 1 // reset business
                        } else if (dialogViewClean.findViewById<RadioButton>(R.id.radio_clean_documents).isChecked) {
                            type = 2 // clean documents
                        }

                        // The call carries the static API token, the constant 5, lastTaskId and
                        // the chosen type, and communicateServer sends it.
                        val call = apiService.cleanAllData(BaseFragment.apiToken, 5, lastTaskId, type)
                        communicateServer!!.sendData(call, object : CustomCallListener {
                            override fun onResult(status: Boolean, code: String, result_main: String) {
                                // When status is false nothing happens here, so the clean dialog
                                // stays open.
                                if (status) {
                                    dialogClean.dismiss()
                                    MDToast.makeText(context, "پاک کردن اطلاعات با موفقیت انجام شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()

                                    // check start step
                                    if (baseActivity!!.helper!!.getPreferences("StartStep") != "true") {
                                        val intent = Intent(context, StartActivity::class.java)
                                        requireActivity().startActivity(intent)
                                        requireActivity().finish()
                                    }
                                }
                            }
                        })

                    }

                    override fun onDialogCancelClick(dialog: Dialog) {
                        dialog.dismiss()
                    }
                })
                customErrorDialog.show()
            }
        })
    }

    private fun downloadBackup() {

        // Both storage permissions are requested together, and the grant or denial arrives through
        // the callback below.
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionHandler = PermissionHandler()
        permissionHandler.checkPermission(requireActivity(), permissions, object : PermissionHandler.OnPermissionResponse {
            override fun onPermissionGranted() {

                // The progress view is shown before the request and dismissed at the start of both
                // the failure and the response callbacks.
                progress.show()
                // The token is sent as a query parameter, giving API_URL +
                // "backup_data?api_token=" + token.
                val url = ApiClient.API_URL + "backup_data?api_token=" + BaseFragment.apiToken
                val request = Request.Builder().url(url).build()
                // enqueue runs the request asynchronously and calls back on an OkHttp worker
                // thread, which is why the toast and snackbar are posted with runOnUiThread.
                ApiClient.getOkHttpClient.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        progress.dismiss()
                        // show error ssl
                        baseActivity!!.sslCertificate(e)

                        // show error message
                        baseActivity!!.runOnUiThread {
                            MDToast.makeText(context, "لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                        }
                    }

                    override fun onResponse(call: Call, response: okhttp3.Response) {
                        progress.dismiss()
                        // A non-2xx response ends here after the progress dismissal, with no
                        // message to the user.
                        if (response.isSuccessful) {

                            // A null body returns silently without writing a file.
                            val responseBody = response.body ?: return
                            // The backups land in ino/backups under the external storage root;
                            // mkdirs also creates the missing ino parent.
                            val ino_backup = File(Environment.getExternalStorageDirectory().toString() + "/ino/backups")
                            if (!ino_backup.exists()) {
                                ino_backup.mkdirs()
                            }

                            // create filename
                            val today = PersianDate()
                            val year = today.shYear
                            // Month and day are zero-padded to two digits, so month 3 becomes
                            // "03"; hour, minute and second are not padded, so 9 stays "9".
                            val month = String.format(Locale("en_US"), "%02d", today.shMonth)
                            val day = String.format(Locale("en_US"), "%02d", today.shDay)
                            // Name parts are joined by hyphens in the order year, month, day,
                            // hour, minute, second, and ".ino" is added below.
                            val filename = year.toString() + "-" + month + "-" + day + "-" + today.hour + "-" + today.minute + "-" + today.second

                            val backupFile = File(ino_backup.toString() + "/" + filename + ".ino")
                            // bytes() reads the whole body into memory. writeBytes replaces any
                            // existing file with the same name, so two downloads in the same
                            // second end up in one file.
                            backupFile.writeBytes(responseBody.bytes())


                            // The snackbar's action shares the file just written, using the
                            // backupFile captured from this response.
                            requireActivity().runOnUiThread(Runnable {
                                val snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), "فایل پشتیبان با موفقیت در حافظه داخلی ذخیره شد", Snackbar.LENGTH_LONG)
                                    .setAction("ارسال", object : View.OnClickListener {
                                        override fun onClick(view: View) {
                                            val shareIntent = Intent(Intent.ACTION_SEND)
                                            val fileUri: Uri =
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                                    val uri =
                                                        FileProvider.getUriForFile(requireContext(), "com.finance.ino", backupFile)
                                                    // This grants read access to the app's own package.
                                                    // The FLAG_GRANT_READ_URI_PERMISSION on the intent
                                                    // is what passes read access to the app chosen in
                                                    // the chooser.
                                                    requireContext().grantUriPermission(
                                                        requireContext().applicationContext.packageName,
                                                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    )
                                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                    uri
                                                } else Uri.fromFile(backupFile)

                                            // The wildcard MIME type lets the chooser offer any
                                            // app that accepts a stream.
                                            shareIntent.type = "*/*"
                                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                                            startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری با ..."))
                                        }
                                    })

                                val snackbarView = snackbar.view
                                // The snackbar text is styled white, right-to-left and 13sp on the
                                // accent background, and the action text uses main_color.
                                snackbarView.setBackgroundResource(R.color.colorAccent)
                                snackbar.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))

                                val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
                                textView.setTextColor(Color.WHITE)
                                textView.layoutDirection = View.LAYOUT_DIRECTION_RTL
                                textView.textSize = 13f
                                snackbar.show()
                            })

                        }
                    }
                })
            }

            override fun onPermissionDenied() {
                // On denial only a toast is shown; the user must tap the backup row again to
                // retry.
                MDToast.makeText(requireContext(), "برای ذخیره پشتیبان باید به برنامه دسترسی محل ذخیره داده شود", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            }
        })

    }

    /**
     * Home pops this fragment and consumes the event; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        loadData
    }

    /**
     * The superclass runs first, and then the same showProgress flag is passed on to
     * onLoadFromServer.
     */
    override fun onLoadData(showProgress: Boolean) {
        super.onLoadData(showProgress)
        onLoadFromServer(showProgress)
    }

    companion object {

        /**
         * Creates a new instance.
         *
         * @return the fragment
         */
        fun newInstance(): SettingFragment {
            // An empty Bundle is attached, so arguments is non-null on a new instance.
            val args = Bundle()
            val fragment = SettingFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
