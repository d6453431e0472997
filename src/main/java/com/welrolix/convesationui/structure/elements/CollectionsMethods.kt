/*
 * Looks up chat elements in a list by scanning from the end, so the newest match wins. Lookups
 * return -1 or null when nothing matches. The timestamp overloads are deprecated in favour of the
 * id-based ones.
 */
package com.welrolix.convesationui.structure.elements

@Deprecated("timestamp -> id")
fun List<ChatElement>.findElement(timestamp: Long): Int {

    listIterator(size).let {
        while (it.hasPrevious()) {
            val element = it.previous()

            if (element != null && element.timestamp == timestamp) {
                // After previous(), nextIndex() is the index of the element just returned. For
                // example, with size 3 the first previous() returns index 2, and nextIndex() is 2.
                return it.nextIndex()
            }
        }
    }
    return -1
}
// index of the last element of the given type, only if that element has the given id
internal fun List<ChatElement>.findIndexedLastElement(id: String, type: Int): Int =
    findIndexedElement {
        it != null && it.elementType() == type
    }.let { pair ->
        if (pair?.second?.eId == id) pair.first else -1
    }
internal fun List<ChatElement>.findElement(id: String): Int {

    listIterator(size).let {
        while (it.hasPrevious()) {
            val element = it.previous()

            // A null element yields a null eId, so it never equals the non-null id.
            if (element?.eId == id) {
                return it.nextIndex()
            }
        }
    }
    return -1
}
// searches from the end and returns the index and element of the last match
internal fun List<ChatElement>.findIndexedElement(predicate: (ChatElement?) -> Boolean): Pair<Int, ChatElement?>? {

    var idx = -1
    listIterator(size).let {
        while (it.hasPrevious()) {
            if (predicate(it.previous())) {
                idx = it.nextIndex()
                break
            }

        }
    }
    // The element is read again through this[idx] so it can be paired with its index.
    return if (idx != -1) Pair(idx, this[idx]) else null
}
@Deprecated("timestamp -> id")
fun List<ChatElement>.findIndexedElement(timestamp: Long): Pair<Int, ChatElement?>? =
    findIndexedElement {
        it != null && it.timestamp == timestamp
    }
internal fun List<ChatElement>.findIndexedElement(id: String): Pair<Int, ChatElement?>? =
    findIndexedElement { it?.eId == id }
internal fun ArrayList<ChatElement>.clean(predicate: (ChatElement?) -> Boolean) {
    // Every matching element is removed, not just the last one.
    removeAll(predicate)
}
internal fun List<ChatElement>.findIndexOfLast(
    predicate: (ChatElement?) -> Boolean): Int {

    listIterator(size).let {
        while (it.hasPrevious()) {
            val element = it.previous()

            if (predicate(element)) {
                return it.nextIndex()
            }
        }
    }
    return -1
}
