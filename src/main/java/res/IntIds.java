package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class IntIds {
    /**
     * Aliases integer resource ids under their R names; these are read with Resources.getInteger.
     */
    public static final int archiveFileIcon = R.integer.archiveFileIcon;
    public static final int audioFileIcon = R.integer.audioFileIcon;
    public static final int e = R.integer.e;
    public static final int fileIcon = R.integer.fileIcon;
    public static final int folderIcon = R.integer.folderIcon;
    public static final int gpxFileIcon = R.integer.gpxFileIcon;
    public static final int icNone = R.integer.icNone;
    /**
     * ic_compare and ic_stat_notify, like parentFolderIcon and pickDialogIcon below, hold drawable
     * ids, not integer ids, so they must be loaded as drawables. The remaining fields, including e
     * and t, are integer resources.
     */
    public static final int ic_compare = R.drawable.ic_compare;
    public static final int ic_stat_notify = R.drawable.ic_stat_notify;
    public static final int iconProUnlocked = R.integer.iconProUnlocked;
    public static final int imageFileIcon = R.integer.imageFileIcon;
    public static final int kmlFileIcon = R.integer.kmlFileIcon;
    public static final int parentFolderIcon = R.drawable.parent_folder_icon;
    public static final int pickDialogIcon = R.drawable.pick_dialog_icon;
    public static final int t = R.integer.t;
    public static final int videoFileIcon = R.integer.videoFileIcon;
}
