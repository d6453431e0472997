/*
 * A deprecated bubble view holder that shows an element's trimmed content in the local message
 * text view. The two-argument constructor looks that view up in itemView and casts it to
 * ElementContentAdapter. bind lets the superclass bind first, then hands the prepared text and the
 * element to setBubbleText.
 */
package com.welrolix.convesationui.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.structure.ElementContentAdapter;
import com.welrolix.convesationui.structure.elements.ChatElement;
import com.welrolix.convesationui.structure.elements.ContentChatElement;
import com.welrolix.convesationui.viewholder.base.BubbleViewHolder;
import com.welrolix.convesationui.viewholder.controllers.UIElementController;

@Deprecated
public class BubbleLocalViewHolder extends BubbleViewHolder {

    public BubbleLocalViewHolder(View itemView, UIElementController uiElementHandler) {
        // The found view must be an ElementContentAdapter or the cast throws a ClassCastException.
        this(itemView, uiElementHandler, (ElementContentAdapter) itemView.findViewById(R.id.viewholder_local_bubble_message_textview));
    }

    public BubbleLocalViewHolder(View itemView, UIElementController uiElementHandler, ElementContentAdapter contentView) {
        super(itemView, uiElementHandler, contentView);
    }


    @Override
    public void bind(@NonNull ChatElement element, int position, int historyPosition) {
        super.bind(element, position, historyPosition);
        // The element must be a ContentChatElement or this cast throws; the text shown comes from
        // prepareContent, so an override changes it.
        setBubbleText(prepareContent(element), (ContentChatElement) element);
    }

    /**
     * may be defined by sub-class
     *
     * @param item element whose content is displayed
     */
    protected CharSequence prepareContent(@NonNull ChatElement item) {
        // getContent must not return null, or trim throws; trim drops leading and trailing
        // whitespace such as newlines.
        return (item.getContent().trim());
    }


}
