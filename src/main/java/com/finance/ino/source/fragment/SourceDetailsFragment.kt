/*
 * Shows one source's stored fields and balance as a tab inside SourceViewFragment, with buttons to
 * edit or delete that source. It reads sourceId and sourceType from the parent fragment, which
 * onAttach casts, so it only works when hosted as a child of SourceViewFragment. On each resume,
 * onLoadData checks that the local tbl_Sources row still exists and closes the page if it does
 * not; otherwise getData fills the views and onLoadFromServer runs. Deleting asks for
 * confirmation, sends a server request, and pops the parent page only when the server reports
 * success.
 */
package com.finance.ino.source.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast
import java.util.Locale
import android.app.Dialog

class SourceDetailsFragment : BaseFragment() {
    private lateinit var parentFrag: SourceViewFragment

    companion object {
        fun newInstance(): SourceDetailsFragment {
            val fragment = SourceDetailsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if this fragment has no parent of type SourceViewFragment, so it must be
        // added through that fragment's child pager.
        parentFrag = parentFragment as SourceViewFragment
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_source_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnEdit = view.findViewById<ImageButton>(R.id.btn_edit)
        btnEdit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // FragmentActivity receives the name of the editor fragment to show and the
                // current source id as edit_id; type is sent as an empty string.
                val i = Intent(context, FragmentActivity::class.java)
                i.putExtra("FragmentName", "OperationSourceFragment")
                i.putExtra("edit_id", parentFrag.sourceId)
                i.putExtra("type", "")
                startActivity(i)
            }
        })

        val btnDelete = view.findViewById<ImageButton>(R.id.btn_delete)
        btnDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val alertDialog = CustomErrorDialog(requireContext(),
                        "آیا از حذف این منبع مطمئن هستید؟", "حذف", "انصراف", object : CustomErrorDialog.OnDialogClickListener {
                    override fun onDialogDoneClick(d: Dialog) {
                        d.dismiss()

                        // The request combines apiToken and lastTaskId, inherited from
                        // BaseFragment, with the parent's sourceId.
                        val callServer = apiService.deleteSource(apiToken, 5, lastTaskId, parentFrag.sourceId)
                        communicateServer!!.sendData(callServer, object : CustomCallListener {
                            override fun onResult(isSuccess: Boolean, code: String, message: String) {
                                // A failed result does nothing here, so the page stays open; only
                                // success pops the parent page and shows the success toast.
                                if (isSuccess) {
                                    parentFrag.mFragmentNavigation!!.popFragment()
                                    MDToast.makeText(context, "منبع با موفقیت حذف شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                }
                            }
                        })
                    }

                    override fun onDialogCancelClick(d: Dialog) {
                        d.dismiss()
                    }
                })
                alertDialog.show()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the edit screen started above, so the
        // shown values are read again.
        loadData
    }

    override fun onLoadData(hasLoad: Boolean) {
        super.onLoadData(hasLoad)
        // getData uses requireView, which throws when no view exists, so loading stops until the
        // view is created.
        if (view == null)
            return

        //check source existed or not
        if (baseActivity!!.longForQuery("SELECT COUNT(*) AS `count` FROM `tbl_Sources` WHERE `source_Id` = " + parentFrag.sourceId + ";") == 0L) {
            // A count of zero means the source no longer exists locally, so the whole source page
            // is closed rather than showing empty fields.
            parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        // Local values are shown first; the server load follows.
        getData()
        //load data from server
        onLoadFromServer(hasLoad)
    }

    fun getData() {
        val c = BaseActivity.db?.rawQuery("SELECT * FROM `tbl_Sources` WHERE `source_Id` = " + parentFrag.sourceId, null)
        // The id is zero-padded to four digits after the label text: id 7 shows as 0007, while
        // 12345 keeps all five digits.
        if (c != null && c.count > 0) {
            c.moveToFirst()
            while (!c.isAfterLast) {
                requireView().findViewById<TextView>(R.id.tv_code).text = "کد : " + String.format(Locale("en_US"), "%04d", c.getLong(c.getColumnIndex("source_Id")))
                requireView().findViewById<TextView>(R.id.tv_name).text = c.getString(c.getColumnIndex("source_Name"))
                // A blank branch, account number or card number is shown as "-" instead of an
                // empty field.
                requireView().findViewById<TextView>(R.id.tv_branch).text = if (c.getString(c.getColumnIndex("source_Branch")).isBlank()) "-" else c.getString(c.getColumnIndex("source_Branch"))
                requireView().findViewById<TextView>(R.id.tv_acc_no).text = if (c.getString(c.getColumnIndex("source_AccountNo")).isBlank()) "-" else c.getString(c.getColumnIndex("source_AccountNo"))
                requireView().findViewById<TextView>(R.id.tv_card_no).text = if (c.getString(c.getColumnIndex("source_CardNo")).isBlank()) "-" else c.getString(c.getColumnIndex("source_CardNo"))
                // The balance comes from getInventorySource for this source and the parent's type,
                // then goes through the activity's currency formatter.
                requireView().findViewById<TextView>(R.id.tv_inventory).text = baseActivity!!.currency!!.getMoneyText(getInventorySource(c.getLong(c.getColumnIndex("source_Id")), parentFrag.sourceType), true, true, false)

                // Types 1 and 3 hide the bank block; type 2 and any other value leave it visible.
                if (parentFrag.sourceType == 1 || parentFrag.sourceType == 3)
                    requireView().findViewById<LinearLayout>(R.id.linear_bank_details).visibility = View.GONE
                c.moveToNext()
            }
        }
        c?.close()
    }

    /**
     * Maps the source type to a fixed code for helper.getSumDetailInventory: type 2 passes 89 with
     * the source id, and any type other than 1, 2 or 3 gives a balance of 0 without a query.
     */
    private fun getInventorySource(sourceId: Long, type: Int): Long {
        val inventory: Long

        when (type) {
            1 -> inventory = baseActivity!!.helper!!.getSumDetailInventory(88, sourceId)
            2 -> inventory = baseActivity!!.helper!!.getSumDetailInventory(89, sourceId)
            3 -> inventory = baseActivity!!.helper!!.getSumDetailInventory(87, sourceId)
            else -> inventory = 0
        }
        return inventory
    }
}
