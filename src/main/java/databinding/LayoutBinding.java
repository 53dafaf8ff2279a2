/*
 * Lets binding classes that look up their own views extend ViewDataBinding: every binding hook
 * does nothing or answers false, so data binding never sees pending work or a known variable.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** A binding of a layout that has views by id and no variables, so there is nothing to bind. */
public abstract class LayoutBinding extends ViewDataBinding {

    protected LayoutBinding(DataBindingComponent bindingComponent, View root) {
        // 0 is the number of observed local fields, which matches an onFieldChange that never
        // reports one.
        super(bindingComponent, root, 0);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { }
    @Override public boolean hasPendingBindings() { return false; }
}
