/*
 * Keeps a chat list in which a date header element sits before each run of same-day elements, and
 * exposes those headers as sticky headers. Single additions go through addElement, which compares
 * the new element's day with the nearest earlier header. Batch additions from addOlderItems and
 * addNewerItems go through addElements, which scans the inserted range for day changes, splices
 * new headers in and drops any neighbouring header that would repeat a day. Removal clears
 * everything from the removed element's header onward and re-adds it, so the headers are rebuilt.
 * Headers are found by walking chatElements with getHeaderPositionForItem and are recognised by
 * elementType() == 0.
 */
package com.welrolix.convesationui.adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup

import com.welrolix.convesationui.structure.elements.ChatElement
import com.welrolix.convesationui.structure.elements.DatestampHeader
import com.welrolix.convesationui.structure.elements.StickyElement
import com.welrolix.convesationui.structure.elements.findIndexedElement
import com.welrolix.convesationui.viewholder.DatestampHeaderViewHolder
import com.welrolix.convesationui.viewholder.base.ChatComponentViewHolder
import com.welrolix.convesationui.viewholder.controllers.UIElementController
import com.welrolix.convesationui.views.AdapterAccess
import com.welrolix.sdkcore.utils.isSameDay
import com.welrolix.sdkcore.utils.toDateFormat
import kotlin.math.min

class StickyHeaderChatAdapter(uiElementController: UIElementController)
    : ChatRecyclerAdapter(uiElementController), AdapterAccess {

    /**
     * Stays -1 until setDatestampHeaderLayout is called, and is used both to inflate header rows
     * and as the sticky header layout.
     */
    private var datestampHeaderLayout: Int = -1

    /**
     * Returns the adapter so the call can be chained after construction.
     */
    fun setDatestampHeaderLayout(layoutId: Int): StickyHeaderChatAdapter {
        datestampHeaderLayout = layoutId
        return this
    }

    /**
     * Adds a [ChatElement] to the chat, preceded by a date header if needed.
     * @return The index the chat element was added on. Returns -1 if the element can't be added now.
     */
    override fun addElement(chatElement: ChatElement): Int {
        if (!isLoading && canAddElement(chatElement)) {
            var insertPosition = chatElements.size
            // Sticky elements sit at the end of the list, so a new header must go above them.
            // Example: with 5 elements, 1 of them sticky, position is 4 and beforePosition is 5 -
            // 1 = 4.
            val stickyCount = countStickyElements()
            val position = if (insertPosition == 0) 0 else insertPosition - 1
            val beforePosition = (if (position == 0) 0 else position + 1) - stickyCount
            // Searches backward from the current last element, so a sticky element at the end can
            // be the starting point.
            val headerElement = if (insertPosition > 0) getHeaderElement(position) else null
            var isEqualContent = false
            val notify: Int
            if (headerElement == null || !isSameDay(headerElement.timestamp, chatElement.timestamp)) {
                val header = addHeader(chatElement.timestamp)
                // Compares the previous header's bound content with the new header's text; a match
                // leads to a full refresh instead of a ranged insert.
                isEqualContent = headerElement?.content.equals(header.content)
                if (!isLoading) chatElements.add(beforePosition, header)
                // The element now lands one slot further on, after the header.
                insertPosition++
                notify = 2
            } else {
                notify = 1
            }

            // sticky elements stay at the bottom, other elements are added above them
            if (chatElement !is StickyElement) insertPosition -= stickyCount

            chatElements.add(insertPosition, chatElement)

            // Example: 5 elements, 1 sticky, new day for a non-sticky element. The header goes in
            // at 4 and the element at 5, so notifyItemRangeInserted(4, 2).
            if (isEqualContent)
                notifyDataSetChanged()
            else
                if (notify == 1) notifyItemInserted(insertPosition)
                else notifyItemRangeInserted(insertPosition - notify + 1, notify)

            // The index of the element itself, not of its header.
            return insertPosition
        }
        return -1
    }

    override fun addElements(insertPos: Int, elements: List<ChatElement>?): Int {

        if (elements.isNullOrEmpty()) return 0

        // The parent inserts the raw elements first; headers are worked out afterwards against the
        // updated list.
        var added = super.addElements(insertPos, elements)
        Log.v("datestamp", "added $added elements on position $insertPos")

        val previousPosition = if (insertPos == 0) 0 else insertPos.dec()

        // The scan starts one element before the insert point so the boundary with the existing
        // neighbour is checked. Example: insertPos 10 and added 5 scan from 9 up to 15, capped at
        // the list size.
        val endScanPoint = min(previousPosition + added + 1, chatElements.size)
        Log.v("datestamp", "scanning for headers on $previousPosition to $endScanPoint")

        val headers = scanForHeaders(previousPosition, endScanPoint).toSortedMap()

        // Each inserted header shifts later indices by one, and masterIndex carries that shift.
        // Example: scanned keys 3 and 7 are inserted at 3 and 8.
        var masterIndex = 0
        fun addHeaders() {
            headers.entries.forEach {
                val index = it.key + masterIndex
                Log.v("datestamp", "adding header to chat on index $index")
                chatElements.add(index, it.value)
                masterIndex++
            }
        }

        if (headers.isEmpty()) {
            Log.d("history", "got ${elements.size} history items, no different day indicated. adding header at $insertPos")
            // When the element after the batch has a header for the same day as the batch's last
            // element, that header is removed as a duplicate.
            val forwardPosition = getHeaderPositionForItem(insertPos + elements.size, 1)
            val forwardHeader = if (forwardPosition != -1) chatElements[forwardPosition] else null
            if (forwardHeader != null && isSameDay(forwardHeader.timestamp, elements.last().timestamp)) {
                forwardHeader.apply {
                    chatElements.remove(this)
                    notifyItemRemoved(forwardPosition)
                    added-- // header item is removed.
                }
            }

            // Adds a header before the batch only when the nearest earlier header is missing or
            // belongs to another day.
            val backPosition = getHeaderPositionForItem(insertPos, -1)
            if (backPosition == -1 || !isSameDay(chatElements[backPosition].timestamp, elements[0].timestamp)) {
                // if there is no previous header or it doesn't represent the same day,
                // create the new header and add it at the insert position.
                chatElements.add(insertPos, addHeader(elements[0].timestamp))
                added++
            }
        } else if (chatElements.size == elements.size) {
            // The list holds only the new elements, so every scanned header is needed.
            addHeaders()

        } else {
            // A following header that repeats the day of the last scanned header is removed.
            if (newToOldDisplay) {
                headers.entries.last().let {

                    val forwardPosition = getHeaderPositionForItem(it.key, 1)

                    Log.v("history", "headerEntry: last header scanned should be added on: ${it.key},forward header found on position = $forwardPosition")

                    if (forwardPosition != -1) {
                        chatElements[forwardPosition]?.apply {
                            if (isSameDay(timestamp, it.value.timestamp)) {
                                chatElements.remove(this)
                                notifyItemRemoved(forwardPosition)
                                Log.v("history", "removing header item on $forwardPosition, header: $content")
                            }
                        }
                    }
                }
            } else {
                // The first scanned header is dropped when the header before insertPos already
                // covers the same day.
                headers.entries.first().let {
                    val backPosition = getHeaderPositionForItem(insertPos - 1, -1)
                    chatElements.getOrNull(backPosition)?.apply {
                        if (isSameDay(timestamp, it.value.timestamp)) {
                            headers.remove(it.key)
                        }
                    }
                }
            }

            addHeaders()
        }

        // In the no-change branch headers is empty, so only added counts.
        return added + headers.size
    }

    /**
     * Returns new headers keyed by pre-insertion index: one at insertPos when no header lies at or
     * before it, plus one at each index whose day differs from the element before it. Example:
     * days A, A, B at indices 4 to 6 give key 6.
     */
    private fun scanForHeaders(insertPos: Int, toIndex: Int): Map<Int, DatestampHeader> {

        val headers = mutableMapOf<Int, DatestampHeader>()
        var prev: ChatElement? = null

        // insertPos must be a valid index here, or the lookup fails.
        chatElements[insertPos]?.also {
            val header = getHeaderPositionForItem(insertPos, -1)
            if (header == NotFound) {
                headers[insertPos] = addHeader(it.timestamp)
            }
        }

        // i is relative to the sublist, so i + insertPos gives the index in the full list.
        chatElements.subList(insertPos, toIndex).forEachIndexed { i, chatElement ->
            prev?.let {

                with(chatElement.timestamp) {
                    Log.v("history", "prev time = ${prev!!.timestamp.toDateFormat(LogDatePattern)} value time = ${this.toDateFormat(LogDatePattern)}")
                    val isSameDay = isSameDay(this, prev!!.timestamp)
                    Log.v("history", "is same day: $isSameDay")
                    if (!isSameDay) {
                        Log.d("history", "creating header for index ${i + insertPos}")
                        headers[i + insertPos] = addHeader(this)
                    }
                }
            }
            prev = chatElement
        }

        return headers
    }

    /**
     * add newer elements to the end of the chat log.
     * @return The last history position.
     */
    override fun addNewerItems(elements: List<ChatElement>): Int {
        val chatSize = chatElements.size
        val added = addElements(chatSize, elements)
        // After the append, lastHistoryPosition equals the new list size.
        val startIdx = chatElements.size - added
        lastHistoryPosition = startIdx + added
        notifyItemRangeInserted(startIdx, added)

        return lastHistoryPosition
    }

    override fun addOlderItems(elements: List<ChatElement>): Int {
        // Older items go to the top, so the count added is also the index of the first item that
        // was already there.
        lastHistoryPosition = addElements(0, elements)
        notifyItemRangeInserted(0, lastHistoryPosition)

        return lastHistoryPosition
    }

    /**
     * Returns the header element found from position in the given direction, or null if none is
     * found.
     */
    private fun getHeaderElement(position: Int, direction: Int = -1) =
            getHeaderPositionForItem(position, direction).let {
                if (it >= 0)
                    chatElements[it]
                else null
            }

    /**
     * Only builds the header; inserting it into the list is up to the caller.
     */
    private fun addHeader(timestamp: Long) =
            elementController.datestampFormatFactory.formatDate(timestamp).let {
                Log.d("datestamp", "addHeader: create header for timestamp $timestamp: $it")
                DatestampHeader(timestamp, it)
            }

    override fun removeElement(id: String): ChatElement? {
        chatElements.findIndexedElement(id)?.also { pair ->
            Log.d("datestamp", "element to remove was found on ${pair.first}")
            // Uses the default search direction to find the header that owns the removed element.
            val headerPosition = getHeaderPositionForItem(pair.first)

            val start = if (headerPosition == -1) pair.first else headerPosition

            // re-adds the following elements without their headers, so the headers get recalculated
            chatElements.subList(start, chatElements.size).run {
                // Drops the removed element and every header, because addElements regenerates the
                // headers.
                val elementsToAdd = filter { it != pair.second && it.elementType() != 0 }.toMutableList()
                clear()

                // After clear(), the size equals start, so the elements are appended back at the
                // same place.
                addElements(chatElements.size, elementsToAdd)
            }

            // Positions after start can shift unpredictably, so the whole list is refreshed.
            notifyDataSetChanged()

            return pair.second
        }
        return null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatComponentViewHolder =
            when (viewType) {
                ChatElement.DatestampElement -> inflate(datestampHeaderLayout, parent).let {
                    DatestampHeaderViewHolder(it, elementController)
                }
                else -> super.onCreateViewHolder(parent, viewType)
            }

    /**
     * Steps by direction, expected to be -1 or 1, until a header is found. position may equal the
     * size, one past the last index. Returns -1 when the start is out of range or no header is
     * found.
     */
    override fun getHeaderPositionForItem(position: Int, direction: Int): Int {

        return if (position in 0..chatElements.size) {
            var itemPosition = position
            val move: () -> Boolean = if (direction < 0) {
                { itemPosition >= 0 }
            } else {
                { itemPosition < chatElements.size }
            }

            while (move()) {
                if (isHeader(itemPosition)) return itemPosition
                itemPosition += direction
            }
            return -1
        } else -1
    }

    /**
     * Every header uses the same layout.
     */
    override fun getHeaderLayoutId(headerPosition: Int) = datestampHeaderLayout

    override fun onBindViewHolder(holder: ChatComponentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is DatestampHeaderViewHolder) {

            // Saves the displayed text back into the header element; addElement later compares
            // against it.
            chatElements[position].content = holder.text?.toString() ?: ""
        }
    }

    /**
     * The bounds check comes first, so out-of-range positions count as non-headers.
     */
    override fun isHeader(position: Int) = position in 0..chatElements.lastIndex && chatElements[position]?.run {
        elementType() == 0
    } ?: false

    override fun bindHeader(header: View, headerPosition: Int) { }
}
