/*
 * Aliases six style resource ids, STYLE among them, under their R.style names. A style renamed in
 * XML must be renamed here, or the build fails.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class DialogTheme {
    public static final int STYLE = R.style.STYLE;
    public static final int dialogStyle = R.style.dialogStyle;
    public static final int inlineLabelText = R.style.inlineLabelText;
    public static final int inlineValueText = R.style.inlineValueText;
    public static final int labelText = R.style.labelText;
    public static final int valueText = R.style.valueText;
}
