/*
 * Shows a form for creating or editing a "source" record of one of three kinds: cash (1), bank (2)
 * or wallet (3). newInstance stores an edit id and a type in the arguments, and onViewCreated
 * reads them to preset the kind. In edit mode it then loads the stored row from tbl_Sources
 * through getDataForm. The fields sourceType and sourceImage are shared state: the type preset,
 * the radio clicks, the database load and the bank picker result all write them, and validateName
 * and done read them. The done menu item validates the form, sends an add or edit call to the
 * server, and closes the activity on success.
 */
package com.finance.ino.source.fragment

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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.custom.CustomEditText
import com.finance.maskededittext.MaskedEditText
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class OperationSourceFragment : BaseFragment() {

    /**
     * Request code passed to startForResult when opening BankFragment and matched again in
     * onActivityResult.
     */
    private val requestBank = 1

    /**
     * 0 means create mode; a positive value is the source_Id of the row being edited.
     */
    private var editId : Long = 0
    /**
     * "cash", "bank" and "wallet" lock the form to one kind; any other value, including the empty
     * default, leaves all three radio buttons enabled.
     */
    private var type : String = ""
    /**
     * Drawable resource name sent to the server as the source image; blank means no image chosen
     * yet, which validateName rejects.
     */
    private var sourceImage = ""
    /**
     * Starts at 2 (bank), so with an unrecognised type the image click opens the bank picker,
     * matching the else branch, which shows the bank section.
     */
    private var sourceType = 2

    override fun onAttach(context: Context) {
        // Needed so that onCreateOptionsMenu is called and the done action appears in the toolbar.
        super.onAttach(context)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_operation_source, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pads the app bar by the status bar height so that the toolbar content sits below the
        // status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "منبع جدید"
        // These argument values are written by newInstance; the defaults 0 and "" give create mode
        // with no fixed kind.
        editId = requireArguments().getLong("edit_id", 0)
        type = requireArguments().getString("type", "")
        view.findViewById<TextInputEditText>(R.id.txt_name).addTextChangedListener(CustomEditText(view.findViewById(R.id.txt_name)))
        view.findViewById<TextInputEditText>(R.id.txt_branch).addTextChangedListener(CustomEditText(view.findViewById(R.id.txt_branch)))
        showSoftInput(view.findViewById(R.id.txt_name))
        // Each fixed type sets the kind, its image and the bank section's visibility, checks its
        // own radio and disables the other two so the kind cannot be changed. Bank leaves
        // sourceImage empty, so a bank must still be picked from the image before saving.
        when(type){
            "cash"->{
                sourceType = 1
                sourceImage = "ic_cash"
                view.findViewById<ImageView>(R.id.img_source).setImageResource(R.drawable.ic_cash)
                view.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.GONE
                view.findViewById<RadioButton>(R.id.radio_cash).isChecked = true
                view.findViewById<RadioButton>(R.id.radio_bank).isChecked = false
                view.findViewById<RadioButton>(R.id.radio_wallet).isChecked = false
                view.findViewById<RadioButton>(R.id.radio_bank).isEnabled = false
                view.findViewById<RadioButton>(R.id.radio_wallet).isEnabled = false
            }
            "bank"->{
                sourceType = 2
                sourceImage = ""
                view.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.img_source).setImageResource(R.drawable.ic_sign_bank_not_selected)
                view.findViewById<RadioButton>(R.id.radio_bank).isChecked = true
                view.findViewById<RadioButton>(R.id.radio_cash).isChecked = false
                view.findViewById<RadioButton>(R.id.radio_wallet).isChecked = false
                view.findViewById<RadioButton>(R.id.radio_cash).isEnabled = false
                view.findViewById<RadioButton>(R.id.radio_wallet).isEnabled = false
            }
            "wallet"->{
                sourceType = 3
                sourceImage = "ic_wallet"
                view.findViewById<ImageView>(R.id.img_source).setImageResource(R.drawable.ic_wallet)
                view.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.GONE
                view.findViewById<RadioButton>(R.id.radio_wallet).isChecked = true
                view.findViewById<RadioButton>(R.id.radio_bank).isChecked = false
                view.findViewById<RadioButton>(R.id.radio_cash).isChecked = false
                view.findViewById<RadioButton>(R.id.radio_bank).isEnabled = false
                view.findViewById<RadioButton>(R.id.radio_cash).isEnabled = false
            }
            else->{
                // No radio is disabled here; sourceType keeps its default of 2, so the bank fields
                // and the bank placeholder image are shown.
                view.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.img_source).setImageResource(R.drawable.ic_sign_bank_not_selected)
            }
        }
        // Runs after the type preset, so the stored row's values override whatever the preset set;
        // the edit title replaces the title set above.
        if(editId > 0){
            view.findViewById<TextView>(R.id.toolbar_title).text = "ویرایش منبع"
            getDataForm()
        }
        view.findViewById<ImageView>(R.id.img_source).setOnClickListener {
            // Only the bank kind opens the picker; cash and wallet have fixed images.
            if(sourceType == 2){
                hideSoftInput()
                startForResult(BankFragment.newInstance(), requestBank)
            }
        }
        // Switching kind clears the name, because a name typed for one kind is not kept for
        // another.
        view.findViewById<RadioButton>(R.id.radio_cash).setOnClickListener {
            sourceType = 1
            view.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.GONE
            view.findViewById<TextInputEditText>(R.id.txt_name).text?.clear()
            view.findViewById<TextInputEditText>(R.id.txt_name).requestFocus()
            sourceImage = "ic_cash"
            // Resolves the drawable by its name; "ic_cash" gives the same id as R.drawable.ic_cash
            // used in the preset, and the name itself is what gets saved.
            val resID: Int = resources.getIdentifier(sourceImage, "drawable", requireContext().packageName)
            view.findViewById<ImageView>(R.id.img_source).setImageResource(resID)
        }
        // Clears sourceImage and every bank field, so a previously picked bank and its details are
        // not carried over; the user must pick again, or validateName fails.
        view.findViewById<RadioButton>(R.id.radio_bank).setOnClickListener {
            sourceType = 2
            view.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.img_source).setImageResource(R.drawable.ic_sign_bank_not_selected)
            view.findViewById<TextInputEditText>(R.id.txt_name).text?.clear()
            view.findViewById<TextInputEditText>(R.id.txt_name).requestFocus()
            sourceImage = ""
            view.findViewById<TextInputEditText>(R.id.txt_account_no).text?.clear()
            view.findViewById<TextInputEditText>(R.id.txt_branch).text?.clear()
            view.findViewById<MaskedEditText>(R.id.txt_card_no).text?.clear()
        }
        view.findViewById<RadioButton>(R.id.radio_wallet).setOnClickListener {
            sourceType = 3
            view.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.GONE
            view.findViewById<TextInputEditText>(R.id.txt_name).text?.clear()
            view.findViewById<TextInputEditText>(R.id.txt_name).requestFocus()
            sourceImage = "ic_wallet"
            val resID: Int = resources.getIdentifier(sourceImage, "drawable", requireContext().packageName)
            view.findViewById<ImageView>(R.id.img_source).setImageResource(resID)
        }
    }
    /**
     * Checks in order: first a blank name, then a missing image. Both errors appear on input_name
     * and move focus to the name field. Example: bank kind, name typed, no bank picked:
     * sourceImage is "", so the icon turns red and false is returned. The error is cleared only
     * when both checks pass.
     */
    private fun validateName(): Boolean {
        if (requireView().findViewById<TextInputEditText>(R.id.txt_name).text.toString().isBlank()) {
            requireView().findViewById<TextInputLayout>(R.id.input_name).error = baseActivity!!.errorSpan("نام منبع را وارد کنید")
            requireView().findViewById<TextInputEditText>(R.id.txt_name).requestFocus()
            return false
        }
        else{
            if(sourceImage.isBlank()){
                requireView().findViewById<ImageView>(R.id.img_source).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_sign_bank_not_selected_red))
                requireView().findViewById<TextInputLayout>(R.id.input_name).error = baseActivity!!.errorSpan("برای منبع یک تصویر مشخص کنید")
                requireView().findViewById<TextInputEditText>(R.id.txt_name).requestFocus()
                return false
            }
        }
        requireView().findViewById<TextInputLayout>(R.id.input_name).isErrorEnabled = false
        return true
    }
    private fun getDataForm(){
        // editId is a Long, so interpolating it yields only digits in the query.
        val sql = "SELECT * FROM `tbl_Sources` WHERE `source_Id` = $editId;"
        var cursor: Cursor? = null
        // If the shared database is null, no query runs, the form keeps its preset values and
        // nothing is closed.
        if (BaseActivity.db != null) cursor = BaseActivity.db!!.rawQuery(sql, null)
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                // Each row overwrites the same views, so if several rows matched, the last one
                // would win.
                while (!cursor.isAfterLast) {
                    requireView().findViewById<TextInputEditText>(R.id.txt_name).setText(cursor.getString(cursor.getColumnIndex("source_Name")))
                    // Keeping the stored image name means an unchanged edit passes the image check
                    // in validateName.
                    sourceImage = cursor.getString(cursor.getColumnIndex("source_Image"))
                    val resID: Int = resources.getIdentifier(cursor.getString(cursor.getColumnIndex("source_Image")), "drawable", requireContext().packageName)
                    requireView().findViewById<ImageView>(R.id.img_source).setImageResource(resID)
                    sourceType = cursor.getInt(cursor.getColumnIndex("source_Type"))
                    // The stored type decides which radio is checked. Bank (2) also fills the
                    // branch, account and card fields from their columns and shows the bank
                    // section; cash and wallet hide it.
                    when (sourceType) {
                        1 -> {
                            requireView().findViewById<RadioButton>(R.id.radio_bank).isChecked = false
                            requireView().findViewById<RadioButton>(R.id.radio_wallet).isChecked = false
                            requireView().findViewById<RadioButton>(R.id.radio_cash).isChecked = true
                            requireView().findViewById<LinearLayout>(R.id.linear_bank).visibility = View.GONE
                        }
                        2 -> {
                            requireView().findViewById<RadioButton>(R.id.radio_bank).isChecked = true
                            requireView().findViewById<RadioButton>(R.id.radio_wallet).isChecked = false
                            requireView().findViewById<RadioButton>(R.id.radio_cash).isEnabled = false
                            requireView().findViewById<TextInputEditText>(R.id.txt_branch).setText(cursor.getString(cursor.getColumnIndex("source_Branch")))
                            requireView().findViewById<TextInputEditText>(R.id.txt_account_no).setText(cursor.getString(cursor.getColumnIndex("source_AccountNo")))
                            requireView().findViewById<MaskedEditText>(R.id.txt_card_no).setText(cursor.getString(cursor.getColumnIndex("source_CardNo")))
                            requireView().findViewById<LinearLayout>(R.id.linear_bank).visibility = View.VISIBLE
                        }
                        3 -> {
                            requireView().findViewById<RadioButton>(R.id.radio_wallet).isChecked = true
                            requireView().findViewById<RadioButton>(R.id.radio_bank).isEnabled = false
                            requireView().findViewById<RadioButton>(R.id.radio_cash).isEnabled = false
                            requireView().findViewById<LinearLayout>(R.id.linear_bank).visibility = View.GONE
                        }
                    }
                    cursor.moveToNext()
                }
            }
        }
        // Closed whether or not any row was found.
        if (cursor != null) {
            cursor.close()
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, or results without data, leave the form unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == requestBank) {
            requireView().findViewById<TextInputEditText>(R.id.txt_name).setText(data.extras!!.getString("source_name"))
            // The "source_image" extra holds a drawable resource id as decimal text. toInt and
            // getResourceEntryName turn it into the drawable's name, which is what done sends and
            // what getDataForm later resolves with getIdentifier. Non-numeric text would throw
            // here.
            val imageName : String = resources.getResourceEntryName(data.extras!!.getString("source_image", "").toInt())
            sourceImage = imageName
            val resID: Int = resources.getIdentifier(data.extras!!.getString("source_image"), "drawable", requireContext().packageName)
            requireView().findViewById<ImageView>(R.id.img_source).setImageResource(resID)
            // Returns focus and the keyboard to the name, which the picker has just filled in, so
            // it can be adjusted.
            showSoftInput(requireView().findViewById<TextInputEditText>(R.id.txt_name))
        }
    }
    /**
     * Does nothing unless validateName passes. editId chooses editSource or addSource. Both send
     * the trimmed name, sourceImage and sourceType plus the branch, account and card texts,
     * whatever their visibility. Only a successful result is handled here: it shows a toast, hides
     * the keyboard and finishes the host activity; otherwise the form stays open.
     */
    private fun done(){
        if(!validateName()) return

        if(editId > 0){
            getCommunicateServer()!!.sendData(getApiService().editSource(apiToken, 5, lastTaskId,
                editId,
                requireView().findViewById<TextInputEditText>(R.id.txt_name).text.toString().trim(),
                sourceImage,
                sourceType,
                requireView().findViewById<TextInputEditText>(R.id.txt_branch).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_account_no).text.toString().trim(),
                requireView().findViewById<MaskedEditText>(R.id.txt_card_no).text.toString().trim()), object : CustomCallListener{
                override fun onResult(successful: Boolean, error: String, message: String) {
                    if(successful){
                        MDToast.makeText(context, "منبع مورد نظر با موفقیت ویرایش شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        hideSoftInput()
                        requireActivity().finish()
                    }
                }
            })
        }else{
            getCommunicateServer()!!.sendData(getApiService().addSource(apiToken, 5, lastTaskId,
                requireView().findViewById<TextInputEditText>(R.id.txt_name).text.toString().trim(),
                sourceImage,
                sourceType,
                requireView().findViewById<TextInputEditText>(R.id.txt_branch).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_account_no).text.toString().trim(),
                requireView().findViewById<MaskedEditText>(R.id.txt_card_no).text.toString().trim()), object : CustomCallListener{
                override fun onResult(successful: Boolean, error: String, message: String) {
                    if(successful){
                        MDToast.makeText(context, "منبع جدید با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        hideSoftInput()
                        requireActivity().finish()
                    }
                }
            })
        }
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // menu_done supplies the action_done item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_done, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation closes the whole host activity rather than popping the fragment,
            // hiding the keyboard first.
            android.R.id.home -> {
                hideSoftInput()
                requireActivity().finish()
                return true
            }
            // Calls done and then falls through, so the result comes from super rather than true.
            R.id.action_done -> done()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Pass editId 0 to create a source; pass a type of "cash", "bank" or "wallet" to lock the
         * kind, or any other string to allow all three.
         */
        fun newInstance(editId: Long, type : String): OperationSourceFragment{
            val args = Bundle()
            args.putLong("edit_id", editId)
            args.putString("type", type)
            val fragment = OperationSourceFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
