/*
 * Maps layout ids and view tags to the binding classes for this package's four layouts.
 * getDataBinder first turns an incoming layout id into a small local number through
 * INTERNAL_LAYOUT_ID_LOOKUP. It then checks the root view's tag against the expected string before
 * it builds the matching binding implementation, and it returns null for layouts it does not know.
 * getLayoutId works the other way, from a tag string to a layout id, through InnerLayoutIdLookup,
 * and convertBrIdToString resolves variable ids through InnerBrLookup. collectDependencies adds
 * the base adapters mapper from the data binding library.
 */
package com.sdk.common;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sdk.common.databinding.ActivityBasicBindingImpl;
import com.sdk.common.databinding.ChatFormBindingImpl;
import com.sdk.common.databinding.ContextItemBindingImpl;
import com.sdk.common.databinding.CustomLiveFormsLayoutBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYBASIC = 1;

  private static final int LAYOUT_CHATFORM = 2;

  private static final int LAYOUT_CONTEXTITEM = 3;

  private static final int LAYOUT_CUSTOMLIVEFORMSLAYOUT = 4;

  /**
   * Keyed by layout id. SparseIntArray.get returns 0 for a missing key, so the local constants
   * start at 1 and 0 means a layout this mapper does not handle.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_basic, LAYOUT_ACTIVITYBASIC);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_form, LAYOUT_CHATFORM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.context_item, LAYOUT_CONTEXTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.custom_live_forms_layout, LAYOUT_CUSTOMLIVEFORMSLAYOUT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Example: a layout id that is not in the table reads as 0, so the method skips the tag check
    // and the switch and returns null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // Each known layout needs a tag on its root view; a missing tag throws rather than returning
      // null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYBASIC: {
          // The tag must match exactly, so a root tagged for another layout throws
          // IllegalArgumentException instead of building the wrong binding.
          if ("layout/activity_basic_0".equals(tag)) {
            return new ActivityBasicBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_basic is invalid. Received: " + tag);
        }
        case  LAYOUT_CHATFORM: {
          if ("layout/chat_form_0".equals(tag)) {
            return new ChatFormBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chat_form is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTEXTITEM: {
          if ("layout/context_item_0".equals(tag)) {
            // context_item only has an array constructor, so the single view is wrapped in a
            // one-element array.
            return new ContextItemBindingImpl(component, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for context_item is invalid. Received: " + tag);
        }
        case  LAYOUT_CUSTOMLIVEFORMSLAYOUT: {
          if ("layout/custom_live_forms_layout_0".equals(tag)) {
            return new CustomLiveFormsLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for custom_live_forms_layout is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Rejects null and empty arrays before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag decides the layout.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // context_item is the only case here; on this path activity_basic, chat_form and
      // custom_live_forms_layout fall out of the switch and return null.
      switch(localizedLayoutId) {
        case  LAYOUT_CONTEXTITEM: {
          if ("layout/context_item_0".equals(tag)) {
            return new ContextItemBindingImpl(component, views);
          }
          throw new IllegalArgumentException("The tag for context_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag and an unknown tag both give 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Any id other than 0 returns null from SparseArray.get.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Written with the fully qualified name because it shares the simple name DataBinderMapperImpl
    // with this class.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Nested holder class, so sKeys is initialized on first access rather than when the mapper class
   * loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Inverse of the tag checks in getDataBinder: the same four tag strings map back to their
     * layout ids.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      sKeys.put("layout/activity_basic_0", com.sdk.common.R.layout.activity_basic);
      sKeys.put("layout/chat_form_0", com.sdk.common.R.layout.chat_form);
      sKeys.put("layout/context_item_0", com.sdk.common.R.layout.context_item);
      sKeys.put("layout/custom_live_forms_layout_0", com.sdk.common.R.layout.custom_live_forms_layout);
    }
  }
}
