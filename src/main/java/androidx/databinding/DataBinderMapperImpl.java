package androidx.databinding;

/**
 * The app-level mapper that DataBindingUtil loads by this name; it hands on to the sample app's
 * own mapper (which adds the base adapters' one).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.sdk.common.DataBinderMapperImpl());
  }
}
