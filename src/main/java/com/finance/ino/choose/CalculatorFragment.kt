/*
 * Runs a keypad calculator inside a dialog. Each key edits calcList, a list of operator and number
 * entries, and almost every edit is followed by getDate, which redraws the whole expression into
 * tv_show. The list starts from the "default" argument. Digit keys grow the last entry, operator
 * keys either start a new entry or swap the pending operator, and backspace trims or drops the
 * last entry. The result key hands the joined expression to exp4j. An in-range result goes back to
 * the target fragment through onActivityResult as a Long, while an out-of-range or failing one
 * resets the list to "0" and shakes the display.
 */
package com.finance.ino.choose

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.fragment.BaseDialogFragment
import com.finance.ino.items.CalculatorItems
import net.objecthunter.exp4j.ExpressionBuilder

/**
 * Implements View.OnClickListener itself so the digit, operator and result keys all share onClick,
 * while backspace gets its own click and long-click listeners.
 */
class CalculatorFragment: BaseDialogFragment(), View.OnClickListener {
    companion object {
        /**
         * Stores the starting number and the title in the arguments bundle, so onViewCreated reads
         * them from there rather than from fields.
         */
        fun newInstance(default: String, title: String) : CalculatorFragment {
            val bundle = Bundle().apply {
                this.putString("default", default)
                this.putString("title", title)
            }

            return CalculatorFragment().apply {
                this.arguments = bundle
            }
        }
    }

    /**
     * Starting number for the first entry. onViewCreated replaces it with the "default" argument,
     * or with "0" when that argument is missing or blank.
     */
    var default = "0"

    /**
     * The expression being typed, one entry per operand. The first entry has an empty op and later
     * ones carry a display operator such as " + ". Once the view is created the list is never
     * empty, and only its last entry can have an empty num, which means an operator is waiting for
     * digits.
     */
    private val calcList: ArrayList<CalculatorItems> = arrayListOf()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The style is set here because onAttach runs before the dialog is created.
        this.setStyle(STYLE_NORMAL, R.style.DialogFragment)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_calculator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getString falls back to "0" only when the key is absent or mapped to null. An empty or
        // blank string still arrives here and is caught by the check below.
        default = requireArguments().getString("default", "0")

        if (default.isNullOrBlank()) {
            default = "0"
        }

        view.findViewById<Button>(R.id.btn_num0).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_num00).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_num000).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_num1).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_num2).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_num3).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_num4).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_num5).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_num6).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_num7).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_num8).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_num9).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_less).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_plus).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_divide).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_multiplication).setOnClickListener(this)
        view.findViewById<DrawMeButton>(R.id.btn_results).setOnClickListener(this)
        // The scrolling movement method lets a long expression scroll inside the display.
        view.findViewById<TextView>(R.id.tv_show).apply {
            this.movementMethod = ScrollingMovementMethod()
        }

        view.findViewById<ImageButton>(R.id.btn_back_space).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // lastIndex 0 means only the first number exists, so it is shortened by one digit
                // rather than removed. With more entries, an already empty last entry is removed
                // along with its operator; otherwise one digit is cut, and if that empties it, the
                // operator stays visible until the next press removes it.
                if (calcList.lastIndex == 0) {
                    // 沒有前一筆資料，只會有1+的狀況
                    calcList[calcList.lastIndex] = CalculatorItems(
                        calcList[calcList.lastIndex].op,
                        calcList[calcList.lastIndex].num.substring(0, calcList[calcList.lastIndex].num.length - 1)
                    )

                    // This reset keeps the first number from ever becoming empty: deleting from
                    // "7" gives "" and then "0", while "1234" simply becomes "123".
                    if (calcList[calcList.lastIndex].num.isNullOrBlank()) {
                        calcList[calcList.lastIndex] = CalculatorItems(
                            calcList[calcList.lastIndex].op,
                            "0"
                        )
                    }
                } else {
                    // 有前一筆資料
                    if (calcList[calcList.lastIndex].num.isNullOrBlank()) {
                        // 最後一筆是空的
                        calcList.removeAt(calcList.lastIndex)
                    } else {
                        // 最後一筆有東西
                        calcList[calcList.lastIndex] = CalculatorItems(
                            calcList[calcList.lastIndex].op,
                            calcList[calcList.lastIndex].num.substring(0, calcList[calcList.lastIndex].num.length - 1)
                        )
                    }
                }

                getDate()
            }
        })

        // A long press clears everything back to "0". Returning true consumes the press, so the
        // normal backspace click does not also run.
        view.findViewById<ImageButton>(R.id.btn_back_space).setOnLongClickListener(object: View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                clear()

                return true
            }
        })

        // Top padding equal to the base activity's statusBarHeight keeps the header below the
        // status bar.
        view.findViewById<LinearLayout>(R.id.linear_top).setPadding(0, getBaseActivity()!!.statusBarHeight, 0,0)

        view.findViewById<TextView>(R.id.tv_title).apply {
            this.text = requireArguments().getString("title", "0")
        }

        // Seeds the list with the starting number as its first entry, which is why that entry has
        // no operator.
        calcList.add(CalculatorItems("", default))

        getDate()
    }


    /**
     * Empties the display and rebuilds it on each call by appending every entry's op and number in
     * list order. An entry with a blank number shows only its operator; any other entry shows its
     * number as formatted by the activity's currency getMoneyText from its Long value.
     */
    private fun getDate() {
        requireView().findViewById<TextView>(R.id.tv_show).apply {
            this.text = ""

            calcList.forEachIndexed { index, _ ->
                if (calcList[index].num.isNullOrBlank()) {
                    requireView().findViewById<TextView>(R.id.tv_show).text = "${requireView().findViewById<TextView>(R.id.tv_show).text}${calcList[index].op}${calcList[index].num}"
                } else {
                    // Digits typed through the keys are capped at 16 characters, which stays
                    // within Long range for toLong.
                    requireView().findViewById<TextView>(R.id.tv_show).text =
                        "${requireView().findViewById<TextView>(R.id.tv_show).text}${calcList[index].op}${getBaseActivity()!!.currency!!.getMoneyText(
                            calcList[index].num.toLong(), false, false, false)}"
                }
            }
        }
    }

    /**
     * Every key handled here changes only the last entry of calcList and then calls getDate,
     * except the result key, which evaluates instead.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // +-*/
            R.id.btn_less -> {
                // An empty last number means an operator was just pressed, so a second operator
                // replaces it instead of stacking: "12 + " followed by × gives "12 × ". Otherwise
                // a new entry opens with this operator and an empty number. The other three
                // operator keys follow the same rule.
                if (calcList[calcList.lastIndex].num.isNullOrBlank()) {
                    calcList[calcList.lastIndex] = CalculatorItems(" − ", calcList[calcList.lastIndex].num)
                } else {
                    calcList.add(CalculatorItems(" − ", ""))
                }

                getDate()
            }

            R.id.btn_plus -> {
                if (calcList[calcList.lastIndex].num.isNullOrBlank()) {
                    calcList[calcList.lastIndex] = CalculatorItems(" + ", calcList[calcList.lastIndex].num)
                } else {
                    calcList.add(CalculatorItems(" + ", ""))
                }

                getDate()
            }

            R.id.btn_divide -> {
                if (calcList[calcList.lastIndex].num.isNullOrBlank()) {
                    calcList[calcList.lastIndex] = CalculatorItems(" / ", calcList[calcList.lastIndex].num)
                } else {
                    calcList.add(CalculatorItems(" / ", ""))
                }

                getDate()
            }

            R.id.btn_multiplication -> {
                if (calcList[calcList.lastIndex].num.isNullOrBlank()) {
                    calcList[calcList.lastIndex] = CalculatorItems(" × ", calcList[calcList.lastIndex].num)
                } else {
                    calcList.add(CalculatorItems(" × ", ""))
                }

                getDate()
            }

            // No redraw happens here, since getResult either dismisses the dialog or clears and
            // redraws.
            R.id.btn_results -> {
                getResult()
            }

            // "0" is appended only below 16 characters and never onto a lone "0", so no leading
            // zeros build up. On an empty number after an operator, it produces "0".
            R.id.btn_num0 -> {
                if (calcList[calcList.lastIndex].num.length < 16 &&
                    !calcList[calcList.lastIndex].num.equals("0")) {
                    calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "0")
                }

                getDate()
            }

            // On an empty number this key adds a single "0", so an operand can never start with
            // "00".
            R.id.btn_num00 -> {
                if (calcList[calcList.lastIndex].num.length < 16 &&
                    !calcList[calcList.lastIndex].num.equals("0")) {
                    if (calcList[calcList.lastIndex].num.isNullOrBlank()) {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "0")
                    } else {
                        // At 15 characters only one zero fits under the 16-character cap: 15
                        // digits plus "0" gives 16.
                        if (calcList[calcList.lastIndex].num.length == 15) {
                            calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "0")
                        } else {
                            calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "00")
                        }
                    }
                }

                getDate()
            }

            // Follows the same "0" and empty-number rules as the "00" key.
            R.id.btn_num000 -> {
                if (calcList[calcList.lastIndex].num.length < 16 &&
                    !calcList[calcList.lastIndex].num.equals("0")) {
                    if (calcList[calcList.lastIndex].num.isNullOrBlank()) {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "0")
                    } else {
                        // Appends as many zeros as fit up to 16 characters: length 14 takes two,
                        // length 15 takes one, and anything shorter takes all three, so 13 digits
                        // plus "000" gives 16.
                        when(calcList[calcList.lastIndex].num.length) {
                            14 -> {
                                calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "00")
                            }
                            15 -> {
                                calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "0")
                            }
                            else -> {
                                calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "000")
                            }
                        }
                    }
                }

                getDate()
            }

            // A nonzero digit replaces a lone "0" instead of appending, so "0" then 1 gives "1".
            // An empty number after an operator just receives the digit. Digits 2 to 9 repeat this
            // pattern.
            R.id.btn_num1 -> {
                if (calcList[calcList.lastIndex].num.length < 16) {
                    if (calcList[calcList.lastIndex].num.equals("0")) {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, "1")
                    } else {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "1")
                    }
                }

                getDate()
            }

            R.id.btn_num2 -> {
                if (calcList[calcList.lastIndex].num.length < 16) {
                    if (calcList[calcList.lastIndex].num.equals("0")) {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, "2")
                    } else {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "2")
                    }
                }

                getDate()
            }

            R.id.btn_num3 -> {
                if (calcList[calcList.lastIndex].num.length < 16) {
                    if (calcList[calcList.lastIndex].num.equals("0")) {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, "3")
                    } else {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "3")
                    }
                }

                getDate()
            }

            R.id.btn_num4 -> {
                if (calcList[calcList.lastIndex].num.length < 16) {
                    if (calcList[calcList.lastIndex].num.equals("0")) {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, "4")
                    } else {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "4")
                    }
                }

                getDate()
            }

            R.id.btn_num5 -> {
                if (calcList[calcList.lastIndex].num.length < 16) {
                    if (calcList[calcList.lastIndex].num.equals("0")) {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, "5")
                    } else {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "5")
                    }
                }

                getDate()
            }

            R.id.btn_num6 -> {
                if (calcList[calcList.lastIndex].num.length < 16) {
                    if (calcList[calcList.lastIndex].num.equals("0")) {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, "6")
                    } else {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "6")
                    }
                }

                getDate()
            }

            R.id.btn_num7 -> {
                if (calcList[calcList.lastIndex].num.length < 16) {
                    if (calcList[calcList.lastIndex].num.equals("0")) {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, "7")
                    } else {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "7")
                    }
                }

                getDate()
            }

            R.id.btn_num8 -> {
                if (calcList[calcList.lastIndex].num.length < 16) {
                    if (calcList[calcList.lastIndex].num.equals("0")) {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, "8")
                    } else {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "8")
                    }
                }

                getDate()
            }

            R.id.btn_num9 -> {
                if (calcList[calcList.lastIndex].num.length < 16) {
                    if (calcList[calcList.lastIndex].num.equals("0")) {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, "9")
                    } else {
                        calcList[calcList.lastIndex] = CalculatorItems(calcList[calcList.lastIndex].op, calcList[calcList.lastIndex].num + "9")
                    }
                }

                getDate()
            }
        }
    }

    /**
     * Resets to a single "0" entry with no operator, the same shape onViewCreated starts from, so
     * the key handlers always find a last entry to edit.
     */
    private fun clear() {
        calcList.clear()

        calcList.add(CalculatorItems("", "0"))

        getDate()
    }

    /**
     * Gives error feedback: a 100 ms vibration, using VibrationEffect on API 26 and above and the
     * older duration-only call below it, plus the shake animation on the display.
     */
    private fun shake() {
        val v = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            v.vibrate(100)
        }

        requireView().findViewById<TextView>(R.id.tv_show).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake))
    }

    /**
     * Turns calcList into an exp4j expression string and evaluates it with normal operator
     * precedence. For example, entries 2, + 3 and × 4 produce "2+3*4", which evaluates to 14.
     */
    private fun getResult() {
        // Any exception thrown in this block, such as an expression exp4j cannot build or
        // evaluate, ends in the same reset and shake as an out-of-range result.
        try {
            var result = ""

            // Maps each display operator to the symbol exp4j parses. The display minus is a
            // different character from the ASCII hyphen, so it needs its own case, and the first
            // entry's empty op maps to nothing.
            this.calcList.forEachIndexed { index, cItem ->
                val sym = when (cItem.op) {
                    " + " -> "+"
                    " − " -> "-"
                    " / " -> "/"
                    " × " -> "*"
                    else -> {""}
                }

                // Entries with an empty number are skipped, so a trailing operator is dropped: "12
                // + " evaluates as "12".
                if (!this.calcList[index].num.isNullOrBlank()) {
                    result += "${sym}${this.calcList[index].num}"
                }
            }

            val calculator = ExpressionBuilder(result).build()
            val calcResults = calculator.evaluate()

            // Results above sixteen nines or below zero are rejected, matching the 16-digit input
            // cap. The display is reset and shaken instead of returning a value.
            if (calcResults > 9999999999999999L || calcResults < 0) {
                //清空
                clear()

                // 抖動
                shake()
            } else {
                val bundle = Bundle().apply {
                    // toLong truncates the Double toward zero, so 7 / 2 = 3.5 is returned as 3.
                    this.putLong("result", calcResults.toLong())
                }

                val intent = Intent().putExtras(bundle)

                // The target fragment receives the value under "result" with RESULT_OK and the
                // request code it was registered with, before the dialog closes.
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)

                this.dismiss()
            }
        } catch (ex: Exception) {
            //清空
            clear()

            // 抖動
            shake()
        }
    }
}
