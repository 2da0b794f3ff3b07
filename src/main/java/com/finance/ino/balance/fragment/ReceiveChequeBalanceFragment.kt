/*
 * Shows a searchable list of cheques from the local tbl_SubReceives table, either received cheques
 * or cheques being collected, and hosts a dialog for adding one. The "type" argument from
 * newInstance sets either receive or collect in onViewCreated, and that flag picks the SQL filter
 * in fillChequeData. getData runs the query on Dispatchers.Default in a coroutine kept in mainJob,
 * cancelling any earlier load, then fills the adapter and switches between list and empty view.
 * The dialog is built once in onAttach; its pickers open other fragments with startForResult, and
 * onActivityResult writes the results back into the dialog and into contact, bank and bankImage,
 * which the validators and submit listener read.
 */
package com.finance.ino.balance.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.balance.adapter.RecChequeBalanceAdapter
import com.finance.ino.cheque.fragment.RecChequeViewFragment
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.contact.ContactChooseFragment
import com.finance.ino.choose.source.SourceChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.RecChequeItems
import com.finance.ino.source.fragment.BankFragment
import com.finance.ino.utils.custom.ClearableEditText
import com.finance.ino.utils.custom.CustomEditText
import com.finance.recycleritemdecoration.ItemDecorations
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("PrivatePropertyName", "SimplifiableIfStatement")
class ReceiveChequeBalanceFragment : BaseFragment() {

    /**
     * Created in onAttach with no data; getData replaces its contents on every load.
     */
    private lateinit var mAdapter: RecChequeBalanceAdapter
    /**
     * The dialog and its view are built once in onAttach and reused for every add, so the FAB
     * handler must reset every field before showing it; both must exist before onViewCreated wires
     * their listeners.
     */
    internal lateinit var dialogChequeReceive: AlertDialog
    internal lateinit var dialogViewReceive: View

    /**
     * Trimmed search box text, wrapped as %search% in the LIKE clause, so an empty search matches
     * every non-null cheque number.
     */
    var search = ""
    /**
     * Set from the "type" argument; at most one of receive and collect becomes true, and if
     * neither is set the query string is empty.
     */
    internal var receive = false
    internal var collect = false

    /**
     * The current list load, kept so a new load or onPause can cancel it.
     */
    private var mainJob: Job? = null

    /**
     * Ids chosen through the pickers; 0 means nothing is selected and is the value restored on
     * each FAB click.
     */
    internal var contact: Long = 0
    internal var bank: Long = 0
    /**
     * Internal so the date and submit listener classes, which are given this fragment, can read
     * and set them; 0 means no date chosen.
     */
    internal var dateChequeReceipt: Long = 0
    internal var dateChequeReceive: Long = 0

    /**
     * Resource entry name of the chosen bank image; blank means no image, which validateChequeBank
     * rejects.
     */
    internal var bankImage = ""


    /**
     * Request codes that onActivityResult uses to tell picker results apart; they only need to be
     * distinct.
     */
    private val requestContact = 1
    private val requestBank = 3
    private val requestBankName = 4
    private val requestPrice = 6

    /**
     * Menu support is turned on so the toolbar home arrow reaches onOptionsItemSelected.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)

        val dialogAddReceive = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewReceive = View.inflate(context, R.layout.dialog_add_rec_cheque, null)
        dialogAddReceive.setView(dialogViewReceive)
        dialogChequeReceive = dialogAddReceive.create()
        mAdapter = RecChequeBalanceAdapter(null, context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cheque_balance, container, false)
    }

    @Suppress("UNCHECKED_CAST")
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the toolbar below the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0, 0)

        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_bank).addTextChangedListener(CustomEditText(dialogViewReceive.findViewById(R.id.txt_cheque_bank)))
        dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_branch).addTextChangedListener(CustomEditText(dialogViewReceive.findViewById(R.id.txt_cheque_branch)))

        // Scrolling down (dy > 0) hides the keyboard and the FAB; scrolling up brings the FAB
        // back; dy == 0 does nothing.
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    hideSoftInput()
                    if (view.findViewById<FloatingActionButton>(R.id.fab_add).isShown) {
                        view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
                    }
                } else if (dy < 0) {
                    if (view.findViewById<FloatingActionButton>(R.id.fab_add).isHidden) {
                        view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)
                    }
                }
            }
        })

        // Every text change reloads with loadFromServer true, which shows the loading view;
        // getData cancels the load started by the previous keystroke.
        view.findViewById<ClearableEditText>(R.id.txt_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                search = s!!.toString().trim()
                getData(true)
            }
        })

        // Any other value, or a missing argument, leaves both flags false.
        when (requireArguments().getString("type", "")) {
            "receive" -> {
                receive = true
                view.findViewById<TextView>(R.id.toolbar_title).text = "چک های دریافتی"
            }
            "receipt" -> {
                collect = true
                view.findViewById<TextView>(R.id.toolbar_title).text = "چک های در جریان وصول"
            }
        }

        // In collect mode the receipt bank and receipt date rows are made visible; all ids, dates,
        // texts, errors and the bank image are then reset because the same dialog view is reused.
        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            if (collect) {
                dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_title).text = "چک در جریان وصول"
                dialogViewReceive.findViewById<LinearLayout>(R.id.linear_cheque_receipt_bank).visibility = View.VISIBLE
                dialogViewReceive.findViewById<LinearLayout>(R.id.linear_cheque_receipt_date).visibility = View.VISIBLE
            }

            dateChequeReceive = 0
            dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_date).text = getString(R.string.selection)
            contact = 0
            dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_contact).text = getString(R.string.selection)
            bank = 0
            dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_receipt_bank).text = getString(R.string.selection)

            dialogViewReceive.findViewById<TextInputLayout>(R.id.input_cheque_bank).isErrorEnabled = false
            dialogViewReceive.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled = false

            dateChequeReceipt = 0
            dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_receipt_date).text = getString(R.string.selection)

            dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_price).text = getString(R.string.set)
            dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_no).text?.clear()
            dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_bank).text?.clear()
            dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_branch).text?.clear()

            dialogViewReceive.findViewById<ImageView>(R.id.img_bank).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_sign_bank_not_selected))
            bankImage = ""

            dialogChequeReceive.show()
        }

        // The date rows get listener objects that receive this fragment, so they can write the
        // date fields and dialog views directly.
        dialogViewReceive.findViewById<LinearLayout>(R.id.linear_cheque_receipt_date).setOnClickListener(ChequeReceiptDateClickListener(this))
        dialogViewReceive.findViewById<LinearLayout>(R.id.linear_cheque_date).setOnClickListener(ChequeDateClickListener(this))
        dialogViewReceive.findViewById<LinearLayout>(R.id.linear_cheque_date).setOnClickListener(ChequeDateAltClickListener(this))

        // Picks an account of kind "bank"; the chosen id returns under requestBank.
        dialogViewReceive.findViewById<LinearLayout>(R.id.linear_cheque_receipt_bank).setOnClickListener {
            startForResult(SourceChooseFragment.newInstance("bank"), requestBank)
        }
        // Picks a bank name and image; the result returns under requestBankName.
        dialogViewReceive.findViewById<ImageView>(R.id.img_bank).setOnClickListener {
            startForResult(BankFragment.newInstance(), requestBankName)
        }
        dialogViewReceive.findViewById<LinearLayout>(R.id.linear_cheque_price).setOnClickListener {
            // The current price label is stripped of every non-digit before being passed to the
            // calculator, so "12,000" becomes "12000"; the result returns under requestPrice.
            startForResult(CalculatorFragment.newInstance(dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_price).text.toString().replace("\\D+".toRegex(), "").trim(), "مبلغ چک"), requestPrice)
        }
        dialogViewReceive.findViewById<LinearLayout>(R.id.linear_cheque_contact).setOnClickListener {
            startForResult(ContactChooseFragment.newInstance(""), requestContact)
        }

        // The submit listener gets this fragment so it can call the validators and read the chosen
        // fields.
        dialogViewReceive.findViewById<DrawMeButton>(R.id.btn_cheque_done).setOnClickListener(ChequeSubmitClickListener(this))
        dialogViewReceive.findViewById<DrawMeButton>(R.id.btn_cheque_cancel).setOnClickListener {
            dialogChequeReceive.dismiss()
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        val dividerDrawable = ItemDecorations.vertical(context)
                .type(1, R.drawable.item_decorator_start_70dp).create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerDrawable)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        // Only rows of view type 1 open the cheque detail screen; the header row is ignored.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as RecChequeItems
            // View type 1 is a cheque row
            if (adapter.getItemViewType(position) == 1) {
                getMFragmentNavigation()!!.pushFragment(RecChequeViewFragment.newInstance(item.id))
            }
        }
    }

    /**
     * Reloads each time the fragment resumes, so returning from a picker or the detail screen
     * shows fresh data.
     */
    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    /**
     * Cancelling here stops a pending load from writing to the views after the fragment leaves the
     * screen.
     */
    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
    }

    /**
     * A load requested while there is no view is dropped, since getData needs the view for the
     * loading and empty states.
     */
    override fun onLoadData(loadFromServer: Boolean) {
        super.onLoadData(loadFromServer)

        if (view == null) {
            return
        } else {
            getData(loadFromServer)
        }
    }

    /**
     * A blank or whitespace-only cheque number shows an error, moves focus there and returns
     * false; otherwise the error is cleared and true is returned.
     */
    internal fun validateChequeNo(): Boolean {
        if (dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_no).text.toString().isBlank()) {
            dialogViewReceive.findViewById<TextInputLayout>(R.id.input_cheque_no).error = getBaseActivity()!!.errorSpan("شماره چک را وارد کنید")
            dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_no).requestFocus()
            return false
        }

        dialogViewReceive.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled = false
        return true
    }

    /**
     * Two checks in order: the bank name must be non-blank, then a bank image must have been
     * picked; a missing image shows an error and a red bank icon, and passing restores the normal
     * icon.
     */
    internal fun validateChequeBank(): Boolean {
        if (dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_bank).text.toString().isBlank()) {
            if (dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_bank).text.toString().isBlank()) {
                dialogViewReceive.findViewById<TextInputLayout>(R.id.input_cheque_bank).error = getBaseActivity()!!.errorSpan("نام بانک را وارد کنید")
                dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_bank).requestFocus()
                return false
            }
        } else {
            dialogViewReceive.findViewById<TextInputLayout>(R.id.input_cheque_bank).isErrorEnabled = false
        }

        if (bankImage.isBlank()) {
            dialogViewReceive.findViewById<TextInputLayout>(R.id.input_cheque_bank).error = getBaseActivity()!!.errorSpan("برای بانک یک تصویر مشخص کنید")
            dialogViewReceive.findViewById<ImageView>(R.id.img_bank).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_sign_bank_not_selected_red))
            dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_bank).requestFocus()
            return false
        }

        dialogViewReceive.findViewById<ImageView>(R.id.img_bank).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_sign_bank_not_selected))
        dialogViewReceive.findViewById<TextInputLayout>(R.id.input_cheque_bank).isErrorEnabled = false
        return true
    }

    /**
     * loadFromServer only controls whether the loading view appears first; the data always comes
     * from the local database.
     */
    fun getData(loadFromServer: Boolean) {
        if (loadFromServer) {
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }

        // Cancelling first stops an older, slower query from overwriting newer results when the
        // search changes quickly.
        mainJob?.cancel()
        // MainScope runs on the main thread, so the UI updates below are safe; the query itself is
        // moved off it inside fillChequeData.
        mainJob = MainScope().launch {
            val localList = fillChequeData()

            // The view may have been destroyed while the query ran.
            if (view == null) {
                return@launch
            }
            mAdapter.setNewInstance(localList)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE

            // Only the header row means there are no cheques
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }

            // Passes the same flag to the base class once the list is shown.
            onLoadFromServer(loadFromServer)
        }
    }

    /**
     * Returns a header row followed by one row per matching record, newest sub_Id first.
     */
    private suspend fun fillChequeData(): MutableList<RecChequeItems> {
        val itemList = ArrayList<RecChequeItems>()
        // Runs on Dispatchers.Default so the cursor walk does not block the main thread.
        return withContext(Dispatchers.Default) {
            val query = when {
                receive -> {
                    "SELECT * FROM `tbl_SubReceives` WHERE `sub_Type` = 4 AND `sub_ChequeFirstType` = 1 AND `sub_ChequeNo` LIKE ? ORDER BY `sub_Id` DESC;"
                }
                collect -> {
                    "SELECT * FROM `tbl_SubReceives` WHERE `sub_Type` = 4 AND `sub_ChequeFirstType` = 2 AND `sub_ChequeNo` LIKE ? ORDER BY `sub_Id` DESC;"
                }
                else -> {
                    ""
                }
            }
            // For search "12" the argument is "%12%", matching any cheque number that contains 12.
            val queryArgs = if (query.isEmpty()) null else arrayOf("%$search%")

            // Header row
            itemList.add(RecChequeItems(2, 0, "", 0, 0, "", 0))

            // If db is null no cursor is returned and the list holds only the header, which
            // getData shows as the empty view.
            val cursor: Cursor? = BaseActivity.db?.rawQuery(query, queryArgs)
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        // Rows stop being added once the load is cancelled, but the cursor still
                        // advances so the loop ends.
                        if (mainJob?.isCancelled == false) {
                            val id = cursor.getLong(cursor.getColumnIndex("sub_Id"))
                            val chequeNo = cursor.getString(cursor.getColumnIndex("sub_ChequeNo"))
                            val chequeDate = cursor.getLong(cursor.getColumnIndex("sub_ChequeTime"))
                            val price = cursor.getLong(cursor.getColumnIndex("sub_Price"))
                            val chequeBankImage = cursor.getString(cursor.getColumnIndex("sub_ChequeBankImage"))
                            val chequeStatus = cursor.getInt(cursor.getColumnIndex("sub_ChequeStatus"))
                            itemList.add(RecChequeItems(1, id, chequeNo, chequeDate, price, chequeBankImage, chequeStatus))
                        }
                        cursor.moveToNext()
                    }
                }
            }

            // The cursor is closed after the loop, whether or not any rows were read.
            cursor?.close()
            return@withContext itemList
        }
    }

    /**
     * Results are handled only when the picker returned RESULT_OK with data; anything else leaves
     * the dialog unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestPrice) {
                val price = data.getLongExtra("result", 0)
                // A zero price puts back the placeholder label instead of showing a zero amount.
                if (price == 0L) {
                    dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_price).text = getString(R.string.set)
                } else {
                    dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_price).text = getBaseActivity()!!.currency!!.getMoneyText(price, true, false, false)
                }
            } else if (requestCode == requestContact) {
                // A missing extra gives 0, the same value as "nothing selected".
                contact = data.getLongExtra("contact_id", 0)
                dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_contact).text = getBaseActivity()!!.helper!!.getContactName(contact)
            } else if (requestCode == requestBank) {
                bank = data.getLongExtra("source_id", 0)
                dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_receipt_bank).text = getBaseActivity()!!.helper!!.getSourceName(bank)
            } else if (requestCode == requestBankName) {
                dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_bank).setText(data.extras!!.getString("source_name"))
                // source_image carries a numeric resource id as text; its entry name is stored in
                // bankImage, the value validateChequeBank checks.
                bankImage = resources.getResourceEntryName(Integer.parseInt(data.extras!!.getString("source_image", "")))
                dialogViewReceive.findViewById<ImageView>(R.id.img_bank).setImageResource(resources.getIdentifier(data.extras!!.getString("source_image"), "drawable", requireContext().packageName))
                dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_bank).requestFocus()
            }
        }
    }

    /**
     * The home arrow pops this fragment from the app's fragment navigation instead of finishing
     * the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            getMFragmentNavigation()!!.popFragment()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * type is "receive" or "receipt"; it is kept in the arguments bundle so it survives
         * fragment recreation.
         */
        fun newInstance(type: String): ReceiveChequeBalanceFragment {
            val args = Bundle()
            args.putString("type", type)
            val fragment = ReceiveChequeBalanceFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
