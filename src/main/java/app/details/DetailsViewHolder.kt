package app.details

/**
 * A holder of the personal data list reports the row type it was made for.
 */
interface DetailsViewHolder {
	val type: RowType
}
