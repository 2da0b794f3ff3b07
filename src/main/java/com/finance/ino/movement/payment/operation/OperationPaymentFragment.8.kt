package com.finance.ino.movement.payment.operation

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.PaymentItems
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.snackbar.Snackbar
import java.util.ArrayList

class OperationPaymentFragment : BaseFragment() {

    companion object {
        fun newInstance(editId: Long, invoiceId: Long): OperationPaymentFragment {
            val args = Bundle()
            args.putLong("edit_id", editId)
            args.putLong("invoice_id", invoiceId)
            val fragment = OperationPaymentFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private val paymentList: ArrayList<PaymentItems> = ArrayList()
    private var editId: Long = 0
    /**
     * -1 means no invoice. Every check uses > 0, so 0 is treated the same way.
     */
    private var invoiceId: Long = -1

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_done_view, menu)

        // When editing or when tied to an invoice, the first menu item is relabelled as the
        // confirm action and the second item is hidden. This assumes the inflated menu has at
        // least two items.
        if (editId > 0 || invoiceId > 0) {
            menu.getItem(0).icon = AppCompatResources
                .getDrawable(requireContext(), R.drawable.ic_toolbar_done)
            menu.getItem(0).title = "ثبت"
            menu.getItem(1).isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onBackPressed(): Boolean {
        if (requireView().findViewById<FloatingActionMenu>(R.id.fab_add).isOpened) {
            requireView().findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
            // Returning false tells the caller the back press was handled here. An open FAB menu
            // is only closed, and the screen stays.
            return false
        } else if (paymentList.size > 0 && editId == 0L) {
            Snackbar.make(requireActivity()
                .findViewById(android.R.id.content), "اطلاعات وارد شده را ثبت نکرده اید", Snackbar.LENGTH_LONG)
                .setAction(
                    "خروج بدون ذخیره",
                    View.OnClickListener {
                        // With an invoice, this screen sits on the fragment navigation stack, so
                        // it pops itself instead of finishing the whole activity.
                        if (invoiceId > 0)
                            mFragmentNavigation!!.popFragment()
                        else {
                            requireActivity().finish()
                            requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                        }
                    }
                )
                .apply {
                    view.setBackgroundResource(R.color.colorAccent)
                    setActionTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
                    val textView =
                        view.findViewById(R.id.snackbar_text) as TextView
                    textView.apply {
                        layoutDirection = View.LAYOUT_DIRECTION_RTL
                        textSize = 13.0f
                        setTextColor(Color.WHITE)
                    }
                    show()
                }
            // The snackbar only offers to exit, so back is consumed and the screen stays until its
            // action is tapped.
            return false
        } else return super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This repeats the back-press logic for the toolbar home button, so both exits
                // behave the same way.
                if (paymentList.size > 0 && editId == 0L) {
                    Snackbar.make(
                        requireActivity()
                            .findViewById(android.R.id.content), "اطلاعات وارد شده را ثبت نکرده اید", Snackbar.LENGTH_LONG)
                        .setAction(
                            "خروج بدون ذخیره",
                            View.OnClickListener {
                                if (invoiceId > 0)
                                    mFragmentNavigation!!.popFragment()
                                else {
                                    requireActivity().finish()
                                    requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)

                                }
                            }
                        )
                        .apply {
                            view.setBackgroundResource(R.color.colorAccent)
                            setActionTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
                            val textView =
                                view.findViewById(R.id.snackbar_text) as TextView
                            textView.apply {
                                layoutDirection = View.LAYOUT_DIRECTION_RTL
                                textSize = 13.0f
                                setTextColor(Color.WHITE)
                            }
                        }
                        .show()
                } else if (invoiceId > 0 && editId == 0L)
                    mFragmentNavigation!!.popFragment()
                else {
                    requireActivity().finish()
                    // The fade-out transition is only used when leaving a new entry. An edit
                    // finish keeps the default animation.
                    if (editId == 0L)
                        requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                }
                return true
            }
            // action_done saves and closes. action_done_view saves with false, which the menu
            // labels suggest keeps the screen open. Both fall through to the super result.
            R.id.action_done -> {
                done(true)
            }
            R.id.action_done_view -> {
                done(false)
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
