package app.map.labeling;

import geometry.PathLine;
import geometry.PointD;
import geometry.Segment;
import geometry.TileBounds;
import geometry.Viewport;
import graphics.LabelSource;
import graphics.LabelStyle;
import graphics.MarkerContext;
import graphics.TextMeasurer;
import labels.LineLabel;
import labels.PathLabel;

import java.util.List;

/**
 * Places labels along paths.
 */
abstract class LabelPlacer {

    /**
     * Place labels along the given path.
     *
     * @param markerFormat style of the label.
     * @param labelSrc source of the label.
     * @param layerID id of the layer this is related to.
     * @param zoom if not 0, the path is passed through {@link PathScaler} with this value first.
     * @param ref reference passed on to each label.
     * @param repeat repeat the label placement.
     * @param repeatDistance distance between repeated labels.
     * @param minSegLength initial offset and minimum remaining segment length for a label.
     * @param autoRotate align each label to the direction of its segment.
     * @param pointsPerPathList the list of points of the path; only the first path is used.
     * @param out the output list.
     */
    static void placeOnPath(LabelStyle markerFormat, LabelSource labelSrc, int layerID, float zoom, Viewport ref, boolean repeat, float repeatDistance, float minSegLength, boolean autoRotate, PointD[][] pointsPerPathList, List out) {
        // The truncated minimum length doubles as the distance from the path start to the first
        // label.
        int startOffset = (int) minSegLength;

        // Only the first path is read; an empty outer array fails here, since nothing checks it.
        PointD[] pp = pointsPerPathList[0];
        pp = (zoom == 0f) ? pp : PathScaler.scale(pp, zoom);

        // Needs at least one point; with exactly one the loop never runs and nothing is added.
        PointD p1 = pp[0];
        double px1 = p1.x;
        double py1 = p1.y;

        int nextLabelPlacementDist = startOffset;

        for (int p = 1; p < pp.length; p++) {
            PointD p2 = pp[p];
            double px2 = p2.x;
            double py2 = p2.y;

            double pdx = px2 - px1;
            double pdy = py2 - py1;

            float segLength = (float) Math.sqrt(pdx * pdx + pdy * pdy);

            // A label is placed only if more than minSegLength of the segment remains past the
            // placement point, e.g. a segment of 100 with offset 20 and minimum 30 gives a label
            // at 20.
            while (segLength - nextLabelPlacementDist > minSegLength) {
                float cds = nextLabelPlacementDist;
                // Fraction of the remaining segment, so the point moves from the current start,
                // not the segment's first point.
                double dr = cds / segLength;
                px1 = px1 + pdx * dr;
                py1 = py1 + pdy * dr;

                float rotation = 0f;
                if (autoRotate) {
                    // Angle in radians from the label point toward the segment end, measured with
                    // atan2 in screen axes.
                    rotation = (float) Math.atan2(py2 - py1, px2 - px1);
                }
                PathLabel marker = new PathLabel(new PointD(px1, py1), labelSrc, layerID, ref, markerFormat, rotation);
                out.add(marker);

                /* If not repeating, quit here. */
                if (!repeat) {
                    // Without repeat, at most one label is ever produced for the whole path.
                    return;
                }

                /* Reduce the remaining segment length by the distance consumed for this marker. */
                segLength -= cds;

                // Direction deltas now span only the unused rest of the segment, matching the
                // shortened segLength.
                pdx = px2 - px1;
                pdy = py2 - py1;

                // After the first label, spacing switches from the start offset to the truncated
                // repeat distance.
                nextLabelPlacementDist = (int) repeatDistance;
            }

            /* Carry the remaining distance over to the next segment; if it drops below the minimum,
             * start again with the initial offset.
             */
            int ddiff = (int) (nextLabelPlacementDist - segLength);

            // Since the while loop left segLength - next <= minSegLength, ddiff is at least
            // -minSegLength; values under the minimum restart at the start offset.
            nextLabelPlacementDist = ddiff < minSegLength ? startOffset : ddiff;

            // The next segment starts from its own first point, dropping any partial advance along
            // this one.
            px1 = px2;
            py1 = py2;
        }
    }

    /**
     * Create new line labels along the first path of the given points.
     *
     * @param mapView passed on to each label.
     * @param bb not used for the placement.
     * @param boxBb not used for the placement.
     * @param labelText the text to be used for the label.
     * @param labelSrc the source of the label.
     * @param layerZoom passed on to each label.
     * @param zoom if not 0, the path is passed through {@link PathScaler} with this value first.
     * @param textMeasurer the text measurer used when no preferred one is given.
     * @param preferredTextMeasurer optional preferred text measurer.
     * @param repeat not used for the placement.
     * @param repeatDistance gap between consecutive labels.
     * @param lineOffset an offset to start with.
     * @param autoRotate not used for the placement.
     * @param pointsPerPathList the path data as per path list of point arrays.
     * @param out collected map labels.
     */
    static void placeOnLines(MarkerContext mapView, TileBounds bb, TileBounds boxBb, String labelText, LabelSource labelSrc, int layerZoom, float zoom, TextMeasurer textMeasurer, TextMeasurer preferredTextMeasurer, boolean repeat, float repeatDistance, float lineOffset, boolean autoRotate, PointD[][] pointsPerPathList, List out) {
        /* Nothing to do without a path. */
        if (pointsPerPathList.length == 0) return;

        PointD[] pp = pointsPerPathList[0];
        // Scaling happens before the point count check, so the check applies to the scaled path.
        pp = (zoom == 0f) ? pp : PathScaler.scale(pp, zoom);

        /* If there are less than two points, there's nothing to do. */
        if (pp.length < 2) return;

        /* Build a path line from the consecutive points. */
        PathLine pathLine = new PathLine();
        // One segment per consecutive point pair: n points give n-1 segments.
        for (int i = 1, len = pp.length; i < len; i++) {
            Segment segment = new Segment(pp[i - 1], pp[i]);
            pathLine.segments.add(segment);
        }

        // The preferred measurer wins when present; width and height must come from the same
        // measurer.
        int textWidth = preferredTextMeasurer == null ? textMeasurer.getWidth(labelText) : preferredTextMeasurer.getWidth(labelText);
        int textHeight = preferredTextMeasurer == null ? textMeasurer.getHeight(labelText) : preferredTextMeasurer.getHeight(labelText);

        /* Set the current distance to the initial offset */
        float currentDistance = lineOffset;

        double pathLength = pathLine.getLength();

        // Strict less-than: a label exactly reaching the path end is not placed; with zero width
        // and zero gap this loop would not end.
        while ((currentDistance + textWidth) < pathLength) {
            double from = currentDistance;
            double to = currentDistance + textWidth;
            // Sub-path covers exactly the text width starting at the current distance.
            PathLine line = pathLine.subPath(from, to);

            /* Iterate over the segments of the section of the path line. We don't want to have any label on
            *  sections with sharp bends.
            */
            boolean hasSharpBends = false;
            for (int i = 1; i < line.segments.size(); i++) {
                Segment s0 = line.segments.get(i - 1);
                Segment s1 = line.segments.get(i);
                // Any single turn over 45 degrees between neighbouring segments rejects the whole
                // window.
                if (Math.abs(s0.angleTo(s1)) > 45.0) {
                    hasSharpBends = true;
                    break;
                }
            }

            /* Place the label, if there is no sharp bend inside
            */
            if (!hasSharpBends) {
                // Both measurers are passed on, so the label can choose the same way as above.
                out.add(new LineLabel(mapView, line, labelSrc, layerZoom, labelText, textMeasurer, preferredTextMeasurer, textHeight));
            }

            // The window advances even when a label was skipped, so spacing stays regular along
            // the path.
            currentDistance += textWidth + repeatDistance;
        }
    }
}
