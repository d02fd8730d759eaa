/*
 * Adapts an editable list of personal-data fields for a RecyclerView: section header rows and
 * field rows, with a working copy of each field's value. Constructor data is copied into the
 * values map, and the rows are laid out from the given field order. Clicking a row opens the
 * matching dialog or editor screen. Each dialog result writes into the shared value object,
 * records the field in changedFields, asks the owning PersonalDataEditorFragment to refresh its
 * save button, and redraws that row. Callers read results back through the getters, which hand out
 * copies, and the locked flag set by enterEditMode and exitEditMode changes how rows are drawn.
 */
package app.details

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.categories.CategoriesEditorFragment
import app.core.AppSettings
import app.groups.GroupsFragment
import app.model.Currency
import app.model.OwnershipStatus
import app.model.VideoFormat
import app.util.DialogHelper
import app.util.EditTextFragment
import app.util.FragmentRouter
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.itemdetailsview.ItemDetailsPagerItemView
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The fragment must be a PersonalDataEditorFragment whose activity is a MainBaseActivity, because
 * click handlers cast to both. It also serves as the ItemDetailsPagerItemView listener that
 * receives row removals and moves.
 */
class ItemDetailsAdapter(
    fragmentWeakRef: WeakReference<Fragment>,
    layoutMode: Int,
    fieldsOrder: ArrayList<ChangedFieldsCodec.PersonalDataField>,
    fieldsValues: HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemDetailsPagerItemView.OnItemChangeListener {

    /**
     * Held weakly. Every method that needs the fragment returns early once it has been collected,
     * so late dialog or bind calls do nothing.
     */
    private val fragmentRef = fragmentWeakRef
    private val layoutMode = layoutMode
    /**
     * True between enterEditMode and exitEditMode. It is passed to formatValue, shows drag
     * handles, and turns off the changed-field highlight.
     */
    private var locked = false
    /**
     * Ordered display model: SectionRow headers interleaved with FieldRow entries; positions here
     * are adapter positions.
     */
    private val rows = ArrayList<DetailsRow>()
    /**
     * Working values keyed by field. Dialogs mutate these objects in place, so a row redraw shows
     * the edit immediately.
     */
    private var values: HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue> =
        HashMap()
    /**
     * Fields edited since construction or the last reset. Every add first checks contains, so each
     * field appears at most once, in first-edit order.
     */
    private var changedFields = ArrayList<ChangedFieldsCodec.PersonalDataField>()
    /**
     * Captured when the adapter attaches to a RecyclerView.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Values are copied before rows are built, so every FieldRow created by rebuildRows can look
     * up its value during binding.
     */
    init {
        copyValues(fieldsValues)
        rebuildRows(fieldsOrder)
    }

    /**
     * Opens the custom type dialog for the TYPE row; the value must be a StringPersonalDataValue
     * or the cast throws.
     */
    private fun showTypePicker(fieldRow: FieldRow) {

        val fragment = fragmentRef.get() ?: return

        val personalDataValue = values[fieldRow.fieldType] as ChangedFieldsCodec.StringPersonalDataValue
        DialogHelper.showCustomConditionDialog(
            fragment.activity,
            personalDataValue.value,
            object : DialogHelper.CustomConditionListener {
                // Clearing resets the value to NOT_SET but still counts as a change, so the save
                // button state updates.
                override fun onCleared() {
                    personalDataValue.value = null
                    personalDataValue.state = ChangedFieldsCodec.ValueState.NOT_SET

                    if (!changedFields.contains(fieldRow.fieldType)) {
                        changedFields.add(fieldRow.fieldType)
                    }

                    (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                    notifyItemChanged(rows.indexOf(fieldRow))
                }

                override fun onCancel() {

                }

                // UNDEFINED with custom text stores that text; UNDEFINED with no text clears the
                // value; any other format stores its label and marks it SET.
                override fun onConditionSelected(condition: VideoFormat?, customType: String?) {

                    if (condition == VideoFormat.UNDEFINED) {
                        if (TextUtils.isEmpty(customType)) {
                            personalDataValue.value = null
                            personalDataValue.state = ChangedFieldsCodec.ValueState.NOT_SET
                        } else {
                            personalDataValue.value = customType
                            personalDataValue.state = ChangedFieldsCodec.ValueState.SET
                        }
                    } else {

                        personalDataValue.value = condition!!.label
                        personalDataValue.state = ChangedFieldsCodec.ValueState.SET
                    }

                    // Shared tail of every dialog result: mark the field changed, refresh the save
                    // button, then redraw the clicked row by its current index.
                    if (!changedFields.contains(fieldRow.fieldType)) {
                        changedFields.add(fieldRow.fieldType)
                    }

                    (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                    notifyItemChanged(rows.indexOf(fieldRow))
                }
            })
    }

    /**
     * Yes/no dialog for the two boolean fields. Any field other than INVISIBLE_TO_FRIENDS gets the
     * online-collection title.
     */
    private fun showBooleanPicker(fieldRow: FieldRow) {
        val fragment = fragmentRef.get() ?: return

        val personalDataValue = values[fieldRow.fieldType] as ChangedFieldsCodec.BooleanPersonalDataValue
        val title =
            if (fieldRow.fieldType == ChangedFieldsCodec.PersonalDataField.INVISIBLE_TO_FRIENDS) {
                fragment.activity!!.getString(R.string.details_invisible_to_friends)
            } else {
                fragment.activity!!.getString(R.string.details_exclude_online_collection)
            }

        // Choices are ordered yes, then no. Along with the current value, the dialog is told
        // whether the value is still unset.
        DialogHelper.showSingleChoiceDialog(
            fragment.activity,
            arrayOf<CharSequence>(
                fragment.activity!!.getString(R.string.yes),
                fragment.activity!!.getString(R.string.no)
            ),
            personalDataValue.value,
            personalDataValue.state != ChangedFieldsCodec.ValueState.SET,
            title,
            { booleanValue: Boolean ->

                personalDataValue.state = ChangedFieldsCodec.ValueState.SET
                personalDataValue.value = booleanValue

                if (!changedFields.contains(fieldRow.fieldType)) {
                    changedFields.add(fieldRow.fieldType)
                }

                (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                notifyItemChanged(rows.indexOf(fieldRow))
            },
            null
        )
    }

    /**
     * Opens the categories editor screen with the current list, or an empty list when the value is
     * null. The adapter's own state is not changed here.
     */
    private fun showCategoriesEditor(row: FieldRow) {

        val fragment = fragmentRef.get() ?: return

        val categories = (values[row.fieldType] as ChangedFieldsCodec.StringListPersonalDataValue)
            .value ?: ArrayList<String>()

        val extras = Bundle()
        extras.putSerializable(
            CategoriesEditorFragment.ArgumentKey.Categories.name,
            categories
        )

        (fragment.activity as MainBaseActivity).showFragmentWithArgs(
            FragmentRouter.Screen.CATEGORIES_EDITOR,
            extras
        )
    }

    /**
     * Fills values with copies of the given entries, replacing whatever was there before.
     */
    private fun copyValues(fieldsValues: HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue>) {

        values.clear()
        for ((key, value) in fieldsValues) {

            // An empty currency string is filled from the stored "currency" preference and marked
            // SET, so new entries start with that currency.
            if (key === ChangedFieldsCodec.PersonalDataField.VALUE_CURRENCY
                || key === ChangedFieldsCodec.PersonalDataField.PURCHASE_CURRENCY
            ) {
                if (value is ChangedFieldsCodec.StringPersonalDataValue
                    && TextUtils.isEmpty(value.value)
                ) {
                    val currency = AppSettings.instance.preferences.getString(
                        "currency", ""
                    )
                    value.value = currency
                    value.state = ChangedFieldsCodec.ValueState.SET
                }
            }

            // Copies are stored so that later dialog edits change only the adapter's objects.
            this.values[key] = value.copy()
        }
    }

    /**
     * Collection number dialog. The two flags come from layoutMode, true for mode 1 and for modes
     * above 1 respectively, and the listener chooses among four states.
     */
    private fun showIntPicker(row: FieldRow) {
        val fragment = fragmentRef.get() ?: return

        val personalDataValue = values[row.fieldType] as ChangedFieldsCodec.IntPersonalDataValue

        DialogHelper.showCollectionNumberDialog(
            fragment.activity,
            layoutMode == 1,
            personalDataValue,
            layoutMode > 1,
            object : DialogHelper.CollectionNumberListener {
                // NEXT_NUMBER stores Int.MIN_VALUE as its value. When unlocked, onBindViewHolder
                // rewrites a NEXT_NUMBER value to -1 before formatting.
                override fun onNextNumber() {

                    personalDataValue.state = ChangedFieldsCodec.ValueState.NEXT_NUMBER
                    personalDataValue.value = Int.MIN_VALUE

                    if (!changedFields.contains(row.fieldType)) {
                        changedFields.add(row.fieldType)
                    }

                    (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                    notifyItemChanged(rows.indexOf(row))
                }

                override fun onNumberEntered(number: Int) {

                    personalDataValue.state = ChangedFieldsCodec.ValueState.SET
                    personalDataValue.value = number

                    if (!changedFields.contains(row.fieldType)) {
                        changedFields.add(row.fieldType)
                    }

                    (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                    notifyItemChanged(rows.indexOf(row))
                }

                // NOT_SET pairs with -1 here, while other pickers use null for an unset value.
                override fun onNotSpecified() {

                    personalDataValue.state = ChangedFieldsCodec.ValueState.NOT_SET
                    personalDataValue.value = -1

                    if (!changedFields.contains(row.fieldType)) {
                        changedFields.add(row.fieldType)
                    }

                    (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                    notifyItemChanged(rows.indexOf(row))
                }

                // VARIES with Int.MAX_VALUE is the only outcome that removes the field from
                // changedFields, so picking it un-marks an earlier edit.
                override fun onNotAssigned() {

                    personalDataValue.state = ChangedFieldsCodec.ValueState.VARIES
                    personalDataValue.value = Int.MAX_VALUE

                    if (changedFields.contains(row.fieldType)) {
                        changedFields.remove(row.fieldType)
                    }

                    (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                    notifyItemChanged(rows.indexOf(row))
                }
            })
    }

    /**
     * Condition text dialog. Whatever text comes back is stored, even when empty.
     */
    private fun showConditionPicker(fieldRow: FieldRow) {
        val fragment = fragmentRef.get() ?: return

        val personalDataValue = values[fieldRow.fieldType] as ChangedFieldsCodec.StringPersonalDataValue

        DialogHelper.showConditionDialog(
            fragment.activity,
            personalDataValue.value,
            object : DialogHelper.TextSubmitListener {
                override fun onTextSubmitted(message: String?) {
                    personalDataValue.value = message

                    // Null or empty text marks the value NOT_SET even though the text itself was
                    // stored above.
                    if (TextUtils.isEmpty(message)) {
                        personalDataValue.state = ChangedFieldsCodec.ValueState.NOT_SET
                    } else {
                        personalDataValue.state = ChangedFieldsCodec.ValueState.SET
                    }

                    if (!changedFields.contains(fieldRow.fieldType)) {
                        changedFields.add(fieldRow.fieldType)
                    }

                    (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                    notifyItemChanged(rows.indexOf(fieldRow))
                }
            }
        )
    }

    /**
     * Currency dialog. The stored string is read as a Currency constant name.
     */
    private fun showCurrencyPicker(row: FieldRow) {
        val fragment = fragmentRef.get() ?: return

        val stringValue = values[row.fieldType] as ChangedFieldsCodec.StringPersonalDataValue

        // Only a SET, non-empty value is passed to valueOf; every other state opens the dialog on
        // UNDEFINED.
        val currency = when (stringValue.state) {
            ChangedFieldsCodec.ValueState.SET -> {
                if (TextUtils.isEmpty(stringValue.value)) {
                    Currency.UNDEFINED
                } else {
                    Currency.valueOf(stringValue.value!!)
                }
            }
            else -> Currency.UNDEFINED
        }

        DialogHelper.showCurrencyDialog(
            fragment.activity,
            currency,
            object : DialogHelper.CurrencyDialogListener {

                override fun onCancel() {

                }

                // A null or UNDEFINED choice clears the value. Otherwise the enum name is stored,
                // which is the form valueOf reads back above.
                override fun onCurrencySelected(currency: Currency?) {
                    if (currency == null || currency == Currency.UNDEFINED) {
                        stringValue.value = null
                        stringValue.state = ChangedFieldsCodec.ValueState.NOT_SET
                    } else {
                        stringValue.value = currency.name
                        stringValue.state = ChangedFieldsCodec.ValueState.SET
                    }

                    if (!changedFields.contains(row.fieldType)) {
                        changedFields.add(row.fieldType)
                    }

                    (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                    notifyItemChanged(rows.indexOf(row))
                }
            }
        )
    }

    /**
     * Date dialog for purchase and value dates; the value holds epoch milliseconds.
     */
    private fun showDatePicker(row: FieldRow) {

        val fragment = (fragmentRef.get() ?: return)

        val personalDataValue = values[row.fieldType] as ChangedFieldsCodec.LongPersonalDataValue

        // NOT_SET and CURRENT_DATE have no stored millis to show, so the dialog opens on the
        // present moment.
        val date: Date = if (
            personalDataValue.state == ChangedFieldsCodec.ValueState.NOT_SET
            || personalDataValue.state == ChangedFieldsCodec.ValueState.CURRENT_DATE
        ) {
            Date()
        } else {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = personalDataValue.value!!
            calendar.time
        }

        // Three outcomes: clear gives NOT_SET with null, current date gives CURRENT_DATE with
        // null, and a picked date stores its millis as SET.
        DialogHelper.showDatePickerDialog(
            fragment.activity,
            date,
            true,
            true,
            { isClearDate: Boolean, isCurrentDate: Boolean, selectedDate: Date ->
                if (isClearDate) {
                    personalDataValue.value = null
                    personalDataValue.state = ChangedFieldsCodec.ValueState.NOT_SET
                } else if (isCurrentDate) {
                    personalDataValue.value = null
                    personalDataValue.state = ChangedFieldsCodec.ValueState.CURRENT_DATE
                } else {
                    personalDataValue.value = selectedDate.time
                    personalDataValue.state = ChangedFieldsCodec.ValueState.SET
                }

                if (!changedFields.contains(row.fieldType)) {
                    changedFields.add(row.fieldType)
                }

                (fragment as PersonalDataEditorFragment).updateSaveButtonState()

                notifyItemChanged(rows.indexOf(row))
            }
        )
    }

    /**
     * Opens the groups screen with the selected group. Nothing here changes values; fields change
     * only through dialog callbacks or the public methods such as updateValue.
     */
    private fun showGroupPicker(row: FieldRow) {
        val fragment = fragmentRef.get() ?: return

        // Get the current group value for a specific position
        val personalDataValue = values[row.fieldType] as ChangedFieldsCodec.GroupPersonalDataValue

        // An unset group is sent as OwnershipStatus.UNDEFINED, never as null.
        val extras = Bundle()
        extras.putSerializable(
            GroupsFragment.ArgumentKey.SelectedGroup.name,
            if (personalDataValue.state == ChangedFieldsCodec.ValueState.SET) {
                personalDataValue.value
            } else {
                OwnershipStatus.UNDEFINED
            }
        )

        (fragment.activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.GROUPS, extras)
    }

    /**
     * Location text dialog. Only a null result clears the value; any other text, including empty,
     * is stored as SET.
     */
    private fun showLocationEditor(row: FieldRow) {

        val fragment = fragmentRef.get() ?: return

        val personalDataValue = values[row.fieldType] as ChangedFieldsCodec.StringPersonalDataValue

        DialogHelper.showTextEditDialog(
            fragment.activity,
            fragment.getString(R.string.location),
            personalDataValue.value,
            null,
            { message: String? ->

                if (message == null) {
                    personalDataValue.state = ChangedFieldsCodec.ValueState.NOT_SET
                } else {
                    personalDataValue.state = ChangedFieldsCodec.ValueState.SET
                }

                personalDataValue.value = message

                if (!changedFields.contains(row.fieldType)) {
                    changedFields.add(row.fieldType)
                }

                (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                notifyItemChanged(rows.indexOf(row))
            }
        )
    }

    /**
     * Full-screen text editor for tags or notes. The field type goes along as the Tag argument,
     * together with the title and the starting text.
     */
    private fun showTextEditor(row: FieldRow) {
        val fragment = fragmentRef.get() ?: return

        val personalData = values[row.fieldType] as ChangedFieldsCodec.StringPersonalDataValue

        // Only TAGS and NOTES have a title; any other field returns without opening anything.
        val title: Int = when (row.fieldType) {
            ChangedFieldsCodec.PersonalDataField.TAGS -> R.string.tags
            ChangedFieldsCodec.PersonalDataField.NOTES -> R.string.notes
            else -> return
        }

        val extras = Bundle()
        extras.putInt(
            EditTextFragment.ArgumentKey.FragmentTitleStringResId.name,
            title
        )
        extras.putSerializable(EditTextFragment.ArgumentKey.Tag.name, row.fieldType)
        extras.putString(EditTextFragment.ArgumentKey.InitialText.name, personalData.value)

        (fragment.activity as MainBaseActivity).showFragmentWithArgs(
            FragmentRouter.Screen.EDIT_TEXT,
            extras
        )
    }

    /**
     * Place text dialog, with the same null-clears, text-sets rules as the location editor.
     */
    private fun showPlaceEditor(row: FieldRow) {

        val fragment = fragmentRef.get() ?: return

        val personalDataValue = values[row.fieldType] as ChangedFieldsCodec.StringPersonalDataValue

        DialogHelper.showTextEditDialog(
            fragment.activity,
            fragment.getString(R.string.place),
            personalDataValue.value,
            null,
            { message: String? ->

                if (message == null) {
                    personalDataValue.state = ChangedFieldsCodec.ValueState.NOT_SET
                } else {
                    personalDataValue.state = ChangedFieldsCodec.ValueState.SET
                }

                personalDataValue.value = message

                if (!changedFields.contains(row.fieldType)) {
                    changedFields.add(row.fieldType)
                }

                (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                notifyItemChanged(rows.indexOf(row))
            }
        )
    }

    /**
     * Numeric dialog for both price fields. The input type allows digits, a decimal point and a
     * sign, and the value is prefilled with two decimals, for example 12.5 shows as "12.50".
     */
    private fun showPriceEditor(row: FieldRow) {

        val fragment = fragmentRef.get() ?: return

        val personalDataValue = values[row.fieldType] as ChangedFieldsCodec.DoublePersonalDataValue

        DialogHelper.showTextInputDialog(
            fragment.activity,
            InputType.TYPE_CLASS_NUMBER
                    or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    or InputType.TYPE_NUMBER_FLAG_SIGNED,
            fragment.getString(R.string.price),
            "",
            "",
            if ((personalDataValue.state == ChangedFieldsCodec.ValueState.NOT_SET)
                || (personalDataValue.value == null)
            ) {
                ""
            } else {
                // Locale-independent so that toDouble() below can parse the text back
                String.format(Locale.ROOT, "%.2f", personalDataValue.value)
            },
            { message: String? ->

                if (message == null) {
                    // A null result clears the price.
                    personalDataValue.state = ChangedFieldsCodec.ValueState.NOT_SET
                    personalDataValue.value = null
                } else {
                    // Parsing "12.50" stores 12.5 as SET. Blank text fails to parse and falls
                    // through to clearing the value in the catch.
                    try {
                        personalDataValue.value = message.toDouble()
                        personalDataValue.state = ChangedFieldsCodec.ValueState.SET
                    } catch (e: Exception) {
                        // Only an emptied entry clears the price; text that is no number leaves
                        // the price as it was, unchanged.
                        if (message.isNotBlank()) return@showTextInputDialog
                        personalDataValue.state = ChangedFieldsCodec.ValueState.NOT_SET
                        personalDataValue.value = null
                    }
                }

                if (!changedFields.contains(row.fieldType)) {
                    changedFields.add(row.fieldType)
                }

                (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                notifyItemChanged(rows.indexOf(row))
            },
            DialogHelper.NeutralButtonConfig(
                fragment.getString(R.string.cancel),
                { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
            ),
            false,
            null
        )
    }

    /**
     * Rating dialog. The value is SET with a number, or NOT_SET with null.
     */
    private fun showRatingPicker(row: FieldRow) {
        val fragment = fragmentRef.get() ?: return

        // Get the current rating value
        val personalDataValue = (values[row.fieldType] as ChangedFieldsCodec.IntPersonalDataValue)

        // -1 tells the dialog there is no rating, and the same -1 coming back means the rating was
        // cleared.
        val currentRating = if (personalDataValue.state == ChangedFieldsCodec.ValueState.SET) {
            personalDataValue.value!!
        } else {
            -1
        }

        DialogHelper.showRatingDialog(
            fragment.activity,
            fragment.activity?.getString(R.string.rating) ?: "",
            currentRating,
            { rating: Int ->

                if (rating == -1) {
                    personalDataValue.state = ChangedFieldsCodec.ValueState.NOT_SET
                    personalDataValue.value = null
                } else {
                    personalDataValue.state = ChangedFieldsCodec.ValueState.SET
                    personalDataValue.value = rating
                }

                if (!changedFields.contains(row.fieldType)) {
                    changedFields.add(row.fieldType)
                }

                (fragment as PersonalDataEditorFragment).updateSaveButtonState()
                notifyItemChanged(rows.indexOf(row))
            }
        )
    }

    /**
     * Replaces the changed set, dropping duplicates from the input. Every row is redrawn so
     * highlights match the new set.
     */
    fun replaceChangedFields(changedValues: ArrayList<ChangedFieldsCodec.PersonalDataField>) {
        changedFields.clear()
        for (field in changedValues) {
            if (!changedFields.contains(field)) {
                changedFields.add(field)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Stores the given object itself, not a copy, marks the field changed and refreshes the save
     * button.
     */
    fun updateValue(
        field: ChangedFieldsCodec.PersonalDataField,
        value: ChangedFieldsCodec.PersonalDataValue
    ) {
        val fragment = fragmentRef.get() ?: return

        values[field] = value
        if (!changedFields.contains(field)) {
            changedFields.add(field)
        }

        (fragment as PersonalDataEditorFragment).updateSaveButtonState()
        // Finds the first row showing this field. If the field has no row, the value is still
        // stored but nothing is redrawn.
        var row: DetailsRow? = null
        for (loopRow in rows) {
            if (loopRow is FieldRow
                && loopRow.fieldType == field
            ) {
                row = loopRow
                break
            }
        }

        if (row != null) {
            notifyItemChanged(rows.indexOf(row))
        }
    }

    /**
     * Overwrites or adds the given entries and leaves other keys alone. The objects are stored as
     * given, not copied.
     */
    fun putAllValues(fieldsValues: HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue>) {
        for (entry in fieldsValues.entries) {
            values[entry.key] = entry.value
        }
        // Resets the changed set without redrawing rows or refreshing the save button.
        changedFields.clear()
    }

    /**
     * Adds a row for one field next to others of its kind.
     */
    fun insertRow(field: ChangedFieldsCodec.PersonalDataField) {

        val fieldRow = FieldRow(field)

        // PURCHASED and VALUE fields go right after the last row of their own group. Example: rows
        // [g, PURCHASED header, p1, p2] with p2 at index 3, so a new PURCHASED field lands at
        // index 4.
        when (field.group) {
            ChangedFieldsCodec.FieldGroup.PURCHASED,
            ChangedFieldsCodec.FieldGroup.VALUE -> {
                var targetPosition = -1
                var i = 0
                val rowsCount = rows.size
                while (i < rowsCount) {
                    if (rows[i] is FieldRow
                            && (rows[i] as FieldRow).fieldType.group == field.group
                    ) {
                        targetPosition = i
                    }
                    i++
                }

                // With no field of the group shown, a header for the group and then the field are
                // added at the end.
                if (targetPosition == -1) {
                    rows.add(SectionRow(field.group))
                    notifyItemChanged(rows.size)
                    rows.add(fieldRow)
                    notifyItemChanged(rows.size)
                } else {
                    rows.add(targetPosition + 1, fieldRow)
                    notifyItemChanged(targetPosition + 1)
                }
            }
            else -> {
                // Every other field goes after the last GENERAL row, or to the top when there is
                // none.
                var targetPosition = -1
                val rowsCount = rows.size
                for (index in 0 until rowsCount) {
                    if (rows[index] is FieldRow
                            && (rows[index] as FieldRow).fieldType.group == ChangedFieldsCodec.FieldGroup.GENERAL
                    ) {
                        targetPosition = index
                    }
                }

                if (targetPosition == -1) {
                    rows.add(0, fieldRow)
                    notifyItemChanged(0)
                } else {
                    rows.add(targetPosition + 1, fieldRow)
                    notifyItemChanged(targetPosition + 1)
                }
            }
        }
    }

    /**
     * Copies of the values of fields that have rows, so hidden fields are left out. Every shown
     * field needs an entry in values or the !! throws.
     */
    fun getVisibleValues(): HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue> {
        val result = HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue>()

        for (row in rows) {

            if (row is FieldRow) {
                val key = row.fieldType
                result[key] = values[key]!!.copy()
            }
        }
        return result
    }

    /**
     * Returns a new list, so callers cannot alter the adapter's changed set.
     */
    fun getChangedFieldsList(): ArrayList<ChangedFieldsCodec.PersonalDataField> {
        val result = ArrayList<ChangedFieldsCodec.PersonalDataField>()

        for (field in changedFields) {
            result.add(field)
        }

        return result
    }

    /**
     * Copies of the values of each changed field; every changed field must have an entry in
     * values.
     */
    fun getChangedValues(): HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue> {
        val result = HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue>()
        for (field in changedFields) {
            result[field] = values[field]!!.copy()
        }
        return result
    }

    /**
     * Fields in display order, skipping section headers.
     */
    fun getVisibleFields(): ArrayList<ChangedFieldsCodec.PersonalDataField> {
        val result = ArrayList<ChangedFieldsCodec.PersonalDataField>()
        for (row in rows) {
            if (row is FieldRow) {
                result.add(row.fieldType)
            }
        }
        return result
    }

    /**
     * Copies of every stored value, including fields that have no row.
     */
    fun getAllValues(): HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue> {
        val result = HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue>()

        for ((key, value) in values) {
            result[key] = value.copy()
        }
        return result
    }

    /**
     * Removes the row, then drops any PURCHASED or VALUE header left with no fields under it.
     * Example: [VALUE header, v]; removing position 1 leaves the header alone, so it is removed at
     * index 0 as well.
     */
    override fun onItemRemoved(position: Int) {

        rows.removeAt(position)
        notifyItemRemoved(position)

        // The scan records which headers exist and which groups still have field rows.
        var found = false
        var purchasedGroupFound = false
        var found2 = false
        var valueGroupFound = false
        var purchasedSectionFound = -1
        var found3 = -1
        for (index in rows.indices) {
            val row = rows[index]
            if (row is SectionRow) {
                if (row.section == ChangedFieldsCodec.FieldGroup.PURCHASED) {
                    purchasedGroupFound = true
                } else if (row.section == ChangedFieldsCodec.FieldGroup.VALUE) {
                    valueGroupFound = true
                }
            } else if (row is FieldRow) {
                if (row.fieldType.group == ChangedFieldsCodec.FieldGroup.PURCHASED) {
                    found = true
                } else if (row.fieldType.group == ChangedFieldsCodec.FieldGroup.VALUE) {
                    found2 = true
                }
            }
        }

        // Runs only when a PURCHASED header exists, so the search always finds an index to remove.
        if (purchasedGroupFound && !found) {
            var i = 0
            val rowsCount = rows.size
            while (i < rowsCount) {
                if (rows[i] is SectionRow
                    && (rows[i] as SectionRow).section == ChangedFieldsCodec.FieldGroup.PURCHASED
                ) {
                    found3 = i
                    break
                }
                i++
            }
            rows.removeAt(found3)
            notifyItemRemoved(found3)
        }

        // Same check for the VALUE header; the index found here goes into purchasedSectionFound.
        if (valueGroupFound && !found2) {
            var i = 0
            val rowsCount = rows.size
            while (i < rowsCount) {
                if (rows[i] is SectionRow
                    && (rows[i] as SectionRow).section == ChangedFieldsCodec.FieldGroup.VALUE
                ) {
                    purchasedSectionFound = i
                    break
                }
                i++
            }
            rows.removeAt(purchasedSectionFound)
            notifyItemRemoved(purchasedSectionFound)
        }

        (fragmentRef.get() ?: return)
            .also {
                (it as PersonalDataEditorFragment).updateSaveButtonState()
            }
    }

    /**
     * Both positions are cast to FieldRow, so a move must start and end on field rows; moves
     * across groups are ignored.
     */
    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // if item is draggable
        if (!rows[fromPosition].type.isClickable) {
            return
        }

        // only move within the same group
        if ((rows[fromPosition] as FieldRow).fieldType.group != (rows[toPosition] as FieldRow).fieldType.group) {
            return
        }

        // Remove-then-insert keeps the other rows in order. Moving index 2 to 4 shifts the rows at
        // 3 and 4 up by one.
        val item = rows.removeAt(fromPosition)
        rows.add(toPosition, item)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Redraws everything so formatting, highlights and drag handles follow the new flag.
     */
    fun exitEditMode() {
        locked = false
        notifyDataSetChanged()
    }

    /**
     * Sets locked and redraws all rows.
     */
    fun enterEditMode() {
        locked = true
        notifyDataSetChanged()
    }

    /**
     * Keeps the attached RecyclerView in the recyclerView field.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * Binds by the holder's row type. With no live fragment the holder is left unbound.
     */
    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Themed colors below are resolved through the fragment's context, so binding needs the
        // fragment alive.
        val fragment = fragmentRef.get() ?: return

        when ((viewHolder as DetailsViewHolder).type) {
            RowType.SECTION_TITLE -> {
                val sectionHolder = viewHolder as SectionTitleViewHolder
                val sectionRow = rows[position] as SectionRow

                sectionHolder.title.text = fragment.context!!.getString(sectionRow.section.stringResId)
            }
            RowType.SINGLE_LINE_DETAILS -> {

                val detailsHolder = viewHolder as SingleLineViewHolder
                val fieldRow = rows[position] as FieldRow

                // The title is hidden when the localized field name is empty.
                val fieldName = viewHolder.itemView.context.getString(
                    fieldRow.fieldType.localizedKeyStringResId
                )
                detailsHolder.title.text = fieldName
                detailsHolder.title.visibility = if (TextUtils.isEmpty(fieldName)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                val personalDataValue = values[fieldRow.fieldType] as ChangedFieldsCodec.PersonalDataValue
                // When unlocked, a NEXT_NUMBER collection number gets -1 as its value before
                // formatting, whatever the dialog stored.
                if (!locked) {
                    if (fieldRow.fieldType == ChangedFieldsCodec.PersonalDataField.COLLECTION_NUMBER) {

                        val collectionNumber = personalDataValue as ChangedFieldsCodec.IntPersonalDataValue
                        if (collectionNumber.state == ChangedFieldsCodec.ValueState.NEXT_NUMBER) {
                            collectionNumber.value = -1
                            personalDataValue.state = ChangedFieldsCodec.ValueState.NEXT_NUMBER
                        }
                    }
                }
                // The text depends on locked as well as the value; empty text shows the not-set
                // placeholder instead.
                val valueText = fieldRow.formatValue(
                    detailsHolder.view.context,
                    personalDataValue,
                    locked
                )

                // The placeholder uses the section-title color by default, and the changed-field
                // branch below may override it.
                if (TextUtils.isEmpty(valueText)) {
                    detailsHolder.valueText.visibility = View.GONE
                    detailsHolder.valuePlaceholder.visibility = View.VISIBLE
                    detailsHolder.valuePlaceholder.setTextColor(
                        ThemeUtils.getThemeColor(
                            fragment.context,
                            R.attr.itemDetailsSectionTitleColor
                        )
                    )
                    detailsHolder.valuePlaceholder.text =
                        detailsHolder.view.context.getString(R.string.not_set_value_placeholder)
                } else {
                    detailsHolder.valueText.visibility = View.VISIBLE
                    detailsHolder.valueText.text = valueText
                    detailsHolder.valuePlaceholder.visibility = View.GONE
                }

                // Changed fields are drawn in the selected color only while unlocked; otherwise
                // the value text uses the normal detail color.
                if (!locked && changedFields.contains(fieldRow.fieldType)) {
                    if (detailsHolder.valuePlaceholder.visibility == View.VISIBLE) {
                        detailsHolder.valuePlaceholder.setTextColor(
                            ThemeUtils.getThemeColor(
                                fragment.context, R.attr.blue_selectedColor
                            )
                        )
                    }
                    detailsHolder.valueText.setTextColor(
                        ThemeUtils.getThemeColor(
                            fragment.context, R.attr.blue_selectedColor
                        )
                    )
                } else {
                    detailsHolder.valueText.setTextColor(
                        ThemeUtils.getThemeColor(
                            fragment.context, R.attr.detailspage_textColor
                        )
                    )
                }

                // -1 means no icon. Either way the multi-icon container is emptied and hidden,
                // since a recycled view may still hold old icons.
                @DrawableRes val groupId = fieldRow.getGroupId(detailsHolder.view.context, personalDataValue)

                if (groupId == -1) {
                    detailsHolder.valueSingleIcon.visibility = View.GONE
                    detailsHolder.valueIconsContainer.removeAllViews()
                    detailsHolder.valueIconsContainer.visibility = View.GONE
                } else {
                    detailsHolder.valueSingleIcon.visibility = View.VISIBLE
                    detailsHolder.valueSingleIcon.setImageResource(groupId)
                    detailsHolder.valueIconsContainer.removeAllViews()
                    detailsHolder.valueIconsContainer.visibility = View.GONE
                }

                // The disclosure arrow depends only on the field type.
                detailsHolder.disclosureIcon.visibility = if (fieldRow.fieldType.hasDisclosure()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // onRowClicked reads this tag to learn which field a tapped view shows.
                detailsHolder.view.tag = fieldRow
            }
            RowType.RATING -> {
                val ratingHolder = viewHolder as RatingViewHolder
                val fieldRow = rows[position] as FieldRow

                val fieldName = viewHolder.itemView.context.getString(
                    fieldRow.fieldType.localizedKeyStringResId
                )
                ratingHolder.title.text = fieldName
                ratingHolder.title.visibility = if (TextUtils.isEmpty(fieldName)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                // Rating rows must hold an IntPersonalDataValue.
                val personalDataValue = values[fieldRow.fieldType] as ChangedFieldsCodec.IntPersonalDataValue
                val valueText = fieldRow.formatValue(
                    ratingHolder.view.context,
                    personalDataValue,
                    locked
                )

                if (TextUtils.isEmpty(valueText)) {
                    ratingHolder.ratingContainer.visibility = View.GONE
                    ratingHolder.valuePlaceholder.visibility = View.VISIBLE
                    ratingHolder.valuePlaceholder.setTextColor(
                        ThemeUtils.getThemeColor(
                            fragment.context,
                            R.attr.itemDetailsSectionTitleColor
                        )
                    )
                    ratingHolder.valuePlaceholder.text =
                        ratingHolder.view.context.getString(R.string.not_set_value_placeholder)
                } else {
                    ratingHolder.ratingContainer.visibility = View.VISIBLE
                    ratingHolder.ratingValue.text = valueText
                    // Whenever formatValue returns text, the value must be non-null. The bar shows
                    // half the value, so 7 gives 3.5.
                    ratingHolder
                        .ratingBar
                        .rating = personalDataValue.value!!.toFloat() / 2

                    // VARIES keeps the text but hides the bar.
                    ratingHolder.ratingBar.visibility =
                        if (personalDataValue.state == ChangedFieldsCodec.ValueState.VARIES) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                    ratingHolder.valuePlaceholder.visibility = View.GONE
                }

                if (!locked && changedFields.contains(fieldRow.fieldType)) {
                    if (ratingHolder.valuePlaceholder.visibility == View.VISIBLE) {
                        ratingHolder.valuePlaceholder.setTextColor(
                            ThemeUtils.getThemeColor(
                                fragment.context, R.attr.blue_selectedColor
                            )
                        )
                    }
                    ratingHolder.ratingValue.setTextColor(
                        ThemeUtils.getThemeColor(
                            fragment.context, R.attr.blue_selectedColor
                        )
                    )
                } else {
                    ratingHolder.ratingValue.setTextColor(
                        ThemeUtils.getThemeColor(
                            fragment.context, R.attr.detailspage_textColor
                        )
                    )
                }

                ratingHolder.view.tag = fieldRow
            }
            else -> {
            }
        }

        // Drag handles show only while locked.
        if (viewHolder is ImageViewHolder) {
            viewHolder.dragHandle.visibility = if (!locked) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    /**
     * viewType is a RowType ordinal from getItemViewType, so RowType order decides the layout and
     * holder class.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {

        val rowType: RowType = RowType.values()[viewType]

        val view = LayoutInflater
            .from(parent.context)
            .inflate(rowType.layoutRes, parent, false)

        val viewHolder: RecyclerView.ViewHolder = rowType.createViewHolder(view)
        // Section headers get no click listener; all other rows send taps to onRowClicked.
        if (viewHolder !is SectionTitleViewHolder) {
            view.setOnClickListener(View.OnClickListener { v -> this.onRowClicked(v) })
        }

        return viewHolder
    }

    /**
     * Dispatches a tap to the editor for the tagged field. Nothing happens if the fragment is
     * gone.
     */
    private fun onRowClicked(view: View?) {
        fragmentRef.get() ?: return

        if (view == null) {
            return
        }

        // The tag is set during binding, so a tapped view must have been bound to a FieldRow.
        val fieldRow = view.tag as FieldRow

        when (fieldRow.fieldType) {
            ChangedFieldsCodec.PersonalDataField.COLLECTION_NUMBER -> showIntPicker(fieldRow)
            ChangedFieldsCodec.PersonalDataField.GROUP -> showGroupPicker(fieldRow)
            ChangedFieldsCodec.PersonalDataField.RATING -> showRatingPicker(fieldRow)
            ChangedFieldsCodec.PersonalDataField.LOCATION -> showLocationEditor(fieldRow)
            ChangedFieldsCodec.PersonalDataField.TYPE -> showTypePicker(fieldRow)
            ChangedFieldsCodec.PersonalDataField.CATEGORIES -> showCategoriesEditor(fieldRow)
            ChangedFieldsCodec.PersonalDataField.TAGS,
            ChangedFieldsCodec.PersonalDataField.NOTES -> showTextEditor(fieldRow)
            ChangedFieldsCodec.PersonalDataField.INVISIBLE_TO_FRIENDS,
            ChangedFieldsCodec.PersonalDataField.EXCLUDE_FROM_ONLINE_COLLECTION -> showBooleanPicker(fieldRow)
            ChangedFieldsCodec.PersonalDataField.VALUE_DATE,
            ChangedFieldsCodec.PersonalDataField.PURCHASE_DATE -> showDatePicker(fieldRow)
            ChangedFieldsCodec.PersonalDataField.PURCHASE_PRICE,
            ChangedFieldsCodec.PersonalDataField.VALUE_PRICE -> {
                showPriceEditor(fieldRow)
            }
            ChangedFieldsCodec.PersonalDataField.PURCHASE_CURRENCY,
            ChangedFieldsCodec.PersonalDataField.VALUE_CURRENCY -> showCurrencyPicker(fieldRow)
            ChangedFieldsCodec.PersonalDataField.PURCHASE_PLACE -> showPlaceEditor(fieldRow)
            ChangedFieldsCodec.PersonalDataField.CONDITION -> showConditionPicker(fieldRow)
            else -> TODO("Implement for ${fieldRow.fieldType}")
        }
    }

    /**
     * Rebuilds rows from the new order without any notify call, so the RecyclerView is not told
     * here.
     */
    fun updateFieldsOrder(fieldsOrder: ArrayList<ChangedFieldsCodec.PersonalDataField>) {
        rebuildRows(fieldsOrder)
    }

    fun getFragmentRef(): WeakReference<Fragment> {
        return fragmentRef
    }

    /**
     * One item per row, headers included.
     */
    override fun getItemCount(): Int {
        return rows.size
    }

    fun getRow(position: Int): DetailsRow {
        return rows[position]
    }

    /**
     * Uses the RowType ordinal so onCreateViewHolder can map it back.
     */
    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    /**
     * True once any field is in changedFields.
     */
    fun hasChanges(): Boolean {
        return changedFields.size > 0
    }

    /**
     * Lays out rows in the given order and puts a header before the first PURCHASED field and
     * before the first VALUE field.
     */
    private fun rebuildRows(fieldsOrder: ArrayList<ChangedFieldsCodec.PersonalDataField>) {

        rows.clear()

        var addPurchasedFieldsGroupHeader = true
        var addValueGroupHeader = true

        // Each header is added at most once. Example: order [g, p1, p2, v] gives [g, PURCHASED
        // header, p1, p2, VALUE header, v].
        for (field in fieldsOrder) {
            if (field.group === ChangedFieldsCodec.FieldGroup.PURCHASED
                    && addPurchasedFieldsGroupHeader
            ) {
                rows.add(SectionRow(ChangedFieldsCodec.FieldGroup.PURCHASED))
                addPurchasedFieldsGroupHeader = false
            } else if (field.group === ChangedFieldsCodec.FieldGroup.VALUE
                    && addValueGroupHeader
            ) {
                rows.add(SectionRow(ChangedFieldsCodec.FieldGroup.VALUE))
                addValueGroupHeader = false
            }

            val fieldRow = FieldRow(field)
            rows.add(fieldRow)
        }
    }
}
