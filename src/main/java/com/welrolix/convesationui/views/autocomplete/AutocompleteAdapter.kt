/*
 * Feeds autocomplete suggestions to a dropdown. update() replaces a private suggestion list, and
 * every count, item and view lookup reads that list instead of ArrayAdapter's own storage. The
 * filter does no matching: for any non-null constraint it publishes the current list as it stands,
 * so suggestions must already be loaded through update() before filtering. Rows are created and
 * refreshed through the factory held in uiConfig.
 */
package com.welrolix.convesationui.views.autocomplete

import android.content.Context
import android.text.Spannable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter

class AutocompleteAdapter(context: Context, resource: Int) : ArrayAdapter<Spannable>(context, resource) {

    internal var uiConfig = CustomedAutocompleteUIConfig.SuggestionUIConfig(context)
    /**
     * Backing store for every read here; items added through ArrayAdapter's own add methods are
     * never shown.
     */
    private val suggestions = ArrayList<Spannable>()

    override fun getCount(): Int {
        return suggestions.size
    }

    override fun getItem(position: Int): Spannable? {
        // An out-of-range position yields null instead of throwing, and getView passes that null
        // on to the factory's update.
        return if (position >= 0 && position < suggestions.size) suggestions[position] else null
    }

    @Synchronized
    fun update(suggestions: List<Spannable>) {
        Log.v("autocomplete", "${Thread.currentThread().name}:update: got new ${suggestions.size} suggestions")
        this.suggestions.clear()
        this.suggestions.addAll(suggestions)
        // An empty list invalidates the data set; a non-empty one only reports a change.
        if (suggestions.isEmpty()) notifyDataSetInvalidated()
        else notifyDataSetChanged()
    }

    override fun clear() {
        suggestions.clear()
        notifyDataSetChanged()
    }

    override fun getFilter() = object: Filter() {

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            Log.v("autocomplete", "${Thread.currentThread().name}: publishResults: results: ${results?.count ?: "no results"}")

            // A null result counts as zero, so it also invalidates the data set.
            if (results?.count ?: 0 > 0)
                notifyDataSetChanged()
            else
                notifyDataSetInvalidated()
        }

        override fun performFiltering(constraint: CharSequence?): FilterResults {

            val results = FilterResults()
            constraint?.let {
                // The same list instance is published, not a copy, so a later update() changes
                // what these results hold.
                results.values = suggestions
                results.count = suggestions.size
            }

         return results
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val item = getItem(position)
        if (view == null)
            // A view is created only when none is offered for reuse, but it is refreshed with the
            // current item on every call.
            view = uiConfig.overrideFactory.create(context, parent)

        uiConfig.overrideFactory.update(view, item, uiConfig.rowStyleConfig)

        return view!!
    }

    override fun getItemId(position: Int) = position.toLong()
}
