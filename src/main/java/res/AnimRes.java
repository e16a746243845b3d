/*
 * Aliases fifteen animation resource ids for the res package, some under camelCase names. Each
 * field is its own R.anim resource: enter and enterAnim, exit and exitAnim, and anim_in and
 * details_in are all distinct files, so changing one animation leaves the others as they are.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class AnimRes {
    public static final int anim_in = R.anim.anim_in;
    public static final int anim_out = R.anim.anim_out;
    public static final int closeEnter = R.anim.close_enter;
    public static final int closeExit = R.anim.close_exit;
    public static final int collapse = R.anim.collapse;
    public static final int details_in = R.anim.details_in;
    public static final int details_out = R.anim.details_out;
    public static final int enter = R.anim.enter;
    public static final int enterAnim = R.anim.enter_anim;
    public static final int exit = R.anim.exit;
    public static final int exitAnim = R.anim.exit_anim;
    public static final int expand = R.anim.expand;
    public static final int grid_item_in = R.anim.grid_item_in;
    public static final int instructions_in = R.anim.instructions_in;
    public static final int instructions_out = R.anim.instructions_out;
}
