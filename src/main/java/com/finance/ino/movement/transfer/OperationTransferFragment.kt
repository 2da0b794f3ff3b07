/*
 * Shows a form for creating a new transfer between two money sources, or editing an existing one,
 * and sends it to the server. onViewCreated either fills the form from the local tbl_Transfer row
 * named by the edit_id argument or fills it with defaults. It then wires pickers that return
 * through onActivityResult, matched by the request-code fields. The chosen types and source ids
 * are kept in fields, and the amounts are kept only as formatted view text. done() reads both
 * back, validates them and calls the edit or add API. After a successful add it resets the form to
 * the same defaults, so another transfer can be entered.
 */
package com.finance.ino.movement.transfer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.source.SourceChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
import kotlinx.android.synthetic.main.fragment_operation_transfer.view.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class OperationTransferFragment : BaseFragment() {

    /**
     * Zero means a new transfer is being created, and any positive value is the transfer_Id of the
     * row being edited. Menu setup, the number-field refill and done() all branch on this value.
     */
    private var editId : Long = 0

    /**
     * Request codes passed with startForResult and matched again in onActivityResult. Each one
     * tells which view or field the returned value belongs to.
     */
    private val requestOrigin : Int = 1
    private val requestDestination : Int = 2
    private val requestPrice : Int = 3
    private val requestOriginWagePrice : Int = 4
    private val requestDestinationWagePrice : Int = 5

    /**
     * Transfer timestamp sent to the server. It starts as the activity's current time, is replaced
     * by the stored time in edit mode and is reset after a successful add. It is public and this
     * fragment is passed to DatePickerClickListener.
     */
    var date: Long = 0
    /**
     * Chosen source id for each side. Zero means nothing is chosen, and done() refuses to submit
     * while either one is zero.
     */
    private var originSelect: Long = 0
    private var destinationSelect: Long = 0

    /**
     * Source kind for each side: 1 bank, 2 cash, 3 wallet. This matches the radio listeners and
     * the argument each side passes to SourceChooseFragment.
     */
    private var originType = 1
    private var destinationType = 1


    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu to be called. The default date comes
     * from the host activity, which must already be a BaseActivity here or the !! throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        date = baseActivity!!.time
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_operation_transfer , container , false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar.
        view.appbar_toolbar.setPadding( 0, baseActivity!!.statusBarHeight, 0, 0)
        view.toolbar.title = ""
        baseActivity!!.setSupportActionBar(view.toolbar)
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        view.toolbar_title.text = "انتقال وجه"

        // requireArguments throws if no arguments were set, so the fragment is expected to be
        // built through newInstance.
        editId = requireArguments().getLong("edit_id" , 0)

        //customize edit text
        view.txt_description.addTextChangedListener(
            CustomEditText(
                view.txt_description
            )
        )

        // Edit mode loads every field from the database. New mode shows the next transfer number,
        // the current date and bank as the default kind on both sides, with placeholder names.
        if(editId > 0){
            view.toolbar_title.text = "ویرایش انتقال"
            getDataForm()
        }
        else{
            // getLastTransferNum already returns the next free number, for example 1006 when the
            // highest stored number is 1005.
            view.txt_number.setText(getLastTransferNum.toString())
            view.tv_date.text = baseActivity!!.getSolarDateText(date)
            view.tv_origin_name.text = getString(R.string.selection)
            view.tv_origin_title.text = getString(R.string.bank)
            view.img_type.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bank_24dp))

            view.tv_destination_name.text = getString(R.string.selection)
            view.tv_destination_title.text = getString(R.string.bank)
            view.img_type1.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bank_24dp))
        }

        /*
        * Set Listener
        * */

        //number
        view.linear_number.setOnClickListener {
            // Tapping the whole row moves focus into the number field and shows the keyboard.
            showSoftInput(view.txt_number)
        }

        // Hiding the keyboard clears focus from the number field, which triggers the focus
        // listener below.
        KeyboardVisibilityEvent.setEventListener(activity, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (!isOpen) view.txt_number.clearFocus()
            }
        })

        // When the number field loses focus while blank in new mode, it is refilled with the next
        // number. In edit mode a blank number is left as it is, and done() rejects it.
        view.txt_number.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus){
                if (view.txt_number.text!!.isBlank() && editId == 0L){
                    view.txt_number.setText(getLastTransferNum.toString())
                }
            }
        }

        //date
        view.linear_date.setOnClickListener(DatePickerClickListener(this, view))

        view.linear_price.setOnClickListener{
            // The displayed amount is formatted money text, so every non-digit run is removed
            // before the calculator gets it. For example, "1,250,000" becomes "1250000".
            val text = view.tv_price.text.toString().replace(Regex("\\D+"), "").trim()
            startForResult(CalculatorFragment.newInstance(text, "مبلغ انتقال"), requestPrice)
        }


        //Origin
        view.radio_origin_bank.setOnClickListener{
            // Switching kind drops the chosen source, because an id picked from the bank list does
            // not belong to the cash or wallet list. The name and wage text go back to their
            // placeholders.
            originType = 1
            originSelect = 0L

            // The bank box, which holds the reference and wage views, is shown only for the bank
            // kind.
            view.linear_origin_bank_box.visibility = View.VISIBLE

            view.tv_origin_name.text = getString(R.string.selection)
            view.tv_origin_title.text = getString(R.string.bank)
            // The reference and wage are cleared on every switch of origin type, so values typed
            // for a bank do not stay in the hidden views and are not sent on submit.
            view.txt_origin_reference.text?.clear()

            view.tv_origin_wage_price.text = getString(R.string.set)

            view.img_type.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bank_24dp))
        }

        // Cash kind: same reset as bank, with the bank box hidden and the safe-box icon.
        view.radio_origin_cash.setOnClickListener{
            originType = 2
            originSelect = 0L

            view.linear_origin_bank_box.visibility = View.GONE
            view.tv_origin_name.text = getString(R.string.selection)
            view.tv_origin_title.text = getString(R.string.cash)
            view.txt_origin_reference.text?.clear()
            view.tv_origin_wage_price.text = getString(R.string.set)

            view.img_type.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_safe_box_24dp))
        }

        // Wallet kind: same reset as cash, with the wallet icon.
        view.radio_origin_wallet.setOnClickListener{
            originType = 3
            originSelect = 0L

            view.linear_origin_bank_box.visibility = View.GONE
            view.tv_origin_name.text = getString(R.string.selection)
            view.tv_origin_title.text = getString(R.string.wallet)
            view.txt_origin_reference.text?.clear()
            view.tv_origin_wage_price.text = getString(R.string.set)

            view.img_type.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_wallet_24dp))
        }

        //Destination
        view.radio_destination_bank.setOnClickListener{
            // Destination radios mirror the origin ones, using the destination fields and the
            // img_type1 icon.
            destinationType = 1
            destinationSelect = 0L

            view.linear_destination_bank_box.visibility = View.VISIBLE
            view.tv_destination_name.text = getString(R.string.selection)
            view.tv_destination_title.text = getString(R.string.bank)
            view.txt_destination_reference.text?.clear()

            view.tv_destination_wage_price.text = getString(R.string.set)

            view.img_type1.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bank_24dp))
        }

        view.radio_destination_cash.setOnClickListener{
            destinationType = 2
            destinationSelect = 0L

            view.linear_destination_bank_box.visibility = View.GONE
            view.tv_destination_name.text = getString(R.string.selection)
            view.tv_destination_title.text = getString(R.string.cash)
            view.txt_destination_reference.text?.clear()
            view.tv_destination_wage_price.text = getString(R.string.set)

            view.img_type1.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_safe_box_24dp))
        }

        view.radio_destination_wallet.setOnClickListener{
            destinationType = 3
            destinationSelect = 0L

            view.linear_destination_bank_box.visibility = View.GONE
            view.tv_destination_name.text = getString(R.string.selection)
            view.tv_destination_title.text = getString(R.string.wallet)
            view.txt_destination_reference.text?.clear()
            view.tv_destination_wage_price.text = getString(R.string.set)

            view.img_type1.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_wallet_24dp))
        }


        /*
        * Click Event
        * */

        view.linear_origin.setOnClickListener{
            // The current kind decides which list SourceChooseFragment shows. The chosen id comes
            // back under requestOrigin. Any kind value other than 1 to 3 opens nothing.
            when(originType){
                1 -> startForResult(SourceChooseFragment.newInstance("bank"), requestOrigin)
                2 -> startForResult(SourceChooseFragment.newInstance("cash"), requestOrigin)
                3 -> startForResult(SourceChooseFragment.newInstance("wallet"), requestOrigin)
            }
        }

        // Same as the origin picker, with results returned under requestDestination.
        view.linear_destination.setOnClickListener{
            when(destinationType){
                1 -> startForResult(SourceChooseFragment.newInstance("bank"), requestDestination)
                2 -> startForResult(SourceChooseFragment.newInstance("cash"), requestDestination)
                3 -> startForResult(SourceChooseFragment.newInstance("wallet"), requestDestination)
            }
        }

        // Wage amounts use the same digit stripping and calculator flow as the main amount, each
        // under its own request code.
        view.linear_origin_wage_price.setOnClickListener{
            val text = view.tv_origin_wage_price.text.toString().replace(Regex("\\D+"), "").trim()
            startForResult(CalculatorFragment.newInstance(text, "کارمزد خدمات بانکی"), requestOriginWagePrice)
        }

        view.linear_destination_wage_price.setOnClickListener{
            val text = view.tv_destination_wage_price.text.toString().replace(Regex("\\D+"), "").trim()
            startForResult(CalculatorFragment.newInstance(text, "کارمزد خدمات بانکی"), requestDestinationWagePrice)
        }

    }

    /**
     * Cancelled results or results without data are ignored. Amounts arrive in the "result" extra
     * and source ids in the "source_id" extra. A missing extra reads as 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null){
            when(requestCode) {
                requestPrice -> {
                    val price = data.getLongExtra("result", 0)
                    // A zero amount is shown as the placeholder string, because done() maps
                    // exactly that text back to 0.
                    if (price == 0L){
                        requireView().tv_price.text = getString(R.string.set)
                    }else {
                        requireView().tv_price.text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                    }
                }
                requestOrigin -> {
                    // The id is stored for submission and its name is looked up for display. An id
                    // of 0 leaves the side unselected for validation.
                    originSelect = data.getLongExtra("source_id", 0L)
                    val name = baseActivity!!.helper!!.getSourceName(originSelect)
                    requireView().tv_origin_name.text = name

                }
                requestDestination -> {
                    destinationSelect = data.getLongExtra("source_id", 0L)
                    val name = baseActivity!!.helper!!.getSourceName(destinationSelect)
                    requireView().tv_destination_name.text = name
                }
                requestOriginWagePrice -> {
                    val price = data.getLongExtra("result", 0)
                    if (price == 0L){
                        requireView().tv_origin_wage_price.text = getString(R.string.set)
                    }else {
                        requireView().tv_origin_wage_price.text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                    }
                }
                requestDestinationWagePrice -> {
                    val price = data.getLongExtra("result", 0)
                    if (price == 0L){
                        requireView().tv_destination_wage_price.text = getString(R.string.set)
                    }else {
                        requireView().tv_destination_wage_price.text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                    }
                }
            }
        }
    }

    private fun getDataForm(){
        // Loads the single transfer being edited. It joins tbl_Sources twice so both source names
        // come back in one row, and LEFT JOIN keeps the row even if a source is missing. Column
        // order: 0 number, 1 origin id, 2 destination id, 3 price, 4 description, 5 and 6 kinds, 7
        // and 8 references, 9 and 10 wages, 11 time, 12 and 13 names.
        val cursor: Cursor? = BaseActivity.db?.rawQuery("SELECT `transfer`.`transfer_Number`, `transfer`.`transfer_OriginId`, `transfer`.`transfer_DestinationId`, " +
                "`transfer`.`transfer_Price`, `transfer`.`transfer_Description`, `transfer`.`transfer_OriginType`, `transfer`.`transfer_DestinationType`, " +
                "`transfer`.`transfer_OriginReference`, `transfer`.`transfer_DestinationReference`, `transfer`.`transfer_OriginWage`, " +
                "`transfer`.`transfer_DestinationWage`, `transfer`.`transfer_Time`, `source_origin`.`source_Name`, `source_destination`.`source_Name` " +
                "FROM `tbl_Transfer` `transfer` " +
                "LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source_origin` ON `source_origin`.`source_Id` = `transfer`.`transfer_OriginId` " +
                "LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source_destination` ON `source_destination`.`source_Id` = `transfer`.`transfer_DestinationId` " +
                "WHERE `transfer`.`transfer_Id` = $editId;", null)

        // With one matching row the loop body runs once. If several rows matched, the last row's
        // values would remain in the form.
        if (cursor != null && cursor.count > 0){
            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast) {
                    requireView().txt_number.setText(cursor.getLong(0).toString())
                    // Keeping the stored time means an edit resends the original date unless the
                    // user picks another.
                    date = cursor.getLong(11)
                    requireView().tv_date.text = baseActivity!!.getSolarDateText(cursor.getLong(11))
                    requireView().tv_price.text = baseActivity!!.currency!!.getMoneyText(cursor.getLong(3), true, false, false)
                    requireView().txt_description.setText(cursor.getString(4))

                    // Setting isChecked does not fire the radios' click listeners, so the reset
                    // logic there does not run. Each branch sets the kind, the id and the views
                    // itself. Reference and wage are loaded only for the bank kind, and kinds
                    // other than 1 to 3 leave the origin views as inflated.
                    when(cursor.getInt(5)){
                        1 -> {
                            originType = 1
                            originSelect = cursor.getLong(1)
                            requireView().radio_origin_bank.isChecked = true
                            requireView().linear_origin_bank_box.visibility = View.VISIBLE
                            requireView().tv_origin_name.text = cursor.getString(12)
                            requireView().tv_origin_title.text = getString(R.string.bank)
                            requireView().txt_origin_reference.setText(cursor.getString(7))

                            // A stored wage of 0 shows the placeholder, so done() reads it back as
                            // 0 instead of parsing formatted zero text.
                            if (cursor.getLong(9) == 0L){
                                requireView().tv_origin_wage_price.text = getString(R.string.set)
                            }else {
                                requireView().tv_origin_wage_price.text = baseActivity!!.currency!!.getMoneyText(cursor.getLong(9), true, false, false)
                            }


                            requireView().img_type.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bank_24dp))
                        }
                        2 -> {
                            originType = 2
                            originSelect = cursor.getLong(1)
                            requireView().radio_origin_cash.isChecked = true
                            requireView().linear_origin_bank_box.visibility = View.GONE
                            requireView().tv_origin_name.text = cursor.getString(12)
                            requireView().tv_origin_title.text = getString(R.string.cash)

                            requireView().img_type.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_safe_box_24dp))
                        }
                        3 -> {
                            originType = 3
                            originSelect = cursor.getLong(1)
                            requireView().radio_origin_wallet.isChecked = true
                            requireView().linear_origin_bank_box.visibility = View.GONE
                            requireView().tv_origin_name.text = cursor.getString(12)
                            requireView().tv_origin_title.text = getString(R.string.wallet)

                            requireView().img_type.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_wallet_24dp))
                        }
                    }

                    // The destination kind is handled the same way as the origin kind, using
                    // columns 2, 8, 10 and 13.
                    when(cursor.getInt(6)){
                        1 -> {
                            destinationType = 1
                            destinationSelect = cursor.getLong(2)

                            requireView().radio_destination_bank.isChecked = true
                            requireView().linear_destination_bank_box.visibility = View.VISIBLE
                            requireView().tv_destination_name.text = cursor.getString(13)
                            requireView().tv_destination_title.text = getString(R.string.bank)
                            requireView().txt_destination_reference.setText(cursor.getString(8))
                            if (cursor.getLong(10) == 0L){
                                requireView().tv_destination_wage_price.text = getString(R.string.set)
                            }else {
                                requireView().tv_destination_wage_price.text = baseActivity!!.currency!!.getMoneyText(cursor.getLong(10), true, false, false)
                            }

                            requireView().img_type1.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bank_24dp))
                        }
                        2 -> {
                            destinationType = 2
                            destinationSelect = cursor.getLong(2)
                            requireView().radio_destination_cash.isChecked = true
                            requireView().linear_destination_bank_box.visibility = View.GONE
                            requireView().tv_destination_name.text = cursor.getString(13)
                            requireView().tv_destination_title.text = getString(R.string.cash)

                            requireView().img_type1.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_safe_box_24dp))
                        }
                        3 -> {
                            destinationType = 3
                            destinationSelect = cursor.getLong(2)
                            requireView().radio_destination_wallet.isChecked = true
                            requireView().linear_destination_bank_box.visibility = View.GONE
                            requireView().tv_destination_name.text = cursor.getString(13)
                            requireView().tv_destination_title.text = getString(R.string.wallet)

                            requireView().img_type1.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_wallet_24dp))
                        }
                    }

                    cursor.moveToNext()
                }
            }
        }
        // The cursor is closed whether or not any row was found.
        cursor?.close()
    }

    /**
     * exit is true from action_done. After a successful add, it opens the view screen for the new
     * transfer. In edit mode it has no effect.
     */
    private fun done(exit: Boolean) {
        // Amounts exist only as display text. The placeholder means 0, and anything else is
        // reduced to its digits, for example "2,500,000" becomes 2500000.
        val price: Long =
            if (requireView().tv_price.text.toString().trim() == getString(R.string.set)) 0
            else requireView().tv_price.text.toString().replace(Regex("\\D+"), "")
                .trim()
                .toLong()

        val originWagePrice: Long =
            if (requireView().tv_origin_wage_price.text.toString().trim() == getString(R.string.set)) 0
            else requireView().tv_origin_wage_price.text.toString().replace(Regex("\\D+"), "")
                .trim()
                .toLong()

        val destinationWagePrice: Long =
            if (requireView().tv_destination_wage_price.text.toString()
                    .trim() == getString(R.string.set)
            ) 0
            else requireView().tv_destination_wage_price.text.toString()
                .replace(Regex("\\D+"), "")
                .trim()
                .toLong()

        // Checks run in order: price, then origin, then destination. Only the first failure is
        // reported, and nothing is sent.
        if (price == 0L){
            MDToast.makeText(context, "مبلغ انتفال را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }

        if (originSelect == 0L){
            MDToast.makeText(context, "مبدا را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }
        if (destinationSelect == 0L){
            MDToast.makeText(context, "مقصد را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }

        // Editing requires a numeric transfer number. Adding falls back to the next number
        // instead.
        if (editId > 0){
            val number = requireView().txt_number.text.toString().trim().toLongOrNull()
            if (number == null){
                MDToast.makeText(context, "شماره انتقال را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return
            }
            //Send Api For Edit Transfer
            val call = apiService.editTransfer(
                apiToken,
                5,
                lastTaskId,
                editId,
                number,
                date,
                price,
                requireView().txt_description.text.toString().trim(),
                originType,
                originSelect,
                originWagePrice,
                requireView().txt_origin_reference.text.toString().trim(),
                destinationType,
                destinationSelect,
                destinationWagePrice,
                requireView().txt_destination_reference.text.toString().trim()
            )

            // Only success is handled: a toast, then the activity finishes. On failure the form
            // stays as it is.
            communicateServer!!.sendData(call , object : CustomCallListener{
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success){
                        MDToast.makeText(context, "انتقال مورد نظر با موفقیت ویرایش شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        requireActivity().finish()
                    }
                }
            })

        }else{
            //Send Api For Add Transfer
            val call = apiService.addTransfer(
                apiToken,
                5,
                lastTaskId,
                requireView().txt_number.text.toString().trim().toLongOrNull() ?: getLastTransferNum,
                date,
                price,
                requireView().txt_description.text.toString().trim(),
                originType,
                originSelect,
                originWagePrice,
                requireView().txt_origin_reference.text.toString().trim(),
                destinationType,
                destinationSelect,
                destinationWagePrice,
                requireView().txt_destination_reference.text.toString().trim()
            )

            // On success every field and state variable is reset to the new-mode defaults. The
            // radios are set directly, so originType, destinationType and the selections are reset
            // by hand next to them.
            communicateServer!!.sendData(call, object : CustomCallListener{
                override fun onResult(success: Boolean, error: String, message: String) {

                    if (success) {
                        requireView().txt_number.setText(getLastTransferNum.toString())
                        requireView().txt_number.clearFocus()

                        date = baseActivity!!.time
                        requireView().tv_date.text =
                            baseActivity!!.getSolarDateText(date)
                        requireView().tv_price.text = getString(R.string.set)
                        requireView().txt_description.text?.clear()

                        //Origin
                        requireView().radio_origin_bank.isChecked = true
                        originType = 1
                        originSelect = 0L

                        requireView().linear_origin_bank_box.visibility = View.VISIBLE
                        requireView().tv_origin_name.text = getString(R.string.selection)
                        requireView().tv_origin_title.text = getString(R.string.bank)
                        requireView().txt_origin_reference.text?.clear()
                        requireView().tv_origin_wage_price.text = getString(R.string.set)
                        requireView().img_type.setImageDrawable(
                            AppCompatResources.getDrawable(
                                requireContext(),
                                R.drawable.ic_bank_24dp
                            )
                        )

                        //Destination
                        requireView().radio_destination_bank.isChecked = true
                        destinationType = 1
                        destinationSelect = 0L

                        requireView().linear_destination_bank_box.visibility = View.VISIBLE
                        requireView().tv_destination_name.text = getString(R.string.selection)
                        requireView().tv_destination_title.text = getString(R.string.bank)
                        requireView().txt_destination_reference.text?.clear()
                        requireView().tv_destination_wage_price.text = getString(R.string.set)
                        requireView().img_type1.setImageDrawable(
                            AppCompatResources.getDrawable(
                                requireContext(),
                                R.drawable.ic_bank_24dp
                            )
                        )

                        MDToast.makeText(context, "انتقال با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()

                        // The highest transfer_Id in the local table is taken as the id of the new
                        // transfer and opened in TransferViewFragment.
                        if (exit){
                            //Find Last id Transfer Insert
                            val id = baseActivity!!.longForQuery("SELECT ifnull(max(`transfer_Id`), 0) FROM `tbl_Transfer`")
                            mFragmentNavigation!!.pushFragment(TransferViewFragment.newInstance(id))
                        }

                    }else if (error == "number"){
                        requireView().txt_number.setText(getLastTransferNum.toString())
                    }

                }

            })

        }


    }

    /**
     * Despite the name, this returns the next number to use: the highest stored transfer_Number
     * plus one. If the table is empty or its maximum is not positive, it returns 1001. It queries
     * the database on every read.
     */
    val getLastTransferNum: Long
        get() {
            val cursor: Cursor? = BaseActivity.db?.rawQuery("SELECT max(`transfer_Number`) FROM `tbl_Transfer`;", null)
            var number = 1000L

            if (cursor != null && cursor.moveToFirst()){
                while (!cursor.isAfterLast){
                    // max() on an empty table yields SQL NULL, which getLong reads as 0. That
                    // keeps the 1000 default.
                    if (cursor.getLong(0) > 0) number = cursor.getLong(0)
                    cursor.moveToNext()
                }
            }
            cursor?.close()
            return number + 1
        }

    /**
     * In edit mode the first menu item gets the done icon and title, and the second is hidden,
     * leaving a single submit action.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_done_view, menu)

        if (editId > 0){
            menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_toolbar_done)
            menu.getItem(0).title = "ثبت"
            menu.getItem(1).isVisible = false
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                requireActivity().finish()
                // The fade-out transition is applied only when leaving new-transfer mode.
                if (editId == 0L) requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                return true
            }
            // Both submit actions fall through to the super call after done() returns.
            R.id.action_done -> done(true)
            R.id.action_done_view -> done(false)
        }
        return super.onOptionsItemSelected(item)
    }


    companion object {
        /**
         * Pass 0 to create a new transfer, or a transfer_Id to edit that row.
         */
        fun newInstance(editId: Long): OperationTransferFragment {
            return OperationTransferFragment().apply {
                arguments = Bundle().apply {
                    putLong("edit_id", editId)
                }
            }
        }
    }

}
