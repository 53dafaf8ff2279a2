package androidx.databinding;

/**
 * The app's binding-adapter component, which the data-binding build step generates; the app's
 * layouts use no instance binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
