package com.welrolix.convesationui.viewholder

import android.view.View
import com.welrolix.convesationui.viewholder.base.ChatComponentViewHolder

/**
 * Holds the progress row (progress_item_viewholder) shown while older chat elements load.
 */
class ProgressViewHolder(itemView: View) : ChatComponentViewHolder(itemView)
