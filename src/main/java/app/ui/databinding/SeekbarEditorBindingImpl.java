/*
 * Keeps two text fields and a spinner in step with an EditorViewModel in both directions. Model
 * changes arrive through onFieldChange or setViewModel as dirty bits, and executeBindings consumes
 * them in one batch, pushing baseUrl, urlSuffix and selectedIndex into the views; user edits flow
 * back through the three inverse listeners. mDirtyFlags is shared between the setters and the
 * binding pass and is only touched under the object's lock. The constructor's invalidateAll has to
 * come first, since its full-rebind bit is what attaches the listeners.
 */
package app.ui.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.AdapterViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.miberen.mapapp.BindingVariables;
import com.miberen.mapapp.R;

import app.mapcache.ui.EditorViewModel;

/**
 * The seekbar editor's binding: the base URL, the URL suffix and the tiling scheme, both ways with EditorViewModel;
 * dirty bits 0x1 all, 0x2 baseUrl, 0x4 urlSuffix, 0x8 selectedIndex, 0x10 full rebind.
 */
public class SeekbarEditorBindingImpl extends SeekbarEditorBinding {

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // views without bound values, mapped to their binding indexes
        sViewsWithIds = new SparseIntArray();
        // Indexes 4 to 8 follow the four tagged views at 0 to 3 (root layout, name field, note
        // field, spinner), making up the nine bindings mapBindings collects.
        sViewsWithIds.put(R.id.map_root, 4);
        sViewsWithIds.put(R.id.map_fragment, 5);
        sViewsWithIds.put(R.id.tile_zoom_level, 6);
        sViewsWithIds.put(R.id.tile_zoom_level_touch_indicator, 7);
        sViewsWithIds.put(R.id.label_view, 8);
    }

    /**
     * Starts with every bit set, but the constructor's invalidateAll overwrites it with 0x10
     * before the first pass.
     */
    private long mDirtyFlags = -1L;

    @NonNull
    private final InverseBindingListener nameInputListener = () -> {
        EditorViewModel viewModel = mViewModel;
        if (viewModel != null) viewModel.setBaseUrl(TextViewBindingAdapter.getTextString(nameInput));
    };
    @NonNull
    private final InverseBindingListener noteInputListener = () -> {
        EditorViewModel viewModel = mViewModel;
        if (viewModel != null) viewModel.setUrlSuffix(TextViewBindingAdapter.getTextString(noteInput));
    };
    @NonNull
    private final InverseBindingListener spinnerListener = () -> {
        // Writes the spinner's chosen position back, read fresh at each selection event.
        EditorViewModel viewModel = mViewModel;
        if (viewModel != null) viewModel.setSelectedIndex(spinner.getSelectedItemPosition());
    };

    public SeekbarEditorBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 is the number of binding slots: 0 is the root, 1 to 3 are the edited views and 4 to 8
        // come from sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
    }

    private SeekbarEditorBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields; only the view model is registered, under id
        // 0.
        super(bindingComponent, root, 1
            , (com.google.android.material.textfield.TextInputEditText) bindings[1]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (androidx.cardview.widget.CardView) bindings[4]
            , (androidx.fragment.app.FragmentContainerView) bindings[5]
            , (com.miberen.mapapp.view.SegmentsSeekbar) bindings[6]
            , (com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView) bindings[7]
            , (android.widget.Spinner) bindings[3]
            , (android.widget.TextView) bindings[8]
            , (android.widget.LinearLayout) bindings[0]
            );
        // Clears the tags that mapBindings used to find these views.
        this.nameInput.setTag(null);
        this.noteInput.setTag(null);
        this.spinner.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns instead of ORing: 0x10 alone is enough, because every check in
            // executeBindings includes it.
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Only the viewModel variable is handled; any other id returns false so the caller knows
        // the variable was not taken.
        if (BindingVariables.viewModel == variableId) {
            setViewModel((EditorViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable EditorViewModel viewModel) {
        // Observes the new model as local field 0, so its property changes reach onFieldChange;
        // passing null stops the observing.
        updateRegistration(0, viewModel);
        this.mViewModel = viewModel;
        synchronized (this) {
            // Bit 0x1 falls under all three view masks, so a new model refreshes every field.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingVariables.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Changes from any other observed slot are ignored; only slot 0 is registered.
        if (localFieldId != 0) return false;
        // For example, a baseUrl change sets 0x2, which matches the mask 0x13 in executeBindings
        // but not 0x15 or 0x19, so only the name field is updated.
        long bit = fieldId == BindingVariables._all ? 0x1L : fieldId == BindingVariables.baseUrl ? 0x2L
            : fieldId == BindingVariables.urlSuffix ? 0x4L : fieldId == BindingVariables.selectedIndex ? 0x8L : 0L;
        // An unrelated property returns false, so no rebind is requested.
        if (bit == 0L) return false;
        synchronized (this) {
            mDirtyFlags |= bit;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Reads and clears the bits in one locked step, so a change that arrives during the
            // pass sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        EditorViewModel viewModel = mViewModel;
        String baseUrl = null;
        String urlSuffix = null;
        int selectedIndex = 0;
        // With no model, the fields get null text and the spinner gets position 0.
        if (viewModel != null) {
            baseUrl = viewModel.getBaseUrl();
            urlSuffix = viewModel.getUrlSuffix();
            selectedIndex = viewModel.getSelectedIndex();
        }
        // 0x13 combines full rebind, all and baseUrl; likewise 0x15 has urlSuffix and 0x19 has
        // selectedIndex in place of baseUrl.
        if ((dirtyFlags & 0x13L) != 0) TextViewBindingAdapter.setText(this.nameInput, baseUrl);
        if ((dirtyFlags & 0x15L) != 0) TextViewBindingAdapter.setText(this.noteInput, urlSuffix);
        if ((dirtyFlags & 0x19L) != 0) AdapterViewBindingAdapter.setSelectedItemPosition(this.spinner, selectedIndex);
        // listeners are attached on a full rebind only
        if ((dirtyFlags & 0x10L) != 0) {
            // The before, on and after text callbacks stay empty; only the inverse listener is
            // handed over, and it fires on each text change.
            TextViewBindingAdapter.setTextWatcher(this.nameInput, null, null, null, nameInputListener);
            TextViewBindingAdapter.setTextWatcher(this.noteInput, null, null, null, noteInputListener);
            AdapterViewBindingAdapter.setOnItemSelectedListener(this.spinner, null, null, spinnerListener);
        }
    }
}
