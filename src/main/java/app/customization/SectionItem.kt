/*
 * Maps a details section to a row alignment: TOP_VIEW to TOP, FOOTER_VIEW to FOOTER, and every
 * other section to SECTION_TITLE.
 */
package app.customization

class SectionItem(val sectionType: DetailsCustomization.DetailsSection) :
    BaseDetailField() {

    override fun getViewType(): Alignment {

        return when (sectionType) {
            DetailsCustomization.DetailsSection.TOP_VIEW ->  Alignment.TOP
            DetailsCustomization.DetailsSection.FOOTER_VIEW     ->  Alignment.FOOTER
            else                                        ->  Alignment.SECTION_TITLE
        }
    }
}
