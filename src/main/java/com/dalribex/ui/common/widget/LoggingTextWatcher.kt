package com.dalribex.ui.common.widget

import android.text.Editable
import android.text.TextWatcher
import logging.Logger

/**
 * Only onTextChanged acts; it runs for every edit, including clearing the text.
 */
class LoggingTextWatcher : TextWatcher {

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        // only the length is logged so the pin itself never reaches the log
        Logger.log("Pin length: " + (p0?.length ?: 0))
    }

    override fun afterTextChanged(p0: Editable?) {}
}
