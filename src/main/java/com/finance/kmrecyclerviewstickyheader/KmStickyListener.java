package com.finance.kmrecyclerviewstickyheader;

import android.view.View;

/**
 * Implemented by the adapter of a {@link KmRecyclerView} whose header rows stick to the top.
 */
public interface KmStickyListener {

    /** Position of the header row that the item at {@code itemPosition} belongs to. */
    Integer getHeaderPositionForItem(Integer itemPosition);

    /** Layout inflated to draw the header at {@code headerPosition}. */
    Integer getHeaderLayout(Integer headerPosition);

    /** Fills the inflated header view with the data of the header at {@code headerPosition}. */
    void bindHeaderData(View header, Integer headerPosition);

    /**
     * This is checked for the row under the sticky header to decide whether it pushes that header
     * up. Returning null throws when it is unboxed.
     */
    Boolean isHeader(Integer itemPosition);
}
