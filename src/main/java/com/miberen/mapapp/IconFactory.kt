/*
 * Turns integer marker codes into reusable MarkerIcon objects and draws them on an Android Canvas.
 * Each icon is built on first request and cached per code for the life of the factory. drawById
 * and drawByType look the icon up or build it through getOrCreateIcon, then hand off to
 * MarkerIcon.draw. That method moves the canvas to the target point, scales it, optionally paints
 * a two-circle ring or a rounded background, and then draws the drawable shifted by its anchor.
 * The companion groups WaypointType values into ordered arrays for each MarkerCategory.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import geo2.FloatPoint
import mapresources.Colors
import mapresources.Drawables
import res.ColorRes
import res.DimenRes
import java.util.HashMap

/**
 * The Context is kept only to resolve drawables, colors and dimensions when an icon is first
 * built; later draws reuse the cached MarkerIcon and never touch resources again.
 */
class IconFactory(private val context: Context) {

    /**
     * The private code passed to each constant is never read by fromCode, which matches literal
     * values instead, so a new category needs both its constructor value and a fromCode branch.
     */
    enum class MarkerCategory(private val code: Int) {
        Waypoint(0),
        Track(1);

        companion object {

            /**
             * Returns null for any other integer, e.g. fromCode(2) is null, rather than throwing.
             */
            fun fromCode(code: Int): MarkerCategory? {
                return when (code) {
                    0 -> Waypoint
                    1 -> Track
                    else -> null
                }
            }

        }
    }

    /**
     * These codes are the keys of iconCache and the only values getOrCreateIcon accepts. They are
     * not contiguous: 10–19 and 50–99 are unassigned, and track markers start at 100.
     */
    enum class WaypointType(val code: Int) {
        WAYPOINT_BLUE(0),
        WAYPOINT_GREEN(1),
        WAYPOINT_RED(2),
        WAYPOINT_ORANGE(3),
        WAYPOINT_YELLOW(4),
        SMALL_CIRCLE_BLUE(5),
        SMALL_CIRCLE_GREEN(6),
        SMALL_CIRCLE_RED(7),
        SMALL_CIRCLE_ORANGE(8),
        SMALL_CIRCLE_YELLOW(9),
        /**
         * Codes 20 to 49 are all built with hasFill, so each draws a rounded background behind the
         * pictogram and is centred on its point.
         */
        WAYPOINT_CAMPGROUND(20),
        WAYPOINT_ATTRACTION(21),
        WAYPOINT_FOOD(22),
        WAYPOINT_SLEEP(23),
        WAYPOINT_MOBILE_HOME(24),
        WAYPOINT_HIKING_HUT(25),
        WAYPOINT_SLEEPING_HUT(26),
        WAYPOINT_EXTINGUISHER(27),
        WAYPOINT_FISHING(28),
        WAYPOINT_SWIMMING(29),
        WAYPOINT_HOME(30),
        WAYPOINT_BEACH(31),
        WAYPOINT_DRINK(32),
        WAYPOINT_CAR(33),
        WAYPOINT_EV_STATION(34),
        WaypointWoodAxe(35),
        WaypointTechService(36),
        WaypointCaravan(37),
        WaypointSnowMobile(38),
        WaypointHiking(39),
        WaypointAnimalDog(40),
        WaypointAnimalFox(41),
        WaypointAnimalRabbit(42),
        WaypointAnimalDeer(43),
        WaypointAnimalBirdOfPrey(44),
        WaypointAnimalPig(45),
        WaypointAnimalBear(46),
        WaypointQuestionMark(47),
        WaypointExclamationMark(48),
        WaypointCheckedMark(49),
        /**
         * Codes 100 and above are the four track markers grouped under MarkerCategory.Track by
         * typesFor.
         */
        TrackStart(100),
        TrackEnd(101),
        TrackSegmentStart(102),
        TrackSegmentEnd(103)
    }

    /**
     * One MarkerIcon per code, kept until the factory is discarded; nothing in this class removes
     * entries.
     */
    private val iconCache = HashMap<Int, MarkerIcon>()

    /**
     * Returns the icon it drew so the caller can read its size or ringRadius. An unsupported code
     * throws from getOrCreateIcon before anything is drawn.
     */
    fun drawById(canvas: Canvas, code: Int, x: Float, y: Float, scale: Float, selected: Boolean): MarkerIcon? {
        val mi = getOrCreateIcon(code)
        mi?.draw(canvas, x, y, scale, selected)
        return mi
    }

    /**
     * With the defaults, an icon is drawn at its natural size and in the unselected style.
     */
    fun drawByType(
        canvas: Canvas,
        type: WaypointType,
        x: Float,
        y: Float,
        scale: Float = 1f,
        selected: Boolean = false
    ): MarkerIcon? {
        return drawById(canvas, type.code, x, y, scale, selected)
    }

    /**
     * Shares the same cache as drawById, so getIcon and drawing by code return the same instance
     * for a type.
     */
    fun getIcon(type: WaypointType) = getOrCreateIcon(type.code)

    /**
     * Checks containsKey before get, so a cached entry is returned without rebuilding. On a miss
     * the when builds the icon, stores it and returns it. An unknown code throws
     * IllegalArgumentException and is not cached, so every later call with that code throws again.
     */
    fun getOrCreateIcon(code: Int): MarkerIcon? {
        if (iconCache.containsKey(code))
            return iconCache[code]

        val icon = when (code) {
            // These five are the only codes built with hasRing. anchorYFactor 1 puts the
            // drawable's bottom-centre on the point, while the ring circles stay centred on the
            // point itself.
            WaypointType.WAYPOINT_BLUE.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_blue,
                anchorYFactor = 1f,
                hasRing = true
            )

            WaypointType.WAYPOINT_GREEN.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_green,
                anchorYFactor = 1f,
                hasRing = true
            )

            WaypointType.WAYPOINT_RED.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_red,
                anchorYFactor = 1f,
                hasRing = true
            )

            WaypointType.WAYPOINT_ORANGE.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_orange,
                anchorYFactor = 1f,
                hasRing = true
            )

            WaypointType.WAYPOINT_YELLOW.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_yellow,
                anchorYFactor = 1f,
                hasRing = true
            )

            // Small circles keep the default 0.5/0.5 anchors and have neither ring nor fill, so
            // draw only centres the drawable on the point.
            WaypointType.SMALL_CIRCLE_BLUE.code -> MarkerIcon(
                context,
                code,
                Drawables.small_circle_blue
            )

            WaypointType.SMALL_CIRCLE_GREEN.code -> MarkerIcon(
                context,
                code,
                Drawables.small_circle_green
            )

            WaypointType.SMALL_CIRCLE_ORANGE.code -> MarkerIcon(
                context,
                code,
                Drawables.small_circle_orange
            )

            WaypointType.SMALL_CIRCLE_RED.code -> MarkerIcon(
                context,
                code,
                Drawables.small_circle_red
            )

            WaypointType.SMALL_CIRCLE_YELLOW.code -> MarkerIcon(
                context,
                code,
                Drawables.small_circle_yellow
            )

            // With hasFill, init builds a fill paint, and draw paints a rounded rectangle the size
            // of the drawable before drawing the pictogram over it.
            WaypointType.WAYPOINT_ATTRACTION.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_attraction,
                hasFill = true
            )

            WaypointType.WAYPOINT_CAMPGROUND.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_campground,
                hasFill = true
            )

            WaypointType.WAYPOINT_FOOD.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_food,
                hasFill = true
            )

            WaypointType.WAYPOINT_MOBILE_HOME.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_mobile_home,
                hasFill = true
            )

            WaypointType.WAYPOINT_SLEEP.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_sleep,
                hasFill = true
            )

            WaypointType.WAYPOINT_HIKING_HUT.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_hiking_hut,
                hasFill = true
            )

            WaypointType.WAYPOINT_SLEEPING_HUT.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_sleeping_hut,
                hasFill = true
            )

            WaypointType.WAYPOINT_EXTINGUISHER.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_extinguisher,
                hasFill = true
            )

            WaypointType.WAYPOINT_FISHING.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_fishing,
                hasFill = true
            )

            WaypointType.WAYPOINT_SWIMMING.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_swimming,
                hasFill = true
            )

            WaypointType.WAYPOINT_BEACH.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_beach,
                hasFill = true
            )

            WaypointType.WAYPOINT_DRINK.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_drink,
                hasFill = true
            )

            WaypointType.WAYPOINT_HOME.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_home,
                hasFill = true
            )

            WaypointType.WAYPOINT_CAR.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_car,
                hasFill = true
            )

            WaypointType.WAYPOINT_EV_STATION.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_ev_station,
                hasFill = true
            )

            WaypointType.WaypointWoodAxe.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_wood_axe,
                hasFill = true
            )

            WaypointType.WaypointTechService.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_tech_service,
                hasFill = true
            )

            WaypointType.WaypointCaravan.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_caravan,
                hasFill = true
            )

            WaypointType.WaypointSnowMobile.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_snow_mobile,
                hasFill = true
            )

            WaypointType.WaypointHiking.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_hiking,
                hasFill = true
            )

            WaypointType.WaypointAnimalDog.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_animal_dog,
                hasFill = true
            )

            WaypointType.WaypointAnimalFox.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_animal_fox,
                hasFill = true
            )

            WaypointType.WaypointAnimalRabbit.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_animal_rabbit,
                hasFill = true
            )

            WaypointType.WaypointAnimalDeer.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_animal_deer,
                hasFill = true
            )

            WaypointType.WaypointAnimalBirdOfPrey.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_animal_bird_of_prey,
                hasFill = true
            )

            WaypointType.WaypointAnimalPig.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_animal_pig,
                hasFill = true
            )

            WaypointType.WaypointAnimalBear.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_animal_bear,
                hasFill = true
            )

            WaypointType.WaypointQuestionMark.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_question_mark,
                hasFill = true
            )

            WaypointType.WaypointExclamationMark.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_exclamation_mark,
                hasFill = true
            )

            WaypointType.WaypointCheckedMark.code -> MarkerIcon(
                context,
                code,
                Drawables.waypoint_checked_mark,
                hasFill = true
            )

            // Track start and end markers sit bottom-centre on the point, like the ring waypoints,
            // but without a ring.
            WaypointType.TrackStart.code -> MarkerIcon(
                context,
                code,
                Drawables.track_start,
                anchorYFactor = 1f
            )

            WaypointType.TrackEnd.code -> MarkerIcon(
                context,
                code,
                Drawables.track_end,
                anchorYFactor = 1f
            )

            // Segment markers use the default centred anchors.
            WaypointType.TrackSegmentStart.code -> MarkerIcon(
                context,
                code,
                Drawables.track_segment_start
            )

            WaypointType.TrackSegmentEnd.code -> MarkerIcon(
                context,
                code,
                Drawables.track_segment_end
            )

            else -> throw IllegalArgumentException("unsupported type!")
        }

        // Only reached for a supported code, because the else branch throws before this store.
        iconCache[code] = icon

        return icon
    }

    /**
     * All resource lookups happen once, in the property initialisers and init. A resource id with
     * no drawable makes the !! on getDrawable throw while the icon is being built.
     */
    class MarkerIcon(
        ctx: Context,
        val type: Int,
        val resId: Int,
        val anchorXFactor: Float = .5f,
        val anchorYFactor: Float = .5f,
        private val hasRing: Boolean = false,
        private val hasFill: Boolean = false
    ) {

        /**
         * This one Drawable instance is used for every draw of this icon; its bounds are set once
         * in init.
         */
        private val drawable = ContextCompat.getDrawable(ctx, resId)!!
        /**
         * width and height come from the drawable's intrinsic size, which Android reports as -1
         * for drawables that have none.
         */
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        private val outerColor = ContextCompat.getColor(ctx, ColorRes.marker_ring_outer)
        private val innerColor = ContextCompat.getColor(ctx, ColorRes.marker_ring_inner)
        /**
         * When selected, the outer ring is drawn white instead of outerColor, and the icon grows
         * by selectedScale on top of the caller's scale.
         */
        private val selectedColor = Color.WHITE
        private val selectedScale = 1.5f
        private val cornerRadius = ctx.resources.getDimension(DimenRes.marker_corner_radius)

        // anchor point of the icon, relative to its intrinsic size
        private val offsetX = width * anchorXFactor
        /**
         * For example, a 48×48 drawable with anchorYFactor 1 gives offsetX 24 and offsetY 48. The
         * canvas is then shifted by (-24, -48), so the drawable's bottom-centre lands on the
         * point.
         */
        private val offsetY = height * anchorYFactor
        /**
         * Stays null when neither hasRing nor hasFill is set. If both are set, the ring branch in
         * init wins, so only one paint is ever built.
         */
        private var paint: Paint? = null
        /**
         * Stays 0 unless hasRing; readable outside the class but set only in init.
         */
        var ringRadius: Float = 0f
            private set

        init {
            // The bounds are anchored at the origin because draw positions the drawable with
            // canvas translations, not by moving the bounds.
            drawable.setBounds(0, 0, width, height)
            if (hasRing) {
                paint = Paint().apply {
                    isAntiAlias = true
                }
                // Ring paint gets no style or colour here; draw assigns the colour on every call
                // before each circle.
                ringRadius = ctx.resources.getDimension(DimenRes.marker_ring_radius)
            } else if (hasFill) {
                paint = Paint().apply {
                    isAntiAlias = true
                    // FILL_AND_STROKE with the fill colour, used only for the rounded background
                    // rectangle.
                    style = Paint.Style.FILL_AND_STROKE
                    color = ContextCompat.getColor(ctx, Colors.marker_fill_background)
                }
            }
        }

        /**
         * The steps run in this order: save, translate to (x, y), scale, ring around the point,
         * shift by the anchor offset, background, drawable, restore. Because the scale comes
         * before the ring and the offset, both the ring radius and the anchor offset grow with the
         * scale.
         */
        fun draw(canvas: Canvas, x: Float, y: Float, scale: Float = 1f, selected: Boolean = false) {
            canvas.save()
            canvas.translate(x, y)

            // A scale of 1 is skipped as a no-op.
            if (scale != 1f)
                canvas.scale(scale, scale)
            if (selected)
                // This stacks on the caller's scale. For example, scale 2 with selected gives 2 ×
                // 1.5 = 3.
                canvas.scale(selectedScale, selectedScale)

            // The shared paint's colour is changed on every call: the outer circle has radius
            // ringRadius and the inner one half of it, drawn over the outer. Because that colour
            // is changed during each draw, concurrent draws of one icon would interfere.
            if (hasRing) {
                paint?.let { p ->
                    p.color = if (selected) selectedColor else outerColor
                    canvas.drawCircle(0f, 0f, ringRadius, p)

                    p.color = innerColor
                    canvas.drawCircle(0f, 0f, ringRadius * .5f, p)
                }
            }
            // This comes after the ring so that the ring stays centred on (x, y) while the
            // drawable and background are shifted to their anchor.
            canvas.translate(-offsetX, -offsetY)

            if (hasFill) {
                // paint is non-null here, because init always builds one when hasFill is true. The
                // rectangle covers exactly the drawable's bounds, so it is drawn first and sits
                // behind the drawable.
                canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius, cornerRadius, paint!!)
            }
            drawable.draw(canvas)

            // Undoes the translations and scales, so the next icon drawn on the same canvas starts
            // from the caller's state.
            canvas.restore()
        }

        /**
         * Uses the point's x and y as the target position, the same as draw.
         */
        fun drawAt(canvas: Canvas, pf: FloatPoint, scale: Float = 1f, selected: Boolean = false) =
            draw(canvas, pf.x, pf.y, scale, selected)
    }

    companion object {

        /**
         * Holds each code below 100 exactly once, which is all 40 waypoint types, but not in code
         * order: for example WaypointTechService comes before WaypointWoodAxe. typesFor hands back
         * this order as it stands.
         */
        private val waypointTypes: Array<WaypointType> = arrayOf(
            WaypointType.WAYPOINT_BLUE,
            WaypointType.WAYPOINT_GREEN,
            WaypointType.WAYPOINT_RED,
            WaypointType.WAYPOINT_ORANGE,
            WaypointType.WAYPOINT_YELLOW,
            WaypointType.SMALL_CIRCLE_BLUE,
            WaypointType.SMALL_CIRCLE_GREEN,
            WaypointType.SMALL_CIRCLE_RED,
            WaypointType.SMALL_CIRCLE_ORANGE,
            WaypointType.SMALL_CIRCLE_YELLOW,
            WaypointType.WAYPOINT_ATTRACTION,
            WaypointType.WAYPOINT_CAMPGROUND,
            WaypointType.WAYPOINT_FOOD,
            WaypointType.WAYPOINT_MOBILE_HOME,
            WaypointType.WAYPOINT_SLEEP,
            WaypointType.WAYPOINT_HIKING_HUT,
            WaypointType.WAYPOINT_SLEEPING_HUT,
            WaypointType.WAYPOINT_EXTINGUISHER,
            WaypointType.WAYPOINT_FISHING,
            WaypointType.WAYPOINT_SWIMMING,
            WaypointType.WaypointTechService,
            WaypointType.WaypointWoodAxe,
            WaypointType.WaypointSnowMobile,
            WaypointType.WaypointHiking,
            WaypointType.WaypointCaravan,
            WaypointType.WAYPOINT_BEACH,
            WaypointType.WAYPOINT_DRINK,
            WaypointType.WAYPOINT_HOME,
            WaypointType.WAYPOINT_CAR,
            WaypointType.WAYPOINT_EV_STATION,
            WaypointType.WaypointAnimalDog,
            WaypointType.WaypointAnimalFox,
            WaypointType.WaypointAnimalRabbit,
            WaypointType.WaypointAnimalDeer,
            WaypointType.WaypointAnimalBirdOfPrey,
            WaypointType.WaypointAnimalPig,
            WaypointType.WaypointAnimalBear,
            WaypointType.WaypointQuestionMark,
            WaypointType.WaypointExclamationMark,
            WaypointType.WaypointCheckedMark
        )

        /**
         * Holds all four track codes (100 to 103) in code order.
         */
        private val trackTypes: Array<WaypointType> = arrayOf(
            WaypointType.TrackStart,
            WaypointType.TrackEnd,
            WaypointType.TrackSegmentStart,
            WaypointType.TrackSegmentEnd
        )

        /**
         * Returns the companion's own array rather than a copy, so writing into the result changes
         * what later calls return. The when has no else because both MarkerCategory constants are
         * covered.
         */
        fun typesFor(cat: MarkerCategory): Array<WaypointType> {
            return when (cat) {
                MarkerCategory.Waypoint -> waypointTypes
                MarkerCategory.Track -> trackTypes
            }
        }
    }

}
