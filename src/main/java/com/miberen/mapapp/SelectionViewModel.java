/*
 * ViewModel holding a selected location, a file, a URI and a boolean, so they survive the owning
 * screen being recreated. Each setter replaces one value on its own, and clear returns all four to
 * their initial null or false state in a single call.
 */
package com.miberen.mapapp;

import android.net.Uri;

import androidx.lifecycle.ViewModel;

import geo2.NamedLocation;

import java.io.File;

/**
 * The selection viewmodel.
 */
public final class SelectionViewModel extends ViewModel {

    /**
     * The selected location.
     */
    private NamedLocation selection = null;

    /** The selected file. */
    private File file = null;

    private Uri uri = null;

    private boolean flag = false;

    public final File getFile() {
        return this.file;
    }

    public final NamedLocation getSelection() {
        return this.selection;
    }

    /**
     * Clear the information of the selection view model.
     */
    public final void clear() {
        // Every field is reset, including those without getters, so nothing from a previous
        // selection remains.
        this.selection = null;
        this.file = null;
        this.uri = null;
        this.flag = false;
    }

    public final void setFlag(boolean isSelected) {
        this.flag = isSelected;
    }

    public final void setSelection(NamedLocation selection) {
        this.selection = selection;
    }

    public final void setUri(Uri uri) {
        this.uri = uri;
    }

    public final void setFile(File file) {
        this.file = file;
    }
}
