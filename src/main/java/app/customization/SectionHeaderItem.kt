/*
 * Marks a header row in the details layout, tied to either one field or one section with the other
 * left undefined; every header reports the button alignment as its view type.
 */
package app.customization

class SectionHeaderItem : BaseDetailField {
    private var section = DetailsCustomization.DetailsSection.UNDEFINED
    private var field = DetailsCustomization.DetailsField.UNDEFINED

    /**
     * A header built this way leaves both the section and the field undefined.
     */
    constructor()

    constructor(forField: DetailsCustomization.DetailsField) : this() {
        field = forField
        section = DetailsCustomization.DetailsSection.UNDEFINED
    }

    constructor(forSection: DetailsCustomization.DetailsSection) : this() {
        field = DetailsCustomization.DetailsField.UNDEFINED
        section = forSection
    }

    override fun getViewType(): Alignment {
        return Alignment.BUTTON
    }

    fun getField(): DetailsCustomization.DetailsField {
        return field
    }

    fun getSection(): DetailsCustomization.DetailsSection {
        return section
    }
}
