// Stand-in for com.github.rubensousa:bottomsheetbuilder (not served): the bottom sheet dialog that BottomSheetBuilder creates.
package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomSheetMenuDialog extends BottomSheetDialog {

    public BottomSheetMenuDialog(Context context, int theme) {
        super(context, theme);
    }
}
