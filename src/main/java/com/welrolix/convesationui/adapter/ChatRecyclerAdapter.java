/*
 * Holds an ordered list of chat elements and turns it into RecyclerView rows. addElement, addItems
 * and the update and remove methods change the list and then send the matching notify call.
 * getItemViewType and onCreateViewHolder turn each element type into a view holder from the
 * controller's UI providers. setLoading puts a removable placeholder row into the same list and
 * takes it out again. While that row is present, addElement and updateElement do nothing. Sticky
 * elements stay as a run at the tail, and plain elements are inserted in front of that run.
 */
package com.welrolix.convesationui.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welrolix.convesationui.structure.elements.ChatElement;
import com.welrolix.convesationui.structure.elements.CollectionsMethodsKt;
import com.welrolix.convesationui.structure.elements.StickyElement;
import com.welrolix.convesationui.structure.feedback.FeedbackViewHolder;
import com.welrolix.convesationui.structure.providers.ChatElementsUIProvider;
import com.welrolix.convesationui.viewholder.base.ChatComponentViewHolder;
import com.welrolix.convesationui.viewholder.base.ChatElementViewHolder;
import com.welrolix.convesationui.viewholder.controllers.UIElementController;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public class ChatRecyclerAdapter extends RecyclerView.Adapter<ChatComponentViewHolder> {

    /**
     * Backing list for every row. Sticky elements added through addElement stay at the end. While
     * loading is true, the list also holds dummyElement at loadingPosition.
     */
    protected final List<ChatElement> chatElements = new ArrayList<>();
    protected final UIElementController elementController;
    /**
     * Marks where the last history batch ends, as set by addOlderItems or addNewerItems. Before
     * any batch arrives it starts at Integer.MAX_VALUE for new-to-old display and at -1 otherwise.
     */
    protected int lastHistoryPosition;
    /**
     * When true, history batches and the loading placeholder go to index 0 instead of the end. The
     * constructor always sets it to true.
     */
    protected boolean newToOldDisplay = true;

    private boolean loading = false;
    /**
     * Index of the placeholder row. It only means something while loading is true, and
     * getItemViewType compares positions against it.
     */
    private int loadingPosition;

    public ChatRecyclerAdapter(UIElementController elementController) {
        this.elementController = elementController;
        this.newToOldDisplay = true;
        this.lastHistoryPosition = newToOldDisplay ? Integer.MAX_VALUE : -1;
    }

    /**
     * View type that getItemViewType reports for the placeholder row, and that onCreateViewHolder
     * answers with the waiting-progress layout.
     */
    static final int TYPE_PROGRESS = 111;

    /**
     * Placeholder element that setLoading inserts. It is removable, so getLastUnremovablePosition
     * never picks it.
     */
    private ChatElement dummyElement = new ChatElement(0, 0L, "") {
        @Override
        public boolean isRemovable() {
            return true;
        }
    };

    /**
     * Ignores indices outside the list. When viewType is given, the row is removed only if its
     * current type matches. For example, a request with a message type at the loading position
     * sees TYPE_PROGRESS and is only logged.
     */
    public void removeElement(int position, Integer viewType) {
        if(chatElements.size() > position && position >= 0){

           if( viewType != null ) {

               if ( getItemViewType(position) == viewType ) {
                   Log.d("quick", "removing item on " + position);
                   removeElement(position);
               } else {
                   Log.d("quick", "item at position is not matching type " + viewType.toString());
               }
           } else {
               Log.d("quick", "removing item on " + position);
               removeElement(position);
           }
        }
    }


    /**
     * Synchronized with setLoading, so a removal cannot interleave with the placeholder being
     * added or removed. An out-of-range index is ignored without notifying.
     */
    public synchronized void removeElement(int position) {
        if(position >= 0 && position < chatElements.size()){
            chatElements.remove(position);
            Log.d("quick", "item removed on " + position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Counts only the unbroken run of StickyElement at the tail and stops at the first non-sticky
     * element. For [A, S1, B, S2, S3] it returns 2.
     */
    protected int countStickyElements(){
        int index = chatElements.size()-1;
        int count = 0;

        while (index >= 0 && chatElements.get(index) instanceof StickyElement ){
            count++;
            index--;
        }
        return count;
    }

    /**
     * Rejects a non-removable element when the list already holds one with the same eId and
     * element type. Removable elements, and any element added to an empty list, always pass.
     */
    protected boolean canAddElement(@NotNull ChatElement element){

        if(chatElements.size() > 0 && !element.isRemovable()){
            Log.d("recycler", "checking insertion of element id: " + element.getEId() + ", timestamp: " + element.timestamp());

            if (CollectionsMethodsKt.findIndexedLastElement(chatElements, element.getEId(), element.elementType() ) != -1)
                return false;
        }
        
        return true;
    }

    /**
     * Returns the index used, or -1 when loading is on or the element is a duplicate. A non-sticky
     * element goes just before the trailing stickies: with 5 rows of which the last 2 are sticky,
     * it lands at 3. A sticky element is appended at the very end.
     */
    public int addElement(ChatElement element){
        if(!isLoading() && canAddElement(element)){

            int position = chatElements.size();

            if(!(element instanceof StickyElement)){
                position -= countStickyElements();
            }

            chatElements.add(position, element);
            notifyItemInserted(position);
            Log.d("quick", "item inserted on " + position);
            return position;
        }
        return -1;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ChatComponentViewHolder holder) {
        // Stops any animation running on the item view once it leaves the window.
        holder.itemView.clearAnimation();
    }

    @Override
    public void onViewRecycled(@NonNull ChatComponentViewHolder holder) {
        // Clears the animation and the holder's state before RecyclerView reuses it for another
        // position.
        holder.itemView.clearAnimation();
        holder.clear();
    }

    @NonNull
    @Override
    public ChatComponentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ChatElementsUIProvider elementUIProvider = elementController.getElementUIProvider();

        switch (viewType){
            case ChatElement.OutgoingElement:
                return elementUIProvider.getOutgoingUIProvider().internal_getOutgoingViewHolder(parent.getContext(), elementController);

            case ChatElement.IncomingElement:
                return elementUIProvider.getIncomingUIProvider().internal_getIncomingViewHolder(parent.getContext(), elementController);

            case ChatElement.CarouselElement:
                return elementUIProvider.getIncomingUIProvider().internal_getIncomingCarouselViewHolder(parent.getContext(), elementController);

            case ChatElement.QuickOptionsElement:
                return elementUIProvider.getIncomingUIProvider().getQuickOptionsUIProvider().internal_getQuickOptionsViewHolder(parent.getContext(), elementController);

            case ChatElement.SystemMessageElement:
            case ChatElement.RemovableSystemMessageElement:
                View systemElement = inflate(elementUIProvider.getSystemUIProvider().getOverrideFactory().info().getLayoutRes(),parent);
                return elementUIProvider.getSystemUIProvider().internal_getSystemViewHolder(systemElement, elementController);

            case ChatElement.FeedbackElement:
                return new FeedbackViewHolder(elementUIProvider.getIncomingUIProvider().getFeedbackUIProvider().getOverrideFactory().create(parent.getContext(), elementController.getFeedbackConfiguration().getType()), elementController);

            case ChatElement.UploadElement:
                return elementUIProvider.getUploadUIProvider().internal_getOutgoingViewHolder(parent.getContext(), elementController);

            case TYPE_PROGRESS: {

                View progressView = inflate(elementUIProvider.getOverrideFactory().waitingProgressInfo().getLayoutRes(),parent);

                return elementUIProvider.internal_getProgressViewHolder(progressView);
            }
        }
        return null;
    }

    /**
     * Passing the parent with attachToRoot false gives the view the parent's layout params but
     * leaves attaching to RecyclerView.
     */
    protected View inflate(int layout, ViewGroup parent){
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatComponentViewHolder holder, int position) {

        // Element holders also get the index of the last non-removable element. Other holders,
        // such as the progress row, bind without data.
        if(holder instanceof ChatElementViewHolder)
            ((ChatElementViewHolder)holder).
                    bind(chatElements.get(position), position, getLastUnremovablePosition());
        else
            holder.bind();
    }

    public int addItems(List<ChatElement> newElements) {
       // New-to-old display prepends history and old-to-new display appends it.
       return newToOldDisplay ? addOlderItems(newElements) : addNewerItems(newElements);
    }

    /**
     * Appends the batch at the end. lastHistoryPosition becomes the index just after it: with 10
     * existing rows and 5 new ones it is 15.
     */
    protected int addNewerItems(List<ChatElement> newElements) {

        int startIndex = chatElements.size();

        addElements(startIndex, newElements);

        lastHistoryPosition = newElements.size() + startIndex;

        notifyItemRangeInserted(startIndex, newElements.size());

        return lastHistoryPosition;
    }

    /**
     * Inserts the batch as one block at startIndex and returns how many elements were given. It
     * sends no notification; the callers do that.
     */
    protected int addElements(int startIndex, List<ChatElement> newElements){

        chatElements.addAll(startIndex, newElements);
        return newElements.size();
    }

    /**
     * Prepends the batch, so history takes indices 0 to n-1 and lastHistoryPosition becomes n. For
     * example, 5 prepended elements give 5.
     */
    protected int addOlderItems(List<ChatElement> newElements) {

        addElements(0, newElements);

        lastHistoryPosition = newElements.size();

        notifyItemRangeInserted(0,newElements.size());

        return lastHistoryPosition;
    }

    public synchronized void setLoading(boolean isLoading){
        // Uses getInsertionPosition, so the placeholder appears where the next history batch will
        // go.
        setLoading(isLoading, getInsertionPosition());
    }

    /**
     * Acts only on a change of state. Going from false to true records startIndex and inserts
     * dummyElement there, so a repeated true call adds no second placeholder. Going from true to
     * false removes whatever sits at the recorded loadingPosition if it is still in range;
     * startIndex is then only logged.
     */
    public synchronized void setLoading(boolean isLoading, int startIndex){

        // The old state is read before loading is overwritten so the transition can be detected.
        boolean currentState = loading;
        loading = isLoading;

        if(isLoading && !currentState) {
            loadingPosition = startIndex;
            Log.d("History", "adding dummy to position "+ startIndex + ", loading "+ loading);
            chatElements.add(loadingPosition, dummyElement);
            notifyItemInserted(loadingPosition);
        } else if( !isLoading && currentState && loadingPosition >= 0 && loadingPosition < chatElements.size() ){
            Log.v("History", "removing dummy from position "+ startIndex + ", loading "+ loading);
            chatElements.remove(loadingPosition);
            notifyItemRemoved(loadingPosition);
        }
    }

    /**
     * Also checked by addElement and updateElement, which do nothing while this is true.
     */
    public boolean isLoading() {
        Log.v("ChatFragment", "isLoading: "+loading);
        return loading;
    }

    @Override
    public long getItemId(int position) {
        ChatElement element = chatElements.get(position);
        // The id comes from the eId hash, so two different eIds can share an id. A null element
        // falls back to its position.
        long id = element != null ? element.getEId().hashCode() : position;

        Log.v("ChatFragment", "recyclerAdapter:getItemId: on position = " + position + ", id = " + id );
        return id;
    }

    @Override
    public int getItemViewType(int position) {

        // The placeholder check comes first so that row reports TYPE_PROGRESS instead of its own
        // element type.
        if(loading && position == loadingPosition)
            return TYPE_PROGRESS;

        return chatElements.get(position).elementType();
    }

    public int getInsertionPosition(){
        // Index 0 for new-to-old display, otherwise the current list size.
        return newToOldDisplay ? 0 : chatElements.size();
    }

    @Override
    public int getItemCount() {
        int size = chatElements.size();
        // A list holding only the placeholder counts as empty, so a chat with no messages shows no
        // rows while it loads.
        if(size == 1 && chatElements.get(0).equals(dummyElement))
            size = 0;

        return size;
    }

    private int getLastUnremovablePosition() {
        // Returns -1 when getItemCount is 0, which includes a lone placeholder. Otherwise it
        // returns what findIndexOfLast gives for the test "non-null and not removable".
        return getItemCount() == 0 ? -1 : CollectionsMethodsKt.findIndexOfLast(chatElements, new Function1<ChatElement, Boolean>() {
            @Override
            public Boolean invoke(ChatElement element) {
                return element != null && !element.isRemovable();
            }
        });
    }

    public ChatElement getItemAt(int index){
        // Returns null for an index past the end. A negative index still reaches List.get, which
        // throws IndexOutOfBoundsException.
        return chatElements.size() > index ? chatElements.get(index) : null;
    }

    @Deprecated
    public ChatElement removeElement(long id) {
        // Looks the element up by its numeric id. It removes the element at the index
        // findIndexedElement reports and returns that element, or null when no match is found.
        Pair<Integer, ChatElement> element = CollectionsMethodsKt.findIndexedElement(chatElements, id);
        if(element != null) {
            chatElements.remove(element.getFirst().intValue());
            notifyItemRemoved(element.getFirst());
            return element.getSecond();
        }
        return null;
    }

    public ChatElement removeElement(String eId) {

        // Same as the numeric-id version, but matches on eId. It returns the removed element or
        // null.
        Pair<Integer, ChatElement> element = CollectionsMethodsKt.findIndexedElement(chatElements, eId);
        if(element != null) {
            chatElements.remove(element.getFirst().intValue());
            notifyItemRemoved(element.getFirst());
            return element.getSecond();
        }
        return null;
    }

    @Deprecated
    public ChatElement getElement(long id){
        Pair<Integer,ChatElement> pair = CollectionsMethodsKt.findIndexedElement(chatElements, id);
        return pair != null ? pair.getSecond() : null;
    }

    public ChatElement getElement(String eId){

        Pair<Integer,ChatElement> pair = CollectionsMethodsKt.findIndexedElement(chatElements, eId);
        return pair != null ? pair.getSecond() : null;
    }

    @Deprecated
    public void updateElement(long id, ChatElement element) {

        // Updates are dropped while the placeholder is present.
        if(isLoading()){
            return;
        }

        int index = CollectionsMethodsKt.findElement(chatElements, id);
        if(index > -1) {

            // A null element leaves the stored one in place but still sends a change notification,
            // so the row binds again with its current data.
            if(element != null){
                chatElements.set(index, element);
            }
            notifyItemChanged(index);
        } else {
            Log.e("ChatFragment", "updateElement: element was not found");
        }
    }

    public void updateElement(String eId, ChatElement element) {

        // Updates are dropped while the placeholder is present.
        if(isLoading()){
            return;
        }

        int index = CollectionsMethodsKt.findElement(chatElements, eId);
        if(index > -1){

            // A null element keeps the stored element but still notifies, which forces the row at
            // that eId to bind again.
            if(element != null){
                chatElements.set(index, element);
            }
            notifyItemChanged(index);
        } else {
            Log.e("ChatFragment", "updateElement: element was not found");
        }
    }

    public void removeByPredicate(Function1<? super ChatElement, Boolean> predicate) {

        int oldSize = chatElements.size();
        // clean removes matching elements in place. The cast holds because the field is always
        // created as an ArrayList. Removed positions are not tracked, so the whole data set is
        // reported as changed.
        CollectionsMethodsKt.clean((ArrayList<ChatElement>) chatElements, predicate);

        int newSize = chatElements.size();
        notifyDataSetChanged();

    }

    public void refresh(int scrollPosition){

        if(chatElements.size() > 0) {

            // Rebinds from two rows above the scroll position to the end. With scrollPosition 10
            // the range starts at 8 and covers size - 8 rows; positions 0 and 1 start from 0.
            int startIndex = scrollPosition > 1 ? scrollPosition - 2 : 0;
            notifyItemRangeChanged(startIndex, chatElements.size() - startIndex);
        }
    }
}
