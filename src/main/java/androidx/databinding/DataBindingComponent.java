package androidx.databinding;

/**
 * The app-level binding component that the data binding runtime and the bindings name; the sample
 * app has no instance binding adapters, so it holds no getters.
 */
public interface DataBindingComponent {
}
