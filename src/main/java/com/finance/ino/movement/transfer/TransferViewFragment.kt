/*
 * Shows a single transfer record read from the local database, with toolbar actions to delete it
 * on the server or open it for editing. The fragment is built through newInstance, which stores
 * the transfer id in its arguments; onViewCreated reads that id into transferId, and every later
 * query and server call uses it. Each time the fragment resumes it asks for a reload. onLoadData
 * then closes the screen if the row no longer exists, or else getDataTransfer fills the views from
 * one joined query. Leaving the screen, whether by the up arrow or by a successful delete, goes
 * through mFragmentNavigation.popFragment.
 */
package com.finance.ino.movement.transfer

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

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout

class TransferViewFragment: BaseFragment() {
    /**
     * Stays 0 until onViewCreated reads the arguments, and 0 is also the fallback when the
     * "transfer_id" key is missing, so a fragment built without newInstance queries for id 0.
     */
    private var transferId: Long = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without this, the fragment would not receive onOptionsItemSelected, and the up arrow
        // enabled in onViewCreated would do nothing here.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View  = inflater.inflate(R.layout.fragment_transfer_view, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appbarLayout = view.findViewById<AppBarLayout>(R.id.appbar_toolbar)
        // Pushes the app bar down by the status bar height so the toolbar is not drawn under the
        // status bar; this throws if baseActivity or its statusBarHeight is null.
        appbarLayout.setPadding(0, baseActivity?.statusBarHeight!!, 0, 0)

        // The title is cleared because the visible title is the separate toolbar_title TextView
        // set just below.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        // The toolbar must become the support action bar before supportActionBar is read on the
        // next line, or that call throws on a null action bar.
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        view.findViewById<TextView>(R.id.toolbar_title).text = "\u0646\u0645\u0627\u06cc\u0634 \u0627\u0646\u062a\u0642\u0627\u0644"

        transferId = requireArguments().getLong("transfer_id", 0)

        // Deletion goes to the server only; the local row is not removed here, and the screen
        // closes only when the server reports success.
        view.findViewById<ImageButton>(R.id.btn_delete).setOnClickListener {
            CustomErrorDialog(
                requireContext(),
                "\u0622\u06cc\u0627 \u0627\u0632 \u062d\u0630\u0641 \u0627\u06cc\u0646 \u0627\u0646\u062a\u0642\u0627\u0644 \u0645\u0637\u0645\u0626\u0646 \u0647\u0633\u062a\u06cc\u062f\u061f",
                "\u062d\u0630\u0641",
                "\u0627\u0646\u0635\u0631\u0627\u0641",
                object : CustomErrorDialog.OnDialogClickListener{
                    override fun onDialogDoneClick(dialog: Dialog) {
                        // The dialog is dismissed before the request is sent, so a slow or failed
                        // call leaves no dialog on screen.
                        dialog.dismiss()

                        val call = apiService.deleteTransfer(apiToken, 5, lastTaskId, transferId)
                        communicateServer!!.sendData(call, object : CustomCallListener {
                            override fun onResult(success: Boolean, error: String, message: String) {
                                // On failure nothing is shown from this listener and the screen
                                // stays open.
                                if (success){
                                    MDToast.makeText(
                                        context,
                                        "\u0627\u0646\u062a\u0642\u0627\u0644 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062d\u0630\u0641 \u0634\u062f",
                                        MDToast.LENGTH_SHORT,
                                        MDToast.TYPE_SUCCESS
                                    ).show()
                                    // Popping right after the toast assumes the fragment is still
                                    // attached when the server answers; mFragmentNavigation must
                                    // be non-null at that point.
                                    mFragmentNavigation!!.popFragment()
                                }
                            }
                        })
                    }

                    override fun onDialogCancelClick(dialog: Dialog) {
                        dialog.dismiss()
                    }
                }
            ).show()
        }
        view.findViewById<ImageButton>(R.id.btn_edit).setOnClickListener {
            // Editing opens a separate activity and does not edit in place; FragmentActivity picks
            // the screen from the "FragmentName" extra and receives the id as "edit_id". When the
            // user returns, onResume reloads the data, so changes show up.
            val intent: Intent = Intent(context, FragmentActivity::class.java)
            intent.putExtra("FragmentName", "TransferFragment")
            intent.putExtra("edit_id", transferId)
            requireActivity().startActivity(intent)
        }

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not only the first, so the views always reflect the database after
        // another screen has changed it.
        getLoadData()
    }

    override fun onLoadData(showDialog: Boolean) {
        super.onLoadData(showDialog)

        // Data can be requested while no view exists, before onCreateView or after the view is
        // destroyed, and every later step needs requireView.
        if (view == null)
            return

        // A count of 0 means the transfer is gone, for example removed after an edit or sync, or
        // transferId was left at 0. The screen pops instead of showing empty views.
        if (baseActivity!!.longForQuery("SELECT COUNT(*) AS `count` FROM `tbl_Transfer` WHERE `transfer_Id` = $transferId;") == 0L){
            mFragmentNavigation!!.popFragment()
            return
        }

        getDataTransfer()
    }

    private fun getDataTransfer(){
        // Column order matters because the cursor is read by index: 3 price, 4 description, 5 and
        // 6 origin and destination types, 7 and 8 references, 9 and 10 wages, 11 time, 12 and 13
        // source names, and 14 number. An empty reference comes back as '-'. With the LEFT JOINs,
        // a source id with no match in tbl_Sources still yields the row, with a null name.
        val query = "SELECT `transfer`.`transfer_Id`, `transfer`.`transfer_OriginId`, `transfer`.`transfer_DestinationId`, `transfer`.`transfer_Price`, `transfer`.`transfer_Description`, `transfer`.`transfer_OriginType`, `transfer`.`transfer_DestinationType`, CASE WHEN `transfer`.`transfer_OriginReference` = '' THEN '-' ELSE `transfer`.`transfer_OriginReference` END, CASE WHEN `transfer`.`transfer_DestinationReference` = '' THEN '-' ELSE `transfer`.`transfer_DestinationReference` END, `transfer`.`transfer_OriginWage`, `transfer`.`transfer_DestinationWage`, `transfer`.`transfer_Time`, `source_origin`.`source_Name`, `source_destination`.`source_Name`, `transfer`.`transfer_Number` FROM `tbl_Transfer` `transfer` LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source_origin` ON `source_origin`.`source_Id` = `transfer`.`transfer_OriginId` LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source_destination` ON `source_destination`.`source_Id` = `transfer`.`transfer_DestinationId` WHERE `transfer`.`transfer_Id` = $transferId;"
        // If the shared database handle is null, cursor is null and the method only skips to
        // close, leaving the views as they were.
        val cursor = BaseActivity.db?.rawQuery(query, null)

        if (cursor != null && cursor.count > 0){
            if (cursor.moveToFirst()) {
                // The WHERE clause matches one transfer_Id, but the loop would write every
                // returned row into the same views, so if several rows came back the last would
                // win.
                while (!cursor.isAfterLast) {
                    // Column 11 holds the stored time, turned into display text by the activity's
                    // solar date helper.
                    requireView().findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateText(cursor.getLong(11))
                    requireView().findViewById<TextView>(R.id.tv_total_price).text = baseActivity!!.currency!!.getMoneyText(cursor.getLong(3), true, false, false)
                    requireView().findViewById<TextView>(R.id.tv_desc).text = cursor.getString(4)
                    requireView().findViewById<TextView>(R.id.tv_number).text = "\u0634\u0645\u0627\u0631\u0647 \u0627\u0646\u062a\u0642\u0627\u0644 : " + cursor.getLong(14)

                    // Source type: 1 bank (has reference and wage), 2 safe box, 3 petty cash
                    when (cursor.getInt(5)) {
                        1 -> {
                            requireView().findViewById<TextView>(R.id.tv_origin_name_title).text = "\u0628\u0627\u0646\u06a9 : "
                            requireView().findViewById<ImageView>(R.id.img_origin_name).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bank_24dp))
                            // Each branch sets every visibility explicitly, both VISIBLE and GONE,
                            // because a reload can reuse views that an earlier load set for a
                            // different source type. A type value outside 1 to 3 matches no branch
                            // and leaves the title, icon and rows from the previous state.
                            requireView().findViewById<View>(R.id.view_origin1).visibility = View.VISIBLE
                            requireView().findViewById<View>(R.id.view_origin2).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.linear_origin_reference).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.linear_origin_wage_price).visibility = View.VISIBLE
                            // Column 7 is already mapped to '-' by the query when the reference is
                            // empty, so the row never shows blank.
                            requireView().findViewById<TextView>(R.id.tv_origin_reference).text = cursor.getString(7)
                            requireView().findViewById<TextView>(R.id.tv_origin_wage_price).text = baseActivity!!.currency!!.getMoneyText(cursor.getLong(9), true, false, false)
                        }
                        2 -> {
                            requireView().findViewById<TextView>(R.id.tv_origin_name_title).text = "\u0635\u0646\u062f\u0648\u0642 : "
                            requireView().findViewById<ImageView>(R.id.img_origin_name).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_safe_box_24dp))
                            requireView().findViewById<View>(R.id.view_origin1).visibility = View.GONE
                            requireView().findViewById<View>(R.id.view_origin2).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.linear_origin_reference).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.linear_origin_wage_price).visibility = View.GONE
                        }
                        3 -> {
                            requireView().findViewById<TextView>(R.id.tv_origin_name_title).text = "\u062a\u0646\u062e\u0648\u0627\u0647 \u06af\u0631\u062f\u0627\u0646 : "
                            requireView().findViewById<ImageView>(R.id.img_origin_name).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_wallet_24dp))
                            requireView().findViewById<View>(R.id.view_origin1).visibility = View.GONE
                            requireView().findViewById<View>(R.id.view_origin2).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.linear_origin_reference).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.linear_origin_wage_price).visibility = View.GONE
                        }
                    }
                    // Set after the when block, so the name updates for every type, including
                    // unmatched ones; a missing source gives null here.
                    requireView().findViewById<TextView>(R.id.tv_origin_name).text = cursor.getString(12)

                    // Mirrors the origin block, reading column 6 for the type, 8 for the reference
                    // and 10 for the wage.
                    when (cursor.getInt(6)) {
                        1 -> {
                            requireView().findViewById<TextView>(R.id.tv_destination_name_title).text = "\u0628\u0627\u0646\u06a9 : "
                            requireView().findViewById<ImageView>(R.id.img_destination_name).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bank_24dp))
                            requireView().findViewById<View>(R.id.view_destination1).visibility = View.VISIBLE
                            requireView().findViewById<View>(R.id.view_destination2).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.linear_destination_reference).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.linear_destination_wage_price).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_destination_reference).text = cursor.getString(8)
                            requireView().findViewById<TextView>(R.id.tv_destination_wage_price).text = baseActivity!!.currency!!.getMoneyText(cursor.getLong(10), true, false, false)
                        }
                        2 -> {
                            requireView().findViewById<TextView>(R.id.tv_destination_name_title).text = "\u0635\u0646\u062f\u0648\u0642 : "
                            requireView().findViewById<ImageView>(R.id.img_destination_name).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_safe_box_24dp))
                            requireView().findViewById<View>(R.id.view_destination1).visibility = View.GONE
                            requireView().findViewById<View>(R.id.view_destination2).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.linear_destination_reference).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.linear_destination_wage_price).visibility = View.GONE
                        }
                        3 -> {
                            requireView().findViewById<TextView>(R.id.tv_destination_name_title).text = "\u062a\u0646\u062e\u0648\u0627\u0647 \u06af\u0631\u062f\u0627\u0646 : "
                            requireView().findViewById<ImageView>(R.id.img_destination_name).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_wallet_24dp))
                            requireView().findViewById<View>(R.id.view_destination1).visibility = View.GONE
                            requireView().findViewById<View>(R.id.view_destination2).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.linear_destination_reference).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.linear_destination_wage_price).visibility = View.GONE
                        }
                    }
                    requireView().findViewById<TextView>(R.id.tv_destination_name).text = cursor.getString(13)

                    // Without this step the loop would never pass the last row and would not end.
                    cursor.moveToNext()
                }
            }
        }
        // Closes the cursor on every path, including when it was empty, and the safe call covers a
        // null cursor.
        cursor?.close()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // android.R.id.home is the up arrow enabled in onViewCreated; it pops this fragment
        // instead of finishing the host activity.
        if (id == android.R.id.home) {
            mFragmentNavigation!!.popFragment()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    companion object{
        /**
         * The only shown way to give the fragment its id; the "transfer_id" key must match the key
         * read in onViewCreated. For example, newInstance(42) makes every query filter on
         * transfer_Id = 42.
         */
        fun newInstance(id: Long): TransferViewFragment{
            val bundle= Bundle()
            bundle.putLong("transfer_id", id)

            val fragment = TransferViewFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

}
