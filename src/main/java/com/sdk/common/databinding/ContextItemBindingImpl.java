/*
 * Concrete context_item binding that takes an array of root views and uses mapBindings to fill
 * three slots with no id table. The parent constructor stores the three views, their tags are
 * cleared, and setRootTag(roots) links the roots with this binding. Nothing is bound, so
 * executeBindings only clears the dirty flag.
 */
package com.sdk.common.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ContextItemBindingImpl extends ContextItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // With no id table, every slot is found by its binding tag rather than by view id.
        sViewsWithIds = null;
    }

    public ContextItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View[] roots) {
        this(bindingComponent, roots, mapBindings(bindingComponent, roots, 3, sIncludes, sViewsWithIds));
    }
    private ContextItemBindingImpl(DataBindingComponent bindingComponent, View[] roots, Object[] bindings) {
        // Only roots[0] reaches the parent as the root view.
        super(bindingComponent, roots[0], 0
            , (EditText) bindings[0]
            , (EditText) bindings[1]
            , (ImageButton) bindings[2]
            );
        // The tags were needed only to locate the views, so clearing them leaves each view's tag
        // free.
        this.contextKey.setTag(null);
        this.contextValue.setTag(null);
        this.deleteContext.setTag(null);
        // Uses the array form so every root is linked, not just the first.
        setRootTag(roots);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts any variable id and reports true without storing the value.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
