/*
 * Aliases drawable resource ids for the mapresources package, using each R name as the field name.
 * The fields fall into three runs by prefix: five small_circle colours, four track drawables and
 * the waypoint icons, with names kept in alphabetical order.
 */
package mapresources;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class Drawables {
    /**
     * The small_circle fields come in blue, green, orange, red and yellow. Each colour is a
     * separate drawable file, so adding a colour needs both a new drawable and a new field here.
     */
    public static final int small_circle_blue = R.drawable.small_circle_blue;
    public static final int small_circle_green = R.drawable.small_circle_green;
    public static final int small_circle_orange = R.drawable.small_circle_orange;
    public static final int small_circle_red = R.drawable.small_circle_red;
    public static final int small_circle_yellow = R.drawable.small_circle_yellow;
    /**
     * The four track fields pair start and end at two levels, track and track_segment, and each
     * has its own drawable id.
     */
    public static final int track_end = R.drawable.track_end;
    public static final int track_segment_end = R.drawable.track_segment_end;
    public static final int track_segment_start = R.drawable.track_segment_start;
    public static final int track_start = R.drawable.track_start;
    /**
     * The waypoint_animal fields group seven animal icons under one prefix. Fields are kept in
     * alphabetical order, so a new icon goes in by its name rather than at the end.
     */
    public static final int waypoint_animal_bear = R.drawable.waypoint_animal_bear;
    public static final int waypoint_animal_bird_of_prey = R.drawable.waypoint_animal_bird_of_prey;
    public static final int waypoint_animal_deer = R.drawable.waypoint_animal_deer;
    public static final int waypoint_animal_dog = R.drawable.waypoint_animal_dog;
    public static final int waypoint_animal_fox = R.drawable.waypoint_animal_fox;
    public static final int waypoint_animal_pig = R.drawable.waypoint_animal_pig;
    public static final int waypoint_animal_rabbit = R.drawable.waypoint_animal_rabbit;
    /**
     * The remaining waypoint fields mix plain colour icons (blue, green, orange, red, yellow) with
     * symbol icons. Both kinds are ordinary drawable ids, and nothing here ties a colour to a
     * symbol.
     */
    public static final int waypoint_attraction = R.drawable.waypoint_attraction;
    public static final int waypoint_beach = R.drawable.waypoint_beach;
    public static final int waypoint_blue = R.drawable.waypoint_blue;
    public static final int waypoint_campground = R.drawable.waypoint_campground;
    public static final int waypoint_car = R.drawable.waypoint_car;
    public static final int waypoint_caravan = R.drawable.waypoint_caravan;
    public static final int waypoint_checked_mark = R.drawable.waypoint_checked_mark;
    public static final int waypoint_drink = R.drawable.waypoint_drink;
    public static final int waypoint_ev_station = R.drawable.waypoint_ev_station;
    public static final int waypoint_exclamation_mark = R.drawable.waypoint_exclamation_mark;
    public static final int waypoint_extinguisher = R.drawable.waypoint_extinguisher;
    public static final int waypoint_fishing = R.drawable.waypoint_fishing;
    public static final int waypoint_food = R.drawable.waypoint_food;
    public static final int waypoint_green = R.drawable.waypoint_green;
    public static final int waypoint_hiking = R.drawable.waypoint_hiking;
    public static final int waypoint_hiking_hut = R.drawable.waypoint_hiking_hut;
    public static final int waypoint_home = R.drawable.waypoint_home;
    public static final int waypoint_mobile_home = R.drawable.waypoint_mobile_home;
    public static final int waypoint_orange = R.drawable.waypoint_orange;
    public static final int waypoint_question_mark = R.drawable.waypoint_question_mark;
    public static final int waypoint_red = R.drawable.waypoint_red;
    public static final int waypoint_sleep = R.drawable.waypoint_sleep;
    public static final int waypoint_sleeping_hut = R.drawable.waypoint_sleeping_hut;
    public static final int waypoint_snow_mobile = R.drawable.waypoint_snow_mobile;
    public static final int waypoint_swimming = R.drawable.waypoint_swimming;
    public static final int waypoint_tech_service = R.drawable.waypoint_tech_service;
    public static final int waypoint_wood_axe = R.drawable.waypoint_wood_axe;
    public static final int waypoint_yellow = R.drawable.waypoint_yellow;
}
