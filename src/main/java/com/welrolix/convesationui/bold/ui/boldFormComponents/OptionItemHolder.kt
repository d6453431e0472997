/*
 * Caches an option row's name and availability label views for reuse.
 */
package com.welrolix.convesationui.bold.ui.boldFormComponents

import android.widget.TextView

class OptionItemHolder(var name: TextView?, var availableLabel: TextView?)
