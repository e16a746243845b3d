/*
 * A property descriptor built from serialized metadata that keeps its proto, name resolver, type
 * table, version-requirement table and container source, and passes all of them into each
 * substituted copy.
 */
package app.metadata

class DeserializedPropertyDescriptor(
    containingDeclaration: DeclarationDescriptor,
    original: PropertyDescriptor?, annotations: Annotations, name: Name, kind: CallableMemberDescriptor.Kind,
    override val proto: ProtoBuf.Property,
    override val nameResolver: NameResolver,
    override val typeTable: TypeTable,
    val versionRequirementTable: VersionRequirementTable,
    override val containerSource: DeserializedContainerSource?,
    source: SourceElement? = null
) : PropertyDescriptorImpl(containingDeclaration, original, annotations, name, kind, source ?: SourceElement.NO_SOURCE), DeserializedMemberInfo {

    override fun createSubstitutedCopy(
        newOwner: DeclarationDescriptor, original: CallableDescriptor?, kind: CallableMemberDescriptor.Kind, newName: Name?,
        annotations: Annotations, source: SourceElement
    ): CallableDescriptorImpl {
        // The copy reuses this property's proto and tables; a null newName keeps the current name,
        // and original is cast to PropertyDescriptor.
        val newProperty = DeserializedPropertyDescriptor(
            newOwner, original as PropertyDescriptor?,
            annotations, newName ?: name, kind, proto, nameResolver, typeTable, versionRequirementTable, containerSource, source
        )
        // Type parameters are set on the copy after construction, from this instance's list.
        val newTypeParameters = typeParameters
        newProperty.setTypeParameters(newTypeParameters)
        return newProperty
    }
}
