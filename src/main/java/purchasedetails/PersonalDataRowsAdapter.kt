/*
 * Shows the item's personal purchase and value details as a RecyclerView list of section headers
 * and single-line field rows, and lets the user edit each field through a dialog. The row list is
 * built once, in the constructor. getItemViewType turns each row into its RowType ordinal,
 * onCreateViewHolder inflates the matching layout and wires clicks, and onBindViewHolder reads the
 * current value from the fragment's personal data. A tap opens the dialog for the row's field. The
 * dialog callback writes the result into the object returned by getPersonalData(), records the
 * field in changedFields and rebinds only that row, which then shows the highlight color.
 */
package purchasedetails

import android.content.DialogInterface
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core.DateFormatter
import app.details.ChangedFieldsCodec.FieldGroup
import app.details.ChangedFieldsCodec.PersonalDataField
import app.details.DetailsRow
import app.details.DetailsViewHolder
import app.details.FieldRow
import app.details.RowType
import app.details.SectionRow
import app.details.SectionTitleViewHolder
import app.details.SingleLineViewHolder
import app.model.Currency
import app.util.DialogHelper
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

/**
 * The fragment is held through a WeakReference. onRowClicked and onBindViewHolder return early
 * once it has been collected, while the dialog callbacks read the reference again when they run.
 */
class PersonalDataRowsAdapter(
    val fragmentRef: WeakReference<PurchaseDetailsEditorFragment>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Flat display order with SectionRow headers between one FieldRow per field. Indexes here are
     * the adapter positions used by notifyItemChanged, getRow and getItemViewType.
     */
    private val rows = ArrayList<DetailsRow>()
    /**
     * Fields edited while this adapter lives. onBindViewHolder only checks membership, so a field
     * edited twice is simply listed twice. Nothing here clears the list, so a field stays
     * highlighted even if it is set back to its old value.
     */
    private val changedFields = ArrayList<PersonalDataField>()

    init {
        // The rows must exist before the RecyclerView first asks for getItemCount. buildRows is
        // called only here, so the list never changes afterwards.
        buildRows()
    }

    /* Получаем обьекты по списку и преобразуем их в DetailsRow */
    private fun buildRows() {
        rows.clear()

        // This order fixes the display order. A group's header is emitted only when the first
        // field of that group is met, so fields of one group must stay next to each other.
        // Otherwise later fields would sit under another group's header.
        val orderedFields = mutableListOf(
            PersonalDataField.PURCHASE_DATE,
            PersonalDataField.PURCHASE_PRICE,
            PersonalDataField.PURCHASE_CURRENCY,
            PersonalDataField.PURCHASE_PLACE,
            PersonalDataField.VALUE_DATE,
            PersonalDataField.VALUE_PRICE,
            PersonalDataField.VALUE_CURRENCY,
            PersonalDataField.CONDITION,
        )

        // One-shot flags, so each group's header is added at most once. A field whose group is
        // neither PURCHASED nor VALUE gets no header of its own.
        var needAddPurchasedSection = true
        var needAddValueSection = true

        /* Для каждого детейл филда создаем ряд который потом отобразим в адаптере */
        for (field in orderedFields) {
            if ((field.group == FieldGroup.PURCHASED) && needAddPurchasedSection) {
                rows.add(SectionRow(FieldGroup.PURCHASED))
                needAddPurchasedSection = false
            } else if ((field.group == FieldGroup.VALUE) && needAddValueSection) {
                rows.add(SectionRow(FieldGroup.VALUE))
                needAddValueSection = false
            }

            val row = FieldRow(field)
            rows.add(row)
        }
    }

    /**
     * Handles taps on field rows; onCreateViewHolder wires it up. The tapped view's tag must be
     * the FieldRow that onBindViewHolder stored, or the cast fails. Each branch opens a dialog
     * seeded with the field's current value and hands the result to the matching apply method or
     * listener. That code updates the data, adds the field to changedFields and rebinds the row.
     */
    internal fun onRowClicked(sender: View?) {
        val fragment: PurchaseDetailsEditorFragment = fragmentRef.get() ?: return
        if (sender == null) return
        val row: FieldRow = sender.tag as FieldRow
        val operation = row.fieldType

        when (operation) {
            PersonalDataField.PURCHASE_DATE -> {
                // Stored dates are nullable epoch milliseconds. With no date set, the picker opens
                // on the current date; otherwise it opens on the stored instant, converted through
                // Calendar.
                var preSelectedDate = fragmentRef.get()!!.getPersonalData().purchaseDate
                val outDate = if (preSelectedDate == null) {
                    Date()
                } else {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = preSelectedDate
                    calendar.time
                }

                DialogHelper.showDatePickerDialog(
                    fragment.activity,
                    outDate,
                    true,
                    true) { realDateChanged: Boolean, clearButtonClicked: Boolean, date: Date? ->
                    applyPurchaseDate(row, realDateChanged, clearButtonClicked, date) }
            }
            PersonalDataField.PURCHASE_PRICE -> {
                val title = fragment.getString(R.string.price)
                // The input is seeded with the formatted price and accepts signed decimal numbers.
                // The text is parsed only later, in applyPurchasePrice.
                val purchasePrice = fragmentRef.get()!!.getPersonalData().formattedPurchasePrice()
                DialogHelper.showTextInputDialog(fragment.activity,
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED,
                    title,
                    "",
                    "",
                    purchasePrice,
                    { newValue: String -> applyPurchasePrice(row, newValue) },
                    DialogHelper.NeutralButtonConfig(
                        fragment.getString(R.string.cancel)
                    ) { dialog: DialogInterface, index: Int -> dismissPurchasePriceDialog(dialog, index) },
                false,
                    null)
            }
            PersonalDataField.PURCHASE_CURRENCY -> {
                var currency: Currency = Currency.UNDEFINED
                // The currency is stored as a string. Null falls back to the name of UNDEFINED,
                // and any string that matches no Currency constant makes valueOf throw. In both
                // cases currency stays UNDEFINED.
                try {
                    val currencyStr = fragmentRef.get()!!.getPersonalData().purchaseCurrency
                    currency = Currency.valueOf(currencyStr ?: currency.name)
                } catch (e: java.lang.Exception) {
                    // continue
                }
                DialogHelper.showCurrencyDialog(fragment.activity, currency, object : DialogHelper.CurrencyDialogListener {
                    override fun onCancel() {
                    }

                    override fun onCurrencySelected(currency: Currency?) {
                        // UNDEFINED is stored as an empty string, a null selection as null, and
                        // anything else as the enum name. onBindViewHolder shows the placeholder
                        // for both empty and null.
                        fragmentRef.get()!!.getPersonalData().purchaseCurrency = when (currency) {
                            Currency.UNDEFINED -> ""
                            null -> null
                            else -> currency.name
                        }
                        changedFields.add(row.fieldType)

                        // indexOf finds the row's adapter position, so only that item is rebound
                        // with the new value and the changed color.
                        notifyItemChanged(rows.indexOf(row))
                    }
                })
            }
            PersonalDataField.PURCHASE_PLACE -> {
                val title = fragment.getString(R.string.place)
                val purchasePlace = fragmentRef.get()!!.getPersonalData().purchasePlace

                // The edited text is stored as given by applyPurchasePlace, with no trimming or
                // empty check.
                DialogHelper.showTextEditDialog(fragment.activity, title, purchasePlace, null)
                { newValue: String -> applyPurchasePlace(row, newValue) }
            }
            // Same flow as PURCHASE_DATE, but it reads and writes valuePerDate.
            PersonalDataField.VALUE_DATE -> {
                var preSelectedDate = fragmentRef.get()!!.getPersonalData().valuePerDate
                val outDate = if (preSelectedDate == null) {
                    Date()
                } else {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = preSelectedDate
                    calendar.time
                }

                DialogHelper.showDatePickerDialog(
                    fragment.activity,
                    outDate,
                    true,
                    true) { realDateChanged: Boolean, clearButtonClicked: Boolean, date: Date? ->
                    applyValueDate(row, realDateChanged, clearButtonClicked, date) }
            }
            // Same flow as PURCHASE_PRICE, seeded from formattedValuePerAmount and parsed in
            // applyValuePrice.
            PersonalDataField.VALUE_PRICE -> {
                val title = fragment.getString(R.string.price)
                val valuePerAmount = fragmentRef.get()!!.getPersonalData().formattedValuePerAmount()
                DialogHelper.showTextInputDialog(fragment.activity,
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED,
                    title,
                    "",
                    "",
                    valuePerAmount,
                    { newValue: String -> applyValuePrice(row, newValue) },
                    DialogHelper.NeutralButtonConfig(
                        fragment.getString(R.string.cancel)
                    ) { dialog: DialogInterface, index: Int -> dismissValuePriceDialog(dialog, index) },
                    false,
                    null)
            }
            // Same fallback and storing rules as PURCHASE_CURRENCY, applied to valuePerCurrency.
            PersonalDataField.VALUE_CURRENCY -> {
                var currency: Currency = Currency.UNDEFINED
                try {
                    val currencyStr = fragmentRef.get()!!.getPersonalData().valuePerCurrency
                    currency = Currency.valueOf(currencyStr ?: currency.name)

                } catch (e: java.lang.Exception) {
                    // continue
                }

                DialogHelper.showCurrencyDialog(fragment.activity, currency, object : DialogHelper.CurrencyDialogListener {
                    override fun onCancel() {
                    }

                    override fun onCurrencySelected(currency: Currency?) {
                        fragmentRef.get()!!.getPersonalData().valuePerCurrency = when (currency) {
                            Currency.UNDEFINED -> ""
                            null -> null
                            else -> currency.name
                        }

                        changedFields.add(row.fieldType)
                        notifyItemChanged(rows.indexOf(row))
                    }
                })
            }

            // The current condition string seeds the dialog, and applyCondition stores the chosen
            // string.
            PersonalDataField.CONDITION -> {
                DialogHelper.showConditionDialog(fragment.activity,
                    fragmentRef.get()!!.getPersonalData().condition)
                { newValue: String -> applyCondition(row, newValue) }
            }
            else -> TODO("Implement for ${row.fieldType}")
        }
    }

    /**
     * Writes the picker result to valuePerDate as epoch milliseconds, or null when the clear
     * button was used. The last branch requires a non-null date. Every branch marks the field as
     * changed, even if the stored value ends up the same.
     */
    private fun applyValueDate(row: FieldRow, realDateChanged: Boolean, clearButtonClicked: Boolean, date: Date?) {
        if(clearButtonClicked) {
            fragmentRef.get()!!.getPersonalData().valuePerDate = null
        } else if(realDateChanged) {
            fragmentRef.get()!!.getPersonalData().valuePerDate = null
        } else {
            fragmentRef.get()!!.getPersonalData().valuePerDate = date!!.time
        }
        changedFields.add(row.fieldType)

        notifyItemChanged(rows.indexOf(row))
    }

    /**
     * Same branching as applyValueDate, but it writes purchaseDate and marks PURCHASE_DATE as
     * changed.
     */
    private fun applyPurchaseDate(row: FieldRow, realDateChanged: Boolean, clearButtonClicked: Boolean, date: Date?) {
        if(clearButtonClicked) {
            fragmentRef.get()!!.getPersonalData().purchaseDate = null
        } else if(realDateChanged) {
            fragmentRef.get()!!.getPersonalData().purchaseDate = null
        } else {
            fragmentRef.get()!!.getPersonalData().purchaseDate = date!!.time
        }
        changedFields.add(row.fieldType)

        notifyItemChanged(rows.indexOf(row))
    }

    private fun applyPurchasePrice(
        purchaseDatailsField: FieldRow, newValue: String?
    ) {
        if (newValue == null){
            fragmentRef.get()!!.getPersonalData().purchasePrice = -1.0
        }else {
            try {
                fragmentRef.get()!!.getPersonalData().purchasePrice = newValue.toDouble()
            } catch (e: Exception) {
                fragmentRef.get()!!.getPersonalData().purchasePrice = -1.0
            }
        }
        // The field is marked changed whether or not parsing succeeded.
        changedFields.add(purchaseDatailsField.fieldType)

        val indexOfField = rows.indexOf(purchaseDatailsField)
        notifyItemChanged(indexOfField)
    }

    /**
     * Neutral button handler of the purchase price dialog. It only closes the dialog, so
     * purchasePrice and changedFields stay as they were.
     */
    private fun dismissPurchasePriceDialog(dialog: DialogInterface, index: Int) {
        dialog.dismiss()
    }

    /**
     * Same parsing rules as applyPurchasePrice, but it writes valuePerAmount: unparseable or null
     * text stores -1.0.
     */
    private fun applyValuePrice(
        purchaseDatailsField: FieldRow, newValue: String?
    ) {
        if (newValue == null){
            fragmentRef.get()!!.getPersonalData().valuePerAmount = -1.0
        }else {
            try {
                fragmentRef.get()!!.getPersonalData().valuePerAmount = newValue.toDouble()
            } catch (e: Exception) {
                fragmentRef.get()!!.getPersonalData().valuePerAmount = -1.0
            }
        }
        changedFields.add(purchaseDatailsField.fieldType)

        val indexOfField = rows.indexOf(purchaseDatailsField)
        notifyItemChanged(indexOfField)
    }

    /**
     * Closes the value price dialog without touching valuePerAmount or changedFields.
     */
    private fun dismissValuePriceDialog(dialog: DialogInterface, index: Int) {
        dialog.dismiss()
    }

    /**
     * Stores the string as given, null included. onBindViewHolder then shows the placeholder for
     * null or empty.
     */
    private fun applyPurchasePlace(
        purchaseDatailsField: FieldRow, newValue: String?
    ) {
        fragmentRef.get()!!.getPersonalData().purchasePlace = newValue
        changedFields.add(purchaseDatailsField.fieldType)

        val indexOfField = rows.indexOf(purchaseDatailsField)
        notifyItemChanged(indexOfField)
    }

    /**
     * Same as applyPurchasePlace, for the condition string.
     */
    private fun applyCondition(
        purchaseDatailsField: FieldRow, newValue: String?
    ) {
        fragmentRef.get()!!.getPersonalData().condition = newValue
        changedFields.add(purchaseDatailsField.fieldType)

        val indexOfField = rows.indexOf(purchaseDatailsField)
        notifyItemChanged(indexOfField)
    }

    /* Заполняем View поля data */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // Skips binding while the fragment is gone. The holder then keeps whatever it showed for
        // its previous position.
        val fragment: PurchaseDetailsEditorFragment = fragmentRef.get() ?: return

        // Dispatches on the holder's own type. onCreateViewHolder built it from getItemViewType
        // for this position, so the casts of the holder and of rows[i] below match.
        val rowType = (holder as DetailsViewHolder).type
        when (rowType) {
            RowType.SINGLE_LINE_DETAILS -> {
                val header = holder as SingleLineViewHolder
                val row = rows.get(i) as FieldRow

                val value: String?
                val columnHeader = holder.itemView.context.getString(row.fieldType.localizedKeyStringResId)
                header.title.text = columnHeader
                header.title.visibility = if (columnHeader.isNullOrEmpty())
                    View.GONE
                else
                    View.VISIBLE

                // Prices use the data object's formatted strings and dates go through
                // DateFormatter. Nullable strings fall back to empty so they show the placeholder.
                when (row.fieldType) {
                    PersonalDataField.PURCHASE_PRICE -> value = fragmentRef.get()!!.getPersonalData().formattedPurchasePrice()
                    PersonalDataField.PURCHASE_CURRENCY -> value = fragmentRef.get()!!.getPersonalData().purchaseCurrency ?: ""
                    PersonalDataField.PURCHASE_DATE -> value = DateFormatter.formatDate(fragmentRef.get()!!.getPersonalData().purchaseDate)
                    PersonalDataField.PURCHASE_PLACE -> value = fragmentRef.get()!!.getPersonalData().purchasePlace ?: ""
                    PersonalDataField.VALUE_DATE -> value = DateFormatter.formatDate(fragmentRef.get()!!.getPersonalData().valuePerDate)
                    PersonalDataField.VALUE_PRICE -> value = fragmentRef.get()!!.getPersonalData().formattedValuePerAmount()
                    PersonalDataField.VALUE_CURRENCY -> value = fragmentRef.get()!!.getPersonalData().valuePerCurrency ?: ""
                    PersonalDataField.CONDITION -> value = fragmentRef.get()!!.getPersonalData().condition ?: ""
                    else -> value = ""
                }

                // An empty or null value shows the not-set placeholder instead of the value text.
                if (TextUtils.isEmpty(value)) {
                    header.valueText.visibility = View.GONE

                    header.valuePlaceholder.visibility = View.VISIBLE
                    header.valuePlaceholder.text = header.view.context.getString(R.string.not_set_value_placeholder)
                } else {
                    header.valueText.visibility = View.VISIBLE
                    header.valueText.text = value

                    header.valuePlaceholder.visibility = View.GONE
                }

                // Fields edited in this adapter get the theme's selected color. The else branch
                // resets the color, because a recycled holder may still carry the highlight from
                // another row.
                if (changedFields.contains(row.fieldType)) {
                    header.valueText.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.blue_selectedColor))
                } else {
                    header.valueText.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.detailspage_textColor))
                }

                // Single-line rows never show icons. Clearing here resets whatever a recycled
                // holder had before.
                header.valueSingleIcon.visibility = View.GONE
                header.valueIconsContainer.removeAllViews()
                header.valueIconsContainer.visibility = View.GONE

                // The disclosure arrow appears only for editable fields. Clicks are wired for
                // every non-section row regardless, in onCreateViewHolder.
                header.disclosureIcon.visibility = if (row.fieldType.isEditable)
                    View.VISIBLE
                else
                    View.GONE
                // onRowClicked reads this tag to know which field was tapped, so it must be set on
                // every bind.
                header.view.tag = row
            }
            RowType.SECTION_TITLE -> {
                val header = holder as SectionTitleViewHolder
                val row = rows[i] as SectionRow
                // The section title comes from the group's string resource, through the fragment's
                // context.
                header.title.text = fragment.context!!.getString(row.section.stringResId)
            }
            else -> {}
        }
    }

    /* Создаем карточку на развороте */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // The view type is the RowType ordinal returned by getItemViewType, so indexing values()
        // maps the int back to the same RowType.
        val rowType = RowType.values()[i]
        val view = LayoutInflater.from(parent.context).inflate(rowType.layoutRes, parent, false)
        val vh = rowType.createViewHolder(view as View)

        // Section headers ignore taps; every other holder forwards its taps to onRowClicked.
        if (vh !is SectionTitleViewHolder) {
            view.setOnClickListener { v: View? -> onRowClicked(v) }
        }
        return vh
    }

    /**
     * Returns the row at an adapter position. Indexes outside 0 until itemCount throw
     * IndexOutOfBoundsException.
     */
    fun getRow(position: Int) = rows[position]
    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * Returns the row's RowType ordinal, so onCreateViewHolder can turn the int back into a layout
     * and holder type.
     */
    override fun getItemViewType(position: Int): Int {
        val row = rows[position]
        return row.type.ordinal
    }
}
