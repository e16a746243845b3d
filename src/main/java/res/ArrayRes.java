/*
 * Aliases five array resource ids. An id does not state its element type, so callers must read
 * each one with the getter that matches its XML array kind.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ArrayRes {
    public static final int archiveFileEndings = R.array.archiveFileEndings;
    public static final int audioFileEndings = R.array.audioFileEndings;
    public static final int defaultPalette = R.array.defaultPalette;
    public static final int imageFileEndings = R.array.imageFileEndings;
    public static final int videoFileEndings = R.array.videoFileEndings;
}
