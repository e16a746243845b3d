/*
 * Describes one coordinate display choice by its type, label, enabled flag and precision, and
 * toString returns the label. Equality and hashing look only at type, enabled and precision.
 */
package app.geo

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

class CoordinateFormat(val type: CoordinateType, val label: String, val enabled: Boolean, val precision: Int = -1) {
    var text: String? = null
    var index: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (other == null) return false

        if (other === this)
            return true

        if (other !is CoordinateFormat)
            return false

        // The label, text and index take no part in equality, so two formats that differ only in
        // label compare equal.
        return EqualsBuilder()
                .append(this.type, other.type)
                .append(this.enabled, other.enabled)
                .append(precision, other.precision)
                .isEquals
    }

    /**
     * Hashes exactly the three fields that equals compares, so equal formats always share a hash
     * code.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder()
                .append(type)
                .append(enabled)
                .append(precision)
                .toHashCode()
    }

    override fun toString(): String {
        return label
    }

    enum class CoordinateType(val code: Int) {
        LatLon(0),
        LatLonDegMin(1),
        LatLonDegMinSec(2),
        UTM(3),
        MGRS(4),
        Proj4(5),
        Generic(7),
        Plugin(8)
    }
}
