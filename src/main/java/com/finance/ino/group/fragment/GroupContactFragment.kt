/*
 * Shows the locally stored groups whose group_Type is 2 as a list, and lets the user add, rename
 * or delete a group through dialogs that send requests to the server. The adapter is created in
 * onAttach and bound to the RecyclerView in onViewCreated. fillCatData is the only place that
 * gives it rows: it rereads tbl_Groups from BaseActivity.db. fillCatData runs on each load through
 * the base class's onLoadData hook and again after every successful add, edit or delete. The row
 * popup and the floating add button both use CustomInputDialog, and the dialog stays open until
 * the server reports success.
 */
package com.finance.ino.group.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.InputType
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

import android.app.Dialog

import java.util.ArrayList

class GroupContactFragment : BaseFragment() {
    /**
     * Assigned in onAttach, so it already exists when onViewCreated binds it to the list and when
     * fillCatData replaces its rows.
     */
    private lateinit var mAdapter: GroupAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without this, onOptionsItemSelected would not receive the toolbar's home (up) press.
        setHasOptionsMenu(true)
        // Built with null and no rows. Rows arrive later through setNewInstance in fillCatData.
        mAdapter = GroupAdapter(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_group, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equals the status bar height, so the app bar's content starts below the
        // status bar area.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(
                0, getBaseActivity()!!.getStatusBarHeight(), 0, 0
        )

        // The toolbar's own title is blanked because the separate toolbar_title TextView shows the
        // heading.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        // The up arrow's press comes back as android.R.id.home and is handled in
        // onOptionsItemSelected.
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        view.findViewById<TextView>(R.id.toolbar_title).text = "گروه اشخاص"

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)

        // The divider drawable is swapped for R.drawable.item_decorator before the decoration is
        // attached to the list.
        val dividerItemDecoration = DividerItemDecoration(context, LinearLayoutManager.VERTICAL, false)
        val dividerDrawable: Drawable = ContextCompat.getDrawable(requireContext(), R.drawable.item_decorator)!!
        dividerItemDecoration.setDrawable(dividerDrawable)
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerItemDecoration)

        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // Only clicks on btn_option_more react. They open an edit/delete popup for the OptionItems
        // at the clicked position.
        mAdapter.setOnItemChildClickListener { adapter, views, position ->
            val items = adapter.getItem(position) as OptionItems
            if (views.id == R.id.btn_option_more) {
                val popupMenu = PopupMenu(requireContext(), views)
                val inflater = popupMenu.menuInflater
                inflater.inflate(R.menu.popup_menu_edit_delete, popupMenu.menu)
                popupMenu.setOnMenuItemClickListener { item ->
                    when(item.itemId) {
                        R.id.popup_menu_edit -> {
                            // The dialog is prefilled with the group's current name, read from the
                            // local table by getCatName. It has the same shape as dialogData for a
                            // new group, where the first element is empty instead.
                            val optionData: Array<Any?> = arrayOf(getCatName(items.id), "نام گروه", 50, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME, true)

                            val textDialog = object : CustomInputDialog.OnDialogClickListener{
                                override fun onDialogDoneClick(dialog: Dialog) {
                                    // The request carries the group id, its old title and the new
                                    // trimmed text. The dialog is not dismissed here, so it stays
                                    // open until onResult arrives.
                                    getCommunicateServer()!!.sendData(getApiService().editGroup(
                                            apiToken, 5, getLastTaskId(), items.id, items.title,
                                            dialog.findViewById<TextInputEditText>(R.id.txt_text).text.toString().trim()
                                    ), object : CustomCallListener {
                                        override fun onResult(success: Boolean, message: String, result: String) {
                                            // On success the error state is cleared, the dialog
                                            // closes and the list is rebuilt from the local table.
                                            if (success) {
                                                dialog.findViewById<TextInputLayout>(R.id.input_text).isErrorEnabled = false

                                                dialog.dismiss()
                                                fillCatData()
                                                MDToast.makeText(
                                                        context, "گروه با موفقیت ویرایش شد",
                                                        MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                            } else {
                                                // Only the "repeat" message shows an inline error on
                                                // the input and refocuses it. Any other failure
                                                // message leaves the dialog as it was.
                                                if (message == "repeat") {
                                                    dialog.findViewById<TextInputLayout>(R.id.input_text)
                                                            .error = getBaseActivity()!!.errorSpan("نام گروه تکراری است")
                                                    dialog.findViewById<TextInputEditText>(R.id.txt_text).requestFocus()
                                                }
                                            }
                                        }
                                    })
                                }

                                override fun onDialogCancelClick(dialog: Dialog) {
                                    dialog.dismiss()
                                }
                            }

                            val textDialogManager = CustomInputDialog(requireContext(), "ویرایش گروه",
                                    "ویرایش", "انصراف", optionData, textDialog)
                            textDialogManager.show()
                        }
                        R.id.popup_menu_delete -> {
                            val alertDialogListener = object : CustomErrorDialog.OnDialogClickListener{
                                override fun onDialogDoneClick(dialog: Dialog) {
                                    dialog.dismiss()
                                    // The confirmation dialog closes before the delete request is
                                    // sent, so the result is shown only through the list refresh
                                    // and the toast.
                                    getCommunicateServer()!!.sendData(getApiService().deleteGroup(
                                            apiToken, 5, getLastTaskId(), items.id
                                    ), object : CustomCallListener {
                                        override fun onResult(success: Boolean, message: String, result: String) {
                                            // fillCatData uses requireView, which throws
                                            // IllegalStateException when the fragment has no view.
                                            // The view check avoids that if the reply arrives
                                            // after the view is gone.
                                            if (success && this@GroupContactFragment.view != null) {
                                                fillCatData()
                                                MDToast.makeText(
                                                        context, "گروه با موفقیت حذف شد",
                                                        MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                            }
                                        }
                                    })
                                }

                                override fun onDialogCancelClick(dialog: Dialog) {
                                    dialog.dismiss()
                                }
                            }

                            val alertDialogManager = CustomErrorDialog(requireContext(),
                                    "آیا از حذف این گروه مطمئن هستید؟", "حذف", "انصراف", alertDialogListener)
                            alertDialogManager.show()
                        }
                    }
                    return@setOnMenuItemClickListener false
                }
                popupMenu.show()
            }
        }

        // Scrolling down hides the add button and scrolling up shows it again. For example,
        // scrollY 120 with oldScrollY 100 hides it. The isShown and isHidden checks keep an
        // already hidden or shown button from animating again.
        view.findViewById<NestedScrollView>(R.id.scroll_main).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener {  _, _, scrollY, _, oldScrollY ->
            if (scrollY > oldScrollY) {
                if (view.findViewById<FloatingActionButton>(R.id.fab_add).isShown) {
                    view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
                }
            }
            if (scrollY < oldScrollY) {
                if (view.findViewById<FloatingActionButton>(R.id.fab_add).isHidden) {
                    view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)
                }
            }
        })

        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            // Same dialog layout as the edit case, but with an empty prefill.
            val dialogData: Array<Any?> = arrayOf("", "نام گروه", 50, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME, true)

            val textDialog = object : CustomInputDialog.OnDialogClickListener{
                override fun onDialogDoneClick(dialog: Dialog) {
                    // The trailing 2 equals the group_Type value that getCatName and fillCatData
                    // filter on.
                    getCommunicateServer()!!.sendData(getApiService().addGroup(
                            apiToken, 5, getLastTaskId(), dialog.findViewById<TextInputEditText>(R.id.txt_text).text.toString().trim(), 2
                    ), object : CustomCallListener {
                        override fun onResult(success: Boolean, message: String, result: String) {
                            if (success) {
                                dialog.findViewById<TextInputLayout>(R.id.input_text).isErrorEnabled = false

                                dialog.dismiss()
                                fillCatData()
                                MDToast.makeText(
                                        context, "گروه جدید با موفقیت ثبت شد",
                                        MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            } else {
                                if (message == "repeat") {
                                    dialog.findViewById<TextInputLayout>(R.id.input_text)
                                            .error = getBaseActivity()!!.errorSpan("نام گروه تکراری است")
                                    dialog.findViewById<TextInputEditText>(R.id.txt_text).requestFocus()
                                }
                            }
                        }
                    })
                }

                override fun onDialogCancelClick(dialog: Dialog) {
                    dialog.dismiss()
                }
            }

            val textDialogManager = CustomInputDialog(requireContext(), "گروه جدید",
                    "ثبت", "انصراف", dialogData, textDialog)
            textDialogManager.show()
        }
    }

    override fun onResume() {
        super.onResume()

        // Every resume asks the base class to load data again, so the list is refreshed whenever
        // the fragment comes back to the foreground.
        getLoadData()
    }

    override fun onLoadData(isProgress : Boolean) {
        super.onLoadData(isProgress)

        // Without a view, fillCatData's requireView calls would throw, so the load stops here.
        if (view == null) return

        // Local rows are shown first, and then onLoadFromServer runs with the same progress flag.
        fillCatData()

        onLoadFromServer(isProgress)
    }

    /**
     * Returns the name of the type-2 group with the given id. The loop walks every matching row,
     * so the last row's name wins. If nothing matches, catName stays empty. The cursor is closed
     * whether or not rows were read.
     */
    private fun getCatName(cat_id : Long) : String {
        val query = "SELECT * FROM `tbl_Groups` WHERE `group_Type` = 2 AND `group_Id` = $cat_id"
        val cr = BaseActivity.db?.rawQuery(query, null)

        var catName = ""

        if (cr != null) {
            if (cr.count > 0) {
                if (cr.moveToFirst()) {
                    while (!cr.isAfterLast) {
                        catName = cr.getString(cr.getColumnIndex("group_Name"))

                        cr.moveToNext()
                    }
                }
            }
        }
        cr?.close()

        return catName
    }

    private fun fillCatData() {
        val token = ArrayList<OptionItems>()

        // Newest ids come first. For example, stored ids 3, 7 and 5 are listed as 7, 5, 3.
        val query = "SELECT * FROM `tbl_Groups` WHERE `group_Type` = 2 ORDER BY `group_Id` DESC"
        val cr = BaseActivity.db?.rawQuery(query, null)
        // When there is no database or no matching rows, the list is hidden, empty_view is shown
        // and the adapter receives an empty list.
        if (cr != null && cr.count > 0) {
            if (cr.moveToFirst()) {
                while (!cr.isAfterLast) {
                    val catId = cr.getLong(cr.getColumnIndex("group_Id"))
                    val catName = cr.getString(cr.getColumnIndex("group_Name"))

                    token.add(OptionItems(catId, catName))

                    cr.moveToNext()
                }
            }

            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        }
        cr?.close()

        // Replaces all adapter data with the freshly read rows, so rows deleted elsewhere
        // disappear from the list too.
        mAdapter.setNewInstance(token)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow pops this fragment through the fragment navigation instead of
                // leaving the activity.
                getMFragmentNavigation()!!.popFragment()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    companion object {
        /**
         * The fragment is created with an empty arguments Bundle, since it reads no arguments.
         */
        fun newInstance(): GroupContactFragment {
            val args = Bundle()
            val fragment = GroupContactFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
