/*
 * Binds each SourceItems entry to an item_source card showing its logo, name, formatted balance
 * and, for type 2 only, a card number. Margins depend on adapter position, the logo is found by
 * looking up item.image as a drawable name, and the same string picks the two-color gradient
 * behind the row. Spacing and money text go through the hosting BaseActivity, and the
 * SourceFragment's balance flag, read on every bind, decides whether the amount title is replaced.
 * Every view is set on each call, so recycled holders keep nothing from their previous item.
 */
package com.finance.ino.source.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.SourceItems
import com.finance.ino.source.fragment.SourceFragment
import java.util.regex.Pattern

/**
 * The fragment is held for the adapter's lifetime so convert can read its balance flag each time a
 * row is bound.
 */
class SourceAdapter(data: MutableList<SourceItems>?, context: Context, private val fragment: SourceFragment): BaseQuickAdapter<SourceItems, BaseViewHolder>(R.layout.item_source,data) {
    /**
     * Cast once at construction; a Context that is not a BaseActivity throws ClassCastException
     * here.
     */
    private val baseActivity=context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: SourceItems) {
        // Only the first row gets a top margin. Later rows use 0dp on top because the row above
        // already leaves 8dp below it, so every gap between cards is 8dp, not 16dp.
        if (holder.adapterPosition==0){
            // A new LinearLayout.LayoutParams is assigned on each bind, which assumes the card
            // sits inside a LinearLayout and overwrites any margins a recycled holder had from
            // another position.
            val params: LinearLayout.LayoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            params.setMargins(baseActivity.dpToPx(8), baseActivity.dpToPx(8), baseActivity.dpToPx(8), baseActivity.dpToPx(8))
            holder.itemView.findViewById<CardView>(R.id.card_index).layoutParams=params

        }else {
            val params: LinearLayout.LayoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            params.setMargins(baseActivity.dpToPx(8), baseActivity.dpToPx(0), baseActivity.dpToPx(8), baseActivity.dpToPx(8))
            holder.itemView.findViewById<CardView>(R.id.card_index).layoutParams=params

        }
        // getIdentifier resolves the name at runtime, e.g. "ic_bank_5" to that drawable's id, and
        // returns 0 when no drawable has the name, so renaming a drawable file breaks this lookup
        // without a compile error.
        val drawable1: Int = context.resources
            .getIdentifier(item.image, "drawable", context.packageName)

        holder.itemView.findViewById<ImageView>(R.id.img_logo).setImageResource(drawable1)
        holder.itemView.findViewById<TextView>(R.id.tv_name).text=item.name
        // Only type 2 can show a card number; every other type hides the field, and both hidden
        // paths set GONE explicitly so a recycled holder that last showed a number does not keep
        // it visible.
        if (item.type==2){
            holder.itemView.findViewById<TextView>(R.id.tv_cart_number).visibility=View.VISIBLE
            // isNullOrBlank treats null, empty and whitespace-only values alike, so a type 2 item
            // without a number collapses the field rather than showing an empty line.
            if (!item.cart.isNullOrBlank()){
                val pattern = Pattern.compile("-")
                // Every hyphen becomes a space, e.g. "1234-5678-9012" is shown as "1234 5678
                // 9012"; the !! cannot throw here because the blank check above already excluded
                // null.
                holder.itemView.findViewById<TextView>(R.id.tv_cart_number).text=pattern.matcher(item.cart!!).replaceAll(" ")
                holder.itemView.findViewById<TextView>(R.id.tv_cart_number).visibility=View.VISIBLE
            }else{
                holder.itemView.findViewById<TextView>(R.id.tv_cart_number).visibility=View.GONE
            }
        }else{
            holder.itemView.findViewById<TextView>(R.id.tv_cart_number).visibility=View.GONE
        }
        // currency is asserted non-null, so binding throws if the activity has not set it; the
        // three flags are passed as the same fixed values for every row.
        holder.itemView.findViewById<TextView>(R.id.tv_amount).text=baseActivity.currency!!.getMoneyText(item.inventory,true,false,false)
        // The background is chosen by exact, case-sensitive string equality on item.image, the
        // same key used for the logo, so "ic_bank_1" never matches "ic_bank_10". Each branch
        // builds a new GradientDrawable, so no two rows share one.
        val drawable = when (item.image) {
            "ic_cash"->{
                // Each gradient runs from the top-right corner (first color) to the bottom-left
                // (second). ic_cash uses the same pair as ic_bank_34, 26, 20, 18, 17, 15, 14, 9
                // and 6, each written out separately, so changing one of these leaves the others
                // as they are.
                GradientDrawable(
                GradientDrawable.Orientation.TR_BL, intArrayOf(
                    Color.parseColor("#4186e0"),
                    Color.parseColor("#659de7")
                ))
            }"ic_bank_33"->{
                // Same pair as ic_bank_31, 30, 11, 10 and 7.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#5bc767"),
                        Color.parseColor("#78d782")
                    ))
            }"ic_bank_34"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#4186e0"),
                        Color.parseColor("#659de7")
                    ))
            }"ic_bank_32"->{
                // Shared with ic_bank_13 and ic_bank_8.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#f74664"),
                        Color.parseColor("#fe6b84")
                    ))
            }"ic_bank_31"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#5bc767"),
                        Color.parseColor("#78d782")
                    ))
            }"ic_bank_30"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#5bc767"),
                        Color.parseColor("#78d782")
                    ))
            }"ic_bank_29"->{
                // Shared with ic_bank_19 and ic_bank_5.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#ec353c"),
                        Color.parseColor("#f9696e")
                    ))
            }"ic_bank_28"->{
                // Shared with ic_bank_1.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#f37934"),
                        Color.parseColor("#ff9153")
                    ))
            }"ic_bank_27"->{
                // Shared with ic_bank_2 and with the else branch, so removing the case for
                // ic_bank_27 would not change its color.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#8d68cd"),
                        Color.parseColor("#a482de")
                    ))
            }"ic_bank_26"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#4186e0"),
                        Color.parseColor("#659de7")
                    ))
            }"ic_bank_25"->{
                // Used by ic_bank_25 alone.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#1abc9c"),
                        Color.parseColor("#3ed7b9")
                    ))
            }"ic_bank_24"->{
                // Shared with ic_bank_22 and ic_bank_4.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#7ccdf4"),
                        Color.parseColor("#9ddefe")
                    ))
            }"ic_bank_23"->{
                // Shared with ic_bank_16.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#eb6561"),
                        Color.parseColor("#f97f7b")
                    ))
            }"ic_bank_22"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#7ccdf4"),
                        Color.parseColor("#9ddefe")
                    ))
            }"ic_bank_21"->{
                // Used by ic_bank_21 alone.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#a4cf30"),
                        Color.parseColor("#bbe252")
                    ))
            }"ic_bank_20"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#4186e0"),
                        Color.parseColor("#659de7")
                    ))
            }"ic_bank_19"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#ec353c"),
                        Color.parseColor("#f9696e")
                    ))
            }"ic_bank_18"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#4186e0"),
                        Color.parseColor("#659de7")
                    ))
            }"ic_bank_17"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#4186e0"),
                        Color.parseColor("#659de7")
                    ))
            }"ic_bank_16"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#eb6561"),
                        Color.parseColor("#f97f7b")
                    ))
            }"ic_bank_15"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#4186e0"),
                        Color.parseColor("#659de7")
                    ))
            }"ic_bank_14"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#4186e0"),
                        Color.parseColor("#659de7")
                    ))
            }"ic_bank_13"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#f74664"),
                        Color.parseColor("#fe6b84")
                    ))
            }"ic_bank_12"->{
                // Used by ic_bank_12 alone.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#fac500"),
                        Color.parseColor("#ffde62")
                    ))
            }"ic_bank_11"->{
            GradientDrawable(
            GradientDrawable.Orientation.TR_BL, intArrayOf(
                Color.parseColor("#5bc767"),
                Color.parseColor("#78d782")
            ))
            }
            "ic_bank_10"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#5bc767"),
                        Color.parseColor("#78d782")
                    ))
            }
            "ic_bank_9"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#4186e0"),
                        Color.parseColor("#659de7")
                    ))
            }
            "ic_bank_8"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#f74664"),
                        Color.parseColor("#fe6b84")
                    ))
            }
            "ic_bank_7"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#5bc767"),
                        Color.parseColor("#78d782")
                    ))
            }
            "ic_bank_6"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#4186e0"),
                        Color.parseColor("#659de7")
                    ))
            }
            "ic_bank_5"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#ec353c"),
                        Color.parseColor("#f9696e")
                    ))
            }
            "ic_bank_4"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#7ccdf4"),
                        Color.parseColor("#9ddefe")
                    ))
            }
            "ic_bank_3"->{
                // Used only by ic_bank_3; its hex values differ from the ic_cash group's, so it is
                // not part of that group.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#4388e2"),
                        Color.parseColor("#5c95df")
                    ))
            }
            "ic_bank_2"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#8d68cd"),
                        Color.parseColor("#a482de")
                    ))
            }
            "ic_bank_1"->{
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#f37934"),
                        Color.parseColor("#ff9153")
                    ))
            }
            else->{
                // Any name not listed above, such as a misspelled key or a new image like
                // "ic_bank_35", falls here and gets the same pair as ic_bank_27 and ic_bank_2.
                GradientDrawable(
                    GradientDrawable.Orientation.TR_BL, intArrayOf(
                        Color.parseColor("#8d68cd"),
                        Color.parseColor("#a482de")
                    ))
            }
        }
         // A radius of 0 keeps the gradient's corners square; since each row has its own drawable,
         // setting it here affects only this row.
         drawable.cornerRadius=0f
        // Assigning background replaces whatever drawable the layout or a previous binding put on
        // linear_main.
        holder.itemView.findViewById<LinearLayout>(R.id.linear_main).background=drawable
        // balance is read at bind time, so flipping it only changes rows bound afterwards; when it
        // is false the title is left untouched.
        if (fragment.balance){
            holder.itemView.findViewById<TextView>(R.id.tv_amount_title).text="موجودی اولیه : "
        }
    }

}
