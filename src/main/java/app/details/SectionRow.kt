/*
 * A list row that carries one field group and shows it as a section title.
 */
package app.details

import app.details.ChangedFieldsCodec.FieldGroup

class SectionRow(val section: FieldGroup) : DetailsRow() {
	override val type: RowType
		get() = RowType.SECTION_TITLE
}
