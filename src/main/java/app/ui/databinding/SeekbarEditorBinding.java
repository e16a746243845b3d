/*
 * Holds typed references to the views of the seekbar_editor layout, among them a SegmentsSeekbar
 * with its touch indicator, a fragment container, a card and two text inputs, plus the
 * EditorViewModel they are bound to. The inflate overloads ask ViewDataBinding.inflateInternal to
 * build the concrete binding for that layout. That binding's constructor hands the located views
 * to this class, and setViewModel is implemented by that subclass.
 */
package app.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.miberen.mapapp.view.SegmentsSeekbar;
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView;
import com.miberen.mapapp.LayoutIds;
import com.google.android.material.textfield.TextInputEditText;

import app.mapcache.ui.EditorViewModel;

public abstract class SeekbarEditorBinding extends ViewDataBinding {
    @NonNull
    public final TextInputEditText nameInput;
    @NonNull
    public final TextInputEditText noteInput;
    @NonNull
    public final CardView cardView;
    @NonNull
    public final FragmentContainerView fragmentContainer;
    @NonNull
    public final SegmentsSeekbar seekbar;
    @NonNull
    public final SegmentsSeekbarTouchIndicatorView seekbarIndicator;
    @NonNull
    public final Spinner spinner;
    @NonNull
    public final TextView labelView;
    @NonNull
    public final LinearLayout rootLayout;
    /**
     * The bound view model, possibly null; subclasses set it through setViewModel and read it
     * while binding.
     */
    @Bindable
    protected EditorViewModel mViewModel;

    /**
     * Only stores the views; _localFieldCount is the number of observable slots the subclass
     * registers with the base class.
     */
    protected SeekbarEditorBinding(Object _bindingComponent, View _root, int _localFieldCount,
        TextInputEditText nameInput, TextInputEditText noteInput, CardView cardView,
        FragmentContainerView fragmentContainer, SegmentsSeekbar seekbar,
        SegmentsSeekbarTouchIndicatorView seekbarIndicator, Spinner spinner, TextView labelView,
        LinearLayout rootLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.nameInput = nameInput;
        this.noteInput = noteInput;
        this.cardView = cardView;
        this.fragmentContainer = fragmentContainer;
        this.seekbar = seekbar;
        this.seekbarIndicator = seekbarIndicator;
        this.spinner = spinner;
        this.labelView = labelView;
        this.rootLayout = rootLayout;
    }

    public abstract void setViewModel(@Nullable EditorViewModel viewModel);

    @NonNull
    public static SeekbarEditorBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Falls through to the four-argument overload using the default binding component set for
        // the application.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static SeekbarEditorBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal returns the binding created for seekbar_editor, typed by inference as
        // this class.
        return ViewDataBinding.inflateInternal(inflater, LayoutIds.seekbar_editor, root, attachToRoot, component);
    }
}
