/*
 * Describes one personal-data field as a row in the details list, using the rating layout for the
 * rating field and the single-line layout for the rest. formatValue builds the row's text in two
 * steps: it switches first on the value's state, then, for SET values, on the field to pick which
 * typed value to cast to. Values that are unset or null come back as an empty string.
 */
package app.details

import android.content.Context
import app.core.DateFormatter
import app.details.ChangedFieldsCodec.BooleanPersonalDataValue
import app.details.ChangedFieldsCodec.DoublePersonalDataValue
import app.details.ChangedFieldsCodec.GroupPersonalDataValue
import app.details.ChangedFieldsCodec.IntPersonalDataValue
import app.details.ChangedFieldsCodec.LongPersonalDataValue
import app.details.ChangedFieldsCodec.PersonalDataField
import app.details.ChangedFieldsCodec.PersonalDataValue
import app.details.ChangedFieldsCodec.StringListPersonalDataValue
import app.details.ChangedFieldsCodec.StringPersonalDataValue
import app.details.ChangedFieldsCodec.ValueState
import app.groups.GroupConfigManager
import dk.alvelor.mymovies3forandroidfree.R
import java.util.Date
import java.util.Locale

class FieldRow(val fieldType: PersonalDataField) : DetailsRow() {
	override val type: RowType
		get() = when (fieldType) {
			PersonalDataField.RATING -> RowType.RATING
			else -> RowType.SINGLE_LINE_DETAILS
		}
	
	fun getGroupId(context: Context, value: PersonalDataValue): Int {
		return when (fieldType) {
			// The cast assumes a GROUP row is always given a GroupPersonalDataValue; any other
			// field gets -1.
			PersonalDataField.GROUP -> (value as GroupPersonalDataValue).value.iconRes
			else -> -1
		}
	}
	
	fun formatValue(context: Context, value: PersonalDataValue, forEditing: Boolean): String {
		// Starting empty is what makes NOT_SET, null values and a rating of -1 return "".
		var formattedValue: String = ""
		when (value.state) {
			ValueState.SET -> {
				when (fieldType) {
					PersonalDataField.GROUP -> {
						// Shows the group's configured name, not a raw identifier.
						formattedValue = GroupConfigManager.getConfiguredName(context, (value as GroupPersonalDataValue).value)
					}
					PersonalDataField.COLLECTION_NUMBER -> {
						formattedValue = (value as IntPersonalDataValue).value.toString()
					}
					PersonalDataField.INVISIBLE_TO_FRIENDS, PersonalDataField.EXCLUDE_FROM_ONLINE_COLLECTION -> {
						// Both flags show as the localized enabled or disabled text.
						formattedValue = if ((value as BooleanPersonalDataValue).value) {
							context.getString(R.string.enabled)
						} else {
							context.getString(R.string.disabled)
						}
					}
					PersonalDataField.RATING -> {
						val rating = (value as IntPersonalDataValue).value
						// Null and -1 both mean no rating. Otherwise the integer is shown with one
						// decimal in the default locale, so 4 becomes "4.0", or "4,0" where a
						// comma is the decimal separator.
						if (rating != null && rating != -1) {
							formattedValue = String.format(
								Locale.getDefault(),
								"%1$.1f",
								(rating.toFloat()))
						}
					}
					PersonalDataField.PURCHASE_DATE, PersonalDataField.VALUE_DATE -> {
						value as LongPersonalDataValue
						// The non-null assertion throws if a SET date holds null.
						formattedValue = DateFormatter.formatDate(value.value!!)
					}
					PersonalDataField.PURCHASE_PRICE, PersonalDataField.VALUE_PRICE -> {
						val price = (value as DoublePersonalDataValue).value
						if (price != null) {
							// Always two decimals, so 12.5 shows as "12.50".
							formattedValue = String.format("%.2f", price)
						}
					}
					PersonalDataField.TAGS, PersonalDataField.LOCATION, PersonalDataField.PURCHASE_PLACE, PersonalDataField.TYPE, PersonalDataField.NOTES -> {
						val text = (value as StringPersonalDataValue).value
						if (text != null) {
							formattedValue = text
						}
					}
					PersonalDataField.CATEGORIES -> {
						val text = (value as StringListPersonalDataValue).value
						if (text != null) {
							// ["Drama", "War"] becomes "Drama, War"; an empty list gives "".
							formattedValue = text.joinToString(", ")
						}
					}
					PersonalDataField.VALUE_CURRENCY, PersonalDataField.PURCHASE_CURRENCY -> {
						val text = (value as StringPersonalDataValue).value
						if (text != null) {
							formattedValue = text
						}
					}
					PersonalDataField.CONDITION -> {
						val text = (value as StringPersonalDataValue).value
						if (text != null) {
							formattedValue = text
						}
					}
					else -> TODO("Implement for $fieldType")
				}
			}
			ValueState.CURRENT_DATE -> {
				// While editing, the placeholder shows that the date will be filled in. Otherwise
				// today's date is formatted at call time, so the text changes from day to day.
				formattedValue = if (forEditing) {
					context.getString(R.string.current_date_value_placeholder)
				}
				else {
					DateFormatter.formatDate(Date().time)
				}
			}
			ValueState.NEXT_NUMBER -> {
				// The next number is not worked out here. Editing and display of COLLECTION_NUMBER
				// both show the same placeholder.
				if (forEditing) {
					formattedValue = context.getString(R.string.next_number_value_placeholder)
				}
				else {
					when (fieldType) {
						PersonalDataField.COLLECTION_NUMBER -> {
							formattedValue = context.getString(R.string.next_number_value_placeholder)
						}
						else -> TODO("NEXT_NUMBER not defined for other field types")
					}
				}
			}
			ValueState.VARIES -> {
				// Used whatever the field and whatever forEditing is.
				formattedValue = context.getString(R.string.varies_value_placeholder)
			}
			ValueState.NOT_SET -> {
				// No value is set
			}
			else -> TODO("Implement for ${value.state}")
		}
		return formattedValue
	}
}
