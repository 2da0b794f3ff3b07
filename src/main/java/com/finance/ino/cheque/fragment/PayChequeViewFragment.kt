/*
 * Shows one paid cheque read from the local database by its id, and lets the user pass it, set it
 * back to the normal status or delete it through server calls. newInstance stores the id in the
 * arguments, onAttach builds the pass dialog, and onViewCreated reads the id and wires the
 * toolbar, the buttons and that dialog. On resume, onLoadData checks that the row still exists and
 * then getData fills the views. getData also caches the status and first type in fields that the
 * delete and change buttons read, so those buttons act on what the last getData call found. After
 * a successful server action the screen either re-reads its row or pops itself.
 */
package com.finance.ino.cheque.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.materialdesigntoast.MDToast
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener
import com.google.android.material.appbar.AppBarLayout

/**
 * Needs a "cheque_id" long argument, so create it through newInstance; the view must exist before
 * getData runs, because getData uses requireView.
 */
class PayChequeViewFragment : BaseFragment() {

    private var chequeNo = ""
    /**
     * Read by the delete button: 0 only shows an info toast, and any other value opens a server
     * delete. getData also hides the edit button when this is above 0.
     */
    private var chequeFirstType = 0
    /**
     * Set from the arguments in onViewCreated and sent with every server call and local query
     * here.
     */
    private var chequeId: Long = 0
    /**
     * Holds the value from the last getData call and stays 0 until then, so the change button does
     * nothing before data loads. 1 opens the pass menu, 2 opens the back-to-normal menu, and 3
     * hides the button.
     */
    private var chequeStatus = 0
    /**
     * Built once in onAttach and reused for every pass action, so the label and the button
     * listeners set in onViewCreated stay attached to the same view.
     */
    private lateinit var dialogViewPass: View
    private lateinit var dialogPass: AlertDialog
    /**
     * Date that is sent when the cheque is passed, in the same units as baseActivity.time. The
     * pass menu resets it to now, and the date picker replaces it.
     */
    var chequeDate: Long = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without this call, onOptionsItemSelected would not receive the toolbar home press
        // handled below.
        setHasOptionsMenu(true)
        chequeDate = baseActivity!!.time

        // The pass dialog is built here, before onViewCreated, because onViewCreated reaches into
        // dialogViewPass; touching these lateinit fields earlier would throw.
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewPass = View.inflate(context, R.layout.dialog_pay_cheque_pass, null)
        builder.setView(dialogViewPass)
        dialogPass = builder.create()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cheque_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The top padding equals the status bar height, so the toolbar sits below the status bar
        // instead of under it.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar)
            .setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "نمایش چک"
        // A missing argument gives 0.
        chequeId = requireArguments().getLong("cheque_id", 0)

        // This button only shows an info toast, and getData hides it when the cheque's first type
        // is above 0.
        view.findViewById<ImageButton>(R.id.btn_edit).setOnClickListener {
            MDToast.makeText(
                context,
                "برای حذف یا ویرایش چک به قسمت جابجایی ها مراجعه کنید",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_INFO
            ).show()
        }

        view.findViewById<ImageButton>(R.id.btn_delete).setOnClickListener {
            // This branch uses the first type cached by the last getData call.
            if (chequeFirstType == 0) {
                MDToast.makeText(
                    context,
                    "برای حذف یا ویرایش چک به قسمت جابجایی ها مراجعه کنید",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_INFO
                ).show()
            } else {
                CustomErrorDialog(
                    requireContext(),
                    "آیا از حذف این چک مطمئن هستید؟",
                    "حذف",
                    "انصراف",
                    object : CustomErrorDialog.OnDialogClickListener {
                        override fun onDialogDoneClick(dialog: Dialog) {
                            // The confirm dialog is dismissed before the request is sent. When the
                            // result reports failure, nothing else happens and the screen stays
                            // open.
                            dialog.dismiss()
                            val call = apiService.deleteFirstPayCheque(
                                apiToken,
                                5,
                                lastTaskId,
                                chequeId
                            )
                            communicateServer!!.sendData(call, object : CustomCallListener {
                                override fun onResult(
                                    success: Boolean,
                                    error: String,
                                    message: String
                                ) {
                                    if (success) {
                                        MDToast.makeText(
                                            context,
                                            "چک با موفقیت حذف شد",
                                            MDToast.LENGTH_SHORT,
                                            MDToast.TYPE_SUCCESS
                                        ).show()
                                        // After a successful delete, the fragment leaves the
                                        // screen instead of re-reading a row that is being
                                        // removed.
                                        mFragmentNavigation!!.popFragment()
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

        view.findViewById<DrawMeButton>(R.id.btn_change).setOnClickListener {
            // Statuses other than 1 and 2, including 0 before any data loads, show no bottom
            // sheet.
            when (chequeStatus) {
                1 -> {
                    BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog).setMode(
                        BottomSheetBuilder.MODE_LIST
                    ).setMenu(R.menu.long_menu_pay_cheque)
                        .setItemTextColorResource(R.color.main_color)
                        .setIconTintColorResource(R.color.grey_60)
                        .setItemClickListener(object : BottomSheetItemClickListener {
                            override fun onBottomSheetItemClick(item: MenuItem) {
                                when (item.itemId) {
                                    R.id.action_cheque_pass -> {
                                        // Resets the date to now each time pass is chosen, so a
                                        // date picked in an earlier, cancelled attempt does not
                                        // carry over. The label is filled before the dialog shows.
                                        chequeDate = baseActivity!!.time
                                        dialogViewPass.findViewById<TextView>(R.id.tv_pass_date).text =
                                            baseActivity!!.getSolarDateText(chequeDate)
                                        dialogPass.show()
                                    }
                                }
                            }
                        }).createDialog().show()
                }
                2 -> {
                    BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog).setMode(
                        BottomSheetBuilder.MODE_LIST
                    ).setMenu(R.menu.long_menu_cheque_change_to_normal)
                        .setItemTextColorResource(R.color.main_color)
                        .setIconTintColorResource(R.color.grey_60)
                        .setItemClickListener(object : BottomSheetItemClickListener {
                            override fun onBottomSheetItemClick(item: MenuItem) {
                                when (item.itemId) {
                                    R.id.action_cheque_normal -> {
                                        CustomErrorDialog(
                                            requireContext(),
                                            "آیا از تغییر وضعیت این چک به وضعیت عادی مطمئن هستید؟",
                                            "ثبت",
                                            "انصراف",
                                            object : CustomErrorDialog.OnDialogClickListener {
                                                override fun onDialogDoneClick(dialog: Dialog) {
                                                    dialog.dismiss()
                                                    // The request is sent only after the user confirms.
                                                    val call = apiService.normalPaymentCheque(
                                                        apiToken,
                                                        5,
                                                        lastTaskId,
                                                        chequeId
                                                    )
                                                    communicateServer!!.sendData(
                                                        call,
                                                        object : CustomCallListener {
                                                            override fun onResult(
                                                                success: Boolean,
                                                                error: String,
                                                                message: String
                                                            ) {
                                                                if (success) {
                                                                    MDToast.makeText(
                                                                        context,
                                                                        "تغییر وضعیت چک با موفقیت انجام شد",
                                                                        MDToast.LENGTH_SHORT,
                                                                        MDToast.TYPE_SUCCESS
                                                                    ).show()
                                                                    // After success, the local row is read again so the
                                                                    // status text, the due badge and the change menu
                                                                    // reflect the new state.
                                                                    getData()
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
                            }
                        }).createDialog().show()
                }
            }
        }

        // Sends the cheque with the date currently in chequeDate. The dialog is dismissed only on
        // success, so after a failure it stays open with the same date and the user can retry.
        dialogViewPass.findViewById<DrawMeButton>(R.id.btn_cheque_pass_done).setOnClickListener {
            val callServer = apiService.passPaymentCheque(
                apiToken, 5, lastTaskId, chequeId, chequeDate
            )
            communicateServer!!.sendData(callServer, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        dialogPass.dismiss()
                        MDToast.makeText(
                            context,
                            "پاس کردن چک با موفقیت انجام شد",
                            MDToast.LENGTH_SHORT,
                            MDToast.TYPE_SUCCESS
                        ).show()
                        getData()
                    }
                }
            })
        }

        dialogViewPass.findViewById<LinearLayout>(R.id.linear_pass_date).setOnClickListener {
            // Turns the stored time into solar year, month and day to seed the picker, so it opens
            // on the date the dialog currently shows.
            val persianDate = PersianDate(chequeDate)
            val initDate = PersianCalendar()
            initDate.setPersianDate(
                persianDate.shYear,
                persianDate.shMonth,
                persianDate.shDay
            )
            // The font is loaded from the assets on every click, before the picker is built.
            val typeface = Typeface.createFromAsset(
                requireContext().assets, "fonts/IRANSansMobileFa.ttf"
            )
            // The picker allows only years 1300 to 1450 of the solar calendar.
            PersianDatePickerDialog(context)
                .setPositiveButtonString(getString(R.string.selection))
                .setNegativeButton("انصراف")
                .setTodayButton("امروز")
                .setTodayButtonVisible(true)
                .setPickerBackgroundColor(Color.WHITE)
                .setInitDate(initDate)
                .setMinYear(1300)
                .setMaxYear(1450)
                .setTypeFace(typeface)
                .setTitleColor(Color.WHITE)
                .setTitleType(2)
                .setListener(object : com.finance.persiandatepicker.Listener {

                    // Converts the chosen solar date back into a time value and updates both the
                    // field and the label together. A null calendar would throw at the !!.
                    override fun onDateSelected(persianCalendar: PersianCalendar?) {
                        val eDate = PersianDate()
                        eDate.initJalaliDate(
                            persianCalendar!!.persianYear,
                            persianCalendar.persianMonth,
                            persianCalendar.persianDay
                        )
                        chequeDate = eDate.time!!
                        dialogViewPass.findViewById<TextView>(R.id.tv_pass_date).text =
                            baseActivity!!.getSolarDateText(chequeDate)
                    }

                    override fun onDismissed() {
                    }
                }).show()
        }

        // Cancelling sends nothing. A picked date stays in chequeDate until the pass menu resets
        // it.
        dialogViewPass.findViewById<DrawMeButton>(R.id.btn_cheque_pass_cancel)
            .setOnClickListener {
                dialogPass.dismiss()
            }

    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume lets changes made on other screens show up when the user comes
        // back.
        getLoadData()
    }

    /**
     * When the view exists, this checks the row, fills the views from the local database, then
     * calls onLoadFromServer with the same progress flag.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // getData uses requireView, which would throw without a view, so a load that arrives after
        // the view is gone returns here.
        if (view == null)
            return
        // If the cheque's row no longer exists, for example after it was deleted, the screen pops
        // instead of showing stale data.
        if (baseActivity!!.longForQuery(
                "SELECT COUNT(*) AS `count` FROM" + " `tbl_SubPayments`" + " WHERE `sub_Id` = " + chequeId + ";"
            ) == 0L
        ) {
            mFragmentNavigation!!.popFragment()
            return
        }
        getData()
        onLoadFromServer(progress)
    }

    fun getData() {
        // The LEFT JOIN keeps the cheque row even when no source matches its bank id, leaving
        // columns 7 to 9 null. Columns by index: 0 price, 1 bank id, 2 pay-to, 3 number, 4 first
        // type, 5 cheque time, 6 status, 7 source name, 8 branch, 9 image name.
        val query = ("SELECT `cheque`.`sub_Price`" +
                ", `cheque`.`sub_ChequeBankId`" +
                ", `cheque`.`sub_ChequePayTo`" +
                ", `cheque`.`sub_ChequeNo`" +
                ", `cheque`.`sub_ChequeFirstType`" +
                ", `cheque`.`sub_ChequeTime`" +
                ", `cheque`.`sub_ChequeStatus`" +
                ", `source`.`source_Name`" +
                ", `source`.`source_Branch`" +
                ", `source`.`source_Image`" +
                " FROM `tbl_SubPayments` `cheque`" +
                " LEFT JOIN (SELECT `source_Id`, `source_Name`, `source_Branch`, `source_Image` FROM `tbl_Sources`) `source`" +
                " ON `source`.`source_Id` = `cheque`.`sub_ChequeBankId`" +
                " WHERE `cheque`.`sub_Id` = " + chequeId + ";")
        val cursor = BaseActivity.db?.rawQuery(query, null)
        // When no row is found, the fields keep their old values and the views keep their old
        // text, but the bank-collect views below are still hidden.
        if ((cursor != null) && (cursor.count > 0) && (cursor.moveToFirst())) {
            while (!cursor.isAfterLast) {
                chequeStatus = cursor.getInt(6)
                chequeNo = cursor.getString(3)
                chequeFirstType = cursor.getInt(4)
                requireView().findViewById<TextView>(R.id.tv_code).text =
                    "شماره چک : " + cursor.getString(3)
                requireView().findViewById<TextView>(R.id.tv_date).text =
                    baseActivity!!.getSolarDateText(cursor.getLong(5))
                // The due badge shows only for status 1 once the cheque time has been reached. For
                // example, a cheque time of 100 with a current time of 150 shows it, and a cheque
                // time of 200 hides it.
                if (chequeStatus == 1) {
                    if (cursor.getLong(5) <= baseActivity!!.time) {
                        requireView().findViewById<DrawMeTextView>(R.id.tv_due).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<DrawMeTextView>(R.id.tv_due).visibility =
                            View.GONE
                    }
                } else
                    requireView().findViewById<DrawMeTextView>(R.id.tv_due).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tv_price).text =
                    baseActivity!!.currency!!.getMoneyText(cursor.getLong(0), true, true, false)
                requireView().findViewById<TextView>(R.id.tv_contact).text =
                    cursor.getString(2)

                // A null branch becomes empty. Name "X" with branch "Y" shows "X (Y)", and a blank
                // branch shows just "X".
                val sourceBranch: String = cursor.getString(8) ?: ""
                if (sourceBranch.isBlank())
                    requireView().findViewById<TextView>(R.id.tv_bank).text =
                        cursor.getString(7)
                else
                    requireView().findViewById<TextView>(R.id.tv_bank).text =
                        cursor.getString(7) + " (" + sourceBranch + ")"
                // The image column holds a drawable name that is resolved at runtime. A null name
                // becomes empty, and getIdentifier returns 0 when no drawable by that name exists.
                @SuppressLint("DiscouragedApi") val bankLogoRes = requireContext().resources.getIdentifier(
                    cursor.getString(9) ?: "", "drawable", requireContext().packageName
                )
                requireView().findViewById<ImageView>(R.id.img_logo)
                    .setImageResource(bankLogoRes)

                // A status other than 1, 2 or 3 leaves the status text as it was.
                when (chequeStatus) {
                    1 -> requireView().findViewById<TextView>(R.id.tv_status).text =
                        "عادی"
                    2 -> requireView().findViewById<TextView>(R.id.tv_status).text =
                        "پاس شده"
                    3 -> requireView().findViewById<TextView>(R.id.tv_status).text =
                        "عودت شده"
                }
                // A returned cheque (status 3) gets no change menu, and any other status shows the
                // button again.
                if (chequeStatus == 3) {
                    requireView().findViewById<DrawMeButton>(R.id.btn_change).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<DrawMeButton>(R.id.btn_change).visibility =
                        View.VISIBLE
                }
                // Nothing in this code makes the edit button visible again once it has been
                // hidden.
                if (chequeFirstType > 0)
                    requireView().findViewById<ImageButton>(R.id.btn_edit).visibility =
                        View.GONE
                cursor.moveToNext()
            }
        }
        cursor?.close()
        // These bank-collect views are hidden on every call, whether or not a row was found.
        requireView().findViewById<LinearLayout>(R.id.linear_bank_collect).visibility =
            View.GONE
        requireView().findViewById<View>(R.id.view_bank_collect).visibility =
            View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle presses on the action bar menu items
        return when (item.itemId) {
            // The toolbar's up arrow, enabled in onViewCreated, pops this fragment.
            android.R.id.home -> {
                // back button pressed
                mFragmentNavigation!!.popFragment()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * The id stored here is what onViewCreated reads back under the same "cheque_id" key.
         */
        fun newInstance(id: Long): PayChequeViewFragment {
            val args = Bundle()
            args.putLong("cheque_id", id)
            val fragment = PayChequeViewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
