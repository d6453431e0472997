package com.welrolix.convesationui.structure

import androidx.constraintlayout.widget.ConstraintSet

/**
 * The sides a ConstraintSet connects for a layout's start and end (left/right follow the layout
 * direction).
 */
const val constraintStartCompat = ConstraintSet.START

const val constraintEndCompat = ConstraintSet.END
