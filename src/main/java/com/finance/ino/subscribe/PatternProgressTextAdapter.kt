/*
 * Supplies the circular progress indicator with a text formatter that returns an empty string for
 * every progress value.
 */
package com.finance.ino.subscribe

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator

class PatternProgressTextAdapter : CircularProgressIndicator.ProgressTextAdapter {

    override fun formatText(currentProgress: Double): String? {
        // the progress indicator shows no text
        return ""
    }
}
