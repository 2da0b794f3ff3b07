package com.finance.ino.items

/**
 * A spinner row; ArrayAdapter shows it through toString, so the row text is the name.
 */
class SpinnerItems(var id: Long, var name: String) {

    /**
     * The id is not shown, so two rows with the same name look alike.
     */
    override fun toString(): String {
        return name
    }
}
