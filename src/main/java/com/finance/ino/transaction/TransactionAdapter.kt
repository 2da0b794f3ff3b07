/*
 * Binds a list of transactions and total rows into a RecyclerView that has a sticky header. Two
 * item types are registered: type 1 rows show one transaction with its source, icon and amount,
 * and type 2 rows show a date with a total. The sticky-header callbacks treat every type 2 row as
 * a header. They find the nearest one at or above a position and bind it into the floating header
 * with the same steps as a total row. Amounts appear as an absolute value with a separate colored
 * sign, and dates use the host activity's formatting, with or without the year depending on
 * dateType.
 */
package com.finance.ino.transaction

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import com.amulyakhare.textdrawable.util.ColorGenerator
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.TransactionItems
import com.finance.kmrecyclerviewstickyheader.KmStickyListener
import com.finance.roundedimageview.RoundedImageView

import kotlin.math.abs

class TransactionAdapter(
    data: MutableList<TransactionItems>?,
    context: Context,
    private val dateType: Int
) : BaseMultiItemQuickAdapter<TransactionItems, BaseViewHolder>(data), KmStickyListener {

    /**
     * The context must be a BaseActivity or construction throws ClassCastException; it supplies
     * the currency and date formatting used below.
     */
    private val baseActivity = context as BaseActivity

    init {
        // Each item's itemType selects the layout: 1 for a transaction row, 2 for a total row,
        // which is also the sticky header layout.
        addItemType(
            1,
            R.layout.item_transaction
        )
        addItemType(
            2,
            R.layout.item_total_item_trans
        )
    }

    override fun getHeaderLayout(integer : Int?): Int? {
        return headerLayout(integer)
    }

    /**
     * The listener passes nullable positions straight through; the helpers below decide what null
     * means.
     */
    override fun getHeaderPositionForItem(integer: Int?): Int? {
        return findHeaderPosition(integer)
    }

    /**
     * A null position throws in isHeaderAt because of its non-null assertion.
     */
    override fun isHeader(integer : Int?): Boolean? {
        return isHeaderAt(integer)
    }

    // render child layout
    override fun convert(holder: BaseViewHolder, item: TransactionItems) {

        // Only the two type constants are matched; a view type equal to neither is left unbound.
        when (holder.itemViewType) {
            TransactionItems.MAIN_TYPE -> {
                // source name
                holder.itemView.findViewById<TextView>(R.id.tv_source_name).text = item.sourceName

                // description
                holder.itemView.findViewById<TextView>(R.id.tv_desc).text = item.description

                // hide line
                if (item.lineHide) {
                    // Views are recycled, so visibility is set in both branches rather than only
                    // when hiding.
                    holder.itemView.findViewById<View>(R.id.view_line).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<View>(R.id.view_line).visibility = View.VISIBLE
                }

                // add sing
                if (item.price > 0) {
                    // add
                    holder.itemView.findViewById<TextView>(R.id.tv_sing).text = "+"
                    // A zero price sets neither sign text nor color; the amount itself is shown as
                    // abs(price), so -250 shows the red minus and 250.
                    holder.itemView.findViewById<TextView>(R.id.tv_sing).setTextColor(ContextCompat.getColor(context, R.color.info))
                } else if (item.price < 0) {
                    // minus
                    holder.itemView.findViewById<TextView>(R.id.tv_sing).text = "−"
                    holder.itemView.findViewById<TextView>(R.id.tv_sing).setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                }

                // draw cycle icon
                val androidColors = ColorGenerator.MATERIAL
                // MATERIAL picks from a fixed palette by the key's hash, so the same description
                // and source name give the same color.
                val randomAndroidColor = androidColors.getColor(item.description + item.sourceName)
                holder.itemView.findViewById<RoundedImageView>(R.id.img_icon)
                    .setBackgroundColor(randomAndroidColor)

                // source icon
                val logo = context.resources.getIdentifier(
                    item.sourceImage,
                    "drawable",
                    context.packageName
                )
                // getIdentifier looks up a drawable by the stored name and returns 0 when none
                // matches.
                holder.itemView.findViewById<ImageView>(R.id.img_logo).setImageResource(logo)


                // price
                holder.itemView.findViewById<TextView>(R.id.tv_price).text =
                    baseActivity.currency!!.getMoneyText(
                        abs(item.price),
                        false,
                        false,
                        false
                    )
            }
            TransactionItems.TOTAL_TYPE -> {
                // date
                if (dateType == 1) {
                    // A dateType of 1 drops the year; any other value shows the full date.
                    holder.itemView.findViewById<TextView>(R.id.tv_total_date).text =
                        baseActivity.getSolarDateTextNoYear(item.date)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.tv_total_date).text =
                        baseActivity.getSolarDateText(item.date)
                }

                if (item.price > 0) {
                    // add
                    holder.itemView.findViewById<TextView>(R.id.tv_total_sing).text = "+"
                    holder.itemView.findViewById<TextView>(R.id.tv_total_sing).setTextColor(ContextCompat.getColor(context, R.color.info))
                } else if (item.price < 0) {
                    // minus
                    holder.itemView.findViewById<TextView>(R.id.tv_total_sing).text = "−"
                    holder.itemView.findViewById<TextView>(R.id.tv_total_sing).setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                }

                holder.itemView.findViewById<TextView>(R.id.tv_total_price).text =
                    baseActivity.currency!!.getMoneyText(
                        abs(item.price),
                        false,
                        false,
                        false
                    )
            }
        }
    }

    fun isHeaderAt(itemPosition: Int?): Boolean {
        // This check relies on total rows having itemType 2, the same type registered with the
        // total layout.
        return data[itemPosition!!].itemType == 2
    }

    fun findHeaderPosition(itemPosition: Int?): Int {
        if (itemPosition != null) {
            // Walks up from the given position, but index 0 is never tested, so when no header is
            // found at positions 1 and above the result is 0. With headers at 0 and 5, position 7
            // gives 5 and position 3 gives 0.
            for (position in itemPosition downTo 1) {
                if (isHeaderAt(position))
                    return position
            }
        }
        return 0
    }

    /**
     * Fills the floating header with the same fields as a total row, relying on the header view
     * containing the total layout's ids.
     */
    override fun bindHeaderData(header: View?, headerPosition: Int?) {
        // render header layout
        val child = data[headerPosition!!]

        // date
        if (dateType == 1) {
            // The assertion on header here lets the later lines use it as non-null.
            header!!.findViewById<TextView>(R.id.tv_total_date).text =
                baseActivity.getSolarDateTextNoYear(child.date)
        } else {
            header!!.findViewById<TextView>(R.id.tv_total_date).text =
                baseActivity.getSolarDateText(child.date)
        }

        // As in convert, a zero total leaves the sign text and color unchanged.
        if (child.price > 0) {
            // add
            header.findViewById<TextView>(R.id.tv_total_sing).text = "+"
            header.findViewById<TextView>(R.id.tv_total_sing).setTextColor(ContextCompat.getColor(context, R.color.info))
        } else if (child.price < 0) {
            // minus
            header.findViewById<TextView>(R.id.tv_total_sing).text = "−"
            header.findViewById<TextView>(R.id.tv_total_sing).setTextColor(ContextCompat.getColor(context, R.color.colorRed))
        }

        header.findViewById<TextView>(R.id.tv_total_price).text =
            baseActivity.currency!!.getMoneyText(
                abs(child.price),
                false,
                false,
                false
            )
    }

    @LayoutRes
    fun headerLayout(headerPosition: Int?): Int {
        // Every header uses the total-row layout whatever the position, so the ids read in
        // bindHeaderData exist.
        return R.layout.item_total_item_trans
    }

}
