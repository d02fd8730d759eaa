package app.details

import app.core.AppSettings
import app.database.MovieDatabase
import app.model.ItemColumn
import app.model.MediaType2
import app.model.OwnershipStatus
import app.model.PersonalData
import dk.alvelor.mymovies3forandroidfree.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

/**
 * The personal-data fields a user sets for one or several titles at once (the personal data
 * editor), each with a value and the state of that value, and the text form that carries them
 * between screens ("ChangedFieldsString"). It also keeps, per item type, the default values and
 * the order of the fields the editor shows when titles are added.
 */
object ChangedFieldsCodec {

    val instance: ChangedFieldsCodec = this

    /**
     * SET: the value holds. NOT_SET: no value. VARIES: the selected titles hold different values.
     * CURRENT_DATE: the date of the moment the value is applied. NEXT_NUMBER: the next free
     * collection number at that moment.
     */
    enum class ValueState {
        NOT_SET,
        SET,
        VARIES,
        CURRENT_DATE,
        NEXT_NUMBER
    }

    /** The section of the editor a field belongs to, with its section title. */
    enum class FieldGroup(val stringResId: Int) {
        GENERAL(R.string.empty_string),
        PURCHASED(R.string.purchased),
        VALUE(R.string.est_value)
    }

    /**
     * One editable personal-data field: its section, its label, the item column it is stored in
     * (its item types are the item types the field applies to), and whether its row opens an
     * editor (disclosure) or is switched in place.
     */
    enum class PersonalDataField(
        val group: FieldGroup,
        val localizedKeyStringResId: Int,
        val column: ItemColumn,
        val isEditable: Boolean
    ) {
        GROUP(FieldGroup.GENERAL, R.string.group, ItemColumn.GROUP, true),
        COLLECTION_NUMBER(FieldGroup.GENERAL, R.string.collection_number, ItemColumn.COLLECTION_NUMBER, true),
        RATING(FieldGroup.GENERAL, R.string.rating, ItemColumn.PERSONAL_RATING, true),
        LOCATION(FieldGroup.GENERAL, R.string.location, ItemColumn.LOCATION, true),
        TYPE(FieldGroup.GENERAL, R.string.type, ItemColumn.PERSONAL_TYPE, true),
        CATEGORIES(FieldGroup.GENERAL, R.string.categories, ItemColumn.CATEGORIES, true),
        TAGS(FieldGroup.GENERAL, R.string.tags, ItemColumn.TAGS, true),
        NOTES(FieldGroup.GENERAL, R.string.notes, ItemColumn.NOTES, true),
        CONDITION(FieldGroup.GENERAL, R.string.condition, ItemColumn.CONDITION, true),
        INVISIBLE_TO_FRIENDS(FieldGroup.GENERAL, R.string.details_invisible_to_friends, ItemColumn.INVISIBLE_TO_FRIENDS, false),
        EXCLUDE_FROM_ONLINE_COLLECTION(FieldGroup.GENERAL, R.string.details_exclude_online_collection, ItemColumn.EXCLUDE_FROM_ONLINE_COLLECTION, false),
        PURCHASE_DATE(FieldGroup.PURCHASED, R.string.purchase_date, ItemColumn.PURCHASE_DATE, true),
        PURCHASE_PRICE(FieldGroup.PURCHASED, R.string.price, ItemColumn.PURCHASE_PRICE, true),
        PURCHASE_CURRENCY(FieldGroup.PURCHASED, R.string.currency, ItemColumn.PURCHASE_CURRENCY, true),
        PURCHASE_PLACE(FieldGroup.PURCHASED, R.string.purchase_place, ItemColumn.PURCHASE_PLACE, true),
        VALUE_DATE(FieldGroup.VALUE, R.string.date_value, ItemColumn.VALUE_DATE, true),
        VALUE_PRICE(FieldGroup.VALUE, R.string.est_value, ItemColumn.VALUE_PRICE, true),
        VALUE_CURRENCY(FieldGroup.VALUE, R.string.currency, ItemColumn.VALUE_CURRENCY, true);

        /** Rows of editable fields show the disclosure arrow; switches do not. */
        fun hasDisclosure(): Boolean = isEditable

        /** The field applies to a set of titles only when every one of their types has it. */
        fun appliesTo(types: List<MediaType2>): Boolean = types.all { column.itemTypes.contains(it) }
    }

    abstract class PersonalDataValue(var state: ValueState) : Serializable {
        abstract fun copy(): PersonalDataValue
        abstract fun valueToJson(): Any?
    }

    class StringPersonalDataValue(state: ValueState, var value: String?) : PersonalDataValue(state) {
        override fun copy() = StringPersonalDataValue(state, value)
        override fun valueToJson(): Any? = value
    }

    class IntPersonalDataValue(state: ValueState, var value: Int?) : PersonalDataValue(state) {
        override fun copy() = IntPersonalDataValue(state, value)
        override fun valueToJson(): Any? = value
    }

    class LongPersonalDataValue(state: ValueState, var value: Long?) : PersonalDataValue(state) {
        override fun copy() = LongPersonalDataValue(state, value)
        override fun valueToJson(): Any? = value
    }

    class DoublePersonalDataValue(state: ValueState, var value: Double?) : PersonalDataValue(state) {
        override fun copy() = DoublePersonalDataValue(state, value)
        override fun valueToJson(): Any? = value
    }

    class BooleanPersonalDataValue(state: ValueState, var value: Boolean) : PersonalDataValue(state) {
        override fun copy() = BooleanPersonalDataValue(state, value)
        override fun valueToJson(): Any? = value
    }

    /** A group is always set. */
    class GroupPersonalDataValue(var value: OwnershipStatus) : PersonalDataValue(ValueState.SET) {
        override fun copy() = GroupPersonalDataValue(value).also { it.state = state }
        override fun valueToJson(): Any? = value.storageCode
    }

    class StringListPersonalDataValue(state: ValueState, var value: ArrayList<String>?) : PersonalDataValue(state) {
        override fun copy() = StringListPersonalDataValue(state, value?.let { ArrayList(it) })
        override fun valueToJson(): Any? = value?.let { JSONArray(it) }
    }

    // ---- text form

    /**
     * {"FIELD": {"state": "SET", "value": ...}, ...}; a group is stored by its storage code, a
     * category list as an array.
     */
    fun serialize(values: HashMap<PersonalDataField, PersonalDataValue>): String {
        val json = JSONObject()
        for ((field, value) in values) {
            val entry = JSONObject()
            entry.put("state", value.state.name)
            entry.put("value", value.valueToJson() ?: JSONObject.NULL)
            json.put(field.name, entry)
        }
        return json.toString()
    }

    /** Reads what serialize wrote. Unknown field names are skipped. */
    fun parse(text: String): HashMap<PersonalDataField, PersonalDataValue> {
        val result = HashMap<PersonalDataField, PersonalDataValue>()
        val json = JSONObject(text)
        for (name in json.keys()) {
            val field = PersonalDataField.values().firstOrNull { it.name == name } ?: continue
            val entry = json.getJSONObject(name)
            val state = ValueState.valueOf(entry.getString("state"))
            val isNull = entry.isNull("value")
            result[field] = when (field) {
                PersonalDataField.GROUP -> GroupPersonalDataValue(
                    if (isNull) OwnershipStatus.OWNED_FOR_KEEPS else OwnershipStatus.fromStorageCode(entry.getInt("value"))
                ).also { it.state = state }
                PersonalDataField.COLLECTION_NUMBER, PersonalDataField.RATING ->
                    IntPersonalDataValue(state, if (isNull) null else entry.getInt("value"))
                PersonalDataField.PURCHASE_DATE, PersonalDataField.VALUE_DATE ->
                    LongPersonalDataValue(state, if (isNull) null else entry.getLong("value"))
                PersonalDataField.PURCHASE_PRICE, PersonalDataField.VALUE_PRICE ->
                    DoublePersonalDataValue(state, if (isNull) null else entry.getDouble("value"))
                PersonalDataField.INVISIBLE_TO_FRIENDS, PersonalDataField.EXCLUDE_FROM_ONLINE_COLLECTION ->
                    BooleanPersonalDataValue(state, !isNull && entry.getBoolean("value"))
                PersonalDataField.CATEGORIES -> StringListPersonalDataValue(state, if (isNull) null else {
                    val array = entry.getJSONArray("value")
                    ArrayList<String>().also { list -> for (i in 0 until array.length()) list.add(array.getString(i)) }
                })
                else -> StringPersonalDataValue(state, if (isNull) null else entry.getString("value"))
            }
        }
        return result
    }

    // ---- applying values

    /**
     * The personal data the values give. Only SET values (and CURRENT_DATE, NEXT_NUMBER, which
     * are resolved now) are applied; NOT_SET and VARIES leave the field at its default.
     */
    fun toPersonalData(values: HashMap<PersonalDataField, PersonalDataValue>): PersonalData {
        val data = PersonalData()
        for ((field, value) in values) {
            if (value.state == ValueState.NOT_SET || value.state == ValueState.VARIES) {
                continue
            }
            when (field) {
                PersonalDataField.GROUP -> data.group = (value as GroupPersonalDataValue).value
                PersonalDataField.COLLECTION_NUMBER -> data.collectionNumber =
                    if (value.state == ValueState.NEXT_NUMBER) MovieDatabase.instance.getNextCollectionNumber()
                    else (value as IntPersonalDataValue).value ?: -1
                PersonalDataField.RATING -> data.rating = (value as IntPersonalDataValue).value ?: -1
                PersonalDataField.LOCATION -> data.location = (value as StringPersonalDataValue).value
                PersonalDataField.TYPE -> data.type = (value as StringPersonalDataValue).value
                PersonalDataField.CATEGORIES -> {
                    data.categories.clear()
                    (value as StringListPersonalDataValue).value?.let { data.categories.addAll(it) }
                }
                PersonalDataField.TAGS -> data.tags = (value as StringPersonalDataValue).value
                PersonalDataField.NOTES -> data.notes = (value as StringPersonalDataValue).value
                PersonalDataField.CONDITION -> data.condition = (value as StringPersonalDataValue).value
                PersonalDataField.INVISIBLE_TO_FRIENDS -> data.invisibleToFriends = (value as BooleanPersonalDataValue).value
                PersonalDataField.EXCLUDE_FROM_ONLINE_COLLECTION -> data.excludeOnline = (value as BooleanPersonalDataValue).value
                PersonalDataField.PURCHASE_DATE -> data.purchaseDate = dateOf(value as LongPersonalDataValue)
                PersonalDataField.PURCHASE_PRICE -> data.purchasePrice = (value as DoublePersonalDataValue).value ?: -1.0
                PersonalDataField.PURCHASE_CURRENCY -> data.purchaseCurrency = (value as StringPersonalDataValue).value
                PersonalDataField.PURCHASE_PLACE -> data.purchasePlace = (value as StringPersonalDataValue).value
                PersonalDataField.VALUE_DATE -> data.valuePerDate = dateOf(value as LongPersonalDataValue)
                PersonalDataField.VALUE_PRICE -> data.valuePerAmount = (value as DoublePersonalDataValue).value ?: -1.0
                PersonalDataField.VALUE_CURRENCY -> data.valuePerCurrency = (value as StringPersonalDataValue).value
            }
        }
        return data
    }

    private fun dateOf(value: LongPersonalDataValue): Long? =
        if (value.state == ValueState.CURRENT_DATE) System.currentTimeMillis() else value.value

    /** The item columns the values change: those of every field whose value is not VARIES. */
    fun toColumns(values: HashMap<PersonalDataField, PersonalDataValue>): ArrayList<ItemColumn> {
        val columns = ArrayList<ItemColumn>()
        for ((field, value) in values) {
            if (value.state != ValueState.VARIES && !columns.contains(field.column)) {
                columns.add(field.column)
            }
        }
        return columns
    }

    // ---- defaults per item type

    private const val FIELDS_KEY = "personal_data_fields_"
    private const val VALUES_KEY = "personal_data_values_"
    private val itemTypes = arrayOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES)
    private var values: HashMap<MediaType2, HashMap<PersonalDataField, PersonalDataValue>>? = null

    /** Every field that applies to all the given item types, in declaration order. */
    fun allFields(types: List<MediaType2>): ArrayList<PersonalDataField> =
        PersonalDataField.values().filterTo(ArrayList()) { it.appliesTo(types) }

    /** A fresh value for every field: the group owned for keeps, switches off, the rest not set. */
    fun defaultValues(): HashMap<PersonalDataField, PersonalDataValue> {
        val result = HashMap<PersonalDataField, PersonalDataValue>()
        for (field in PersonalDataField.values()) {
            result[field] = when (field) {
                PersonalDataField.GROUP -> GroupPersonalDataValue(OwnershipStatus.OWNED_FOR_KEEPS)
                PersonalDataField.COLLECTION_NUMBER, PersonalDataField.RATING -> IntPersonalDataValue(ValueState.NOT_SET, null)
                PersonalDataField.PURCHASE_DATE, PersonalDataField.VALUE_DATE -> LongPersonalDataValue(ValueState.NOT_SET, null)
                PersonalDataField.PURCHASE_PRICE, PersonalDataField.VALUE_PRICE -> DoublePersonalDataValue(ValueState.NOT_SET, null)
                PersonalDataField.INVISIBLE_TO_FRIENDS, PersonalDataField.EXCLUDE_FROM_ONLINE_COLLECTION -> BooleanPersonalDataValue(ValueState.SET, false)
                PersonalDataField.CATEGORIES -> StringListPersonalDataValue(ValueState.NOT_SET, null)
                else -> StringPersonalDataValue(ValueState.NOT_SET, null)
            }
        }
        return result
    }

    /** The stored default values of each item type, read once and kept until refresh. */
    fun getValues(): HashMap<MediaType2, HashMap<PersonalDataField, PersonalDataValue>> {
        values?.let { return it }
        refresh()
        return values!!
    }

    /** Reads the stored default values again. A type without stored values gets defaultValues. */
    fun refresh() {
        val result = HashMap<MediaType2, HashMap<PersonalDataField, PersonalDataValue>>()
        val preferences = AppSettings.getInstance().preferences
        for (type in itemTypes) {
            val map = defaultValues()
            preferences.getString(VALUES_KEY + type.name, null)?.let { map.putAll(parse(it)) }
            result[type] = map
        }
        values = result
    }

    fun defaultValuesByType(): HashMap<MediaType2, HashMap<PersonalDataField, PersonalDataValue>> = getValues()

    /** Stores the values as the defaults of each of the given item types. */
    fun applyValues(types: List<MediaType2>, newValues: HashMap<PersonalDataField, PersonalDataValue>) {
        val editor = AppSettings.getInstance().preferences.edit()
        for (type in types) {
            editor.putString(VALUES_KEY + type.name, serialize(newValues))
        }
        editor.apply()
        refresh()
    }

    /** Stores the order of the fields the editor shows for each of the given item types. */
    fun applyFieldOrder(types: List<MediaType2>, fields: List<PersonalDataField>) {
        val editor = AppSettings.getInstance().preferences.edit()
        for (type in types) {
            editor.putString(FIELDS_KEY + type.name, fields.joinToString(",") { it.name })
        }
        editor.apply()
    }

    /**
     * The fields the editor shows for these item types: the stored order of the first type, kept
     * to the fields that apply to all of them, or every applicable field when none is stored.
     */
    fun visibleFields(types: List<MediaType2>): ArrayList<PersonalDataField> {
        val all = allFields(types)
        val stored = if (types.isEmpty()) null
        else AppSettings.getInstance().preferences.getString(FIELDS_KEY + types[0].name, null)
        if (stored == null) {
            return all
        }
        val result = ArrayList<PersonalDataField>()
        for (name in stored.split(",")) {
            val field = all.firstOrNull { it.name == name } ?: continue
            result.add(field)
        }
        return result
    }
}
