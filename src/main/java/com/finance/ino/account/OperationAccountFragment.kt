/*
 * Screen for adding a new account or editing an existing one, chosen by the "edit_id" argument:
 * zero means add, anything above zero means edit. In edit mode, onViewCreated loads the stored row
 * from the local database before onResume runs, so the detail type and parent are set before the
 * spinner is filled in onLoadData. The user picks a parent account through a child chooser screen
 * whose result updates parentId and groupId. done() checks the name and, when editing, the parent,
 * then sends an add or edit request and closes the activity on success.
 */
package com.finance.ino.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.choose.account.AccountChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.SpinnerItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class OperationAccountFragment : BaseFragment() {

    /**
     * Fixed options for the detail spinner, rebuilt on every load; each item's id equals its
     * position plus one.
     */
    private val spinnerDetailIdList = arrayListOf<SpinnerItems>()
    /**
     * Request code for the parent-account chooser, matched again in onActivityResult.
     */
    private val requestAccount = 1
    /**
     * One-based id of the selected detail option, kept in step with the spinner by its listener.
     */
    private var detailType = 0
    /**
     * Account being edited; 0 means the screen adds a new account.
     */
    private var editId:Long = 0
    private var parentId:Long = 0
    /**
     * Lowest account id on the current parent's chain, recomputed whenever parentId changes.
     */
    private var groupId:Long = 0
    /**
     * groupId as it was when the stored account was loaded, so done() can tell whether a newly
     * picked parent leaves that group.
     */
    private var editGroupId:Long = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without this, onCreateOptionsMenu is not called and the done action never shows.
        setHasOptionsMenu(true)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_operation_account, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pads the app bar by the status bar height so the toolbar is drawn below the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0,baseActivity!!.statusBarHeight,0,0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "\u062d\u0633\u0627\u0628 \u062c\u062f\u06cc\u062f"

        editId = requireArguments().getLong("edit_id", 0)

        // Opens the keyboard on the name field 200 ms after the view is created rather than at
        // once.
        view.postDelayed( {
            showSoftInput(view.findViewById<TextInputEditText>(R.id.txt_name))
        }, 200)

        // Edit mode swaps the title and fills the form from the stored row.
        if (editId > 0){
            view.findViewById<TextView>(R.id.toolbar_title).text = "\u0648\u06cc\u0631\u0627\u06cc\u0634 \u062d\u0633\u0627\u0628"
            getDataForm()
        }
        //case : detail spinner
        view.findViewById<Spinner>(R.id.spnr_detail).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>,view: View?,position: Int,id: Long) {
                // Maps a position back to its option id, for example position 2 gives id 3; an
                // empty list gives 0.
                detailType = if (spinnerDetailIdList.isEmpty()) 0 else spinnerDetailIdList[position].id.toInt()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        view.findViewById<TextInputEditText>(R.id.txt_name).addTextChangedListener(CustomEditText(view.findViewById(R.id.txt_name)))
        view.findViewById<LinearLayout>(R.id.linear_reference_account).setOnClickListener {
            // The chosen account comes back through onActivityResult under requestAccount.
            startForResult(AccountChooseFragment.newInstance("",parentId), requestAccount)
        }
       }
    override fun onResume() {
        super.onResume()
        getLoadData()
    }
    override fun onLoadData(showProgress: Boolean) {
        super.onLoadData(showProgress)
        // fillDetailSpinner needs requireView(), so a load that arrives with no view is dropped.
        view ?: return
        fillDetailSpinner()
        onLoadFromServer(showProgress)
    }
    private fun getDataForm(){
        // Reads the stored row for the edited account; editId is a Long, so the query text holds
        // only digits.
        val query = "SELECT * FROM `tbl_Accounts` WHERE `account_Id` = $editId"
        val cursor = BaseActivity.db?.rawQuery(query,null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()){
            // Every matching row is read and the last one wins; each sets the name, parent, parent
            // label and detail type.
            while (!cursor.isAfterLast ){
                requireView().findViewById<TextInputEditText>(R.id.txt_name).setText(cursor.getString(cursor.getColumnIndex("account_Name")))
                parentId = cursor.getLong(cursor.getColumnIndex("account_ParentId"))
                val parentIdName = baseActivity!!.helper!!.getAccountName(parentId)
                // Shows the parent's name, or the selection placeholder when the name is blank.
                requireView().findViewById<TextView>(R.id.tv_reference_account).text = parentIdName.ifBlank { getString(R.string.selection) }
                detailType = cursor.getInt(cursor.getColumnIndex("account_DetailType"))
                cursor.moveToNext()
            }
        }
        cursor?.close()
        //case : hide linear parentId
        if (parentId == 0L){
            requireView().findViewById<LinearLayout>(R.id.linear_reference_account).visibility = View.GONE
        }
        groupId = getParentIdGroup(parentId)
        // Snapshot taken once, at load, for the group check in done().
        editGroupId = groupId
    }
    private fun fillDetailSpinner(){
        spinnerDetailIdList.clear()
        spinnerDetailIdList.add(SpinnerItems(1,"\u062d\u0633\u0627\u0628"))
        spinnerDetailIdList.add(SpinnerItems(2,"\u0634\u062e\u0635"))
        spinnerDetailIdList.add(SpinnerItems(3,"\u0628\u0627\u0646\u06a9"))
        spinnerDetailIdList.add(SpinnerItems(4,"\u0635\u0646\u062f\u0648\u0642"))
        spinnerDetailIdList.add(SpinnerItems(5,"\u062a\u0646\u062e\u0648\u0627\u0647 \u06af\u0631\u062f\u0627\u0646"))
        spinnerDetailIdList.add(SpinnerItems(6,"\u06a9\u0627\u0644\u0627"))
        spinnerDetailIdList.add(SpinnerItems(7,"\u062e\u062f\u0645\u062a"))
        spinnerDetailIdList.add(SpinnerItems(8,"\u0633\u0647\u0627\u0645\u062f\u0627\u0631"))
        val spn = ArrayAdapter(requireContext(),android.R.layout.simple_spinner_item,spinnerDetailIdList)
        spn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spnr_detail).adapter = spn
        // Positions are one less than the ids, so detailType 4 selects position 3; setting the
        // adapter and selection also fires the listener, which sets detailType again.
        requireView().findViewById<Spinner>(R.id.spnr_detail).setSelection(detailType - 1)
    }
    private fun validateName(): Boolean {
        // A name made only of whitespace counts as empty; the error is shown on the layout and
        // focus moves to the field.
        if (requireView().findViewById<TextInputEditText>(R.id.txt_name).text.toString().isBlank()){
            requireView().findViewById<TextInputLayout>(R.id.input_name).error =
                baseActivity!!.errorSpan("\u0646\u0627\u0645 \u062d\u0633\u0627\u0628 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f")
            requireView().findViewById<TextInputEditText>(R.id.txt_name).requestFocus()
            return false
        }
        // Clears the error left by an earlier failed check.
        requireView().findViewById<TextInputLayout>(R.id.input_name).isErrorEnabled =
            false
        return true
    }
    private fun done(){
        if (!validateName()) return
        if (editId > 0){
            // Editing may not move the account to a parent whose chain leads to a different lowest
            // id than the one it had when loaded.
            if (editGroupId != groupId){
                MDToast.makeText(
                    context,
                    "\u062d\u0633\u0627\u0628 \u0645\u0631\u062c\u0639 \u063a\u06cc\u0631\u0645\u062c\u0627\u0632 \u0627\u0633\u062a",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_ERROR
                )
                    .show()
                return
            }
            // An account cannot be its own parent.
            if (editId == parentId){
                MDToast.makeText(
                    context,
                    "\u062d\u0633\u0627\u0628 \u0645\u0631\u062c\u0639 \u063a\u06cc\u0631\u0645\u062c\u0627\u0632 \u0627\u0633\u062a",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_ERROR
                )
                    .show()
                return
            }

            // The name is trimmed before it is sent; the parent and detail type come from the
            // fields, not from the views.
            val task = apiService.editAccount(apiToken,5, getLastTaskId(),editId,
                requireView().findViewById<TextInputEditText>(R.id.txt_name).text.toString().trim(),parentId,detailType )
            communicateServer!!.sendData(task, object :CustomCallListener{
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        MDToast.makeText(context,"\u062d\u0633\u0627\u0628 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0648\u06cc\u0631\u0627\u06cc\u0634 \u0634\u062f",MDToast.LENGTH_SHORT,MDToast.TYPE_SUCCESS).show()
                        hideSoftInput()
                        requireActivity().finish()
                    } else if (error == "change") {
                        requireView().findViewById<Spinner>(R.id.spnr_detail).setSelection(detailType - 1 )
                    }
                }
            })
        }else{
            // Add path: no group or self-parent check, since there is no existing account to
            // compare against.
            val task = apiService.addAccount(apiToken,5, getLastTaskId(),
                requireView().findViewById<TextInputEditText>(R.id.txt_name).text.toString().trim(), parentId, detailType )
            communicateServer!!.sendData(task, object :CustomCallListener{
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        MDToast.makeText(context,"\u062d\u0633\u0627\u0628 \u062c\u062f\u06cc\u062f \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f",MDToast.LENGTH_SHORT,MDToast.TYPE_SUCCESS).show()
                        hideSoftInput()
                        requireActivity().finish()
                    }
                }
            })
        }
    }
    // Walks up the parent chain and returns the smallest account id found (the group root)
    private fun getParentIdGroup(_Id:Long): Long {
        var value:Long = 0
        // Recursive query: it starts at the given row, then keeps adding each row's parent; rows
        // whose id equals their own parent are not followed further. With 12 → 5 → 2 the tree is
        // {12, 5, 2} and the result is 2.
        val query = "WITH `name_tree` AS\n" +
                "(SELECT `account_Id`, `account_ParentId`\n" +
                "FROM `tbl_Accounts`\n" +
                "WHERE `account_Id` = $_Id\n" +
                "UNION ALL\n" +
                "SELECT `c`.`account_Id`, `c`.`account_ParentId`\n" +
                "FROM `tbl_Accounts` `c`\n" +
                "JOIN `name_tree` `p` ON `c`.`account_Id` = `p`.account_ParentId\n" +
                "AND `c`.`account_Id` <> `c`.`account_ParentId`\n" +
                ")\n" +
                "SELECT min(`account_Id`) FROM `name_tree`"

        val cursor = BaseActivity.db?.rawQuery(query,null)
        // The aggregate gives one row; value stays 0 if the cursor is null or empty.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()){
            while (!cursor.isAfterLast ){
                value = cursor.getLong(0)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return value
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled chooser, or one with no data, leaves the parent unchanged.
        if (resultCode == Activity.RESULT_OK && data != null){
            when(requestCode){
                requestAccount -> {
                    // A missing extra gives 0; the label and groupId are then worked out for that
                    // parent, with no blank-name fallback.
                    parentId = data.getLongExtra("account_id",0)
                    requireView().findViewById<TextView>(R.id.tv_reference_account).text = baseActivity!!.helper!!.getAccountName(parentId)
                    groupId = getParentIdGroup(parentId)
                }
            }
        }
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_done, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation closes the whole host activity, not just this fragment, after hiding
            // the keyboard.
            android.R.id.home -> {
                hideSoftInput()
                requireActivity().finish()
                return true
            }
            R.id.action_done ->{
                // Not returned from here, so the item also reaches super.onOptionsItemSelected
                // after done() runs.
                done()
            }
         }
        return super.onOptionsItemSelected(item)
    }
    companion object{
        /**
         * Pass 0 to add an account, or an existing account id to edit it.
         */
        fun newInstance(editId: Long): OperationAccountFragment{
            val args = Bundle()
            args.putLong("edit_id",editId)
            val fragment =
                OperationAccountFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
