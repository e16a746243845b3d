/*
 * Binds the editor form views to an EditorViewModel in both directions and also sets
 * visibleCheck's label from getTermsText. View-model property changes set bits in mDirtyFlags.
 * executeBindings takes and clears those bits under a lock, calls only the getters they select and
 * writes the results into the views. User input goes back to the view model through six
 * InverseBindingListener fields, one per editable view. The added termsText bit shifts the
 * visibility bit to 0x100 and the full-refresh bit to 0x200, and bits 0x1 and 0x200 appear in
 * every mask, so either refreshes all views.
 */
package app.ui.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.AdapterViewBindingAdapter;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.miberen.mapapp.BindingVariables;
import com.miberen.mapapp.ViewIds;

import app.mapcache.ui.EditorViewModel;

public class EditorFormWithRowBinding extends EditorFormBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // No included layouts, so mapBindings receives no include table.
        sIncludes = null;
        // views without bound values, mapped to their binding indexes
        sViewsWithIds = new SparseIntArray();
        // IDs only, no bound values: mapBindings files them at slots 7 and 8, passed upward as
        // hintView and captionView.
        sViewsWithIds.put(ViewIds.hint_view, 7);
        sViewsWithIds.put(ViewIds.caption_view, 8);
    }
    /**
     * Root view from slot 0; only its tag is cleared.
     */
    @NonNull
    private final LinearLayout rootLayout;
    /**
     * Fires when the user toggles enabledCheck and copies the checked state into setCachable,
     * doing nothing while the view model is null.
     */
    @NonNull
    private InverseBindingListener enabledListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.enabled
            boolean callbackArg = enabledCheck.isChecked();
            // viewModel
            EditorViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                viewModel.setCachable(callbackArg);
            }
        }
    };
    /**
     * Copies pinnedCheck's checked state into setOverlay, doing nothing while the view model is
     * null.
     */
    @NonNull
    private InverseBindingListener pinnedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.pinned
            boolean callbackArg = pinnedCheck.isChecked();
            // viewModel
            EditorViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                viewModel.setOverlay(callbackArg);
            }
        }
    };
    /**
     * Copies visibleCheck's checked state into setTermsAccepted; its label is bound separately
     * from getTermsText.
     */
    @NonNull
    private InverseBindingListener visibleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.visible
            boolean callbackArg = visibleCheck.isChecked();
            // viewModel
            EditorViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                viewModel.setTermsAccepted(callbackArg);
            }
        }
    };
    /**
     * Copies titleInput's text, read as a String, into setLayerName when a view model exists.
     */
    @NonNull
    private InverseBindingListener titleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.title
            String callbackArg = TextViewBindingAdapter.getTextString(titleInput);
            // viewModel
            EditorViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                viewModel.setLayerName(callbackArg);
            }
        }
    };
    /**
     * Copies subtitleInput's text into setLocalCacheName when a view model exists.
     */
    @NonNull
    private InverseBindingListener subtitleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.subtitle
            String callbackArg = TextViewBindingAdapter.getTextString(subtitleInput);
            // viewModel
            EditorViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                viewModel.setLocalCacheName(callbackArg);
            }
        }
    };
    /**
     * Copies the spinner's selected index into setExtIndex when a view model exists.
     */
    @NonNull
    private InverseBindingListener modeListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.layoutMode
            int callbackArg = modeSpinner.getSelectedItemPosition();
            // viewModel
            EditorViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                viewModel.setExtIndex(callbackArg);
            }
        }
    };
    /**
     * Pending update bits: 0x1 replaced or wholly changed view model, 0x2 to 0x100 one property
     * each, 0x200 full refresh. The initial all-ones value is replaced by invalidateAll in the
     * constructor.
     */
    private long mDirtyFlags = -1L;

    public EditorFormWithRowBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Slot 0 holds the root layout, 1 to 6 the bound views, 7 and 8 the views named in
        // sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private EditorFormWithRowBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.CheckBox) bindings[2]
            , (android.widget.CheckBox) bindings[5]
            , (android.widget.CheckBox) bindings[6]
            , (com.google.android.material.textfield.TextInputEditText) bindings[1]
            , (com.google.android.material.textfield.TextInputEditText) bindings[3]
            , (android.widget.Spinner) bindings[4]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[7]
            );
        // Each bound view's tag is cleared after mapBindings has found the view through it.
        this.enabledCheck.setTag(null);
        this.pinnedCheck.setTag(null);
        this.visibleCheck.setTag(null);
        this.titleInput.setTag(null);
        this.subtitleInput.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.modeSpinner.setTag(null);
        // Attaches this binding to the root view so it can be retrieved from it.
        setRootTag(root);
        // Requests the first full pass, which is also the pass that installs the inverse
        // listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment: 0x200 by itself matches every update block, including listener
                // installation.
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while some change still awaits executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any variable id other than viewModel is ignored and reported with false.
        if (BindingVariables.viewModel == variableId) {
            setViewModel((EditorViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable EditorViewModel ViewModel) {
        // Moves observation in slot 0 to the new view model, so its notifications come back
        // through onFieldChange with localFieldId 0.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x1 is part of every mask, so all views are rewritten; if the new value is null they
            // receive false, null text, position 0 and visibility 0.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingVariables.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 exists, as declared by the local field count of 1.
        switch (localFieldId) {
            case 0 :
                return onViewModelFieldChanged((EditorViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Turns a property id into its dirty bit and returns true so a rebind is requested; unknown
     * ids return false. Example: termsText sets 0x80, which matches only mask 0x281, so
     * visibleCheck's label is the only thing rewritten.
     */
    private boolean onViewModelFieldChanged(EditorViewModel ViewModel, int fieldId) {
        if (fieldId == BindingVariables._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        if (fieldId == BindingVariables.layerName) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        if (fieldId == BindingVariables.cachable) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        if (fieldId == BindingVariables.localCacheName) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        if (fieldId == BindingVariables.extIndex) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        if (fieldId == BindingVariables.overlay) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        if (fieldId == BindingVariables.termsAccepted) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        // termsText takes 0x80 here, which pushes visibility to 0x100 and the full-refresh bit to
        // 0x200.
        if (fieldId == BindingVariables.termsText) {
            synchronized(this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        if (fieldId == BindingVariables.visibility) {
            synchronized(this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing under the lock means a change made during this pass leaves its bit
        // for the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // viewModel.pinned
        boolean viewModelPinned = false;
        // viewModel.enabled
        boolean viewModelEnabled = false;
        // viewModel.title
        String viewModelTitle = null;
        // viewModel.visibleCheckText
        java.lang.CharSequence viewModelVisibleCheckText = null;
        // viewModel
        EditorViewModel viewModel = mViewModel;
        // viewModel.layoutMode
        int viewModelLayoutMode = 0;
        // viewModel.visible
        boolean viewModelVisible = false;
        // viewModel.visibleCheckVisibility
        int viewModelVisibleCheckVisibility = 0;
        // viewModel.subtitle
        String viewModelSubtitle = null;

        // 0x3ff covers every bit in use; when none is set nothing is read or written.
        if ((dirtyFlags & 0x3ffL) != 0) {


            // A getter is called only when its mask matches and a view model exists; otherwise the
            // default is what the view receives.
            if ((dirtyFlags & 0x221L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.pinned
                        viewModelPinned = viewModel.getOverlay();
                    }
            }

            if ((dirtyFlags & 0x301L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.visibleCheckVisibility
                        viewModelVisibleCheckVisibility = viewModel.getVisibility();
                    }
            }

            if ((dirtyFlags & 0x241L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.visible
                        viewModelVisible = viewModel.getTermsAccepted();
                    }
            }

            if ((dirtyFlags & 0x281L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.visibleCheckText
                        viewModelVisibleCheckText = viewModel.getTermsText();
                    }
            }

            if ((dirtyFlags & 0x203L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.title
                        viewModelTitle = viewModel.getLayerName();
                    }
            }

            if ((dirtyFlags & 0x209L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.subtitle
                        viewModelSubtitle = viewModel.getLocalCacheName();
                    }
            }

            if ((dirtyFlags & 0x211L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.layoutMode
                        viewModelLayoutMode = viewModel.getExtIndex();
                    }
            }

            if ((dirtyFlags & 0x205L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.enabled
                        viewModelEnabled = viewModel.getCachable();
                    }
            }
        }

        // getCachable sets enabledCheck and also decides whether subtitleInput accepts edits.
        if ((dirtyFlags & 0x205L) != 0) {

            CompoundButtonBindingAdapter.setChecked(this.enabledCheck, viewModelEnabled);
            this.subtitleInput.setEnabled(viewModelEnabled);
        }
        // Only a full refresh installs the listeners; they read mViewModel when they fire, so a
        // later setViewModel needs no reinstall.
        if ((dirtyFlags & 0x200L) != 0) {

            CompoundButtonBindingAdapter.setListeners(this.enabledCheck, (android.widget.CompoundButton.OnCheckedChangeListener)null, enabledListener);
            CompoundButtonBindingAdapter.setListeners(this.pinnedCheck, (android.widget.CompoundButton.OnCheckedChangeListener)null, pinnedListener);
            CompoundButtonBindingAdapter.setListeners(this.visibleCheck, (android.widget.CompoundButton.OnCheckedChangeListener)null, visibleListener);
            TextViewBindingAdapter.setTextWatcher(this.titleInput, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, titleListener);
            TextViewBindingAdapter.setTextWatcher(this.subtitleInput, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, subtitleListener);
            AdapterViewBindingAdapter.setOnItemSelectedListener(this.modeSpinner, (AdapterViewBindingAdapter.OnItemSelected)null, (AdapterViewBindingAdapter.OnNothingSelected)null, modeListener);
        }
        if ((dirtyFlags & 0x221L) != 0) {

            CompoundButtonBindingAdapter.setChecked(this.pinnedCheck, viewModelPinned);
        }
        if ((dirtyFlags & 0x241L) != 0) {

            CompoundButtonBindingAdapter.setChecked(this.visibleCheck, viewModelVisible);
        }
        // visibleCheck's text comes from getTermsText and is set to null when no view model
        // exists.
        if ((dirtyFlags & 0x281L) != 0) {

            TextViewBindingAdapter.setText(this.visibleCheck, viewModelVisibleCheckText);
        }
        if ((dirtyFlags & 0x301L) != 0) {

            // With no view model the value is 0, which is View.VISIBLE.
            this.visibleCheck.setVisibility(viewModelVisibleCheckVisibility);
        }
        if ((dirtyFlags & 0x203L) != 0) {

            TextViewBindingAdapter.setText(this.titleInput, viewModelTitle);
        }
        if ((dirtyFlags & 0x209L) != 0) {

            TextViewBindingAdapter.setText(this.subtitleInput, viewModelSubtitle);
        }
        if ((dirtyFlags & 0x211L) != 0) {

                    // The spinner is positioned by getExtIndex, the same value modeListener
                    // stores.
                    AdapterViewBindingAdapter.setSelectedItemPosition(this.modeSpinner, viewModelLayoutMode);
        }
    }
}
