/*
 * Shows the payments or receipts recorded against the invoice held by the parent
 * InvoiceViewFragment, reading them straight from the shared SQLite database in BaseActivity.db.
 * onAttach binds the parent and an empty adapter, and onViewCreated sets labels, the action button
 * and list clicks from the parent's invoiceType. onResume calls getLoadData, and onLoadData, once
 * a view exists, runs getData before onLoadFromServer. getData leaves the screen if the invoice
 * row is gone; otherwise it fills the list through getPayment for types 2 and 3 or getReceive for
 * types 4 and 5. Both fill methods compare the cart total plus transportation with the registered
 * sum to choose which controls show.
 */
package com.finance.ino.invoice.view

import android.content.Context
import android.database.Cursor
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.view.adapter.InvoiceTransactionAdapter
import com.finance.ino.items.InvoiceTransactionItems
import com.finance.ino.movement.payment.operation.OperationPaymentFragment
import com.finance.ino.movement.payment.view.PaymentViewFragment
import com.finance.ino.movement.receive.operation.OperationReceiveFragment
import com.finance.ino.movement.receive.view.ReceiveViewFragment
import com.finance.ino.utils.CustomTypefaceSpan

/**
 * Holds no invoice state of its own: the id and type are read from parentFrag on every use, so
 * every query follows whatever the parent currently holds.
 */
class InvoiceTransactionFragment : BaseFragment() {

    /**
     * Set in onAttach and used by every query, so this fragment only works as a child of
     * InvoiceViewFragment.
     */
    private lateinit var parentFrag: InvoiceViewFragment

    /**
     * Starts without data; each refresh replaces its contents through setNewInstance in getPayment
     * or getReceive.
     */
    private lateinit var mAdapter: InvoiceTransactionAdapter


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast fails with an exception if the fragment is attached without a parent or under a
        // parent of another type.
        parentFrag = parentFragment as InvoiceViewFragment
        mAdapter = InvoiceTransactionAdapter(null, context)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_invoice_transaction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Any invoiceType other than 2 to 5 matches no branch, so the texts from the layout stay
        // as they are.
        when (parentFrag.invoiceType) {
            2, 3 -> {
                view.findViewById<DrawMeButton>(R.id.btn_operation).text = "پرداخت وجه فاکتور"
                view.findViewById<TextView>(R.id.tv_checkout).text = "  کامل پرداخت شد"
                view.findViewById<TextView>(R.id.tv_transaction_title).text = "لیست پرداخت ها"
                view.findViewById<TextView>(R.id.empty_view).text = "هیچ پرداختی ثبت نشده است"
            }
            4, 5 -> {
                view.findViewById<DrawMeButton>(R.id.btn_operation).text = "دریافت وجه فاکتور"
                view.findViewById<TextView>(R.id.tv_checkout).text = "  کامل دریافت شد"
                view.findViewById<TextView>(R.id.tv_transaction_title).text = "لیست دریافت ها"
                view.findViewById<TextView>(R.id.empty_view).text = "هیچ دریافتی ثبت نشده است"
            }
        }

        // The click reads invoiceType again at tap time rather than capturing it here; for types
        // outside 2 to 5 the tap does nothing.
        view.findViewById<DrawMeButton>(R.id.btn_operation).setOnClickListener {
            when (parentFrag.invoiceType) {
                2, 3 -> {
                    mFragmentNavigation!!.pushFragment(
                        OperationPaymentFragment.newInstance(
                            0L,
                            parentFrag.invoiceId
                        )
                    )
                }
                4, 5 -> {
                    mFragmentNavigation!!.pushFragment(
                        OperationReceiveFragment.newInstance(
                            0L,
                            parentFrag.invoiceId
                        )
                    )
                }
            }
        }

        // The list is vertical, and the divider below uses the margin drawable so that rows are
        // spaced rather than separated by the default line.
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)

        val dividerItemDecoration = DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        )

        // The non-null assertion throws if the drawable resource cannot be loaded.
        val drawable: Drawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.item_decorator_margin_10dp
        )!!
        dividerItemDecoration.setDrawable(drawable)
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerItemDecoration)

        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter


        // parentId comes from column 1 of the query (sub_PaymentId or sub_ReceiveId), so a tap
        // opens the whole payment or receive record that the tapped sub row belongs to, not the
        // sub row itself.
        mAdapter.setOnItemClickListener { adapter, _, position ->

            val item = adapter.getItem(position) as InvoiceTransactionItems

            when (parentFrag.invoiceType) {
                2, 3 -> {
                    mFragmentNavigation!!.pushFragment(
                        PaymentViewFragment.newInstance(
                            item.parentId
                        )
                    )
                }
                4, 5 -> {
                    mFragmentNavigation!!.pushFragment(
                        ReceiveViewFragment.newInstance(
                            item.parentId
                        )
                    )
                }
            }
        }
    }

    /**
     * Reloading on every resume makes rows added or changed on a pushed operation or view screen
     * appear when the user comes back.
     */
    override fun onResume() {
        super.onResume()

        getLoadData()
    }
    
    
    /**
     * Local data is drawn first from the database, then onLoadFromServer is started with the same
     * progress flag.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        
        // getData and the fill methods call requireView, which throws when there is no view, so a
        // load that arrives before the view exists or after it is destroyed is dropped here.
        if (view == null) {
            return
        }

        getData()

        onLoadFromServer(progress)

    }
    
    /**
     * newInstance passes an empty arguments bundle; the invoice comes from the parent fragment,
     * not from arguments.
     */
    companion object {
        fun newInstance(): InvoiceTransactionFragment {
            val args = Bundle()
            val fragment = InvoiceTransactionFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Runs the existence check before anything else, because the sums and the list below would
     * otherwise be read for an invoice that no longer has a row.
     */
    private fun getData() {

        // The invoice no longer exists, so leave this screen
        if (baseActivity!!.longForQuery(
                "SELECT COUNT(*) AS `count` FROM `tbl_Invoices`" +
                        " WHERE `invoice_Id` = ${parentFrag.invoiceId};"
            ) == 0L
        ) {

            // Navigation goes through the parent's mFragmentNavigation, and the return stops the
            // list from being filled for a screen that is being removed.
            parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        // The parent reloads its own data before this fragment fills its list, on every refresh.
        parentFrag.getData()

        // Only types 2 and 3 or 4 and 5 fill the list; any other type leaves the views exactly as
        // the layout or an earlier refresh left them.
        when (parentFrag.invoiceType) {
            2,3 -> {
                getPayment()
            }
            4,5 -> {
                getReceive()
            }
        }

    }

    /**
     * Chooses one of three display states. With cart total 1000 and transportation 200, the due
     * amount is 1200: with nothing received the empty view shows with the button; with 500
     * received the list, button and a remaining amount of 700 show; with 1200 or more received the
     * button hides and tv_checkout shows instead.
     */
    private fun getReceive() {

        // A due amount of zero or less means there is nothing to receive, so all controls hide and
        // only the empty view remains inside the visible card.
        if (getSumTotal() + getTransportation() > 0) {
            if (getSumReceiveReg() > 0) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE

                val listData = ArrayList<InvoiceTransactionItems>()

                // The LEFT JOINs keep sub rows whose receive or source row is missing, and ifnull
                // turns a missing source name into an empty string. Rows are ordered newest
                // receive first, with sub_Id breaking ties between rows of the same receive.
                val mQuery = "SELECT `sub`.`sub_Id`, `sub`.`sub_ReceiveId`, `sub`.`sub_Price`, " +
                        "`sub`.`sub_Type`, `sub`.`sub_SourceId`, `sub`.`sub_ChequeNo`, `receive`.`receive_Time`," +
                        " ifnull(`source`.`source_Name`, '') " +
                        "FROM `tbl_SubReceives` `sub` " +
                        "LEFT JOIN (SELECT `receive_Id`, `receive_Time` FROM `tbl_Receives`) `receive` " +
                        "ON `receive`.`receive_Id` = `sub`.`sub_ReceiveId` " +
                        "LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` " +
                        "ON `source`.`source_Id` = `sub`.`sub_SourceId`" +
                        " WHERE `sub`.`sub_InvoiceId` = ${parentFrag.invoiceId} ORDER BY `receive`.`receive_Time` DESC, `sub`.`sub_Id`;"

                // When db is null the cursor is null, the loop is skipped and the adapter gets an
                // empty list.
                val mCursor: Cursor? =  BaseActivity.db?.rawQuery(mQuery, null)

                if (mCursor != null && mCursor.count > 0) {
                    if (mCursor.moveToFirst()) {
                        while (!mCursor.isAfterLast) {

                            // Column 3 is sub_Type: types 1 to 3 show the source name from column
                            // 7, type 4 shows the cheque number from column 5 after a prefix, and
                            // any other type shows an empty title.
                            val title: String = when(mCursor.getInt(3)) {
                                1 -> { mCursor.getString(7) }
                                2 -> { mCursor.getString(7) }
                                3 -> { mCursor.getString(7) }
                                4 -> { "چک #${mCursor.getString(5)}" }
                                else -> { "" }
                            }
                            val mItemQuery = InvoiceTransactionItems(
                                id = mCursor.getLong(0),
                                parentId = mCursor.getLong(1),
                                price = mCursor.getLong(2),
                                time = mCursor.getLong(6),
                                description = title,
                                type = mCursor.getInt(3)

                            )

                            listData.add(mItemQuery)

                            mCursor.moveToNext()
                        }

                    }
                }

                mCursor?.close()

                // Replaces the adapter's rows with the freshly read list, so rows removed from the
                // database disappear as well.
                mAdapter.setNewInstance(listData)

                // Every call to the sum helpers runs a new query, so one refresh reads the cart
                // total, transportation and received sum several times.
                if (getSumTotal() + getTransportation() > getSumReceiveReg()) {
                    requireView().findViewById<DrawMeButton>(R.id.btn_operation).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_checkout).visibility = View.GONE

                    requireView().findViewById<LinearLayout>(R.id.linear_remain).visibility = View.VISIBLE

                } else {
                    requireView().findViewById<DrawMeButton>(R.id.btn_operation).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tv_checkout).visibility = View.VISIBLE

                    requireView().findViewById<LinearLayout>(R.id.linear_remain).visibility = View.GONE

                }

                requireView().findViewById<TextView>(R.id.tv_total).visibility = View.VISIBLE

                requireView().findViewById<LinearLayout>(R.id.card_transaction).visibility = View.VISIBLE


                // Only the formatted amount gets the light font through the span; the label joined
                // in front of it by TextUtils.concat keeps the TextView's own font.
                val text = baseActivity!!.currency!!.getMoneyText(getSumReceiveReg(),
                    true,
                    true,
                    false
                )

                val mClickedText = SpannableString(text)
                // The typeface is loaded from assets again on each refresh.
                val tr: Typeface = Typeface.createFromAsset(
                    requireContext().assets,
                    "fonts/IRANSansMobileFaLight.ttf"
                )
                mClickedText.setSpan(
                    CustomTypefaceSpan("", tr),
                    0, mClickedText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                val finalText: CharSequence = TextUtils.concat(
                    "جمع دریافت ها : ",
                    mClickedText
                )

                requireView().findViewById<TextView>(R.id.tv_total).text = finalText

                // The remaining amount is due minus received, for example 1200 minus 500 gives
                // 700. It is written in both branches above but is only visible when it is above
                // zero, since linear_remain is hidden otherwise.
                requireView().findViewById<TextView>(R.id.tv_remain).text =  baseActivity!!.currency!!
                    .getMoneyText((getSumTotal() + getTransportation())
                            - getSumReceiveReg(),
                        true,
                        true,
                        false
                    )

            } else {
                // With a due amount but no receipts yet, the button stays available so the first
                // receipt can be recorded, while the card with the total is hidden.
                requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
                requireView().findViewById<DrawMeButton>(R.id.btn_operation).visibility = View.VISIBLE

                requireView().findViewById<LinearLayout>(R.id.linear_remain).visibility = View.GONE


                requireView().findViewById<LinearLayout>(R.id.card_transaction).visibility = View.GONE

            }
        } else {
            // tv_checkout is hidden as well, so a zero due amount never shows as fully settled.
            requireView().findViewById<DrawMeButton>(R.id.btn_operation).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.linear_remain).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_total).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_checkout).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE

            requireView().findViewById<LinearLayout>(R.id.card_transaction).visibility = View.VISIBLE

        }

    }

    /**
     * Follows the same three display states and the same due-versus-registered comparison as
     * getReceive, but reads payment tables and knows one more sub type.
     */
    private fun getPayment() {

        if (getSumTotal() + getTransportation() > 0) {
            // getSumPaymentReg sums tbl_SubPayments, the same table the list query below reads, so
            // rows are listed only when their total is above zero.
            if (getSumPaymentReg() > 0) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE

                val listData = ArrayList<InvoiceTransactionItems>()

                // The third join looks up a row of tbl_SubReceives through sub_SpendChequeId; its
                // cheque number becomes column 8, which only sub type 5 uses for its title.
                val mQuery = "SELECT `sub`.`sub_Id`, `sub`.`sub_PaymentId`, `sub`.`sub_Price`, " +
                        "`sub`.`sub_Type`, `sub`.`sub_SourceId`, `sub`.`sub_ChequeNo`, `payment`.`payment_Time`," +
                        " ifnull(`source`.`source_Name`, ''), `cheque`.`sub_ChequeNo` " +
                        "FROM `tbl_SubPayments` `sub` " +
                        "LEFT JOIN (SELECT `payment_Id`, `payment_Time` FROM `tbl_Payments`) `payment` " +
                        "ON `payment`.`payment_Id` = `sub`.`sub_PaymentId` " +
                        "LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` " +
                        "ON `source`.`source_Id` = `sub`.`sub_SourceId`" +
                        " LEFT JOIN (SELECT `sub_Id`, `sub_ChequeNo` FROM `tbl_SubReceives`) `cheque` " +
                        "ON `cheque`.`sub_Id` = `sub`.`sub_SpendChequeId`" +
                        " WHERE `sub`.`sub_InvoiceId` = ${parentFrag.invoiceId} ORDER BY `payment`.`payment_Time` DESC, `sub`.`sub_Id`;"

                // When db is null the cursor is null, the loop is skipped and the adapter gets an
                // empty list.
                val mCursor: Cursor? =  BaseActivity.db?.rawQuery(mQuery, null)

                if (mCursor != null && mCursor.count > 0) {
                    if (mCursor.moveToFirst()) {
                        while (!mCursor.isAfterLast) {

                            // Types 1 to 3 use the source name from column 7, type 4 the payment's
                            // own cheque number from column 5, type 5 the joined cheque number
                            // from column 8, and any other type an empty title.
                            val title: String = when(mCursor.getInt(3)) {
                                1 -> { mCursor.getString(7) }
                                2 -> { mCursor.getString(7) }
                                3 -> { mCursor.getString(7) }
                                4 -> { "چک #${mCursor.getString(5)}" }
                                5 -> { "خرج چک #${mCursor.getString(8)}" }
                                else -> { "" }
                            }
                            val mItemQuery = InvoiceTransactionItems(
                                id = mCursor.getLong(0),
                                parentId = mCursor.getLong(1),
                                price = mCursor.getLong(2),
                                time = mCursor.getLong(6),
                                description = title,
                                type = mCursor.getInt(3)

                            )

                            listData.add(mItemQuery)

                            mCursor.moveToNext()
                        }

                    }
                }

                mCursor?.close()

                // Replaces the adapter's rows with the freshly read list, so rows removed from the
                // database disappear as well.
                mAdapter.setNewInstance(listData)

                // A due amount of 1200 with 1200 or more paid hides the button and shows
                // tv_checkout; any smaller payment keeps the button and the remaining amount.
                if (getSumTotal() + getTransportation() > getSumPaymentReg()) {
                    requireView().findViewById<DrawMeButton>(R.id.btn_operation).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_checkout).visibility = View.GONE

                    requireView().findViewById<LinearLayout>(R.id.linear_remain).visibility = View.VISIBLE

                } else {
                    requireView().findViewById<DrawMeButton>(R.id.btn_operation).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tv_checkout).visibility = View.VISIBLE

                    requireView().findViewById<LinearLayout>(R.id.linear_remain).visibility = View.GONE

                }
                requireView().findViewById<TextView>(R.id.tv_total).visibility = View.VISIBLE

                requireView().findViewById<LinearLayout>(R.id.card_transaction).visibility = View.VISIBLE


                // As in getReceive, the span applies the light font to the amount only, not to the
                // label placed in front of it.
                val text = baseActivity!!.currency!!.getMoneyText(getSumPaymentReg(),
                    true,
                    true,
                    false
                )

                val mClickedText = SpannableString(text)
                val tr: Typeface = Typeface.createFromAsset(
                    requireContext().assets,
                    "fonts/IRANSansMobileFaLight.ttf"
                )
                mClickedText.setSpan(
                    CustomTypefaceSpan("", tr),
                    0, mClickedText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                val finalText: CharSequence = TextUtils.concat(
                    "جمع پرداخت ها : ",
                    mClickedText
                )

                requireView().findViewById<TextView>(R.id.tv_total).text = finalText

                // Written in both branches but only visible when due is above paid, since
                // linear_remain is hidden otherwise.
                requireView().findViewById<TextView>(R.id.tv_remain).text =  baseActivity!!.currency!!
                    .getMoneyText((getSumTotal() + getTransportation())
                            - getSumPaymentReg(),
                        true,
                        true,
                        false
                    )

            } else {
                // With a due amount but no payments yet, the button stays available so the first
                // payment can be recorded, while the card with the total is hidden.
                requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
                requireView().findViewById<DrawMeButton>(R.id.btn_operation).visibility = View.VISIBLE

                requireView().findViewById<LinearLayout>(R.id.linear_remain).visibility = View.GONE


                requireView().findViewById<LinearLayout>(R.id.card_transaction).visibility = View.GONE

            }
        } else {
            // tv_checkout is hidden as well, so a zero due amount never shows as fully settled.
            requireView().findViewById<DrawMeButton>(R.id.btn_operation).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.linear_remain).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_total).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_checkout).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE

            requireView().findViewById<LinearLayout>(R.id.card_transaction).visibility = View.VISIBLE

        }
    }


    /**
     * The aggregate query returns exactly one row, and ifnull makes it 0 when the invoice has no
     * sub payments, so the loop reads a single value; a null db leaves the result at 0.
     */
    private fun getSumPaymentReg(): Long {

        val mQuery = "SELECT ifnull(sum(`sub_Price`), 0) FROM `tbl_SubPayments` WHERE `sub_InvoiceId` = ${parentFrag.invoiceId};"
        val mCursor: Cursor? =  BaseActivity.db?.rawQuery(mQuery, null)

        var mSum: Long = 0
        if (mCursor != null && mCursor.count > 0) {
            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast) {

                    mSum = mCursor.getLong(0)

                    mCursor.moveToNext()
                }

            }
        }

        mCursor?.close()

        return mSum
    }

    /**
     * The aggregate query returns exactly one row, and ifnull makes it 0 when the invoice has no
     * sub receives; a null db leaves the result at 0.
     */
    private fun getSumReceiveReg(): Long {

        val mQuery = "SELECT ifnull(sum(`sub_Price`), 0) FROM `tbl_SubReceives` WHERE `sub_InvoiceId` = ${parentFrag.invoiceId};"
        val mCursor: Cursor? =  BaseActivity.db?.rawQuery(mQuery, null)

        var mSum: Long = 0
        if (mCursor != null && mCursor.count > 0) {
            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast) {

                    mSum = mCursor.getLong(0)

                    mCursor.moveToNext()
                }

            }
        }

        mCursor?.close()

        return mSum
    }

    /**
     * Sums cart_TotalPrice over every cart row of the invoice; with no cart rows ifnull gives 0,
     * and that alone can send the fill methods to the nothing-due state when transportation is
     * also 0.
     */
    private fun getSumTotal(): Long{

        val mQuery = "SELECT ifnull(sum(`cart_TotalPrice`), 0)" +
                " FROM `tbl_Cart` WHERE `cart_InvoiceId` = ${parentFrag.invoiceId}"

        val mCursor: Cursor? =  BaseActivity.db?.rawQuery(mQuery, null)

        var mSum: Long = 0
        if (mCursor != null && mCursor.count > 0) {
            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast) {

                    mSum = mCursor.getLong(0)

                    mCursor.moveToNext()
                }

            }
        }

        mCursor?.close()

        return mSum
    }

    /**
     * Reads the invoice's own transportation price, which the fill methods add to the cart total
     * to get the amount due. With no matching invoice row, or a null db, the cursor holds no row
     * and the default of 0 is returned. getData confirms that the row exists before the fill
     * methods call this.
     */
    private fun getTransportation(): Long{

        val mQuery = "SELECT `invoice_TransportationPrice`" +
                " FROM `tbl_Invoices` WHERE `invoice_Id` = ${parentFrag.invoiceId};"

        val mCursor: Cursor? =  BaseActivity.db?.rawQuery(mQuery, null)

        var mSum: Long = 0
        if (mCursor != null && mCursor.count > 0) {
            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast) {

                    mSum = mCursor.getLong(0)

                    mCursor.moveToNext()
                }

            }
        }

        mCursor?.close()

        return mSum
    }

}
