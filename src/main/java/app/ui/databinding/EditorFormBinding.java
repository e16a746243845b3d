/*
 * Declares typed references to the views of the editor_form layout and the entry points that
 * inflate it, while a concrete subclass supplies setViewModel and the binding logic. Both inflate
 * overloads end in ViewDataBinding.inflateInternal, which builds the subclass for that layout.
 * That subclass's constructor hands the located views to this class, so they are ready as public
 * final fields.
 */
package app.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.miberen.mapapp.LayoutIds;
import com.google.android.material.textfield.TextInputEditText;

import app.mapcache.ui.EditorViewModel;

public abstract class EditorFormBinding extends ViewDataBinding {
    @NonNull
    public final CheckBox enabledCheck;
    @NonNull
    public final CheckBox pinnedCheck;
    @NonNull
    public final CheckBox visibleCheck;
    @NonNull
    public final TextInputEditText titleInput;
    @NonNull
    public final TextInputEditText subtitleInput;
    @NonNull
    public final Spinner modeSpinner;
    @NonNull
    public final TextView captionView;
    @NonNull
    public final TextView hintView;
    /**
     * The current view model, which may be null; subclasses read it in their binding pass and call
     * its setters from their inverse listeners.
     */
    @Bindable
    protected EditorViewModel mViewModel;

    /**
     * Only stores the views it is given; _localFieldCount tells the base class how many observable
     * slots the subclass will register.
     */
    protected EditorFormBinding(Object _bindingComponent, View _root, int _localFieldCount,
        CheckBox enabledCheck, CheckBox pinnedCheck, CheckBox visibleCheck,
        TextInputEditText titleInput, TextInputEditText subtitleInput, Spinner modeSpinner,
        TextView captionView, TextView hintView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.enabledCheck = enabledCheck;
        this.pinnedCheck = pinnedCheck;
        this.visibleCheck = visibleCheck;
        this.titleInput = titleInput;
        this.subtitleInput = subtitleInput;
        this.modeSpinner = modeSpinner;
        this.captionView = captionView;
        this.hintView = hintView;
    }

    public abstract void setViewModel(@Nullable EditorViewModel viewModel);

    @NonNull
    public static EditorFormBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates to the four-argument overload with the default binding component set for the
        // application.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static EditorFormBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.inflateInternal(inflater, LayoutIds.editor_form, root, attachToRoot, component);
    }
}
