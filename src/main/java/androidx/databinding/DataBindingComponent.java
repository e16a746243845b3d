package androidx.databinding;

/**
 * The app's binding component, as the data-binding compiler writes it: it would hand out the instance binding
 * adapters, and the app has none.
 */
public interface DataBindingComponent {
}
