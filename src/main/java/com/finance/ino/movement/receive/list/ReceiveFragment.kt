/*
 * Lists the receive records stored in the local SQLite database, lets the user filter them, opens
 * a record on tap and offers edit or delete on long press. A load starts when onLoadData calls
 * getData, and onResume requests one through the base class each time the fragment resumes.
 * getData starts a coroutine whose query runs in fillDataList on a background dispatcher;
 * fillDataList builds its SQL from the shared filter fields receiveType, search and num. The rows
 * come back as a list that always starts with a header item, and that list is handed to the
 * adapter. The filter dialog and the adapter are built in onAttach, so the listeners wired in
 * onViewCreated depend on onAttach having run first. onPause cancels the running load job, and
 * fillDataList checks for that cancellation while it reads rows.
 */
package com.finance.ino.movement.receive.list

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.MovementItems
import com.finance.ino.movement.MovementFragment
import com.finance.ino.movement.receive.view.ReceiveViewFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
import com.finance.recycleritemdecoration.ItemDecorations
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener
import com.google.android.material.textfield.TextInputEditText
import com.tooltip.Tooltip

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReceiveFragment : BaseFragment() {

    companion object {
        /**
         * Builds the fragment with an empty arguments bundle, so the fragment reads no arguments.
         */
        fun newInstance(): ReceiveFragment {
            val args = Bundle()
            val fragment = ReceiveFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Handle of the latest load coroutine; onPause cancels it, and fillDataList checks it between
     * cursor rows so that no more rows are added once it is cancelled.
     */
    private var mainJob: Job? = null
    /**
     * Created in onAttach with no data, so it already exists when onViewCreated attaches it and
     * registers its listeners.
     */
    private lateinit var mAdapter: ReceiveAdapter
    /**
     * Set by a hard cast in onAttach, so this fragment must be a child of a MovementFragment or
     * attaching throws; its navigation is used to push the detail screen.
     */
    private lateinit var parentFrag: MovementFragment

    /**
     * 0 means no type filter; 1 to 3 come from the radio buttons and become an equality test on
     * receive_Type in fillDataList.
     */
    private var receiveType = 0
    /**
     * Substring used in a LIKE test on the description; when it is empty the pattern becomes '%%',
     * which matches every row whose description is not NULL.
     */
    private var search = ""
    /**
     * When not blank, it adds an exact match on receive_Number to the query; a blank value adds no
     * condition.
     */
    private var num = ""

    private lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: androidx.appcompat.app.AlertDialog


    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFrag = parentFragment as MovementFragment

        // The filter dialog and its view are built once per attach and reused on every
        // showDialogFilter call, so the text and radio state persist between openings.
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_movement, null)
        dialogBuilder.setView(dialogViewFilter)
        dialogFilter = dialogBuilder.create()

        mAdapter = ReceiveAdapter(null, context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_movement_tabs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.img_empty).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_empty_receive))
        view.findViewById<TextView>(R.id.tv_empty).text = "هیچ دریافتی یافت نشد"

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        val config = ItemDecorations.vertical(context).type(1, R.drawable.item_decorator).create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(config)

        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_description).addTextChangedListener(CustomEditText(dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_description)))
        // Clearing the filter resets all three filter fields and reloads with the loading overlay;
        // the dialog's text boxes are refilled from these fields the next time showDialogFilter
        // runs.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    receiveType = 0
                    num = ""
                    search = ""
                    getData(true)
                    dialogFilter.dismiss()
                }
            }
        )
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_filter_done).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Only the radio selection is read here; if no radio is checked, the filter
                    // falls back to 0, meaning no filter.
                    receiveType =
                        when {
                            dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked -> 0
                            dialogViewFilter.findViewById<RadioButton>(R.id.radio_contact).isChecked -> 1
                            dialogViewFilter.findViewById<RadioButton>(R.id.radio_income_expense).isChecked -> 2
                            dialogViewFilter.findViewById<RadioButton>(R.id.radio_other).isChecked -> 3
                            else -> 0
                        }
                    // num and search are already up to date from the text watchers below, so Done
                    // only has to take the radio choice before reloading.
                    getData(true)

                    dialogFilter.dismiss()
                }
            }
        )

        view.findViewById<ImageButton>(R.id.btn_filters).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showDialogFilter()
                }
            }
        )

        // These watchers write num and search on every keystroke, so values typed before the
        // dialog is dismissed without Done still apply at the next load.
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Trimmed so surrounding spaces do not break the exact number match or widen
                    // the LIKE pattern.
                    num = s!!.toString().trim()
                }
            }
        )
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_description).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    search = s!!.toString().trim()
                }
            }
        )

        mAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The header row is also a MovementItems, so the cast holds for every position.
                val receive = adapter.getItem(position) as MovementItems

                // Only view type 1 opens the detail screen; the header that fillDataList adds is
                // built with type 2 and is ignored.
                if (adapter.getItemViewType(position) == 1) {
                    parentFrag.mFragmentNavigation!!.pushFragment(
                        ReceiveViewFragment.newInstance(receive.id)
                    )
                }
            }
        })
        mAdapter.setOnItemLongClickListener(object : OnItemLongClickListener {
            override fun onItemLongClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ): Boolean {
                val receive = adapter.getItem(position) as MovementItems

                // The edit and delete menu is offered only for receive rows of view type 1.
                if (adapter.getItemViewType(position) == 1) {
                    BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                        .setMode(BottomSheetBuilder.MODE_LIST)
                        .setMenu(R.menu.long_menu_edit_delete)
                        .setItemTextColorResource(R.color.main_color)
                        .setIconTintColorResource(R.color.grey_60)
                        .setItemClickListener(object : BottomSheetItemClickListener {
                            override fun onBottomSheetItemClick(item: MenuItem) {
                                when (item.itemId) {
                                    R.id.action_edit -> {
                                        // Editing happens in a separate FragmentActivity,
                                        // identified by the FragmentName extra and told which
                                        // record to edit through edit_id; the list is refreshed
                                        // when this fragment resumes.
                                        val intent = Intent(context, FragmentActivity::class.java)
                                        intent.putExtra("FragmentName", "ReceiveFragment")
                                        intent.putExtra("edit_id", receive.id)
                                        requireActivity().startActivity(intent)
                                    }

                                    R.id.action_delete -> {
                                        CustomErrorDialog(
                                            requireContext(),
                                            "آیا از حذف این دریافت مطمئن هستید؟",
                                            "حذف",
                                            "انصراف",
                                            object : CustomErrorDialog.OnDialogClickListener {
                                                override fun onDialogDoneClick(dialog: Dialog) {
                                                    dialog.dismiss()

                                                    // The delete request uses the token and the last
                                                    // task id held by the base fragment, plus the id of
                                                    // the long-pressed record.
                                                    val apiDelete =
                                                        apiService.deleteReceive(
                                                            apiToken,
                                                            5,
                                                            lastTaskId,
                                                            receive.id
                                                        )
                                                    // Only the success case is handled; on failure the
                                                    // list is left as it is and no message is shown from
                                                    // here.
                                                    communicateServer!!.sendData(apiDelete,
                                                        object : CustomCallListener {
                                                            override fun onResult(
                                                                isSuccess: Boolean,
                                                                requestCode: String,
                                                                message: String
                                                            ) {
                                                                if (isSuccess) {
                                                                    // Reloads with the loading overlay so the deleted
                                                                    // row drops out of the list after the server
                                                                    // confirms.
                                                                    getData(true)
                                                                    MDToast.makeText(
                                                                        context,
                                                                        "دریافت با موفقیت حذف شد",
                                                                        MDToast.LENGTH_SHORT,
                                                                        MDToast.TYPE_SUCCESS
                                                                    )
                                                                        .show()
                                                                }
                                                            }
                                                        })
                                                }

                                                override fun onDialogCancelClick(dialog: Dialog) {
                                                    dialog.dismiss()
                                                }
                                            }
                                        ).show()
                                    }
                                }
                            }
                        })
                        .createDialog().show()
                }

                // The long press is consumed for every row, the header included.
                return true
            }
        })

        mAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                val item = adapter.getItem(position) as MovementItems

                when (view.id) {

                    R.id.btn_description -> {
                        // The font is loaded from assets on every tap, and the tooltip is anchored
                        // to the tapped child view.
                        val myCustomFont =
                            Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
                        Tooltip.Builder(view)
                            .setText(item.description)
                            .setTextColor(Color.WHITE)
                            .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorTooltip))
                            .setTextSize(12f)
                            .setCornerRadius(15f)
                            .setMargin(10f)
                            .setCancelable(true)
                            .setTypeface(myCustomFont)
                            .show()
                    }

                    // The same filter dialog can also be opened from a child view inside the list
                    // rows.
                    R.id.img_filter -> {
                        showDialogFilter()
                    }

                    R.id.btn_number -> {
                        val myCustomFont =
                            Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
                        Tooltip.Builder(view)
                            .setText(item.num.toString())
                            .setTextColor(Color.WHITE)
                            .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorTooltip))
                            .setTextSize(12f)
                            .setCornerRadius(15f)
                            .setMargin(10f)
                            .setCancelable(true)
                            .setTypeface(myCustomFont)
                            .show()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // A load is requested through the base class on every resume, so changes made in the edit
        // screen appear on return.
        getLoadData()
    }

    override fun onLoadData(hasLoading: Boolean) {
        super.onLoadData(hasLoading)

        // getData calls requireView, which throws when the view is gone, so the load is skipped if
        // the view has not been created or has been destroyed.
        if (view == null) {
            return
        }

        getData(hasLoading)
    }

    override fun onPause() {
        super.onPause()

        // Cancelling stops fillDataList from adding further rows, and getData's view check skips
        // the UI update if the view was destroyed meanwhile.
        mainJob?.cancel()
    }

    /**
     * Shows the loading overlay only when asked to, then fills the adapter on the main thread with
     * the list read in the background; each call replaces mainJob with the new job.
     */
    fun getData(hasLoading: Boolean) {
        if (hasLoading) {
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }

        // MainScope runs the block on the main thread; fillDataList switches to
        // Dispatchers.Default for the query and returns here to update the views.
        mainJob = MainScope().launch {
            val list = fillDataList()

            // The view may have been destroyed while the query ran, and requireView would throw in
            // that case.
            if (view != null) {
                mAdapter.setNewInstance(list)
                requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE

                // only the header item is present
                if (mAdapter.itemCount == 1) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
                }

                // The hasLoading flag is passed on to the base class only after the local list has
                // been shown.
                onLoadFromServer(hasLoading)
            }
        }
    }





    /**
     * Syncs the dialog to the current filter before showing it; a receiveType outside 0 to 3
     * leaves the previous radio checked.
     */
    private fun showDialogFilter() {
        when (receiveType) {
            0 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked = true
            1 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_contact).isChecked = true
            2 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_income_expense).isChecked = true
            3 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_other).isChecked = true
        }
        // The labels are set from code each time, and radio_other keeps whatever text its layout
        // gives it.
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).text = "تمام دریافت ها"
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_contact).text = "دریافت از شخص"
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_income_expense).text = "بابت درآمد"
        dialogViewFilter.findViewById<TextView>(R.id.tv_title).text = "فیلتر دریافت ها"
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).hint = "شماره دریافت"

        // setText fires the text watchers, which write the same trimmed values back into search
        // and num.
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_description).setText(search)
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).setText(num)

        dialogFilter.show()
    }


    /**
     * Builds the filtered query and reads it into a list whose first entry is always the header,
     * so an empty result has size 1, which getData treats as empty.
     */
    private suspend fun fillDataList(): MutableList<MovementItems> = withContext(Dispatchers.Default) {
        val list = ArrayList<MovementItems>()

        // Columns by index: 0 id, 1 number, 2 type, 3 description, 4 time, 5 sum of sub-receive
        // prices, 6 invoice id, 7 account name, 8 detail name chosen from contacts, sources or
        // products by the account's detail type. LEFT JOINs keep receives that have no account, no
        // detail or no sub-receives, and ifnull turns a missing account name or detail name into
        // ''.
        var query = "SELECT `receive`.`receive_Id`, `receive`.`receive_Number`, `receive`.`receive_Type`, `receive`.`receive_Description`, `receive`.`receive_Time` ,`sub_receive`.`sum`, `receive`.`receive_InvoiceId`, ifnull(`account`.`account_Name`, ''), ifnull(CASE WHEN `account`.`account_DetailType` IN (2, 8) THEN `contact`.`contact_Alias` WHEN `account`.`account_DetailType` IN (3, 4, 5) THEN `source`.`source_Name` WHEN `account`.`account_DetailType` IN (6, 7) THEN `product`.`product_Name` END, '') FROM `tbl_Receives` `receive` LEFT JOIN (SELECT `account_Id`, `account_DetailType`, `account_Name` FROM `tbl_Accounts`) `account` ON `account`.`account_Id` = `receive`.`receive_AccountId` LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `receive`.`receive_DetailId` LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` ON `contact`.`contact_Id` = `receive`.`receive_DetailId` LEFT JOIN (SELECT `product_Id`, `product_Name` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `receive`.`receive_DetailId` LEFT JOIN (SELECT `sub_ReceiveId`, ifnull(sum(`sub_Price`), 0) AS `sum` FROM `tbl_SubReceives` GROUP BY `sub_ReceiveId`) `sub_receive` ON `sub_receive`.`sub_ReceiveId` = `receive`.`receive_Id` WHERE `receive`.`receive_Description` LIKE '%' || ? || '%'"
        // The search text is bound as a parameter instead of being pasted into the SQL.
        val args = arrayListOf(search)

        if (!num.isBlank()) {
            query += " AND `receive`.`receive_Number` = ?"
            // Added after search, so the parameter order matches the order of the ? marks.
            args.add(num)
        }

        if (receiveType > 0) {
            // receiveType is an Int set only from the fixed when branches, and it is interpolated
            // into the SQL as a number.
            query += " AND `receive`.`receive_Type` = $receiveType"
        }

        // Newest first; the id breaks ties between receives with the same time.
        query += " ORDER BY `receive`.`receive_Time` DESC, `receive`.`receive_Id` DESC;"


        // header item
        list.add(MovementItems(2, 0L, "", 0L, 0L, "", 0L, 0, 0L))

        // If there is no database, the cursor is null and the result holds only the header.
        val cursor = BaseActivity.db?.rawQuery(query, args.toTypedArray())
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {

                    // Rows are skipped once the job is cancelled, but the loop still walks the
                    // cursor to its end.
                    if (mainJob != null && !mainJob!!.isCancelled) {
                        var title = ""

                        // For type 1 the title is the detail name alone; for other types it is the
                        // account name plus " / " and the detail name, or just the account name
                        // when the detail is blank. For example, account Cash with detail Shop
                        // gives "Cash / Shop", and with a blank detail gives "Cash".
                        if (cursor.getInt(2) == 1) {
                            title = cursor.getString(8)
                        }
                        else {
                            title =
                                if (!cursor.getString(8).isBlank()) cursor.getString(7) + " / " + cursor.getString(
                                    8
                                )
                                else cursor.getString(7)
                        }

                        // The argument order differs from the column order: type 1, id, title,
                        // number, time (column 4), description (column 3), sum, receive type and
                        // invoice id.
                        list.add(MovementItems(
                            1,
                            cursor.getLong(0),
                            title,
                            cursor.getLong(1),
                            cursor.getLong(4),
                            cursor.getString(3),
                            cursor.getLong(5),
                            cursor.getInt(2),
                            cursor.getLong(6)
                        ))
                    }

                    cursor.moveToNext()
                }
            }
        }
        // The cursor is closed even when it had no rows.
        cursor?.close()

        // The header stays at index 0, so receive rows start at position 1 in the adapter.
        list
    }
}
