package com.cyratec.cyratec

import android.support.v4.app.Fragment
import android.view.View

/**
 * The support library 28's Fragment has no requireView(): the view, or an error before onCreateView.
 */
fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this has no view yet")
