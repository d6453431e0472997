/*
 * A base RecyclerView view holder for chat components. It gives them no-op bind, clear, pause,
 * destroy and visibility hooks, an enabled flag, a weakly held listener and a helper that checks
 * the layout contains the required views. Subclasses override only the hooks they need.
 */
package com.welrolix.convesationui.viewholder.base;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welrolix.convesationui.structure.ComponentListener;

import java.lang.ref.WeakReference;

public abstract class ChatComponentViewHolder extends RecyclerView.ViewHolder implements BindableViewHolder {

    public ChatComponentViewHolder(@NonNull View itemView) {
        super(itemView);
    }
    /**
     * Throws on the first id not found in itemView; an empty array passes.
     */
    void validateViewHolderContent(int[] ids) {

        for (int id : ids) {
            View v = itemView.findViewById(id);
            if (v == null) {
                throw new RuntimeException("missing view in BubbleViewHolder");
            }
        }
    }

    @Override
    public void bind() {
    }

    @Override
    public void clear() {
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void setVisibility(int visibility) {

    }

    /**
     * Only stored and returned here; starts true.
     */
    protected boolean isEnable = true;

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    /**
     * Held weakly so the holder never keeps a listener alive; it starts as an empty reference, so
     * get() returns null before registration instead of failing.
     */
    protected WeakReference<ComponentListener> componentListener = new WeakReference<>(null);

    public void registerListener(ComponentListener listener){
        componentListener = new WeakReference<>(listener);
    }

    /**
     * Clears only when the held listener equals the one passed in; if another listener is held, or
     * the old one was already collected, nothing changes.
     */
    public void unregisterListener(ComponentListener listener){
        ComponentListener compListener = componentListener.get();

        if (compListener != null && compListener.equals(listener)){
            componentListener.clear();
        }
    }

    public boolean isEnabled() {
        return isEnable;
    }

    /**
     * Returns a new Rect on each call with the view's drawing bounds in its own coordinates,
     * offset by its scroll position.
     */
    public Rect getRect() {
        Rect rect = new Rect();
        itemView.getDrawingRect(rect);
        return rect;
    }
}
