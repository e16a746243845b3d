package inlineclass

import names.Name
import types.TypeMarker

/**
 * Represents the only actual parameter of an inline class
 *
 * [underlyingPropertyName] is the name of the only parameter of the inline class
 * [underlyingType] is the type of the only parameter of the inline class
 */
class InlineClassRepresentation<out Type : TypeMarker>(val underlyingPropertyName: Name, val underlyingType: Type) :
    ClassRepresentation<Type>() {
    /**
     * Only the single underlying property can match, so every other name is reported as absent.
     */
    override fun contains(name: Name): Boolean = underlyingPropertyName == name

    /**
     * Always exactly one pair, since an inline class wraps one value.
     */
    override fun toPairs(): List<Pair<Name, Type>> {
        return listOf(underlyingPropertyName to underlyingType)
    }

    override fun toString(): String =
        "InlineClassRepresentation(underlyingPropertyName=$underlyingPropertyName, underlyingType=$underlyingType)"
}
