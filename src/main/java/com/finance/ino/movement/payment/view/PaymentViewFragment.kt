/*
 * Shows one stored payment and its sub-payment lines, read from the local SQLite database, and
 * offers deleting it on the server, editing it in another activity, or opening the linked contact.
 * The payment id arrives through the arguments built by newInstance and is read in onViewCreated.
 * On every resume getLoadData is called; the onLoadData override then checks that the payment
 * still exists, fills the header synchronously with getDataPayment, and calls getData, which reads
 * sub-payments on a background dispatcher into the adapter before calling onLoadFromServer.
 * paymentContactId and mainJob are shared between the loaders and the click handlers.
 */
package com.finance.ino.movement.payment.view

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
import com.finance.ino.items.PaymentItems
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PaymentViewFragment : BaseFragment() {
    /**
     * Stays 0 until onViewCreated reads the argument; every query, the delete call and the edit
     * intent use it.
     */
    var paymentId: Long = 0
    /**
     * Set from column 7 (payment_DetailId) by getDataPayment and read only when the account row is
     * clicked, so it is 0 until a header load has found a row.
     */
    private var paymentContactId: Long = 0
    /**
     * Created in onAttach with no data, so it already exists when onViewCreated attaches it to the
     * list and when getData fills it.
     */
    private lateinit var mAdapter: PaymentViewAdapter

    companion object {

        /**
         * The id is stored under "payment_id", the same key onViewCreated reads with a default of
         * 0.
         */
        fun newInstance(id : Long): PaymentViewFragment {
            val bundle = Bundle()
            bundle.putLong("payment_id", id)
            val paymentViewFragment = PaymentViewFragment()
            paymentViewFragment.arguments = bundle
            return paymentViewFragment
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Needed so the toolbar's up arrow reaches onOptionsItemSelected as android.R.id.home.
        setHasOptionsMenu(true)

        mAdapter = PaymentViewAdapter(null,context)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_payment_receive_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Pushes the app bar content down by the status bar height reported by the activity.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight,0,0)

        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "نمایش پرداخت"

        // A missing argument gives 0; unless a payment row with id 0 exists, the count check in
        // onLoadData then finds nothing and pops this screen.
        paymentId = requireArguments().getLong("payment_id", 0)

        // The contact id is read at click time, so it reflects the latest header load; for payment
        // types 2 and 3 getDataPayment makes this row unclickable.
        view.findViewById<LinearLayout>(R.id.linear_account).setOnClickListener {
            mFragmentNavigation!!.pushFragment(ContactViewFragment.newInstance(paymentContactId))
        }
        view.findViewById<ImageButton>(R.id.btn_delete).setOnClickListener {
            CustomErrorDialog(requireContext(), "آیا از حذف این پرداخت مطمئن هستید؟", "حذف", "انصراف",
                object : CustomErrorDialog.OnDialogClickListener {
                    override fun onDialogDoneClick(dialog: Dialog) {
                        dialog.dismiss()
                        // The delete goes to the server with the token, the constant 5, lastTaskId
                        // and this payment's id, and communicateServer reports the outcome.
                        val task = apiService.deletePayment(apiToken, 5, lastTaskId, paymentId)
                        communicateServer!!.sendData(task, object : CustomCallListener {
                            override fun onResult(success: Boolean, error: String, message: String) {
                                // Only success is handled here: a toast, then leaving the screen;
                                // on failure this callback shows nothing.
                                if (success) {
                                    MDToast.makeText(
                                        context,
                                        "پرداخت با موفقیت حذف شد",
                                        MDToast.LENGTH_SHORT,
                                        MDToast.TYPE_SUCCESS
                                    ).show()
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
        view.findViewById<ImageButton>(R.id.btn_edit).setOnClickListener {
            // Editing happens in FragmentActivity, selected by the FragmentName extra with the id
            // in edit_id; on return, onResume reloads so changes appear here.
            val intent = Intent(context, FragmentActivity::class.java)
            intent.putExtra("FragmentName", "PaymentFragment")
            intent.putExtra("edit_id", paymentId)
            requireActivity().startActivity(intent)
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
    }

    override fun onResume() {
        super.onResume()

        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        // The view can already be gone when a load is requested, and every step below needs it.
        if(view == null) return

        // paymentId is a Long, so only digits are interpolated into the SQL.
        val paymentCount = baseActivity!!.longForQuery("SELECT COUNT(*) AS `count` FROM `tbl_Payments` WHERE `payment_Id` = $paymentId;")

        // The payment no longer exists, leave this screen
        if(paymentCount == 0L){
            mFragmentNavigation!!.popFragment()
            return
        }

        // The header is filled synchronously on the main thread; sub-payments follow
        // asynchronously.
        getDataPayment()
        getData(progress)
    }

    private fun getDataPayment() {
        // Result columns by index: 0 id, 1 type, 2 description, 3 time, 4 account name, 5 detail
        // name, 6 sub-price sum, 7 detail id, 8 invoice id, 9 number. Left joins keep the payment
        // row when the account or detail row is missing. Column 5 picks the name by
        // account_DetailType: 2 or 8 contact alias, 3 to 5 source name, 6 or 7 product name, any
        // other type an empty string.
        val query = "SELECT `payment`.`payment_Id`, `payment`.`payment_Type`, `payment`.`payment_Description`, `payment`.`payment_Time`, ifnull(`account`.`account_Name`, ''), ifnull(CASE WHEN `account`.`account_DetailType` IN (2, 8) THEN `contact`.`contact_Alias` WHEN `account`.`account_DetailType` IN (3, 4, 5) THEN `source`.`source_Name` WHEN `account`.`account_DetailType` IN (6, 7) THEN `product`.`product_Name` END, ''), `sub_payment`.`sum`, `payment`.`payment_DetailId`, `payment`.`payment_InvoiceId`, `payment`.`payment_Number` FROM `tbl_Payments` `payment` LEFT JOIN (SELECT `account_Id`, `account_DetailType`, `account_Name` FROM `tbl_Accounts`) `account` ON `account`.`account_Id` = `payment`.`payment_AccountId` LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `payment`.`payment_DetailId` LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` ON `contact`.`contact_Id` = `payment`.`payment_DetailId` LEFT JOIN (SELECT `product_Id`, `product_Name` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `payment`.`payment_DetailId` LEFT JOIN (SELECT `sub_PaymentId`, ifnull(sum(`sub_Price`), 0) AS `sum` FROM `tbl_SubPayments` GROUP BY `sub_PaymentId`) `sub_payment` ON `sub_payment`.`sub_PaymentId` = `payment`.`payment_Id` WHERE `payment`.`payment_Id` = $paymentId;"
        val c = BaseActivity.db?.rawQuery(query, null)
        // When no row matches, the views keep their layout defaults.
        if (c != null && c.count > 0) {
            if (c.moveToFirst()) {
                // If several rows matched, the last row's values would remain on screen.
                while (!c.isAfterLast) {
                    // Type 1 only sets the detail name and leaves the row clickable for contact
                    // navigation; types 2 and 3 change icon and title, show "account / detail" and
                    // disable the row; any other type leaves those views as they are.
                    when(c.getInt(1)){
                        1 -> {
                            requireView().findViewById<TextView>(R.id.tv_detail_name).text = c.getString(5)
                        }
                        2 ->{
                            requireView().findViewById<ImageView>(R.id.img_detail_img).setImageDrawable(
                                AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chart_down_24dp)
                            )
                            requireView().findViewById<TextView>(R.id.tv_detail_title).text = "هزینه : "
                            requireView().findViewById<TextView>(R.id.tv_contact_code).visibility = View.GONE
                            requireView().findViewById<ImageView>(R.id.img_goto).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.tv_detail_name).text =
                                if(c.getString(5).isNotBlank()){
                                    c.getString(4) +" / " + c.getString(5)
                                }else{
                                    c.getString(4)
                                }
                            // Runs after the click listener was set in onViewCreated, so it
                            // overrides the clickable state that setOnClickListener turned on.
                            requireView().findViewById<LinearLayout>(R.id.linear_account).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
                            requireView().findViewById<LinearLayout>(R.id.linear_account).isClickable = false
                            requireView().findViewById<LinearLayout>(R.id.linear_account).isFocusable = false
                        }
                        3 ->{
                            requireView().findViewById<ImageView>(R.id.img_detail_img).setImageDrawable(
                                AppCompatResources.getDrawable(requireContext(), R.drawable.ic_account_24dp)
                            )
                            requireView().findViewById<TextView>(R.id.tv_detail_title).text = "حساب : "
                            requireView().findViewById<TextView>(R.id.tv_contact_code).visibility = View.GONE
                            requireView().findViewById<ImageView>(R.id.img_goto).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.tv_detail_name).text =
                                if(c.getString(5).isNotBlank()){
                                    c.getString(4) +" / " + c.getString(5)
                                }else{
                                    c.getString(4)
                                }
                            requireView().findViewById<LinearLayout>(R.id.linear_account).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
                            requireView().findViewById<LinearLayout>(R.id.linear_account).isClickable = false
                            requireView().findViewById<LinearLayout>(R.id.linear_account).isFocusable = false
                        }
                    }
                    paymentContactId = c.getLong(7)
                    requireView().findViewById<TextView>(R.id.tv_desc).text = c.getString(2)
                    requireView().findViewById<TextView>(R.id.tv_number).text =
                        "شماره پرداخت : " + c.getLong(9)
                    requireView().findViewById<TextView>(R.id.tv_date).text =
                        baseActivity!!.getSolarDateText(c.getLong(3))
                    // The total is the sum of sub_Price for this payment from the grouped subquery
                    // in column 6.
                    requireView().findViewById<TextView>(R.id.tv_total_price).text = baseActivity!!.currency!!.getMoneyText(c.getLong(6), true, false, false)
                    c.moveToNext()
                }
            }
        }
        // Closes the cursor whether or not it had rows; the safe call covers a null database.
        c?.close()
    }


    /**
     * Runs on Dispatchers.Default and reads columns by name, so the SELECT * column order does not
     * matter. Each sub_Type fills only its own PaymentItems fields and leaves the rest 0 or empty.
     */
    private suspend fun fillSubPaymentData(): MutableList<PaymentItems> {
        return withContext(Dispatchers.Default) {
            val dataList:ArrayList<PaymentItems>  = ArrayList()

            val query = "SELECT * FROM `tbl_SubPayments` WHERE `sub_PaymentId` = $paymentId"
            val c = BaseActivity.db?.rawQuery(query, null)
            if (c != null && c.count > 0) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast) {
                        // Once mainJob is cancelled, the loop keeps advancing the cursor but adds
                        // nothing, so a partial list is returned.
                        if (mainJob != null && !mainJob!!.isCancelled) {

                            when (c.getInt(c.getColumnIndex("sub_Type"))) {
                                // Types 1 and 3 carry only source id and price.
                                1, 3 -> {
                                    val type = c.getInt(c.getColumnIndex("sub_Type"))
                                    val sourceId = c.getLong(c.getColumnIndex("sub_SourceId"))
                                    val price = c.getLong(c.getColumnIndex("sub_Price"))

                                    dataList.add(PaymentItems(type,0,sourceId,price,"",  0,0, "",  0, 0,0, false))
                                }
                                // Type 2 also carries a reference and a wage price.
                                2 -> {
                                    val type = c.getInt(c.getColumnIndex("sub_Type"))
                                    val sourceId = c.getLong(c.getColumnIndex("sub_SourceId"))
                                    val price = c.getLong(c.getColumnIndex("sub_Price"))
                                    val reference = c.getString(c.getColumnIndex("sub_Reference"))
                                    val wagePrice = c.getLong(c.getColumnIndex("sub_WagePrice"))

                                    dataList.add(PaymentItems(type,0,sourceId,price,reference,  wagePrice,0, "",  0, 0,0, false))
                                }
                                // Type 6 carries a reference but no wage price.
                                6 -> {
                                    val type = c.getInt(c.getColumnIndex("sub_Type"))
                                    val sourceId = c.getLong(c.getColumnIndex("sub_SourceId"))
                                    val price = c.getLong(c.getColumnIndex("sub_Price"))
                                    val reference = c.getString(c.getColumnIndex("sub_Reference"))

                                    dataList.add(PaymentItems(type,0,sourceId,price,reference,  0,0, "",  0, 0,0, false))
                                }
                                // Type 4 is a cheque: number, payee, due time and bank id, with no
                                // source id.
                                4 -> {
                                    val type = c.getInt(c.getColumnIndex("sub_Type"))
                                    val price = c.getLong(c.getColumnIndex("sub_Price"))
                                    val chequeNo = c.getLong(c.getColumnIndex("sub_ChequeNo"))
                                    val payTo = c.getString(c.getColumnIndex("sub_ChequePayTo"))
                                    val due = c.getLong(c.getColumnIndex("sub_ChequeTime"))
                                    val bankId = c.getLong(c.getColumnIndex("sub_ChequeBankId"))

                                    dataList.add(PaymentItems(type,0,0,price,"", 0,chequeNo,payTo,due,bankId, 0, false))
                                }
                                // Type 5 refers to another cheque through sub_SpendChequeId.
                                5 -> {
                                    val type = c.getInt(c.getColumnIndex("sub_Type"))
                                    val price = c.getLong(c.getColumnIndex("sub_Price"))
                                    val spendChequeId = c.getLong(c.getColumnIndex("sub_SpendChequeId"))

                                    dataList.add(PaymentItems(type,0,0,price,"", 0,0, "", 0, 0,spendChequeId, false))
                                }
                                else ->{

                                }
                            }
                        }

                        c.moveToNext()
                    }
                }
            }
            c?.close()
            return@withContext dataList
        }
    }

    /**
     * Holds the latest load coroutine; fillSubPaymentData reads it to stop adding rows after
     * cancellation.
     */
    private var mainJob: Job? = null
    fun getData(progress: Boolean) {
        // The loading view is shown only when progress is true, but it is always hidden once the
        // data arrives.
        if(progress) {
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }

        // Each call launches on a new MainScope, so the body after fillSubPaymentData resumes on
        // the main thread.
        mainJob = MainScope().launch {

            val dataList = fillSubPaymentData()

            // The view may have been destroyed while the background read ran; returning leaves the
            // adapter and loading view untouched.
            if(view == null){
                return@launch
            }

            mAdapter.setNewInstance(dataList)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE

            // The same progress flag is passed on once local data is shown.
            onLoadFromServer(progress)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow leaves this screen; other items fall through to the default handling.
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
