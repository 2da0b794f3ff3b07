/*
 * Binds a list of payment entries to list rows, with one layout for each payment kind: cash, bank,
 * wallet, cheque, spent cheque and contact. The adapter casts its context to BaseActivity and uses
 * that activity's force-unwrapped helper and currency objects for names and money text, so both
 * must be set before any row binds. Most rows are filled from fields on the PaymentItems entry.
 * Spent-cheque rows and cheque bank logos instead query BaseActivity.db directly on every bind.
 * The delete button ids are registered as child click views, so taps on them reach whatever child
 * click listener the host attaches.
 */
package com.finance.ino.movement.payment.operation

import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.PaymentItems

/**
 * Multi-type adapter whose row layout is chosen by each item's type value, as registered in init.
 */
class OperationPaymentAdapter(data: MutableList<PaymentItems>, context: Context) : BaseMultiItemQuickAdapter<PaymentItems, BaseViewHolder>(data) {

    /**
     * The cast fails with a ClassCastException at construction if the context is not a
     * BaseActivity.
     */
    private val baseActivity: BaseActivity = context as BaseActivity

    init {
        // Every type used in convert must be registered here; otherwise the library has no layout
        // to inflate for it.
        addItemType(PaymentItems.MONEY_TYPE, R.layout.item_operation_money)
        addItemType(PaymentItems.BANK_TYPE, R.layout.item_operation_bank)
        addItemType(PaymentItems.WALLET_TYPE, R.layout.item_operation_wallet)
        addItemType(PaymentItems.CHEQUE_TYPE, R.layout.item_operation_cheque)
        // Spent cheques reuse the cheque layout, so both cheque branches must set every shared
        // view themselves, including the colour stripe.
        addItemType(PaymentItems.CHEQUE_SPEND_TYPE, R.layout.item_operation_cheque)
        addItemType(PaymentItems.CONTACT_TYPE, R.layout.item_operation_contact)


        // Only views with these ids get click listeners wired by the library; a layout that lacks
        // an id is simply passed over.
        addChildClickViewIds(R.id.btn_money_delete, R.id.btn_bank_delete, R.id.btn_wallet_delete, R.id.btn_cheque_delete, R.id.btn_cheque_delete, R.id.btn_contact_delete)
    }

    /**
     * The branch is chosen by holder.itemViewType, which matches the item's type, so each branch
     * may only touch views that exist in its own layout.
     */
    override fun convert(holder: BaseViewHolder, item: PaymentItems) {

        when (holder.itemViewType) {
            PaymentItems.MONEY_TYPE -> {

                holder.itemView.findViewById<TextView>(R.id.tv_money_name).text = baseActivity.helper!!.getSourceName(item.sourceId)
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_money_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"

            }

            PaymentItems.BANK_TYPE -> {

                holder.itemView.findViewById<TextView>(R.id.tv_bank_name).text = baseActivity.helper!!.getSourceName(item.sourceId)

                // Only the visibility depends on the wage, while the text is still written below,
                // so a zero wage keeps the label hidden.
                if (item.wagePrice == 0L) {
                    holder.itemView.findViewById<TextView>(R.id.tv_bank_wage).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<TextView>(R.id.tv_bank_wage).visibility = View.VISIBLE
                }

                // The wage passes false as the first getMoneyText flag, whereas the price lines
                // pass true.
                holder.itemView.findViewById<TextView>(R.id.tv_bank_wage).text = "کارمزد : ${baseActivity.currency!!.getMoneyText(item.wagePrice, false, false, false)}"

                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_bank_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"

            }

            PaymentItems.WALLET_TYPE -> {

                holder.itemView.findViewById<TextView>(R.id.tv_wallet_name).text = baseActivity.helper!!.getSourceName(item.sourceId)
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_wallet_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"

            }

            PaymentItems.CHEQUE_TYPE -> {

                // The stripe colour is set on every bind because recycled holders are shared with
                // spent-cheque rows, which use a different colour.
                holder.itemView.findViewById<LinearLayout>(R.id.type_color).setBackgroundColor(Color.parseColor("#50AE55"))

                holder.itemView.findViewById<TextView>(R.id.tv_cheque_no).text = "چک #${item.chequeNo}"
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).text = baseActivity.getSolarDateTextShort(item.chequeDate)

                // getIdentifier looks up a drawable by the name stored for the cheque's bank
                // source and returns 0 when no drawable has that name, for example when
                // getSourceImage yields an empty string.
                val bankResources = context.resources.getIdentifier(getSourceImage(item.chequeBankId), "drawable", context.packageName)
                holder.itemView.findViewById<ImageView>(R.id.img_cheque_logo).setImageResource(bankResources)

                // A non-blank branch is appended in parentheses, so bank "A" with branch "B" is
                // shown as "A (B)".
                if (baseActivity.helper!!.getBankBranch(item.chequeBankId).isBlank()) {
                    holder.itemView.findViewById<TextView>(R.id.tv_cheque_bank).text = baseActivity.helper!!.getSourceName(item.chequeBankId)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.tv_cheque_bank).text = baseActivity.helper!!.getSourceName(item.chequeBankId) + " (${baseActivity.helper!!.getBankBranch(item.chequeBankId)})"
                }

                holder.itemView.findViewById<TextView>(R.id.tv_cheque_contact).text = item.chequePayTo

                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"

                // The delete button is set both ways, because a recycled holder may carry the
                // disabled state from an earlier row.
                if (item.disable) {
                    // Only disabled rows change the card's click and focus state here.
                    holder.itemView.findViewById<CardView>(R.id.card_cheque_index).isClickable = false
                    holder.itemView.findViewById<CardView>(R.id.card_cheque_index).isFocusable = false

                    holder.itemView.findViewById<ImageButton>(R.id.btn_cheque_delete).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<ImageButton>(R.id.btn_cheque_delete).visibility = View.VISIBLE
                }

            }
            PaymentItems.CHEQUE_SPEND_TYPE -> {

                holder.itemView.findViewById<LinearLayout>(R.id.type_color).setBackgroundColor(Color.parseColor("#a47ad9"))

                // The spent cheque's details live in the sub-receives table
                val query = "SELECT * FROM `tbl_SubReceives` WHERE `sub_Id` = ${item.spendChequeId}"
                // If the database is null, the cursor stays null, the loop is skipped and only the
                // close call below runs.
                val db = BaseActivity.db

                var cursor: Cursor? = null

                if (db != null) {
                    cursor = db.rawQuery(query, null)
                }

                if (cursor != null && cursor.count > 0) {
                    if (cursor.moveToFirst()) {
                        // Every matching row writes to the same views, so when more than one
                        // sub-receive has this id, the last row's values are the ones shown.
                        while (!cursor.isAfterLast) {

                            holder.itemView.findViewById<TextView>(R.id.tv_cheque_no).text = "خرج چک #${cursor.getString(cursor.getColumnIndex("sub_ChequeNo"))}"
                            holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).text = baseActivity.getSolarDateTextShort(cursor.getLong(cursor.getColumnIndex("sub_ChequeTime")))
                            
                            // A blank bank name hides both the bank line and its divider view, and
                            // a non-blank one shows them again for recycled holders.
                            if (cursor.getString(cursor.getColumnIndex("sub_ChequeBank")).isBlank()) {
                                holder.itemView.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.GONE
                                holder.itemView.findViewById<View>(R.id.view_bank).visibility = View.GONE
                            } else {
                                holder.itemView.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.VISIBLE
                                holder.itemView.findViewById<View>(R.id.view_bank).visibility = View.VISIBLE
                            }

                            // This uses the same "bank (branch)" format as the plain cheque
                            // branch, but here the text is read from the sub-receive columns.
                            if (cursor.getString(cursor.getColumnIndex("sub_ChequeBranch")).isBlank()) {
                                holder.itemView.findViewById<TextView>(R.id.tv_cheque_bank).text = cursor.getString(cursor.getColumnIndex("sub_ChequeBank"))
                            } else {
                                holder.itemView.findViewById<TextView>(R.id.tv_cheque_bank).text = "${cursor.getString(cursor.getColumnIndex("sub_ChequeBank"))} (${cursor.getString(cursor.getColumnIndex("sub_ChequeBranch"))})"
                            }

                            // A blank image name hides the logo entirely rather than loading
                            // resource 0. Otherwise the logo is resolved by name, as in the cheque
                            // branch.
                            if (cursor.getString(cursor.getColumnIndex("sub_ChequeBankImage")).isBlank()) {
                                holder.itemView.findViewById<ImageView>(R.id.img_cheque_logo).visibility = View.GONE
                            } else {
                                val bankResources = context.resources.getIdentifier(cursor.getString(cursor.getColumnIndex("sub_ChequeBankImage")), "drawable", context.packageName)
                                holder.itemView.findViewById<ImageView>(R.id.img_cheque_logo).setImageResource(bankResources)
                                holder.itemView.findViewById<ImageView>(R.id.img_cheque_logo).visibility = View.VISIBLE
                            }

                            // The payee is shown by looking up a stored contact id, unlike plain
                            // cheques, which display the chequePayTo text directly.
                            holder.itemView.findViewById<TextView>(R.id.tv_cheque_contact).text = baseActivity.helper!!.getContactName(cursor.getLong(cursor.getColumnIndex("sub_ChequeContactId")))
                            holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(cursor.getLong(cursor.getColumnIndex("sub_Price")), true, false, false)}"

                            cursor.moveToNext()
                        }
                    }
                }

                // The cursor is closed after the loop so that each bind releases its query.
                cursor?.close()

            }

            PaymentItems.CONTACT_TYPE -> {

                // For contact rows, sourceId is treated as a contact id and passed to
                // getContactName rather than getSourceName.
                holder.itemView.findViewById<TextView>(R.id.tv_contact_name).text = baseActivity.helper!!.getContactName(item.sourceId)

                // An empty or whitespace-only reference hides the label, and the text is still
                // written so a later visible bind shows the right value.
                if (item.reference.isBlank()) {
                    holder.itemView.findViewById<TextView>(R.id.tv_contact_reference).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<TextView>(R.id.tv_contact_reference).visibility = View.VISIBLE
                }
                holder.itemView.findViewById<TextView>(R.id.tv_contact_reference).text = "ارجاع : ${item.reference}"

                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_contact_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"

            }
        }
    }

    /**
     * Returns the source_Image value of the tbl_Sources row with this id. The result is an empty
     * string when the database is null or no row matches, and it is the last row's value if
     * several match.
     */
    private fun getSourceImage(id: Long): String {

        val query = "SELECT `source_Image` FROM `tbl_Sources` WHERE `source_Id` = $id"
        val db = BaseActivity.db
        var result = ""

        var cursor: Cursor? = null

        if (db != null) {
            cursor = db.rawQuery(query, null)
        }

        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    result = cursor.getString(0)
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()

        return result

    }

}
