package app.details

/**
 * One row of the personal data list; its type picks the layout and the holder (RowType).
 */
abstract class DetailsRow {
	abstract val type: RowType
}
