/*
 * Aliases four animation resource ids; hideAnim and showAnim map to the snake_case files hide_anim
 * and show_anim.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class AnimationResources {
    public static final int activity_enter = R.anim.activity_enter;
    public static final int activity_exit = R.anim.activity_exit;
    public static final int hideAnim = R.anim.hide_anim;
    public static final int showAnim = R.anim.show_anim;
}
