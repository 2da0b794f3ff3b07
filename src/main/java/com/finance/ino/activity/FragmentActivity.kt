/*
 * Hosts one of eleven root screens, chosen by the "FragmentName" extra, inside a FragNavController
 * that keeps a fragment stack in R.id.fragment_main. onCreate reads the intent extras into fields
 * and maps the name to an index. It then builds the full root list from those extras and
 * initializes the controller at that index, so the list order must match the index mapping. Child
 * fragments navigate through the FragmentNavigation methods, which forward to the controller, and
 * every controller transaction hides the soft keyboard. A back press asks the current fragment
 * first, then either pops the stack or finishes the activity.
 */
package com.finance.ino.activity

import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.finance.fragnav.FragNavController
import com.finance.ino.R
import com.finance.ino.account.OperationAccountFragment
import com.finance.ino.contact.fragment.OperationContactFragment
import com.finance.ino.document.fragment.OperationDocumentFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.fragment.OnBackPressed
import com.finance.ino.invoice.cart.CartFragment
import com.finance.ino.movement.payment.operation.OperationPaymentFragment
import com.finance.ino.movement.receive.operation.OperationReceiveFragment
import com.finance.ino.movement.transfer.OperationTransferFragment
import com.finance.ino.product.fragment.OperationProductFragment
import com.finance.ino.setting.BusinessInformationFragment
import com.finance.ino.source.fragment.OperationSourceFragment
import com.finance.ino.subscribe.SubscribeFragment

class FragmentActivity: BaseActivity(), BaseFragment.FragmentNavigation,
    FragNavController.TransactionListener {

    /**
     * Name of the screen to show, taken from the required "FragmentName" extra; an unknown name
     * falls back to index 0.
     */
    private var fragmentName = ""
    /**
     * Position in rootFragments chosen in onCreate; onBackPressed also uses it to tell the
     * slide-up screens (6 to 10) apart from the rest.
     */
    private var index = 0
    /**
     * Id of the record to copy, 0 when the extra is absent; only the cart screen receives it.
     */
    private var copy : Long = 0
    /**
     * Id of the record to edit, 0 meaning a new record; a nonzero value skips the slide-up opening
     * and the fade-out closing.
     */
    private var edit : Long = 0
    private var type = ""
    private var choose = false

    private val fragNavController: FragNavController = FragNavController(supportFragmentManager, R.id.fragment_main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)

        // Both intent and its extras are asserted non-null, so launching this activity without any
        // extras throws here.
        fragmentName = intent!!.extras!!.getString("FragmentName", "")

        if(intent.hasExtra("copy_id"))
            copy = intent.getLongExtra("copy_id",0)

        if(intent.hasExtra("edit_id"))
            edit = intent.getLongExtra("edit_id",0)

        if(intent.hasExtra("type"))
            type = intent.extras!!.getString("type","")

        if(intent.hasExtra("choose"))
            choose = intent.getBooleanExtra("choose",false)

        // Each index is a position in rootFragments below. Example: "CartFragment" with edit 0 and
        // copy 0 plays push_up_in and yields 9; with copy 12 it still yields 9 but without the
        // animation.
        index = when (fragmentName) {
            "ShopSettingFragment" -> 0
            "OperationSourceFragment" -> 1
            "OperationContactFragment" -> 2
            "OperationProductFragment" -> 3
            "OperationAccountFragment" -> 4
            "Subscribe" -> 5
            "TransferFragment" -> {
                if(edit == 0L)
                    overridePendingTransition(R.anim.push_up_in, R.anim.no_anitmation)
                6
            }
            "PaymentFragment" -> {
                if(edit == 0L)
                    overridePendingTransition(R.anim.push_up_in, R.anim.no_anitmation)
                7
            }
            "ReceiveFragment" -> {
                if(edit == 0L)
                    overridePendingTransition(R.anim.push_up_in, R.anim.no_anitmation)
                8
            }
            "CartFragment" -> {
                if(edit == 0L && copy == 0L)
                    overridePendingTransition(R.anim.push_up_in, R.anim.no_anitmation)
                9
            }
            "DocumentFragment" -> {
                if(edit == 0L)
                    overridePendingTransition(R.anim.push_up_in, R.anim.no_anitmation)
                10
            }
            else -> 0
        }

        // All eleven roots are constructed on every create, though only the one at index is shown
        // first; this order must stay in step with the when above.
        val rootFragments: List<BaseFragment> = listOf(
            BusinessInformationFragment.newInstance(false),
            OperationSourceFragment.newInstance(edit, type),
            OperationContactFragment.newInstance(edit, choose),
            OperationProductFragment.newInstance(edit, choose, type),
            OperationAccountFragment.newInstance(edit),
            SubscribeFragment(),
            OperationTransferFragment.newInstance(edit),
            OperationPaymentFragment.newInstance(edit, 0),
            OperationReceiveFragment.newInstance(edit, 0),
            CartFragment.newInstance(edit,copy),
            OperationDocumentFragment.newInstance(edit))
        fragNavController.rootFragments = rootFragments
        fragNavController.transactionListener = this
        // Receives savedInstanceState, which pairs with the controller's own onSaveInstanceState
        // call in onSaveInstanceState below.
        fragNavController.initialize(index,savedInstanceState)
    }

    /**
     * The shared element pairs are accepted but not used; only the fragment is pushed onto the
     * current stack.
     */
    override fun pushFragment(fragment: Fragment,
                              sharedElementList: List<Pair<View, String>>?) {
        fragNavController.pushFragment(fragment)

    }

    override fun replaceFragment(fragment: Fragment, sharedElementList: List<Pair<View, String>>?) {
        fragNavController.replaceFragment(fragment)
    }

    override fun popFragment() {
        fragNavController.popFragment()
    }

    /**
     * Called by the controller as its transactionListener, so the keyboard is hidden whenever the
     * shown root changes.
     */
    override fun onTabTransaction(fragment: Fragment?, index: Int) {
        hideSoftInput()
    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType) {
        hideSoftInput()
    }

    /**
     * Hides the keyboard using the focused view's window token; does nothing when no view has
     * focus.
     */
    fun hideSoftInput(){
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onBackPressed() {
        // The current fragment must implement OnBackPressed: any other type fails the cast, and a
        // null fragment fails the !! below. If its onBackPressed returns false, nothing more
        // happens.
        val fragment = fragNavController.currentFrag as OnBackPressed?
        if (fragment!!.onBackPressed()) {
            // Screens pushed above the root are popped first; the activity finishes only from a
            // root screen.
            if (!fragNavController.isRootFragment) {
                fragNavController.popFragment()
            } else {
                // Screens opened with the slide-up animation close with a fade
                if (index < 0 || index > 5) {
                    // The fade-out close plays only for new records, matching the open condition
                    // in onCreate; for example, editing a payment with edit 7 closes with the
                    // default transition.
                    super.onBackPressed()
                    if (edit == 0L && copy == 0L)
                        overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                } else {
                    super.onBackPressed()
                }

            }

        }


    }

    /**
     * Writes the controller's state into the same bundle the activity saves, so initialize can
     * read it back later.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragNavController.onSaveInstanceState(outState)
    }




}
