/*
 * Inflates ActivityBasicBinding directly and checks that DataBindingUtil returns that same binding
 * for its root, and that the generated fields point at the layout's views nested under the
 * expected parents.
 */
package com.sdk.common.databinding

import android.view.LayoutInflater
import androidx.databinding.DataBindingUtil
import com.sdk.common.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityBasicBindingTest {

    @Test
    fun inflatesTheStartLayoutThroughTheAppMapper() {
        val binding = ActivityBasicBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()))

        assertSame(binding, DataBindingUtil.getBinding<ActivityBasicBinding>(binding.root))
        assertEquals(R.id.basic_chat_view, binding.basicChatView.id)
        // The parent checks pin the layout's nesting: the loading view inside chatRoot and the
        // title inside the toolbar.
        assertSame(binding.chatRoot, binding.basicLoading.parent)
        assertSame(binding.samplesToolbar, binding.topicTitle.parent)
    }
}
