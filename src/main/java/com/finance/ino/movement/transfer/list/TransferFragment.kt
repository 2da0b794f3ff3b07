/*
 * Shows the transfers stored in the local database as a list, with a filter dialog, a detail
 * screen on tap, and edit or delete on long press. onAttach builds the filter dialog and the
 * adapter before any view exists, and onViewCreated then wires the list, the dialog fields and the
 * adapter listeners. Resuming the fragment or calling onLoadData leads to getData, which runs
 * fillDataList off the main thread, swaps the adapter's rows and toggles the loading and empty
 * views. The dialog's text watchers write the shared search and num fields, and fillDataList reads
 * them to build its SQL filter. onPause cancels mainJob, which also ends the row loop early.
 */
package com.finance.ino.movement.transfer.list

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
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.MovementItems
import com.finance.ino.movement.MovementFragment
import com.finance.ino.movement.transfer.TransferViewFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
import com.finance.recycleritemdecoration.ItemDecorations
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener
import com.google.android.material.textfield.TextInputEditText
import com.tooltip.Tooltip

import android.app.Dialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TransferFragment : BaseFragment() {
    /**
     * Holds the job from the latest getData call. onPause cancels it, and fillDataList checks it
     * on every row.
     */
    private var mainJob: Job? = null

    private lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog
    private lateinit var mAdapter: TransferAdapter
    private lateinit var parentFrag: MovementFragment

    /**
     * Holds the description filter. The dialog's text watcher updates it on every keystroke, so
     * text typed and then dismissed without pressing Done is still used by the next load.
     */
    private var search: String = ""
    /**
     * Holds the transfer-number filter, updated the same way as search. When it is blank, no
     * number condition is added to the query.
     */
    private var num: String = ""

    /**
     * Builds the dialog and the adapter here rather than in onCreateView, so both exist before
     * onViewCreated looks up views inside dialogViewFilter and attaches the adapter.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This fragment must be hosted as a child of MovementFragment; any other parent, or no
        // parent, makes this cast throw.
        parentFrag = parentFragment as MovementFragment

        val dialogBuilder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_movement, null)
        dialogBuilder.setView(dialogViewFilter)
        dialogFilter = dialogBuilder.create()

        // The adapter starts with no data; getData fills it later through setNewInstance.
        mAdapter = TransferAdapter(null, context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_movement_tabs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.img_empty).setImageDrawable(
            AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.ic_empty_transfer
            )
        )
        view.findViewById<TextView>(R.id.tv_empty).text = "هیچ انتقالی یافت نشد"

        // txt_description gets two watchers: this CustomEditText and the one further down that
        // copies its text into search.
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_description).addTextChangedListener(
            CustomEditText(dialogViewFilter.findViewById(R.id.txt_description))
        )

        view.findViewById<RecyclerView>(R.id.recycler_view).run {
            layoutManager = LinearLayoutManager(this@TransferFragment.context)
            val itemDecor = ItemDecorations.vertical(this@TransferFragment.context)
                .type(
                    1,
                    R.drawable.item_decorator
                )
                .create()

            view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(itemDecor)
            adapter = mAdapter
        }

        // Clearing the filter resets only the fields, not the dialog's text boxes.
        // showDialogFilter later copies the cleared values back into those boxes.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener {
            num = ""
            search = ""
            getData(true)
            dialogFilter.dismiss()
        }

        // Done runs no code of its own to read the boxes, because the text watchers have already
        // copied their text into num and search.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_filter_done).setOnClickListener {
            getData(true)
            dialogFilter.dismiss()
        }

        view.findViewById<ImageButton>(R.id.btn_filters).setOnClickListener {
            showDialogFilter()
        }

        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Trims the text, so an entry of "  12 " filters on "12" and an entry of
                    // spaces alone counts as blank.
                    num = s!!.toString().trim()
                }
            }
        )

        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_description).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    search = s!!.toString().trim()
                }
            }
        )

        // Only rows of view type 1 (transfers) open the detail screen. The type-2 header row that
        // fillDataList puts first does nothing on a tap.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val items = adapter.getItem(position) as MovementItems
            if (adapter.getItemViewType(position) == 1) {
                // Pushes the detail screen through the parent's navigation. If mFragmentNavigation
                // is null, the !! throws.
                parentFrag.mFragmentNavigation!!.pushFragment(
                    TransferViewFragment.newInstance(
                        items.id
                    )
                )
            }
        }

        // A long press on a transfer row opens a bottom sheet with edit and delete. Returning true
        // marks every long press as handled, including one on the header row.
        mAdapter.setOnItemLongClickListener { adapter, _, position ->
            val items: MovementItems = adapter.getItem(position) as MovementItems
            if (adapter.getItemViewType(position) == 1) {
                val mBottomSheet = BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                mBottomSheet.setMode(BottomSheetBuilder.MODE_LIST)
                    .setMenu(R.menu.long_menu_edit_delete)
                    .setItemTextColorResource(R.color.main_color).setIconTintColorResource(R.color.grey_60)
                    .setItemClickListener(object : BottomSheetItemClickListener {
                        override fun onBottomSheetItemClick(menuItem: MenuItem) {
                            when (menuItem.itemId) {
                                R.id.action_delete -> {
                                    CustomErrorDialog(
                                        requireContext(),
                                        "آیا از حذف این انتقال مطمئن هستید؟",
                                        "حذف",
                                        "انصراف",
                                        object : CustomErrorDialog.OnDialogClickListener {
                                            override fun onDialogDoneClick(dialog: Dialog) {
                                                dialog.dismiss()
                                                // The delete request goes to the server. The list is
                                                // reloaded only when the callback reports success; a
                                                // failed result shows nothing here.
                                                val call = apiService.deleteTransfer(
                                                    apiToken,
                                                    5,
                                                    lastTaskId,
                                                    items.id
                                                )
                                                communicateServer!!.sendData(
                                                    call,
                                                    object : CustomCallListener {
                                                        override fun onResult(
                                                            status: Boolean,
                                                            errorMessage: String,
                                                            result: String
                                                        ) {
                                                            if (status) {
                                                                // Reloads with the loading view shown, so the
                                                                // deleted row disappears once the local query runs
                                                                // again.
                                                                getData(true)

                                                                MDToast.makeText(
                                                                    context,
                                                                    "انتقال با موفقیت حذف شد",
                                                                    MDToast.LENGTH_SHORT,
                                                                    MDToast.TYPE_SUCCESS
                                                                ).show()
                                                            }
                                                        }
                                                    }
                                                )
                                            }

                                            override fun onDialogCancelClick(dialog: Dialog) {
                                                dialog.dismiss()
                                            }
                                        }
                                    ).show()
                                }
                                R.id.action_edit -> {
                                    // Editing opens FragmentActivity with the fragment name and
                                    // the transfer id as extras, instead of pushing a fragment
                                    // through the parent navigation.
                                    val intent = Intent(context, FragmentActivity::class.java)
                                    intent.putExtra(
                                        "FragmentName",
                                        "TransferFragment"
                                    )
                                    intent.putExtra("edit_id", items.id)
                                    requireActivity().startActivity(intent)
                                }
                            }
                        }
                    })
                    .createDialog().show()
            }

            true
        }

        // Handles clicks on views inside a row. A btn_filters view inside a row opens the same
        // dialog as the fragment's own button, and the other two cases show a tooltip with that
        // row's full description or number.
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item: MovementItems = adapter.getItem(position) as MovementItems

            when (view.id) {
                R.id.btn_filters -> showDialogFilter()

                R.id.btn_description -> {
                    // The typeface is loaded from assets on each click rather than cached.
                    val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
                    Tooltip.Builder(view)
                        .setText(item.description).setTextColor(Color.WHITE)
                        .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorTooltip))
                        .setTextSize(12f).setCornerRadius(15f).setMargin(10f)
                        .setCancelable(true)
                        .setTypeface(typeface).show()
                }

                R.id.txt_num -> {
                    val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
                    Tooltip.Builder(view)
                        .setText(item.num.toString()).setTextColor(Color.WHITE)
                        .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorTooltip))
                        .setTextSize(12f).setCornerRadius(15f).setMargin(10f)
                        .setCancelable(true)
                        .setTypeface(typeface).show()
                    }
            }
        }
    }

    /**
     * Asks for a load through getLoadData each time the fragment comes back to the foreground, so
     * changes made on the edit screen show up on return.
     */
    override fun onResume() {
        super.onResume()

        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // onLoadData can arrive when no view exists, and getData needs requireView, which would
        // throw then.
        if (view == null) return

        getData(progress)
    }

    override fun onPause() {
        super.onPause()

        // Cancelling here makes fillDataList stop reading rows. Because withContext returns into a
        // cancelled job by throwing, the UI update in getData is also skipped.
        mainJob?.cancel()
    }

    /**
     * Reuses the shared movement filter layout for transfers: it hides the type radio group and
     * sets the title and the number hint.
     */
    private fun showDialogFilter() {
        dialogViewFilter.findViewById<RadioGroup>(R.id.radio_type).visibility = View.GONE
        dialogViewFilter.findViewById<TextView>(R.id.tv_title).text = "فیلتر انتقال ها"
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).hint = "شماره انتقال"


        // setText fires the text watchers, but they write back the same values, so search and num
        // stay unchanged while the boxes show the current filter.
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_description).setText(search)
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).setText(num)
        dialogFilter.show()
    }

    /**
     * Shows the loading view only when progress is true. Both paths hide it again once the rows
     * arrive.
     */
    fun getData(progress: Boolean) {
        if (progress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE

        // The new job replaces mainJob without cancelling an earlier one that may still be
        // running.
        mainJob = MainScope().launch {
            val dataList: List<MovementItems> = fillDataList()
            // The view can be destroyed while the query runs in the background. Returning here
            // avoids touching views that no longer exist.
            if (view == null) return@launch

            // The cast is safe because fillDataList builds an ArrayList.
            mAdapter.setNewInstance(dataList as MutableList<MovementItems>?)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // The list always starts with the header row, so a count of 1 means the query returned
            // no transfers. For example, one header plus three transfers gives 4 and shows the
            // list, while the header alone gives 1 and shows the empty view.
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }

            // Runs after the local rows are shown, passing on the same progress flag.
            onLoadFromServer(progress)
        }
    }

    private suspend fun fillDataList(): List<MovementItems> {
        // Runs on Dispatchers.Default so the database query and the cursor loop stay off the main
        // thread.
        return withContext(Dispatchers.Default) {

            val itemsOne: ArrayList<MovementItems> = arrayListOf()

            // Joins tbl_Sources twice, once for the origin and once for the destination, so each
            // row carries both source names at result columns 7 and 8.
            var query =
                "SELECT `transfer`.`transfer_Id`, `transfer`.`transfer_OriginId`, `transfer`.`transfer_DestinationId`, " +
                        "`transfer`.`transfer_Price`, `transfer`.`transfer_Description`, `transfer`.`transfer_Time`, " +
                        "`transfer`.`transfer_Number`, `source_origin`.`source_Name`, `source_destination`.`source_Name`" +
                        " FROM `tbl_Transfer` `transfer` LEFT JOIN (SELECT `source_Id`, `source_Name` " +
                        "FROM `tbl_Sources`) `source_origin` ON `source_origin`.`source_Id` = `transfer`.`transfer_OriginId`" +
                        " LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source_destination` " +
                        "ON `source_destination`.`source_Id` = `transfer`.`transfer_DestinationId`" +
                        " WHERE `transfer`.`transfer_Description` LIKE ?"
            // Wraps the search in % signs so it matches anywhere in the description. An empty
            // search gives "%%", which matches any non-null description.
            val args = arrayListOf("%$search%")

            if (num.isNotBlank()) {
                // The bound arguments follow the order of the placeholders: the description
                // pattern first, then the number when one is set.
                query += "AND `transfer_Number` = ?"
                args.add(num)
            }

            // Shows the newest transfers first; transfers with the same time are ordered by the
            // higher id first.
            query += " ORDER BY `transfer_Time` DESC, `transfer_Id` DESC;"

            // header row shown above the transfer list
            itemsOne.add(MovementItems(2, 0L, "", 0L, 0L, "", 0L, 0, 0L))
            // If db is null, the cursor is null, and the method returns only the header row.
            val cursor = BaseActivity.db?.rawQuery(query, args.toTypedArray())

            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        // Stops when mainJob is null or cancelled, so a load cut off by onPause
                        // stops reading rows early.
                        if (mainJob?.isCancelled != false) break

                        val id = cursor.getLong(0)
                        // Builds the route label from the origin and destination source names, for
                        // example "A » B".
                        val originDest =
                            cursor.getString(7) + " » " + cursor.getString(8)
                        // Reads columns by position in the SELECT list: 0 id, 3 price, 4
                        // description, 5 time, 6 number.
                        val num = cursor.getLong(6)
                        val time = cursor.getLong(5)
                        val description = cursor.getString(4)
                        val price = cursor.getLong(3)

                        itemsOne.add(
                            MovementItems(
                                1,
                                id,
                                originDest,
                                num,
                                time,
                                description,
                                price,
                                0,
                                0L
                            )
                        )

                        cursor.moveToNext()
                    }
                }
            }

            // Closes the cursor even when the loop stops early.
            cursor?.close()

            return@withContext itemsOne
        }
    }

    companion object {
        /**
         * Sets an empty arguments bundle; this fragment reads no arguments.
         */
        fun newInstance(): TransferFragment {
            val args = Bundle()

            val fragment = TransferFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
