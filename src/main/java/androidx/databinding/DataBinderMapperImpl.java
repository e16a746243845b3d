/*
 * Turns an inflated root view into its generated binding by checking both the requested layout id
 * and the tag on the layout's root. Two layouts are known. The same tag strings also serve the
 * reverse lookup from tag to layout id.
 */
package androidx.databinding;

import android.view.View;

import app.ui.databinding.EditorFormWithRowBinding;
import app.ui.databinding.SeekbarEditorBindingImpl;

import com.miberen.mapapp.BindingVariables;
import com.miberen.mapapp.LayoutIds;

/**
 * The app's binder mapper, as the data-binding compiler writes it: it makes the binding of each data-binding layout
 * from the layout's root tag.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * These are the root tags the layouts carry. Each must match its layout id exactly, or the
     * binding for that layout is refused.
     */
    private static final String TAG_EDITOR_FORM = "layout/editor_form_0";
    private static final String TAG_SEEKBAR_EDITOR = "layout/seekbar_editor_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // Id and tag must agree. A view whose tag names one layout but comes with the other
        // layout's id falls through to the error below.
        if (layoutId == LayoutIds.editor_form && TAG_EDITOR_FORM.equals(tag)) {
            return new EditorFormWithRowBinding(component, view);
        }
        if (layoutId == LayoutIds.seekbar_editor && TAG_SEEKBAR_EDITOR.equals(tag)) {
            return new SeekbarEditorBindingImpl(component, view);
        }
        if (layoutId == LayoutIds.editor_form || layoutId == LayoutIds.seekbar_editor) {
            throw new IllegalArgumentException("The tag for this layout is invalid. Received: " + tag);
        }
        // Null means this mapper has no binding for layoutId.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no layout of the app has a merge root
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (TAG_EDITOR_FORM.equals(tag)) return LayoutIds.editor_form;
        if (TAG_SEEKBAR_EDITOR.equals(tag)) return LayoutIds.seekbar_editor;
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Reads every public field of BindingVariables as a static int and returns the name of the
        // first one whose value equals localId.
        for (java.lang.reflect.Field f : BindingVariables.class.getFields()) {
            try {
                if (f.getInt(null) == localId) return f.getName();
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
