/*
 * Lets the user view and edit the print settings for one of three record kinds, chosen by the
 * "type" argument: "invoice", "pre_invoice" or "document". getData rebuilds the preference map
 * from every row of tbl_Preferences, then fills the title, sign switch, five sign fields and
 * subtitle from keys prefixed by that kind; "document" also fills the paper type. Dialogs and
 * toggles change only the widgets and paperType. btn_done reads those widgets back and sends them
 * through communicateServer to the apiService update call for the kind, and on success it runs
 * getData again and shows a toast. The title handler reads preference, which is only assigned once
 * getData has run.
 */
package com.finance.ino.setting

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.dialog.CustomInputDialog
import com.finance.ino.dialog.CustomListDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.OptionItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.textfield.TextInputEditText
import com.kyleduo.switchbutton.SwitchButton

class PrintSettingTabFragment : BaseFragment() {

    /**
     * Maps preference_name to preference_value and is replaced by a new map on every
     * getAllPreferences call. Because it is lateinit, reading it before the first getData throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preference: LinkedHashMap<String, String>
    /**
     * Paper type code from 1 to 4, matching the OptionItems ids in the paper type dialog. It stays
     * 1 until document preferences load or the user picks an option, and only the "document"
     * update request sends it.
     */
    var paperType = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_print_setting_tab, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only documents have a paper type, so other kinds hide both the row and its divider view;
        // the row's click handler is still attached but cannot be reached.
        if (requireArguments().getString("type") != "document") {
            view.findViewById<LinearLayout>(R.id.linear_paper_type).visibility = View.GONE
            view.findViewById<View>(R.id.view_paper_type).visibility = View.GONE
        }

        //region Edit Text
        view.findViewById<TextInputEditText>(R.id.txt_sign_one).addTextChangedListener(
            CustomEditText(
                view.findViewById(
                    R.id.txt_sign_one
                )
            )
        )
        // Every sign field and the subtitle field get a CustomEditText watcher built around that
        // same field. The same pattern applies to the first field above.
        view.findViewById<TextInputEditText>(R.id.txt_sign_two).addTextChangedListener(
            CustomEditText(
                view.findViewById(
                    R.id.txt_sign_two
                )
            )
        )
        view.findViewById<TextInputEditText>(R.id.txt_sign_three).addTextChangedListener(
            CustomEditText(
                view.findViewById(
                    R.id.txt_sign_three
                )
            )
        )
        view.findViewById<TextInputEditText>(R.id.txt_sign_four).addTextChangedListener(
            CustomEditText(
                view.findViewById(
                    R.id.txt_sign_four
                )
            )
        )
        view.findViewById<TextInputEditText>(R.id.txt_sign_five).addTextChangedListener(
            CustomEditText(
                view.findViewById(
                    R.id.txt_sign_five
                )
            )
        )
        view.findViewById<TextInputEditText>(R.id.txt_subtitle).addTextChangedListener(
            CustomEditText(
                view.findViewById(
                    R.id.txt_subtitle
                )
            )
        )
        //endregion

        view.findViewById<LinearLayout>(R.id.linear_title).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // The default comes from the stored preference, not from tv_title. For example,
                // with type "pre_invoice" it is preference["PreInvoiceTitle"], so an edited title
                // that was never saved is not offered when the dialog reopens. The else branch
                // gives "" for an unknown type.
                val defaultText = when (requireArguments().getString("type")) {
                    "invoice" -> {
                        preference["InvoiceTitle"]
                    }
                    "pre_invoice" -> {
                        preference["PreInvoiceTitle"]
                    }
                    "document" -> {
                        preference["DocumentTitle"]
                    }
                    else -> ""
                }

                // The first array element is the text pre-filled in the input; the other elements
                // are passed to CustomInputDialog as they stand.
                CustomInputDialog(
                    requireContext(), "عنوان", "ثبت", "انصراف",
                    arrayOf(defaultText!!, "", 50, 97, true),
                    object : CustomInputDialog.OnDialogClickListener {
                        override fun onDialogDoneClick(dialog: Dialog) {
                            dialog.dismiss()
                            // Only the label changes here; nothing is stored until btn_done sends
                            // the title read back from tv_title.
                            view.findViewById<TextView>(R.id.tv_title).text =
                                dialog.findViewById<TextInputEditText>(R.id.txt_text).text.toString().trim()
                        }

                        override fun onDialogCancelClick(dialog: Dialog) {
                            dialog.dismiss()
                        }
                    }
                ).show()
            }
        })
        view.findViewById<LinearLayout>(R.id.linear_paper_type).setOnClickListener(object : View.OnClickListener {
            @SuppressLint("SetTextI18n")
            override fun onClick(v: View) {
                // The ids 1 to 4 must stay in step with the two when blocks that turn paperType
                // into a label, one below and one in getData; a new option needs all three places
                // changed.
                val list = ArrayList<OptionItems>()

                list.add(OptionItems(1, "A4 عمودی"))
                list.add(OptionItems(2, "A4 افقی"))
                list.add(OptionItems(3, "A5 عمودی"))
                list.add(OptionItems(4, "A5 افقی"))
                CustomListDialog(requireContext(), "نوع کاغذ", list, object : CustomListDialog.OnDialogClickListener {
                    @SuppressLint("SetTextI18n")
                    override fun onDialogItemSelectClick(dialog: Dialog, id: Int) {
                        dialog.dismiss()
                        // paperType is stored on the fragment at once but reaches the server only
                        // when btn_done is pressed.
                        paperType = id
                        // The label is looked up again from the id instead of taken from the list
                        // item. An id outside 1 to 4 leaves the label empty while paperType keeps
                        // that id.
                        view.findViewById<TextView>(R.id.tv_paper_type).text = when (paperType) {
                            1 -> {
                                "A4 عمودی"
                            }
                            2 -> {
                                "A4 افقی"
                            }
                            3 -> {
                                "A5 عمودی"
                            }
                            4 -> {
                                "A5 افقی"
                            }
                            else -> ""
                        }
                    }
                }).show()
            }
        })
        // Tapping anywhere on the row flips the switch and shows or hides linear_sign together,
        // keeping them in the same pairing that getData sets from the SignLocation preference.
        view.findViewById<LinearLayout>(R.id.linear_show_sign).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (view.findViewById<SwitchButton>(R.id.switch_show_sign).isChecked) {
                    view.findViewById<SwitchButton>(R.id.switch_show_sign).isChecked = false
                    view.findViewById<LinearLayout>(R.id.linear_sign).visibility = View.GONE
                } else {
                    view.findViewById<SwitchButton>(R.id.switch_show_sign).isChecked = true
                    view.findViewById<LinearLayout>(R.id.linear_sign).visibility = View.VISIBLE
                }
            }
        })
        view.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener(object : View.OnClickListener {
            @SuppressLint("SetTextI18n")
            override fun onClick(v: View) {

                // tv_title holds either the loaded preference or the last value confirmed in the
                // title dialog.
                val title = view.findViewById<TextView>(R.id.tv_title).text.toString().trim()
                // Encoded as 1/0 to match the "1"/"0" SignLocation values that getData compares
                // against.
                val showSign = if (view.findViewById<SwitchButton>(R.id.switch_show_sign).isChecked) 1 else 0

                val signOne = view.findViewById<TextInputEditText>(R.id.txt_sign_one).text.toString().trim()
                val signTwo = view.findViewById<TextInputEditText>(R.id.txt_sign_two).text.toString().trim()
                val signThree = view.findViewById<TextInputEditText>(R.id.txt_sign_three).text.toString().trim()
                val signFour = view.findViewById<TextInputEditText>(R.id.txt_sign_four).text.toString().trim()
                val signFive = view.findViewById<TextInputEditText>(R.id.txt_sign_five).text.toString().trim()

                val subtitle = view.findViewById<TextInputEditText>(R.id.txt_subtitle).text.toString().trim()

                // The kind chooses the endpoint; the document call adds paperType right after
                // showSign. Any other type falls through the when and sends no request.
                when (requireArguments().getString("type")) {
                    "invoice" -> {
                        // The literal 5, apiToken and getLastTaskId() are forwarded as they stand;
                        // the sign values are trimmed, and empty strings are sent when fields are
                        // blank.
                        communicateServer!!.sendData(
                            apiService.updateInvoicePrint(
                                apiToken, 5, getLastTaskId(), title, showSign, signOne, signTwo,
                                signThree, signFour, signFive, subtitle
                            ),
                            object : CustomCallListener {
                                // Only a true result is handled; on false, code and message are
                                // ignored and the widgets keep the user's unsaved values.
                                override fun onResult(result: Boolean, code: String, message: String) {
                                    when {
                                        result -> {
                                            // Reloads from the local tbl_Preferences rather than
                                            // from the response, overwriting every widget with
                                            // what that table holds at this moment.
                                            getData()
                                            MDToast.makeText(
                                                context, "تنظیمات چاپ با موفقیت بروزرسانی شد",
                                                MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS
                                            ).show()
                                        }
                                    }
                                }
                            }

                        )
                    }
                    "pre_invoice" -> {
                        communicateServer!!.sendData(
                            apiService.updatePreInvoicePrint(
                                apiToken, 5, getLastTaskId(), title, showSign, signOne, signTwo,
                                signThree, signFour, signFive, subtitle
                            ),
                            object : CustomCallListener {
                                override fun onResult(result: Boolean, code: String, message: String) {
                                    when {
                                        result -> {
                                            getData()
                                            MDToast.makeText(
                                                context, "تنظیمات چاپ با موفقیت بروزرسانی شد",
                                                MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS
                                            ).show()
                                        }
                                    }
                                }
                            }

                        )
                    }
                    "document" -> {
                        communicateServer!!.sendData(
                            apiService.updateDocumentPrint(
                                apiToken, 5, getLastTaskId(), title, showSign, paperType, signOne, signTwo,
                                signThree, signFour, signFive, subtitle
                            ),
                            object : CustomCallListener {
                                override fun onResult(result: Boolean, code: String, message: String) {
                                    when {
                                        result -> {
                                            getData()
                                            MDToast.makeText(
                                                context, "تنظیمات چاپ با موفقیت بروزرسانی شد",
                                                MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS
                                            ).show()
                                        }
                                    }
                                }
                            }

                        )
                    }
                }

            }
        })

    }

    /**
     * Refreshing here means settings changed elsewhere show up each time the fragment returns to
     * the foreground.
     */
    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // getData calls requireView(), which throws when there is no view, so a load that arrives
        // before onCreateView or after the view is destroyed is skipped.
        if (view != null) {
            getData()
        }
    }

    @SuppressLint("SetTextI18n")
    fun getData() {

        getAllPreferences()

        when (requireArguments().getString("type")) {
            "invoice" -> {
                requireView().findViewById<TextView>(R.id.tv_title).text = preference["InvoiceTitle"]!!
                requireView().findViewById<SwitchButton>(R.id.switch_show_sign).isChecked =
                    preference["InvoiceSignLocation"]!! == "1"

                when {
                    // "0" hides the sign section and any other value shows it. The switch itself
                    // is checked only for exactly "1".
                    preference["InvoiceSignLocation"]!! == "0" -> {
                        requireView().findViewById<LinearLayout>(R.id.linear_sign).visibility = View.GONE
                    }
                    else -> {
                        requireView().findViewById<LinearLayout>(R.id.linear_sign).visibility = View.VISIBLE
                    }
                }

                requireView().findViewById<TextInputEditText>(R.id.txt_sign_one)
                    .setText(preference["InvoiceSign1"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_two)
                    .setText(preference["InvoiceSign2"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_three)
                    .setText(preference["InvoiceSign3"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_four)
                    .setText(preference["InvoiceSign4"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_five)
                    .setText(preference["InvoiceSign5"]!!)

                requireView().findViewById<TextInputEditText>(R.id.txt_subtitle)
                    .setText(preference["InvoiceSubtitle"]!!)
            }
            "pre_invoice" -> {
                requireView().findViewById<TextView>(R.id.tv_title).text = preference["PreInvoiceTitle"]!!
                requireView().findViewById<SwitchButton>(R.id.switch_show_sign).isChecked =
                    preference["PreInvoiceSignLocation"]!! == "1"

                when {
                    preference["PreInvoiceSignLocation"]!! == "0" -> {
                        requireView().findViewById<LinearLayout>(R.id.linear_sign).visibility = View.GONE
                    }
                    else -> {
                        requireView().findViewById<LinearLayout>(R.id.linear_sign).visibility = View.VISIBLE
                    }
                }

                requireView().findViewById<TextInputEditText>(R.id.txt_sign_one)
                    .setText(preference["PreInvoiceSign1"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_two)
                    .setText(preference["PreInvoiceSign2"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_three)
                    .setText(preference["PreInvoiceSign3"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_four)
                    .setText(preference["PreInvoiceSign4"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_five)
                    .setText(preference["PreInvoiceSign5"]!!)

                requireView().findViewById<TextInputEditText>(R.id.txt_subtitle)
                    .setText(preference["PreInvoiceSubtitle"]!!)
            }
            "document" -> {
                requireView().findViewById<TextView>(R.id.tv_title).text = preference["DocumentTitle"]!!
                requireView().findViewById<SwitchButton>(R.id.switch_show_sign).isChecked =
                    preference["DocumentSignLocation"]!! == "1"

                when {
                    preference["DocumentSignLocation"]!! == "0" -> {
                        requireView().findViewById<LinearLayout>(R.id.linear_sign).visibility = View.GONE
                    }
                    else -> {
                        requireView().findViewById<LinearLayout>(R.id.linear_sign).visibility = View.VISIBLE
                    }
                }

                // The stored text must be an integer, otherwise toInt throws
                // NumberFormatException. For example, "3" gives paperType 3, which selects the A5
                // label in the when below.
                paperType = preference["DocumentPaperType"]!!.toInt()
                requireView().findViewById<TextView>(R.id.tv_paper_type).text =
                    when (paperType) {
                        1 -> {
                            "A4 عمودی"
                        }
                        2 -> {
                            "A4 افقی"
                        }
                        3 -> {
                            "A5 عمودی"
                        }
                        4 -> {
                            "A5 افقی"
                        }
                        else -> ""
                    }

                requireView().findViewById<TextInputEditText>(R.id.txt_sign_one)
                    .setText(preference["DocumentSign1"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_two)
                    .setText(preference["DocumentSign2"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_three)
                    .setText(preference["DocumentSign3"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_four)
                    .setText(preference["DocumentSign4"]!!)
                requireView().findViewById<TextInputEditText>(R.id.txt_sign_five)
                    .setText(preference["DocumentSign5"]!!)

                requireView().findViewById<TextInputEditText>(R.id.txt_subtitle)
                    .setText(preference["DocumentSubtitle"]!!)
            }
        }
    }

    /**
     * Starts from an empty LinkedHashMap so names deleted from the table do not linger from an
     * earlier load. Rows are inserted in query order, and a repeated preference_name keeps the
     * value of its last row.
     */
    private fun getAllPreferences() {
        preference = LinkedHashMap()
        val cursor =
            BaseActivity.db?.rawQuery(
                "SELECT `preference_name`, `preference_value` FROM `tbl_Preferences`",
                null
            )
        // If db is null or the table is empty, the map stays empty and the first !! lookup in
        // getData throws. moveToFirst positions the cursor so the isAfterLast loop starts at the
        // first row.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                preference[cursor.getString(0)] = cursor.getString(1)
                cursor.moveToNext()
            }
        }
        // The cursor is closed whether or not any rows were read; the null-safe call skips this
        // when db was null.
        cursor?.close()
    }

    companion object {

        /**
         * Stores the kind under "type", the key every handler reads with requireArguments().
         * Values other than "invoice", "pre_invoice" and "document" hide the paper row, make
         * getData fill nothing and make btn_done send nothing.
         */
        fun newInstance(type: String): PrintSettingTabFragment {
            val args = Bundle()
            args.putString("type", type)
            val fragment = PrintSettingTabFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
