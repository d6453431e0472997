/*
 * Marks the queue strip adapter, a floating-text component adapter with Unit data.
 */
package com.welrolix.convesationui.views

interface QueueCmpAdapter : FloatingTextCmpAdapter<Unit>
