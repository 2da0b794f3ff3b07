/*
 * Static entry point that hands out a VerticalItemDecoration.Builder; the private constructor
 * keeps the class from being instantiated.
 */
package com.finance.recycleritemdecoration;

import android.content.Context;

/**
 * Entry point for building item decorations.
 */
public final class ItemDecorations {

    private ItemDecorations() {
    }

    public static VerticalItemDecoration.Builder vertical(Context context) {
        return new VerticalItemDecoration.Builder(context);
    }
}
