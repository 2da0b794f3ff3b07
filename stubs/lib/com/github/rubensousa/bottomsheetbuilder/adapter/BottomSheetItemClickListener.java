// Stand-in for com.github.rubensousa:bottomsheetbuilder (not served): the item click callback of BottomSheetBuilder.
package com.github.rubensousa.bottomsheetbuilder.adapter;

import android.view.MenuItem;

public interface BottomSheetItemClickListener {

    void onBottomSheetItemClick(MenuItem item);
}
