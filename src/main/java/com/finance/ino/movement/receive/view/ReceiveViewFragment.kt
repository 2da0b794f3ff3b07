/*
 * Shows one receive record from the local SQLite database and lets the user delete it through the
 * server, edit it in another activity, or open its linked contact. onViewCreated reads `receiveId`
 * from the arguments and wires the toolbar, the buttons and the list. On each resume, onLoadData
 * first checks that the record still exists. It then fills the header with getDataReceive on the
 * calling thread, and getData loads the sub-rows on a background dispatcher into the adapter.
 * `receiveId` is used by every query and by both buttons. `receiveContactId` is written by
 * getDataReceive and read by the contact click listener, and `mainJob` is written by getData and
 * checked row by row inside fillSubReceiveData.
 */
package com.finance.ino.movement.receive.view

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.contact.fragment.ContactViewFragment
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ReceiveItems
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReceiveViewFragment : BaseFragment() {

    /**
     * Created in onAttach, so it already exists when onViewCreated attaches it to the
     * RecyclerView, and it keeps its data across view re-creation.
     */
    private lateinit var mAdapter: ReceiveViewAdapter
    /**
     * Set only from the `receive_id` argument in onViewCreated; 0 is the fallback when the
     * argument is absent.
     */
    private var receiveId: Long = 0
    /**
     * Holds column 7 (`receive_DetailId`) of the header query, not a value read from a contact
     * table; it stays 0 until getDataReceive has run.
     */
    private var receiveContactId: Long = 0
    /**
     * Job of the latest sub-row load; fillSubReceiveData stops adding rows once this job is
     * cancelled.
     */
    private var mainJob: Job? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Needed so onOptionsItemSelected receives the toolbar's home (up) button.
        setHasOptionsMenu(true)
        // The adapter starts with no data; getData later hands it the list through setNewInstance.
        mAdapter = ReceiveViewAdapter(null, context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_payment_receive_view,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height pushes the app bar below the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(
            0, baseActivity!!.statusBarHeight, 0, 0
        )

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        // The default title is cleared because the visible title is the separate `toolbar_title`
        // TextView set below.
        toolbar.title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        view.findViewById<TextView>(R.id.toolbar_title).text =
            "نمایش دریافت"

        // The key must match the one written by newInstance, or the id falls back to 0 and
        // onLoadData pops the fragment.
        receiveId = requireArguments().getLong(
            "receive_id", 0
        )

        // Opens the contact screen with the id loaded by getDataReceive. For receive types 2 and 3
        // this row is made non-clickable, so only other types reach this listener.
        view.findViewById<LinearLayout>(R.id.linear_account).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Reads `receiveContactId` at click time, so a click before the first load passes
                // 0.
                mFragmentNavigation!!.pushFragment(
                    ContactViewFragment.newInstance(receiveContactId.toLong())
                )
            }

        })

        view.findViewById<ImageButton>(R.id.btn_delete).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // ask for confirmation before deleting
                CustomErrorDialog(requireContext(),
                    "آیا از حذف این دریافت مطمئن هستید؟", "حذف", "انصراف",
                    object : CustomErrorDialog.OnDialogClickListener{
                        // The dialog is dismissed before the request is sent, so no dialog stays
                        // open while the server call runs.
                        override fun onDialogDoneClick(dialog: Dialog) {
                            dialog.dismiss()
                            // Builds the server delete request from the session token, the fixed
                            // value 5, `lastTaskId` and this record's id.
                            val call =
                                apiService.deleteReceive(
                                    apiToken,
                                    5,
                                    lastTaskId,
                                    receiveId
                                )
                            communicateServer!!.sendData(
                                call,
                                object : CustomCallListener {
                                    // Only the success branch acts; on failure this listener
                                    // leaves the screen as it is.
                                    override fun onResult(
                                        success: Boolean,
                                        error: String,
                                        message: String
                                    ) {
                                        if (success) {
                                            MDToast.makeText(
                                                context,
                                                "دریافت با موفقیت حذف شد",
                                                MDToast.LENGTH_SHORT,
                                                MDToast.TYPE_SUCCESS
                                            ).show()
                                            // Leaves the screen once the server confirms the
                                            // delete; the local table is not touched here.
                                            mFragmentNavigation!!.popFragment()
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
        })

        view.findViewById<ImageButton>(R.id.btn_edit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Editing happens in a separate FragmentActivity that is told which fragment to
                // show through `FragmentName`. It is given the record through `edit_id`.
                val intent = Intent(context,
                    FragmentActivity::class.java)
                intent.putExtra(
                    "FragmentName",
                    "ReceiveFragment"
                )
                intent.putExtra("edit_id", receiveId)
                // When that activity finishes, onResume reloads this screen, so edits show up
                // without explicit result handling.
                requireActivity().startActivity(intent)
            }
        })

        // findViewById is called twice for the same RecyclerView; both calls return the same view.
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
    }

    /**
     * Reloading on every resume picks up changes made by the edit activity or elsewhere while this
     * screen was in the background.
     */
    override fun onResume() {
        super.onResume()

        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        // The view can already be gone when this is called, and every step below needs it.
        if (view == null) return

        // Counts rows with this id; a count of 0 means the record was deleted or the id was never
        // set.
        val query = "SELECT COUNT(*) AS `count` FROM `tbl_Receives` WHERE `receive_Id` = " + receiveId + ";"
        if (baseActivity!!.longForQuery(query) == 0.toLong()){
            // Popping here closes the screen instead of showing empty fields for a missing record.
            mFragmentNavigation!!.popFragment()
            return
        }

        // The header is filled first and synchronously; getData then loads the list
        // asynchronously.
        getDataReceive()
        getData(progress)
    }

    /**
     * Reads the record with its account name, detail name and sub-row total in one query, then
     * fills the header views. Column order in the SELECT fixes the indices used below: 1 type, 2
     * description, 3 time, 4 account name, 5 detail name, 6 sum, 7 detail id, 9 number.
     */
    private fun getDataReceive(){
        // The CASE takes the detail name from contacts for account detail types 2 and 8, from
        // sources for 3 to 5 and from products for 6 and 7. Any other type gives NULL, which
        // ifnull turns into ''. The sub-receive join sums `sub_Price` per receive, so the total
        // shown is the sum of all sub-rows.
        val query = ("SELECT `receive`.`receive_Id`, `receive`.`receive_Type`" +
                ", `receive`.`receive_Description`, `receive`.`receive_Time`" +
                ", ifnull(`account`.`account_Name`, ''), " +
                "ifnull(CASE WHEN `account`.`account_DetailType` IN (2, 8)" +
                " THEN `contact`.`contact_Alias` WHEN `account`.`account_DetailType`" +
                " IN (3, 4, 5)" +
                " THEN `source`.`source_Name` WHEN `account`.`account_DetailType`" +
                " IN (6, 7)" +
                " THEN `product`.`product_Name` END, ''), " +
                "`sub_receive`.`sum`, `receive`.`receive_DetailId`" +
                ", `receive`.`receive_InvoiceId`, `receive_Number` FROM `tbl_Receives` `receive` " +
                "LEFT JOIN (SELECT `account_Id`, `account_DetailType`, `account_Name`" +
                " FROM `tbl_Accounts`" +
                ") `account` ON `account`.`account_Id` = `receive`.`receive_AccountId` " +
                "LEFT JOIN (SELECT `source_Id`, `source_Name`" +
                " FROM `tbl_Sources`" +
                ") `source` ON `source`.`source_Id` = `receive`.`receive_DetailId` " +
                "LEFT JOIN (SELECT `contact_Id`, `contact_Alias`" +
                " FROM `tbl_Contacts`" +
                ") `contact` ON `contact`.`contact_Id` = `receive`.`receive_DetailId` " +
                "LEFT JOIN (SELECT `product_Id`, `product_Name`" +
                " FROM `tbl_Products`" +
                ") `product` ON `product`.`product_Id` = `receive`.`receive_DetailId` " +
                "LEFT JOIN (SELECT `sub_ReceiveId`, ifnull(sum(`sub_Price`), 0) AS `sum` " +
                "FROM `tbl_SubReceives` " +
                "GROUP BY `sub_ReceiveId`) `sub_receive` ON `sub_receive`.`sub_ReceiveId` = `receive`.`receive_Id` " +
                "WHERE `receive`.`receive_Id` = " + receiveId + ";")

        // `db` is nullable; when it is null the cursor is null and nothing below runs, including
        // close.
        val cursor = BaseActivity.db?.rawQuery(query, null)

        cursor?.let {
            if (it.count > 0) {
                if (it.moveToFirst()) {
                    // The query filters on one id, but the loop handles every returned row; with
                    // several rows, the views end up showing the last one.
                    while (!it.isAfterLast) {
                        // Type 1 only sets the detail name and keeps the contact row clickable.
                        // Types 2 and 3 switch icon and title, hide the contact code and arrow,
                        // and make the row inert. Any other type changes none of these views.
                        when (it.getInt(1)) {
                            1 -> {
                                requireView().findViewById<TextView>(R.id.tv_detail_name)
                                    .text = it.getString(5)
                            }
                            2 -> {
                                requireView().findViewById<ImageView>(R.id.img_detail_img).setImageDrawable(
                                    AppCompatResources.getDrawable(
                                        requireContext(),
                                        R.drawable.ic_chart_up_24dp
                                    )
                                )
                                requireView().findViewById<TextView>(R.id.tv_detail_title).text =
                                    "درآمد : "
                                requireView().findViewById<TextView>(R.id.tv_contact_code).visibility = View.GONE
                                requireView().findViewById<ImageView>(R.id.img_goto).visibility =
                                    View.GONE
                                // Joins account and detail names when a detail name exists. For
                                // example, account "A" with detail "B" shows "A / B", and with an
                                // empty detail it shows "A".
                                requireView().findViewById<TextView>(R.id.tv_detail_name).text =
                                    if (it.getString(5).isNotBlank())
                                        "${it.getString(4)} / ${it.getString(5)}"
                                    else
                                        "${it.getString(4)}"

                                // White background plus non-clickable, non-focusable leaves the
                                // row looking and acting like plain text for this type.
                                requireView().findViewById<LinearLayout>(R.id.linear_account).setBackgroundColor(
                                    ContextCompat.getColor(requireContext(), R.color.colorWhite)
                                )
                                requireView().findViewById<LinearLayout>(R.id.linear_account).isClickable = false
                                requireView().findViewById<LinearLayout>(R.id.linear_account).isFocusable = false
                            }
                            3 -> {
                                requireView().findViewById<ImageView>(R.id.img_detail_img).setImageDrawable(
                                    AppCompatResources.getDrawable(
                                        requireContext(),
                                        R.drawable.ic_account_24dp
                                    )
                                )
                                requireView().findViewById<TextView>(R.id.tv_detail_title).text =
                                    "حساب : "
                                requireView().findViewById<TextView>(R.id.tv_contact_code).visibility =
                                    View.GONE
                                requireView().findViewById<ImageView>(R.id.img_goto).visibility =
                                    View.GONE
                                requireView().findViewById<TextView>(R.id.tv_detail_name).text =
                                    if (it.getString(5).isNotBlank())
                                        "${it.getString(4)} / ${it.getString(5)}"
                                    else
                                        "${it.getString(4)}"

                                requireView().findViewById<LinearLayout>(R.id.linear_account).setBackgroundColor(
                                    ContextCompat.getColor(requireContext(), R.color.colorWhite)
                                )
                                requireView().findViewById<LinearLayout>(R.id.linear_account).isClickable =
                                    false
                                requireView().findViewById<LinearLayout>(R.id.linear_account).isFocusable =
                                    false
                            }
                        }

                        // These fields are set for every type, including those with no branch
                        // above.
                        receiveContactId = it.getLong(7)
                        requireView().findViewById<TextView>(R.id.tv_desc).text = it.getString(2)
                        requireView().findViewById<TextView>(R.id.tv_number).text = "شماره دریافت : " + it.getLong(9)
                        requireView().findViewById<TextView>(R.id.tv_date).text =
                            baseActivity!!.getSolarDateText(it.getLong(3))
                        requireView().findViewById<TextView>(R.id.tv_total_price).text =
                            baseActivity!!.currency!!.getMoneyText(it.getLong(6), true, false, false)

                        it.moveToNext()
                    }
                }
            }
        }

        // Closed after the loop so the cursor is released even when it had no rows.
        cursor?.close()
    }

    /**
     * Builds one ReceiveItems per sub-row of this record. It runs on Dispatchers.Default, so the
     * database read stays off the main thread. Only the fields relevant to each sub_Type are
     * copied and the rest get 0, "" or false.
     */
    private suspend fun fillSubReceiveData(): MutableList<ReceiveItems> {
        return withContext(Dispatchers.Default){
            val items = ArrayList<ReceiveItems>()

            val query =
                "SELECT * FROM `tbl_SubReceives` WHERE `sub_ReceiveId` = " + receiveId
            val cursor = BaseActivity.db?.rawQuery(query, null)

            cursor?.let {
                if (it.count > 0) {
                    if (it.moveToFirst()) {
                        while (!it.isAfterLast) {
                            // Rows are added only while `mainJob` is non-null and not cancelled. A
                            // cancelled job still finishes walking the cursor but collects no more
                            // items.
                            mainJob?.let { job ->
                                if (!job.isCancelled) {
                                    // Type 1 and 3 keep only source and price. Type 2 adds
                                    // reference and wage price, type 4 adds the cheque fields, and
                                    // type 5 adds the reference. A row of any other type is
                                    // skipped.
                                    when (it.getInt(it.getColumnIndex("sub_Type"))) {
                                        1, 3 -> {
                                            items.add(
                                                ReceiveItems(
                                                    it.getInt(it.getColumnIndex("sub_Type")),
                                                    0,
                                                    it.getLong(it.getColumnIndex("sub_SourceId")),
                                                    it.getLong(it.getColumnIndex("sub_Price")),
                                                    "",
                                                    0,
                                                    0,
                                                    0,
                                                    0,
                                                    "",
                                                    "",
                                                    "",
                                                    false
                                                )
                                            )
                                        }
                                        2 -> {
                                            items.add(
                                                ReceiveItems(
                                                    it.getInt(it.getColumnIndex("sub_Type")),
                                                    0,
                                                    it.getLong(it.getColumnIndex("sub_SourceId")),
                                                    it.getLong(it.getColumnIndex("sub_Price")),
                                                    it.getString(it.getColumnIndex("sub_Reference")),
                                                    it.getLong(it.getColumnIndex("sub_WagePrice")),
                                                    0,
                                                    0,
                                                    0,
                                                    "",
                                                    "",
                                                    "",
                                                    false
                                                )
                                            )
                                        }
                                        4 -> {
                                            items.add(
                                                ReceiveItems(
                                                    it.getInt(it.getColumnIndex("sub_Type")),
                                                    0,
                                                    it.getLong(it.getColumnIndex("sub_SourceId")),
                                                    it.getLong(it.getColumnIndex("sub_Price")),
                                                    "",
                                                    0,
                                                    it.getLong(it.getColumnIndex("sub_ChequeContactId")),
                                                    it.getLong(it.getColumnIndex("sub_ChequeNo")),
                                                    it.getLong(it.getColumnIndex("sub_ChequeTime")),
                                                    it.getString(it.getColumnIndex("sub_ChequeBank")),
                                                    it.getString(it.getColumnIndex("sub_ChequeBranch")),
                                                    it.getString(it.getColumnIndex("sub_ChequeBankImage")),
                                                    false
                                                )
                                            )
                                        }
                                        5 -> {
                                            items.add(
                                                ReceiveItems(
                                                    it.getInt(it.getColumnIndex("sub_Type")),
                                                    0,
                                                    it.getLong(it.getColumnIndex("sub_SourceId")),
                                                    it.getLong(it.getColumnIndex("sub_Price")),
                                                    it.getString(it.getColumnIndex("sub_Reference")),
                                                    0,
                                                    0,
                                                    0,
                                                    0,
                                                    "",
                                                    "",
                                                    "",
                                                    false
                                                )
                                            )
                                        }
                                    }
                                }
                            }

                            it.moveToNext()
                        }
                    }
                }
            }

            // Closed on the background thread after the loop, before the list is returned.
            cursor?.close()

            items
        }
    }

    /**
     * Shows the loading view only when `progress` is true, but always hides it once the items
     * arrive. After the list is set it calls onLoadFromServer with the same flag.
     */
    fun getData(progress: Boolean) {
        if (progress) requireView().findViewById<LinearLayout>(R.id.loading_view).visibility =
            View.VISIBLE

        // Each call launches in a fresh MainScope; the body resumes on the main thread after
        // fillSubReceiveData returns.
        mainJob = MainScope().launch {
            val items = fillSubReceiveData()

            // The fragment's view may have been destroyed while the background read ran; touching
            // views then would throw.
            if (view == null) return@launch

            // The adapter's previous list is replaced by the newly built one.
            mAdapter.setNewInstance(items)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility =
                View.GONE

            // Called only after the local list is shown; the same `progress` flag is passed on.
            onLoadFromServer(progress)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in onViewCreated arrives as `android.R.id.home` and is handled
            // like back navigation inside the fragment stack.
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Use this factory to create the fragment: it stores the id under the `receive_id` key
         * that onViewCreated reads.
         */
        fun newInstance(id: Long): ReceiveViewFragment {
            val args = Bundle()
            args.putLong(
                "receive_id",
                id
            )
            val fragment = ReceiveViewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
