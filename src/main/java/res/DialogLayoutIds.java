/*
 * Aliases thirteen layout resource ids. Some fields keep the file's snake_case name, while others
 * turn it into camelCase, as coordinateFormats does for coordinate_formats. dlg_progress and
 * progressDialog are two separate layouts, as are titled_group_content and titled_group_title.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class DialogLayoutIds {
    public static final int activity_import_switch = R.layout.activity_import_switch;
    public static final int coordinateFormats = R.layout.coordinate_formats;
    public static final int dlgLabeledValues = R.layout.dlg_labeled_values;
    public static final int dlg_progress = R.layout.dlg_progress;
    public static final int fileBrowser = R.layout.file_browser;
    public static final int fileBrowserItem = R.layout.file_browser_item;
    public static final int fontSizeActionView = R.layout.font_size_action_view;
    public static final int itemLabeledValue = R.layout.item_labeled_value;
    public static final int listWithEmpty = R.layout.list_with_empty;
    public static final int mapIconItem = R.layout.map_icon_item;
    public static final int progressDialog = R.layout.progress_dialog;
    public static final int titled_group_content = R.layout.titled_group_content;
    public static final int titled_group_title = R.layout.titled_group_title;
}
