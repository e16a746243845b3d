/*
 * Gives the app's exit animation resource id a name in the common package.
 */
package common;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class AnimRes {
    public static final int exit_animation = R.anim.exit_animation;
}
