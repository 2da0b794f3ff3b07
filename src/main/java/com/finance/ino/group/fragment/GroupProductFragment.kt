/*
 * Shows the product-and-service groups kept in the local `tbl_Groups` table as a list, and lets
 * the user add, rename and delete groups. Each change is sent to the server through
 * `getApiService()` and `getCommunicateServer()`. When the server reports success, `fillCatData`
 * reads the local table again and hands the rows to the adapter. On each resume the screen
 * reloads, and `onLoadData` shows the local rows first before calling `onLoadFromServer`.
 * `fillCatData` uses `requireView()`, so it must run only while the fragment's view exists.
 */
package com.finance.ino.group.fragment

import android.app.Dialog
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.dialog.CustomInputDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.group.adapter.GroupAdapter
import com.finance.ino.items.OptionItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.DividerItemDecoration
import com.finance.materialdesigntoast.MDToast
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class GroupProductFragment : BaseFragment() {
    /**
     * Created in `onAttach`, before any view exists, so `fillCatData` can always hand it a list;
     * its rows are `OptionItems` holding a group id and name.
     */
    private lateinit var mAdapter: GroupAdapter

    companion object {
        /**
         * Attaches an empty argument bundle; the fragment reads nothing from it.
         */
        fun newInstance(): GroupProductFragment {
            val args = Bundle()
            val fragment = GroupProductFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        // Starts with no data, and `fillCatData` replaces the list later through `setNewInstance`.
        mAdapter = GroupAdapter(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_group, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height pushes the app bar content below the status
        // bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        // The toolbar title is blanked so that only the separate `toolbar_title` text view shows a
        // title.
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "گروه کالاها و خدمات"

        // Hide the add button while scrolling down, show it again when scrolling up
        view.findViewById<NestedScrollView>(R.id.scroll_main).setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
            if (scrollY > oldScrollY) {
                if (view.findViewById<FloatingActionButton>(R.id.fab_add).isShown)
                    view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
            }
            // When `scrollY` equals `oldScrollY`, neither branch runs and the button keeps its
            // state.
            if (scrollY < oldScrollY) {
                if (view.findViewById<FloatingActionButton>(R.id.fab_add).isHidden)
                    view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)
            }
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        val divider = DividerItemDecoration(context, 1, false)
        // The divider drawable is required; if `getDrawable` returned null, the `!!` would throw
        // here.
        divider.setDrawable(ContextCompat.getDrawable(this!!.requireContext(), R.drawable.item_decorator)!!)
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(divider)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        // Only the `btn_option_more` child of a row is handled; it opens an edit/delete popup for
        // that row's `OptionItems`.
        mAdapter.setOnItemChildClickListener { adapter, imageView, position ->
            val item = adapter.getItem(position) as OptionItems
            when (imageView.id) {
                R.id.btn_option_more -> {
                    val popupMenu = PopupMenu(this!!.requireContext(), imageView)
                    popupMenu.menuInflater.inflate(R.menu.popup_menu_edit_delete, popupMenu.menu)
                    popupMenu.setOnMenuItemClickListener { menuItem ->
                        when (menuItem.itemId) {
                            R.id.popup_menu_edit -> {
                                // The first array element is the name read from the local table
                                // for `item.id`, while the add dialog passes an empty string
                                // there.
                                CustomInputDialog(this!!.requireContext(), "ویرایش گروه", "ویرایش", "انصراف"
                                        , arrayOf<Any?>(this.getCatName(item.id), "نام گروه", 50, 97, true), object : CustomInputDialog.OnDialogClickListener {
                                    override fun onDialogDoneClick(dialog: Dialog) {
                                        // Sends the row's old title and the trimmed new text, so
                                        // surrounding spaces never reach the server.
                                        val call = getApiService().editGroup(apiToken, 5, getLastTaskId(), item.id, item.title, dialog.findViewById<TextInputEditText>(R.id.txt_text).text.toString().trim())
                                        getCommunicateServer()!!.sendData(call, object : CustomCallListener {
                                            override fun onResult(success: Boolean, code: String, data: String) {
                                                // On success, the error state is cleared and the
                                                // dialog closes, then the list is rebuilt from the
                                                // local table.
                                                if (success) {
                                                    dialog.findViewById<TextInputLayout>(R.id.input_text).isErrorEnabled = false
                                                    dialog.dismiss()
                                                    fillCatData()
                                                    MDToast.makeText(context, "گروه با موفقیت ویرایش شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                                } else if (code == "repeat") {
                                                    dialog.findViewById<TextInputLayout>(R.id.input_text).error = baseActivity!!.errorSpan("نام گروه تکراری است")
                                                    dialog.findViewById<TextInputEditText>(R.id.txt_text).requestFocus()
                                                }
                                            }

                                        })
                                    }

                                    override fun onDialogCancelClick(dialog: Dialog) {
                                        dialog.dismiss()
                                    }

                                }).show()
                            }
                            R.id.popup_menu_delete -> {
                                CustomErrorDialog(this!!.requireContext(), "آیا از حذف این گروه مطمئن هستید؟", "حذف", "انصراف", object : CustomErrorDialog.OnDialogClickListener {
                                    override fun onDialogDoneClick(dialog: Dialog) {
                                        // Unlike edit and add, this dialog closes before the
                                        // request is sent, so a failed delete shows nothing to the
                                        // user.
                                        dialog.dismiss()
                                        val call = getApiService().deleteGroup(apiToken, 5, getLastTaskId(), item.id)
                                        getCommunicateServer()!!.sendData(call, object : CustomCallListener {
                                            override fun onResult(success: Boolean, code: String, data: String) {
                                                // `fillCatData` calls `requireView()`, which throws
                                                // if the view has been destroyed while the request
                                                // was running, so the callback stops here.
                                                if (this@GroupProductFragment.view == null) return
                                                if (success) {
                                                    fillCatData()
                                                    MDToast.makeText(context, "گروه با موفقیت حذف شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                                }
                                            }

                                        })
                                    }

                                    override fun onDialogCancelClick(dialog: Dialog) {
                                        dialog.dismiss()
                                    }

                                }).show()
                            }

                        }
                        // The listener returns `false` for both edit and delete, after the chosen
                        // dialog has been shown.
                        return@setOnMenuItemClickListener false
                    }
                    popupMenu.show()
                }
            }
        }

        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            CustomInputDialog(this!!.requireContext(), "گروه جدید", "ثبت", "انصراف", arrayOf<Any?>("", "نام گروه", 50, 97, true), object : CustomInputDialog.OnDialogClickListener {
                override fun onDialogDoneClick(dialog: Dialog) {
                    // Sends the trimmed name with the same token and `getLastTaskId()` used by
                    // edit and delete.
                    val call = getApiService().addGroup(apiToken, 5, getLastTaskId(), dialog.findViewById<TextInputEditText>(R.id.txt_text).text.toString().trim(), 1)
                    getCommunicateServer()!!.sendData(call, object : CustomCallListener {
                        override fun onResult(success: Boolean, code: String, data: String) {
                            if (success) {
                                dialog.findViewById<TextInputLayout>(R.id.input_text).isErrorEnabled = false
                                dialog.dismiss()
                                fillCatData()
                                MDToast.makeText(context, "گروه جدید با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            } else if (code == "repeat") {
                                dialog.findViewById<TextInputLayout>(R.id.input_text).error = baseActivity!!.errorSpan("نام گروه تکراری است")
                                dialog.findViewById<TextInputEditText>(R.id.txt_text).requestFocus()
                            }
                        }

                    })
                }

                override fun onDialogCancelClick(dialog: Dialog) {
                    dialog.dismiss()
                }

            }).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the fragment resumes, so returning to this screen refreshes the list.
        getLoadData()
    }

    override fun onLoadData(tryWithoutLogin: Boolean) {
        super.onLoadData(tryWithoutLogin)
        // Guards the `requireView()` calls inside `fillCatData` when this is invoked without a
        // view.
        if (view == null) return

        // Local rows are shown at once, before the server load runs.
        fillCatData()
        onLoadFromServer(tryWithoutLogin)
    }

    /**
     * Returns the name of the type-1 group with this id, or an empty string if the database is
     * null or no row matches. Because `id` is a `Long`, only digits are put into the SQL text.
     */
    fun getCatName(id: Long): String {
        val sql = "SELECT * FROM `tbl_Groups` WHERE `group_Type` = 1 AND `group_Id` = $id"
        var cursor: Cursor? = null
        if (BaseActivity.db != null) cursor = BaseActivity.db!!.rawQuery(sql, null)
        var name = ""
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            // If several rows matched, the loop would keep the last one's name.
            while (!cursor.isAfterLast) {
                name = cursor.getString(cursor.getColumnIndex("group_Name"))
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return name
    }

    /**
     * Builds the list from all type-1 rows, with the highest `group_Id` first. For example, ids 3,
     * 7 and 5 appear as 7, 5, 3.
     */
    fun fillCatData() {
        val items = ArrayList<OptionItems>()
        val sql = "SELECT * FROM `tbl_Groups` WHERE `group_Type` = 1 ORDER BY `group_Id` " +
                "DESC"
        var cursor: Cursor? = null
        if (BaseActivity.db != null) cursor = BaseActivity.db!!.rawQuery(sql, null)
        // A null database gives a null cursor, which takes the empty branch just like a table with
        // no type-1 rows.
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val id = cursor.getLong(cursor.getColumnIndex("group_Id"))
                    val category = cursor.getString(cursor.getColumnIndex("group_Name"))
                    items.add(OptionItems(id, category))
                    cursor.moveToNext()
                }
            }
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
        } else {
            // With no rows, the list is hidden and the empty view is shown; the adapter still
            // receives an empty list below, so old rows are cleared.
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        }
        cursor?.close()
        // Replaces the adapter's whole list on each call, so reloads never add duplicate rows.
        mAdapter.setNewInstance(items)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            // The toolbar's up arrow, enabled in `onViewCreated`, pops this fragment through
            // `mFragmentNavigation`, which must not be null here.
            mFragmentNavigation!!.popFragment()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

}
