/*
 * Shows a form for adding or editing one contact. The arguments from newInstance decide two
 * things: a positive edit_id means edit mode, and choose says whether the host activity closes
 * after a successful add. In edit mode getDataForm fills the fields from the local tbl_Contacts
 * row and records its group id. fillGroupSpinner, run from onLoadData, then rebuilds the group
 * list and preselects that id, and the spinner writes each selection back into groupId, so that
 * field is shared by loading, selection and saving. Picking a phone contact goes through a
 * READ_CONTACTS check, a pick intent and onActivityResult into contactPicked, and the done action
 * validates the name before sending an edit or add request to the server.
 */
package com.finance.ino.contact.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.group.fragment.GroupContactFragment
import com.finance.ino.items.SpinnerItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.PermissionHandler
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast

import kotlinx.android.synthetic.main.fragment_operation_contact.view.*

class OperationContactFragment : BaseFragment() {

    // Backs the group spinner. Index 0 always holds the no-group entry with id 0, so spinner
    // positions and list indexes line up one to one.
    private val spinnerGroupList = ArrayList<SpinnerItems>()
    // Zero means add mode. Any positive value is the contact_Id being edited, and it switches the
    // title, the form loading and the request that done sends.
    private var editId: Long = 0
    // Group id sent with the contact, where 0 means no group. In edit mode it is first set from
    // the stored row, then overwritten whenever the spinner reports a selection.
    private var groupId: Long = 0
    // Request code that onActivityResult matches to recognise the contact picker result.
    private val requestContact = 1
    // When true, a successful add closes the activity instead of clearing the form for another
    // entry.
    private var choose = false

    companion object {
        /**
         * Packs both values into arguments, which survive fragment recreation; onViewCreated reads
         * them back with defaults 0 and false.
         */
        fun newInstance(editId: Long, choose: Boolean): OperationContactFragment {
            val bundle = Bundle()
            bundle.putLong("edit_id", editId)
            bundle.putBoolean("choose", choose)
            val fragment = OperationContactFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without this, onCreateOptionsMenu is not called and the done action never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_operation_contact, container, false)
    }

    // Reads the first row of the picked phone data URI and copies its display name and number into
    // the form. All whitespace is removed from the number, so "12 34 56" becomes "123456".
    private fun contactPicked(data: Intent) {
        var cursor: Cursor? = null
        try {
            val uri = data.data
            // A null URI, a null cursor or an empty row throws here or below, and the catch turns
            // any such failure into an error toast.
            cursor = requireContext().contentResolver.query(uri!!, null, null, null, null)
            cursor!!.moveToFirst()
            val columnNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val columnName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            requireView().txt_name.setText(cursor.getString(columnName))
            requireView().txt_phone.setText(cursor.getString(columnNumber).replace("\\s".toRegex(), ""))
            cursor.close()
        } catch (e: Exception) {
            MDToast.makeText(context, "انتخاب مخاطب با خطا مواجه شد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
        } finally {
            // Also closes the cursor when an exception skipped the close above.
            cursor?.close()
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pads the toolbar by the status bar height so its content sits below the status bar.
        requireView().appbar_toolbar.setPadding(0, baseActivity!!.getStatusBarHeight(), 0, 0)
        requireView().toolbar.title = ""
        baseActivity!!.setSupportActionBar(requireView().toolbar)
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        requireView().toolbar_title.text = "شخص جدید"

        // The arguments are read here, so editId and choose hold their real values only from this
        // point on.
        editId = requireArguments().getLong("edit_id", 0)
        choose = requireArguments().getBoolean("choose", false)

        view.postDelayed({
            showSoftInput(view.txt_name)
        }, 200)

        // Edit mode fills the fields before onResume triggers loading, so groupId already holds
        // the stored group when fillGroupSpinner picks its selection.
        if (editId > 0) {
            requireView().toolbar_title.text = "ویرایش شخص"
            getDataForm()
        }

        requireView().spnr_group.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The empty check covers a callback that arrives before the list is filled.
                    // Otherwise position indexes spinnerGroupList directly; for example, position
                    // 0 gives id 0, the no-group entry.
                    groupId = if (spinnerGroupList.isEmpty()) 0 else spinnerGroupList[position].id
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        requireView().btn_edit_group.setOnClickListener {
            mFragmentNavigation!!.pushFragment(GroupContactFragment.newInstance())
        }

        requireView().txt_name.addTextChangedListener(CustomEditText(requireView().txt_name))
        requireView().txt_area.addTextChangedListener(CustomEditText(requireView().txt_area))
        requireView().txt_city.addTextChangedListener(CustomEditText(requireView().txt_city))
        requireView().txt_address.addTextChangedListener(CustomEditText(requireView().txt_address))
        requireView().txt_memo.addTextChangedListener(CustomEditText(requireView().txt_memo))

        // Reveals the block of extra fields and removes the button row, so this can happen only
        // once.
        requireView().btn_more.setOnClickListener {
            view.linear_btn_more.visibility = View.GONE
            view.linear_more.visibility = View.VISIBLE
            hideSoftInput()
        }

        requireView().btn_choose_contact.setOnClickListener {
            val permissions = arrayOf(Manifest.permission.READ_CONTACTS)
            // The picker starts only after the permission is granted; a denial ends in an error
            // toast with no picker.
            PermissionHandler().checkPermission(
                requireActivity(),
                permissions,
                object : PermissionHandler.OnPermissionResponse {
                    override fun onPermissionGranted() {
                        // Picking from Phone.CONTENT_URI returns a phone data row, which is why
                        // contactPicked can read the NUMBER column.
                        val phoneIntent =
                            Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                        startActivityForResult(phoneIntent, requestContact)
                    }

                    override fun onPermissionDenied() {
                        MDToast.makeText(
                            context,
                            "برای انتخاب مخاطب باید به برنامه دسترسی مخاطبین داده شود",
                            MDToast.LENGTH_LONG,
                            MDToast.TYPE_ERROR
                        ).show()
                    }

                })
        }
    }

    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        // Skips all work when the view is gone, because fillGroupSpinner reaches views through
        // requireView, which throws without a view.
        if (view == null)
            return

        // The local spinner is filled before the server load is started.
        fillGroupSpinner()
        onLoadFromServer(progress)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and intents without data are ignored, and only the contact request
        // code is handled.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                when (requestCode) {
                    requestContact -> {
                        contactPicked(data)
                    }
                }
            }
        }
    }

    private fun getDataForm() {
        // Selects the row for editId. If no row exists, the fields stay empty and groupId keeps
        // its value.
        val query = "SELECT * FROM `tbl_Contacts` WHERE `contact_Id` = $editId"
        val cursor = BaseActivity.db?.rawQuery(query, null)

        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            // Walks every matching row, so with several rows the last one wins; with one row there
            // is a single pass.
            while (!cursor.isAfterLast) {
                requireView().txt_name.setText(cursor.getString(cursor.getColumnIndex("contact_Alias")))
                requireView().txt_registration_number.setText(cursor.getString(cursor.getColumnIndex("contact_RegistrationNumber")))
                requireView().txt_economic_code.setText(cursor.getString(cursor.getColumnIndex("contact_EconomicCode")))
                requireView().txt_national_id.setText(cursor.getString(cursor.getColumnIndex("contact_NationalID")))
                requireView().txt_phone.setText(cursor.getString(cursor.getColumnIndex("contact_Phone")))
                requireView().txt_area.setText(cursor.getString(cursor.getColumnIndex("contact_Area")))
                requireView().txt_city.setText(cursor.getString(cursor.getColumnIndex("contact_City")))
                requireView().txt_postal_code.setText(cursor.getString(cursor.getColumnIndex("contact_PostalCode")))
                requireView().txt_address.setText(cursor.getString(cursor.getColumnIndex("contact_Address")))
                requireView().txt_memo.setText(cursor.getString(cursor.getColumnIndex("contact_Description")))
                // Kept so that fillGroupSpinner can preselect this group.
                groupId = cursor.getLong(cursor.getColumnIndex("contact_GroupId"))
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    private fun fillGroupSpinner() {
        // Cleared first so that repeated loads on each resume do not duplicate entries.
        spinnerGroupList.clear()
        val newGroup = SpinnerItems(0, "فاقد گروه")
        spinnerGroupList.add(newGroup)

        // Stays 0, the no-group entry, when groupId matches none of the listed groups.
        var selected = 0
        // group type 2 holds the contact groups
        val query = "SELECT * FROM `tbl_Groups` WHERE `group_Type` = 2 ORDER BY `group_Id` DESC"
        val cursor = BaseActivity.db?.rawQuery(query, null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            var i = 0
            while (!cursor.isAfterLast) {
                val item = SpinnerItems(cursor.getLong(cursor.getColumnIndex("group_Id")), cursor.getString(cursor.getColumnIndex("group_Name")))
                spinnerGroupList.add(item)
                // i is raised before the comparison because index 0 is the no-group entry. For
                // example, the first row read sits at list index 1, so a match on it selects
                // position 1.
                i++
                if (cursor.getLong(cursor.getColumnIndex("group_Id")) == groupId)
                    selected = i
                cursor.moveToNext()
            }
        }
        cursor?.close()

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, spinnerGroupList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().spnr_group.adapter = adapter

        // Selecting a position can fire onItemSelected, which sets groupId from the same list.
        requireView().spnr_group.setSelection(selected)
    }

    // Runs after a successful add when the screen stays open. Focus returns to the name field and
    // the spinner goes back to position 0, the no-group entry.
    private fun resetForm() {
        requireView().txt_name.text?.clear()
        requireView().txt_name.requestFocus()
        requireView().txt_national_id.text?.clear()
        requireView().txt_economic_code.text?.clear()
        requireView().txt_registration_number.text?.clear()
        requireView().txt_phone.text?.clear()
        requireView().txt_area.text?.clear()
        requireView().txt_city.text?.clear()
        requireView().txt_postal_code.text?.clear()
        requireView().txt_address.text?.clear()
        requireView().txt_memo.text?.clear()
        requireView().spnr_group.setSelection(0)
    }

    // Blank means empty or whitespace only. The error is shown on the surrounding input layout and
    // cleared once the name is valid.
    private fun validateName(): Boolean {
        val name = requireView().txt_name.text.toString()
        if (name.isBlank()) {
            requireView().input_name.error = baseActivity!!.errorSpan("نام شخص را وارد کنید")
            requireView().txt_name.requestFocus()
            return false
        }
        requireView().input_name.isErrorEnabled = false
        return true
    }

    // Nothing is sent when the name is blank. Both branches send the trimmed text of every field
    // plus groupId.
    private fun done() {
        if (!validateName())
            return

        // A positive editId sends an edit for that id; otherwise a new contact is added.
        if (editId > 0) {
            var call =
                apiService.editContact(
                    apiToken,
                    5,
                    lastTaskId,
                    editId,
                    requireView().txt_name.text.toString().trim(),
                    requireView().txt_national_id.text.toString().trim(),
                    requireView().txt_registration_number.text.toString().trim(),
                    requireView().txt_economic_code.text.toString().trim(),
                    requireView().txt_phone.text.toString().trim(),
                    requireView().txt_area.text.toString().trim(),
                    requireView().txt_city.text.toString().trim(),
                    requireView().txt_postal_code.text.toString().trim(),
                    requireView().txt_address.text.toString().trim(),
                    requireView().txt_memo.text.toString().trim(),
                    groupId
                )
            // On success the activity closes. An errorStatus of "repeat" marks the name as a
            // duplicate, and any other failure changes nothing in this fragment.
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(result: Boolean, errorStatus: String, errorMessage: String) {
                    if (result) {
                        requireView().input_name.isErrorEnabled = false
                        MDToast.makeText(context, "شخص مورد نظر با موفقیت ویرایش شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        hideSoftInput()
                        requireActivity().finish()
                    } else {
                        if (errorStatus == "repeat") {
                            requireView().input_name.error = baseActivity!!.errorSpan("نام شخص تکراری است")
                            requireView().txt_name.requestFocus()
                        }
                    }
                }
            })

        } else {
            var call =
                apiService.addContact(apiToken, 5, lastTaskId,
                    requireView().txt_name.text.toString().trim(),
                    requireView().txt_national_id.text.toString().trim(),
                    requireView().txt_registration_number.text.toString().trim(),
                    requireView().txt_economic_code.text.toString().trim(),
                    requireView().txt_phone.text.toString().trim(),
                    requireView().txt_area.text.toString().trim(),
                    requireView().txt_city.text.toString().trim(),
                    requireView().txt_postal_code.text.toString().trim(),
                    requireView().txt_address.text.toString().trim(),
                    requireView().txt_memo.text.toString().trim(),
                    groupId
                )
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(result: Boolean, errorStatus: String, errorMessage: String) {
                    if (result) {
                        requireView().input_name.isErrorEnabled = false
                        MDToast.makeText(context, "شخص جدید با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        // choose decides between closing after the add and clearing the form for
                        // the next entry.
                        if (choose) {
                            hideSoftInput()
                            requireActivity().finish()
                        } else {
                            resetForm()
                        }
                    } else {
                        if (errorStatus == "repeat") {
                            requireView().input_name.error = baseActivity!!.errorSpan("نام شخص تکراری است")
                            requireView().txt_name.requestFocus()
                        }
                    }
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val mInflater = inflater
        mInflater.inflate(R.menu.menu_done, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes the whole host activity, not just this fragment.
            android.R.id.home -> {
                hideSoftInput()
                requireActivity().finish()
                return true
            }
            // done falls through to the superclass call below, so this branch does not itself
            // return true.
            R.id.action_done -> done()
        }
        return super.onOptionsItemSelected(item)
    }
}
