/*
 * Concrete chat_form binding that gathers three views with mapBindings, passes them to
 * ChatFormBinding and then starts the dirty-flag cycle. The root sits at index 0 and also serves
 * as formRoot, while sViewsWithIds places the form container and the start button at slots 1 and
 * 2. Nothing is bound, so executeBindings only clears the flag.
 */
package com.sdk.common.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.common.utils.chatForm.FormFieldsContainer;
import com.sdk.common.R;

public class ChatFormBindingImpl extends ChatFormBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Changing either id in the layout means updating this table, or the matching slot is left
        // empty.
        sViewsWithIds.put(R.id.formFieldsContainer, 1);
        sViewsWithIds.put(R.id.start_chat, 2);
    }

    public ChatFormBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ChatFormBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (FormFieldsContainer) bindings[1]
            , (LinearLayout) bindings[0]
            , (Button) bindings[2]
            );
        // Same step as for mboundView0 in ActivityBasicBindingImpl: the root's tag is cleared
        // before setRootTag attaches this binding.
        this.formRoot.setTag(null);
        setRootTag(root);
        // Sets the flag to 0x1 and requests the first rebind.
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
