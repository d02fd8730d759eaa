/*
 * Edits the personal data of one or more collection items, or configures which fields are shown
 * and what defaults each item type gets. Arguments supply the item ids, item types and starting
 * mode. In CHANGING_ITEMS a background task loads the items and folds each field into one value
 * whose state records whether the items agree; other modes start from the first type's defaults.
 * The values live in an ItemDetailsAdapter. Done either stores field order and defaults through
 * ChangedFieldsCodec or serializes the edited values into a result bundle. Results from the
 * categories, groups and text screens are applied in onResume.
 */
package app.details

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.categories.CategoriesEditorFragment
import app.core.MediaUtils
import app.database.MovieDatabase
import app.details.ChangedFieldsCodec.BooleanPersonalDataValue
import app.details.ChangedFieldsCodec.DoublePersonalDataValue
import app.details.ChangedFieldsCodec.FieldGroup
import app.details.ChangedFieldsCodec.GroupPersonalDataValue
import app.details.ChangedFieldsCodec.IntPersonalDataValue
import app.details.ChangedFieldsCodec.LongPersonalDataValue
import app.details.ChangedFieldsCodec.PersonalDataField
import app.details.ChangedFieldsCodec.PersonalDataValue
import app.details.ChangedFieldsCodec.StringListPersonalDataValue
import app.details.ChangedFieldsCodec.StringPersonalDataValue
import app.details.ChangedFieldsCodec.ValueState
import app.groups.GroupsFragment
import app.model.ItemColumn
import app.model.BaseCollectionItem
import app.model.MediaType2 as MediaType
import app.model.OwnershipStatus
import app.util.BaseFragment
import app.util.EditTextFragment
import app.util.FragmentRouter
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.personalization.PersonalDataEditorLayoutManager
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

/**
 * Holds one editing session: the ids and item types being edited, the current and starting mode,
 * and the values held by the adapter. Most methods reach the adapter by casting
 * recyclerView.adapter to ItemDetailsAdapter, so they expect setupRecyclerView to have run first.
 * While a CHANGING_ITEMS load is still running, that adapter is not yet set.
 */
class PersonalDataEditorFragment : BaseFragment() {

    companion object

    private lateinit var recyclerView: RecyclerView
    private lateinit var clearButton: Button
    private lateinit var resetButton: Button
    /**
     * Created anew, together with itemTouchCallback, by every setupRecyclerView call. It stays
     * null until the first adapter is built. updateTouchHelper attaches it only in CONFIGURING and
     * detaches it otherwise.
     */
    private var itemTouchHelper: ItemTouchHelper? = null
    private lateinit var itemTouchCallback: SwipeDeleteCallback
    private lateinit var buttonsPanel: LinearLayout
    private lateinit var configuringButtonsPanel: LinearLayout
    private lateinit var configuringAddButton: Button
    private lateinit var configuringClearButton: Button
    private lateinit var configuringResetButton: Button
    private lateinit var loadingPlaceholder: ProgressBar
    /**
     * Replaced on every updateMenu, because the menu is cleared and rebuilt there.
     * updateSaveButtonState enables or disables whichever Done item is current, and skips it while
     * it is still null.
     */
    private var doneMenuItem: MenuItem? = null
    private var configuringHint: TextView? = null
    /**
     * Captured in onPrepareOptionsMenu; until then updateMenu returns without doing anything.
     */
    private var menu: Menu? = null
    /**
     * Filled only by saveChanges outside configuring, under the key ChangedFieldsString, and
     * returned by getExtraArgs. It stays null when the user leaves without pressing Done, or when
     * Done only stores configuration.
     */
    private var resultBundle: Bundle? = null
    /**
     * Adapter values taken just before configuring replaces them with type defaults. saveChanges
     * and resetToDefaultsMode put them back when returning to the starting mode, so both need
     * enterConfiguringMode to have run first in this instance.
     */
    private var cachedValues: HashMap<PersonalDataField, PersonalDataValue>? = null
    /**
     * Values and changed fields captured in onPause, used to rebuild the list without reloading.
     */
    @Suppress("UNCHECKED_CAST")
    private var savedValues: HashMap<PersonalDataField, PersonalDataValue>? = null
    /**
     * Holds the list from getChangedFieldsList, taken in onPause or restored from the
     * ChangedFields key. bindViews hands it to replaceChangedFields when it rebuilds the list from
     * savedValues.
     */
    private var savedFieldOrder: ArrayList<PersonalDataField>? = null
    /**
     * Set by onCreate, unless it got back a turned screen's values, and cleared once values have
     * reached the adapter.
     */
    private var needsLoad = false

    /**
     * UNDEFINED stays in place when the arguments carry no Mode. The checks in this class test
     * only for CONFIGURING, CHANGING_ITEMS or ADDING_ITEM. UNDEFINED therefore takes the
     * non-configuring branches, and bindViews starts it from type defaults rather than loading.
     */
    enum class Mode {
        UNDEFINED, CONFIGURING, CHANGING_ITEMS, ADDING_ITEM
    }

    /**
     * The mode in effect now. Besides readArguments, only enterConfiguringMode, saveChanges and
     * resetToDefaultsMode change it.
     */
    private var currentMode = Mode.UNDEFINED

    /**
     * The mode the screen was opened in, from the Mode argument. saveChanges compares against it:
     * when it is CONFIGURING, Done closes the screen; otherwise Done returns to this mode.
     */
    private var initialMode = Mode.UNDEFINED
    /**
     * Item types of the edited items. Entry 0 selects the default values and the configuring
     * title, so any code that indexes it needs at least one type. The load task receives this same
     * list and rebuilds it from the items it loads.
     */
    private val collectionItemTypes = ArrayList<MediaType>()
    /**
     * Set from the Title argument; when it is empty, updateTitle falls back to titleResId.
     */
    private var title = ""
    /**
     * Ids of the items being edited, from the ItemIds argument. The load task resolves each one,
     * and the list's size is the item count given to the adapter.
     */
    private val itemIds = ArrayList<String>()

    /**
     * Rows of the add-field dialog, one button per field that is not yet shown. One click listener
     * is shared by all rows, and each button's tag carries its field so the listener can tell
     * which one was picked.
     */
    class FieldsAdapter(private val fields: ArrayList<PersonalDataField>,
                        private val onFieldClickListener: View.OnClickListener) : BaseAdapter() {
        @SuppressLint("ViewHolder")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // The listener is attached only when a row is first inflated. A recycled row already
            // has it, so only its text and tag are rebound below.
            if (view == null) {
                val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.dialog_add_missing_row_list_item, null)
                view.findViewById<Button>(R.id.title).setOnClickListener(onFieldClickListener)
            }
            // Fields outside GENERAL get their group name in front, giving a label of the form
            // "<group> <field>"; GENERAL fields show only their own name.
            if (fields[position].group != FieldGroup.GENERAL)
                view!!.findViewById<Button>(R.id.title).text = String.format("%s %s",
                        parent.context.getString(fields[position].group.stringResId),
                        parent.context.getString(fields[position].localizedKeyStringResId))
            else
                view!!.findViewById<Button>(R.id.title).text = parent.context.getString(fields[position].localizedKeyStringResId)
            // Set on every bind, not only at inflation, because a recycled button must report the
            // field now at this position.
            view.findViewById<Button>(R.id.title).tag = fields[position]
            return view
        }

        override fun getCount(): Int {
            return fields.size
        }

        override fun getItem(position: Int): Any {
            return fields[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    // ASYNCTASK

    @SuppressLint("StaticFieldLeak")
    class PersonalDataLoadTask(private val fragmentReference: WeakReference<PersonalDataEditorFragment>,
                               private val collectionItemTypes: ArrayList<MediaType>,
                               private val itemIds: ArrayList<String>)
        : AsyncTask<Void, Void, HashMap<PersonalDataField, PersonalDataValue>>() {
        /**
         * Items resolved by the last doInBackground, cleared when it starts. The task resolves the
         * ids off the main thread, folds their personal data into one value per field, and hands
         * the map to the fragment through a weak reference. If the fragment has been collected by
         * then, the result is dropped.
         */
        private val loadedItems = ArrayList<BaseCollectionItem>()

        /**
         * Folds every item's data into one value per field. The first item seeds the value and its
         * state, and each later item is compared with that seed. The first mismatch sets VARIES
         * and stops the scan for that field, leaving the seed's value in place. Example: ratings
         * 4, 4, 7 stay SET 4 after two items and become VARIES at the third. With no items every
         * loop is skipped and the map comes back empty. Fields not listed below get no entry.
         */
        private fun buildValues(items: ArrayList<BaseCollectionItem>): HashMap<PersonalDataField, PersonalDataValue> {
            val itemsValues = HashMap<PersonalDataField, PersonalDataValue>()

            for (field in PersonalDataField.values()) {
                when (field) {
                    PersonalDataField.GROUP -> {
                        // cancel is set on a mismatch and checked at the top of the next turn, so
                        // the loop ends one iteration after the value turns VARIES. Every field
                        // below follows the same pattern.
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel)
                                break
                            if (!itemsValues.containsKey(field))
                                // Group values are built without a state argument here; only a
                                // later item with a different group marks them VARIES.
                                itemsValues[field] = GroupPersonalDataValue(
                                        items[i].people.group)
                            else {
                                val groupValue = itemsValues[field] as GroupPersonalDataValue?
                                if (groupValue!!.value != items[i].people.group) {
                                    groupValue.state = ValueState.VARIES
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.COLLECTION_NUMBER -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel)
                                break
                            if (!itemsValues.containsKey(field)) {
                                // The stored number picks the state: Int.MIN_VALUE gives
                                // NEXT_NUMBER, -1 gives NOT_SET, Int.MAX_VALUE gives VARIES and
                                // anything else gives SET. The raw number is kept as the value in
                                // every case.
                                val state = when (items[i].people.collectionNumber) {
                                    Int.MIN_VALUE -> ValueState.NEXT_NUMBER
                                    -1 -> ValueState.NOT_SET
                                    Int.MAX_VALUE -> ValueState.VARIES
                                    else -> ValueState.SET
                                }
                                itemsValues[field] = IntPersonalDataValue(
                                        state, items[i].people.collectionNumber)
                            } else {
                                val collectionNumberValue = itemsValues[field] as IntPersonalDataValue?
                                when (collectionNumberValue!!.state) {
                                    ValueState.SET -> if (collectionNumberValue.value == null ||
                                            collectionNumberValue.value!! != items[i].people.collectionNumber) {
                                        collectionNumberValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (items[i].people.collectionNumber != -1) {
                                        collectionNumberValue.state = ValueState.VARIES
                                    }
                                    ValueState.NEXT_NUMBER -> if (items[i].people.collectionNumber != Int.MIN_VALUE) {
                                        collectionNumberValue.state = ValueState.VARIES
                                    }
                                    else -> {
                                    }
                                }
                                // This also catches a seed that started as VARIES from
                                // Int.MAX_VALUE. In that case the scan stops right after the
                                // second item is visited.
                                if (collectionNumberValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.RATING -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel)
                                break
                            if (!itemsValues.containsKey(field)) {
                                // hasRating decides the state, and the raw rating is stored either
                                // way. A NOT_SET seed turns VARIES as soon as a later item has a
                                // rating. A SET seed turns VARIES when a later rating differs or
                                // the seed's value is null.
                                val state = if (items[i].people.hasRating()) ValueState.SET else ValueState.NOT_SET
                                itemsValues[field] = IntPersonalDataValue(
                                        state, items[i].people.rating)
                            } else {
                                val ratingValue = itemsValues[field] as IntPersonalDataValue?
                                when (ratingValue!!.state) {
                                    ValueState.SET -> if (ratingValue.value == null ||
                                            ratingValue.value!! != items[i].people.rating) {
                                        ratingValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (items[i].people.hasRating()) {
                                        ratingValue.state = ValueState.VARIES
                                    }
                                    else -> {
                                    }
                                }
                                if (ratingValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.LOCATION -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel)
                                break
                            if (!itemsValues.containsKey(field)) {
                                // TextUtils.isEmpty treats a null location and an empty one alike,
                                // so both seed NOT_SET. After a NOT_SET seed, later items are
                                // judged only by emptiness, so a null and an empty string still
                                // agree.
                                val state = if (!TextUtils.isEmpty(items[i].people.location))
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = StringPersonalDataValue(
                                        state, items[i].people.location)
                            } else {
                                val locationValue = itemsValues[field] as StringPersonalDataValue?
                                when (locationValue!!.state) {
                                    // Kotlin's != compares by equals, so equal text held in
                                    // different string objects still matches.
                                    ValueState.SET -> if (locationValue.value != items[i].people.location) {
                                        locationValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (!TextUtils.isEmpty(items[i].people.location)) {
                                        locationValue.state = ValueState.VARIES
                                    }
                                    else -> {
                                    }
                                }
                                if (locationValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.TYPE -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel)
                                break
                            if (!itemsValues.containsKey(field)) {
                                // Same rule as location: emptiness picks the state, and later
                                // items must match the seed string exactly to keep it SET.
                                val state = if (!TextUtils.isEmpty(items[i].people.type))
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = StringPersonalDataValue(
                                        state, items[i].people.type)
                            } else {
                                val typeValue = itemsValues[field] as StringPersonalDataValue?
                                when (typeValue!!.state) {
                                    ValueState.SET -> if (typeValue.value != items[i].people.type) {
                                        typeValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (!TextUtils.isEmpty(items[i].people.type)) {
                                        typeValue.state = ValueState.VARIES
                                    }
                                    else -> {
                                    }
                                }
                                if (typeValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.CATEGORIES -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel) {
                                break
                            }
                            // Categories are compared against the seed's entries. A later item
                            // must have the same count and contain each seed entry, in any order.
                            // Example: with seed [A, B], an item with [B, A] keeps the value,
                            // while [A] or [A, C] make it VARIES.
                            if (itemsValues.containsKey(field)) {
                                val categoriesValue = itemsValues[field] as StringListPersonalDataValue?
                                if (categoriesValue!!.value!!.size != items[i].people.categories.size) {
                                    categoriesValue.state = ValueState.VARIES
                                    // This branch sets cancel itself, because there is no VARIES
                                    // check after it; the inner break only leaves the entry loop.
                                    cancel = true
                                } else {
                                    for (j in categoriesValue.value!!.indices) {
                                        if (!items[i].people.categories.contains(categoriesValue.value!![j])) {
                                            categoriesValue.state = ValueState.VARIES
                                            cancel = true
                                            break
                                        }
                                    }
                                }
                            } else {
                                // An empty list seeds NOT_SET but is still stored as the value, so
                                // a later non-empty list differs in size and gives VARIES.
                                val state = if (items[i].people.categories.size > 0) ValueState.SET else ValueState.NOT_SET
                                itemsValues[field] = StringListPersonalDataValue(
                                        state, items[i].people.categories)
                            }
                        }
                    }
                    PersonalDataField.TAGS -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel)
                                break
                            if (!itemsValues.containsKey(field)) {
                                val state = if (!TextUtils.isEmpty(items[i].people.tags))
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = StringPersonalDataValue(
                                        state, items[i].people.tags)
                            } else {
                                val tagsValue = itemsValues[field] as StringPersonalDataValue?
                                when (tagsValue!!.state) {
                                    ValueState.SET -> if (tagsValue.value != items[i].people.tags) {
                                        tagsValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (!TextUtils.isEmpty(items[i].people.tags)) {
                                        tagsValue.state = ValueState.VARIES
                                    }
                                    else -> {
                                    }
                                }
                                if (tagsValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.NOTES -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel)
                                break
                            if (!itemsValues.containsKey(field)) {
                                val state = if (!TextUtils.isEmpty(items[i].people.notes))
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = StringPersonalDataValue(
                                        state, items[i].people.notes)
                            } else {
                                val notesValue = itemsValues[field] as StringPersonalDataValue?
                                when (notesValue!!.state) {
                                    ValueState.SET -> if (notesValue.value != items[i].people.notes) {
                                        notesValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (!TextUtils.isEmpty(items[i].people.notes)) {
                                        notesValue.state = ValueState.VARIES
                                    }
                                    else -> {
                                    }
                                }
                                if (notesValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.INVISIBLE_TO_FRIENDS -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel)
                                break
                            if (!itemsValues.containsKey(field)) {
                                // Booleans are always seeded SET; only a later item with a
                                // different value changes the state.
                                itemsValues[field] = BooleanPersonalDataValue(
                                        ValueState.SET,
                                        items[i].people.invisibleToFriends)
                            } else {
                                val invisibleToFriendsValue = itemsValues[field] as BooleanPersonalDataValue?
                                if (invisibleToFriendsValue!!.value != items[i].people.invisibleToFriends) {
                                    invisibleToFriendsValue.state = ValueState.VARIES
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.EXCLUDE_FROM_ONLINE_COLLECTION -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel)
                                break
                            if (!itemsValues.containsKey(field)) {
                                // Handled the same way as invisibleToFriends, using the
                                // excludeOnline flag.
                                itemsValues[field] = BooleanPersonalDataValue(
                                        ValueState.SET,
                                        items[i].people.excludeOnline)
                            } else {
                                val excludeFromOnlineCollectionValue = itemsValues[field] as BooleanPersonalDataValue?
                                if (excludeFromOnlineCollectionValue!!.value != items[i].people.excludeOnline) {
                                    excludeFromOnlineCollectionValue.state = ValueState.VARIES
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.PURCHASE_DATE -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel) {
                                break
                            } else if (!itemsValues.containsKey(field)) {
                                // MediaUtils.isValidTimestamp decides whether a date counts as
                                // set. A SET seed then needs the exact same timestamp on every
                                // item. A NOT_SET seed needs every later timestamp to fail that
                                // check.
                                val state = if (MediaUtils.isValidTimestamp(items[i].people.purchaseDate))
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = LongPersonalDataValue(
                                        state, items[i].people.purchaseDate)
                            } else {
                                val purchaseDateValue = itemsValues[field] as LongPersonalDataValue?
                                when (purchaseDateValue!!.state) {
                                    ValueState.SET -> if (purchaseDateValue.value != items[i].people.purchaseDate) {
                                        purchaseDateValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (MediaUtils.isValidTimestamp(items[i].people.purchaseDate)) {
                                        purchaseDateValue.state = ValueState.VARIES
                                    }
                                    // A date seed can only start as SET or NOT_SET, so these
                                    // branches have nothing to compare.
                                    ValueState.NEXT_NUMBER -> {
                                    }
                                    else -> {
                                    }
                                }
                                if (purchaseDateValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.PURCHASE_PRICE -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel) {
                                break
                            }
                            if (!itemsValues.containsKey(field)) {
                                // -1.0 marks a price as not set; any other value, 0.0 included,
                                // counts as SET. Later prices are compared for exact equality, so
                                // 9.99 and 9.990001 make the value VARIES.
                                val state = if (items[i].people.purchasePrice != -1.0)
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = DoublePersonalDataValue(
                                        state, items[i].people.purchasePrice)
                            } else {
                                val purchasePriceValue = itemsValues[field] as DoublePersonalDataValue?
                                when (purchasePriceValue!!.state) {
                                    ValueState.SET -> if (purchasePriceValue.value != items[i].people.purchasePrice) {
                                        purchasePriceValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (items[i].people.purchasePrice != -1.0) {
                                        purchasePriceValue.state = ValueState.VARIES
                                    }
                                    ValueState.NEXT_NUMBER -> {
                                    }
                                    else -> {
                                    }
                                }
                                if (purchasePriceValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.PURCHASE_CURRENCY -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel)
                                break
                            if (!itemsValues.containsKey(field)) {
                                // Purchase currency, purchase place, value currency and condition
                                // all follow the same string rule as location.
                                val state = if (!TextUtils.isEmpty(items[i].people.purchaseCurrency))
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = StringPersonalDataValue(
                                        state, items[i].people.purchaseCurrency)
                            } else {
                                val purchaseCurrencyValue = itemsValues[field] as StringPersonalDataValue?
                                when (purchaseCurrencyValue!!.state) {
                                    ValueState.SET -> if (purchaseCurrencyValue.value != items[i].people.purchaseCurrency) {
                                        purchaseCurrencyValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (!TextUtils.isEmpty(items[i].people.purchaseCurrency)) {
                                        purchaseCurrencyValue.state = ValueState.VARIES
                                    }
                                    else -> {
                                    }
                                }
                                if (purchaseCurrencyValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.PURCHASE_PLACE -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel) {
                                break
                            } else if (!itemsValues.containsKey(field)) {
                                val state = if (!TextUtils.isEmpty(items[i].people.purchasePlace))
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = StringPersonalDataValue(
                                        state, items[i].people.purchasePlace)
                            } else {
                                val purchasePlaceValue = itemsValues[field] as StringPersonalDataValue?
                                when (purchasePlaceValue!!.state) {
                                    ValueState.SET -> if (purchasePlaceValue.value != items[i].people.purchasePlace) {
                                        purchasePlaceValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (!TextUtils.isEmpty(items[i].people.purchasePlace)) {
                                        purchasePlaceValue.state = ValueState.VARIES
                                    }
                                    else -> {
                                    }
                                }
                                if (purchasePlaceValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.VALUE_DATE -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel) {
                                break
                            }
                            if (!itemsValues.containsKey(field)) {
                                // Uses the same timestamp check as the purchase date, applied to
                                // valuePerDate.
                                val state = if (MediaUtils.isValidTimestamp(items[i].people.valuePerDate))
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = LongPersonalDataValue(
                                        state, items[i].people.valuePerDate)
                            } else {
                                val valueDateValue = itemsValues[field] as LongPersonalDataValue?
                                when (valueDateValue!!.state) {
                                    ValueState.SET -> if (valueDateValue.value != items[i].people.valuePerDate) {
                                        valueDateValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (MediaUtils.isValidTimestamp(items[i].people.valuePerDate)) {
                                        valueDateValue.state = ValueState.VARIES
                                    }
                                    ValueState.NEXT_NUMBER -> {
                                    }
                                    else -> {
                                    }
                                }
                                if (valueDateValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.VALUE_PRICE -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel) {
                                break
                            }
                            if (!itemsValues.containsKey(field)) {
                                // Uses the same -1.0 marker as the purchase price, applied to
                                // valuePerAmount.
                                val state = if (items[i].people.valuePerAmount != -1.0)
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = DoublePersonalDataValue(
                                        state, items[i].people.valuePerAmount)
                            } else {
                                val valuePriceValue = itemsValues[field] as DoublePersonalDataValue?
                                when (valuePriceValue!!.state) {
                                    ValueState.SET -> if (valuePriceValue.value != items[i].people.valuePerAmount) {
                                        valuePriceValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (items[i].people.valuePerAmount != -1.0) {
                                        valuePriceValue.state = ValueState.VARIES
                                    }
                                    ValueState.NEXT_NUMBER -> {
                                    }
                                    else -> {
                                    }
                                }
                                if (valuePriceValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.VALUE_CURRENCY -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel) {
                                break
                            }
                            if (!itemsValues.containsKey(field)) {
                                val state = if (!TextUtils.isEmpty(items[i].people.valuePerCurrency))
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = StringPersonalDataValue(
                                        state, items[i].people.valuePerCurrency)
                            } else {
                                val valueCurrencyValue = itemsValues[field] as StringPersonalDataValue?
                                when (valueCurrencyValue!!.state) {
                                    ValueState.SET -> if (valueCurrencyValue.value != items[i].people.valuePerCurrency) {
                                        valueCurrencyValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (!TextUtils.isEmpty(items[i].people.valuePerCurrency)) {
                                        valueCurrencyValue.state = ValueState.VARIES
                                    }
                                    else -> {
                                    }
                                }
                                if (valueCurrencyValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    PersonalDataField.CONDITION -> {
                        var cancel = false
                        for (i in items.indices) {
                            if (cancel)
                                break
                            if (!itemsValues.containsKey(field)) {
                                val state = if (!TextUtils.isEmpty(items[i].people.condition))
                                    ValueState.SET
                                else
                                    ValueState.NOT_SET
                                itemsValues[field] = StringPersonalDataValue(
                                        state, items[i].people.condition)
                            } else {
                                val conditionValue = itemsValues[field] as StringPersonalDataValue?
                                when (conditionValue!!.state) {
                                    ValueState.SET -> if (conditionValue.value != items[i].people.condition) {
                                        conditionValue.state = ValueState.VARIES
                                    }
                                    ValueState.NOT_SET -> if (!TextUtils.isEmpty(items[i].people.condition)) {
                                        conditionValue.state = ValueState.VARIES
                                    }
                                    else -> {
                                    }
                                }
                                if (conditionValue.state == ValueState.VARIES) {
                                    cancel = true
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
            }

            return itemsValues
        }

        /**
         * Runs off the main thread. It resolves every id, reads only the personal-data columns,
         * and returns the folded values for onPostExecute.
         */
        override fun doInBackground(vararg params: Void?): HashMap<PersonalDataField, PersonalDataValue> {
            loadedItems.clear()
            // This is the fragment's own collectionItemTypes list, passed by reference. Clearing
            // and refilling it here replaces the fragment's item types with those of the items
            // actually loaded, in first-seen order and without duplicates.
            collectionItemTypes.clear()

            // Only these columns are deserialized, one for each field that buildValues reads.
            val requestedColumns = arrayListOf(
                    ItemColumn.GROUP,
                    ItemColumn.COLLECTION_NUMBER,
                    ItemColumn.PERSONAL_RATING,
                    ItemColumn.LOCATION,
                    ItemColumn.PERSONAL_TYPE,
                    ItemColumn.CATEGORIES,
                    ItemColumn.TAGS,
                    ItemColumn.NOTES,
                    ItemColumn.INVISIBLE_TO_FRIENDS,
                    ItemColumn.EXCLUDE_FROM_ONLINE_COLLECTION,
                    ItemColumn.PURCHASE_DATE,
                    ItemColumn.PURCHASE_PRICE,
                    ItemColumn.PURCHASE_CURRENCY,
                    ItemColumn.PURCHASE_PLACE,
                    ItemColumn.VALUE_DATE,
                    ItemColumn.VALUE_PRICE,
                    ItemColumn.VALUE_CURRENCY,
                    ItemColumn.CONDITION)

            itemIds.forEach {
                val item = MovieDatabase.resolveItem(it)
                // the error flag is read but not acted on; only a present value counts
                item.hasError()
                // Ids that resolve to no item are skipped and add neither values nor a type. The
                // adapter's item count still includes them, because it comes from itemIds.size.
                val collectionItem = item.value
                if (collectionItem != null) {
                    collectionItem.deserialize(requestedColumns)
                    loadedItems.add(collectionItem)
                    if (!collectionItemTypes.contains(collectionItem.itemType)) {
                        collectionItemTypes.add(collectionItem.itemType)
                    }
                }
            }

            return buildValues(loadedItems)
        }

        /**
         * Runs on the main thread. It does nothing when the fragment has been collected; otherwise
         * it builds the adapter from the loaded values.
         */
        override fun onPostExecute(itemsValues: HashMap<PersonalDataField, PersonalDataValue>) {
            super.onPostExecute(itemsValues)

            fragmentReference.get()?.let {
                it.setupRecyclerView(itemsValues)
            }

            // Cleared once the values have reached the adapter; until then, a rebuilt view would
            // start another load.
            fragmentReference.get()?.needsLoad = false
        }
    }

    /**
     * Bound to the configuring Clear button. It puts ChangedFieldsCodec.defaultValues into every
     * row, whereas resetToCollectionDefaults uses the first type's defaults.
     */
    private fun resetValues() {
        (recyclerView.adapter as ItemDetailsAdapter).putAllValues(ChangedFieldsCodec.defaultValues())
        (recyclerView.adapter as ItemDetailsAdapter).notifyDataSetChanged()
    }

    /**
     * Switches from editing items to editing the per-type defaults. The order matters: the live
     * values are cached before they are overwritten, the rows switch to the stored visible field
     * order, and only then do the touch helper, menu, panels and title follow the new mode.
     */
    private fun enterConfiguringMode() {
        currentMode = Mode.CONFIGURING

        cachedValues = (recyclerView.adapter as ItemDetailsAdapter).getAllValues()
        (recyclerView.adapter as ItemDetailsAdapter).updateFieldsOrder(ChangedFieldsCodec.visibleFields(collectionItemTypes))
        (recyclerView.adapter as ItemDetailsAdapter).putAllValues(ChangedFieldsCodec.defaultValuesByType()[collectionItemTypes[0]]!!)
        (recyclerView.adapter as ItemDetailsAdapter).notifyDataSetChanged()

        // Because currentMode is now CONFIGURING, this attaches drag and swipe and puts the
        // adapter into edit mode.
        updateTouchHelper()
        updateMenu()
        updateViewVisibility()
        updateTitle()
    }

    /**
     * Offers every field allowed for these item types that is not already shown. Picking one
     * closes the dialog, inserts the row and refreshes the panels.
     */
    private fun showAddFieldDialog() {
        val inflater = activity!!.layoutInflater
        val selectFieldDialogView = inflater.inflate(R.layout.dialog_add_configuring_list_item, null)
        val builder = AlertDialog.Builder(activity!!)
                .setView(selectFieldDialogView)
                .setNegativeButton(R.string.cancel, { dialogInterface, _ -> dialogInterface.dismiss() })
                .setTitle(R.string.select_field_to_add)
        val dialog = builder.create()
        val allFields = ChangedFieldsCodec.allFields(collectionItemTypes)
        // Removing the shown fields leaves only those that can still be added. When all are shown,
        // updateSaveButtonState has already disabled the Add button.
        allFields.removeAll((recyclerView.adapter as ItemDetailsAdapter).getVisibleFields())
        (selectFieldDialogView as ListView).adapter = FieldsAdapter(allFields,
                View.OnClickListener { v ->
                    dialog.dismiss()
                    // The tag set in FieldsAdapter.getView identifies which field's button was
                    // clicked.
                    val field = v.tag as PersonalDataField
                    (recyclerView.adapter as ItemDetailsAdapter).insertRow(field)
                    (recyclerView.adapter as ItemDetailsAdapter).notifyDataSetChanged()
                    // In CONFIGURING this also calls updateSaveButtonState, so the Add button and
                    // Done follow the new field count.
                    updateViewVisibility()
                })

        dialog.show()
    }

    /**
     * Bound to the Clear button outside configuring. It puts ChangedFieldsCodec.defaultValues into
     * every row and leaves the field order as it is.
     */
    private fun clearValues() {
        (recyclerView.adapter as ItemDetailsAdapter).putAllValues(ChangedFieldsCodec.defaultValues())
        (recyclerView.adapter as ItemDetailsAdapter).notifyDataSetChanged()
    }

    /**
     * Bound to the configuring reset button. It shows every field allowed for the item types
     * without touching the values, and updateViewVisibility then refreshes the Add button and Done
     * for the new count.
     */
    private fun resetToDefaults() {
        (recyclerView.adapter as ItemDetailsAdapter).updateFieldsOrder(ChangedFieldsCodec.allFields(collectionItemTypes))
        (recyclerView.adapter as ItemDetailsAdapter).notifyDataSetChanged()
        updateViewVisibility()
    }

    /**
     * Handles Done. In CONFIGURING it stores the field order and values as defaults for all
     * current item types. Otherwise it builds the result bundle and leaves the screen.
     */
    private fun saveChanges() {
        if (currentMode == Mode.CONFIGURING) {
            ChangedFieldsCodec.applyFieldOrder(collectionItemTypes, (recyclerView.adapter as ItemDetailsAdapter).getVisibleFields())
            ChangedFieldsCodec.applyValues(collectionItemTypes, (recyclerView.adapter as ItemDetailsAdapter).getAllValues())

            // A screen opened in configuring mode closes. One that entered configuring from the
            // menu goes back to its starting mode, using the values cached in
            // enterConfiguringMode.
            if (initialMode == Mode.CONFIGURING) {
                (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
            } else {
                // The mode is restored before the update calls, so the touch helper, menu, panels
                // and title follow the starting mode.
                currentMode = initialMode

                (recyclerView.adapter as ItemDetailsAdapter).updateFieldsOrder(ChangedFieldsCodec.visibleFields(collectionItemTypes))

                (recyclerView.adapter as ItemDetailsAdapter).putAllValues(cachedValues!!)
                (recyclerView.adapter as ItemDetailsAdapter).notifyDataSetChanged()

                updateTouchHelper()
                updateMenu()
                updateViewVisibility()
                updateTitle()
            }
        } else {
            resultBundle = Bundle()
            // ADDING_ITEM sends every shown value; other modes send only the values the adapter
            // reports as changed. Either way they go out as one string from
            // ChangedFieldsCodec.serialize, under ChangedFieldsString.
            if (currentMode == Mode.ADDING_ITEM) {
                val changedValues = (recyclerView.adapter as ItemDetailsAdapter).getVisibleValues()
                val serializedValues = ChangedFieldsCodec.serialize(changedValues)
                resultBundle!!.putString("ChangedFieldsString", serializedValues)
            } else {
                val changedValues = (recyclerView.adapter as ItemDetailsAdapter).getChangedValues()
                val serializedValues = ChangedFieldsCodec.serialize(changedValues)
                resultBundle!!.putString("ChangedFieldsString", serializedValues)
            }
            (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
        }
    }

    /**
     * Applies a result from the categories editor when that screen is the pending one. A cancelled
     * result or a missing bundle leaves the field as it was. An empty category list becomes
     * NOT_SET with a null value; any other list becomes SET.
     */
    private fun handleCategoriesResult() {
        val activity = activity as? MainBaseActivity ?: return
        if (activity.hasPendingFragment(FragmentRouter.Screen.CATEGORIES_EDITOR)) {
            val resultBundle = activity.takePendingBundle() ?: return
            if (resultBundle.getBoolean(CategoriesEditorFragment.ResultKey.Cancelled.name)) {
                return
            } else {
                // The list is read back through a cast of the serializable entry, so the
                // categories screen must store an ArrayList of strings under this key.
                val resultCategories = resultBundle.getSerializable(CategoriesEditorFragment.ResultKey.ResultCategories.name) as ArrayList<String>
                val categoriesFromBundle = if (resultCategories.size > 0)
                    StringListPersonalDataValue(ValueState.SET, resultCategories)
                else
                    StringListPersonalDataValue(ValueState.NOT_SET, null)

                (recyclerView.adapter as ItemDetailsAdapter).updateValue(
                        PersonalDataField.CATEGORIES, categoriesFromBundle)
            }
        }
    }

    /**
     * Applies a result from the text editor. The Tag entry in the bundle names the field, so one
     * handler serves every text field. Empty or null text becomes NOT_SET with a null value.
     */
    private fun handleTextResult() {
        val activity = this.activity as? MainBaseActivity ?: return
        if (activity.hasPendingFragment(FragmentRouter.Screen.EDIT_TEXT)) {
            val resultBundle = activity.takePendingBundle() ?: return
            if (resultBundle.getBoolean(EditTextFragment.ResultKey.Cancelled.name)) {
                return
            } else {
                val resultText = resultBundle.getString(EditTextFragment.ResultKey.ResultText.name)
                val stringValue = if (TextUtils.isEmpty(resultText))
                    StringPersonalDataValue(ValueState.NOT_SET, null)
                else
                    StringPersonalDataValue(ValueState.SET, resultText)
                // The field comes from the bundle rather than from this fragment, so the value
                // lands on whichever field opened the editor.
                val field = resultBundle.getSerializable(EditTextFragment.ResultKey.Tag.name) as PersonalDataField

                (recyclerView.adapter as ItemDetailsAdapter).updateValue(field, stringValue)
            }
        }
    }

    /**
     * Applies a result from the groups screen. A missing group fails at the !! and is shown as an
     * error message instead of changing the value; any other exception raised here is shown the
     * same way.
     */
    private fun handleGroupResult() {
        if (activity == null)
            return
        if ((activity as MainBaseActivity).hasPendingFragment(FragmentRouter.Screen.GROUPS)) {
            val resultBundle = (activity as? MainBaseActivity)?.takePendingBundle()
            if (resultBundle!!.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false))
                return
            try {
                val group = resultBundle.getSerializable(GroupsFragment.ResultKey.ResultGroup.name) as OwnershipStatus?
                val ownershipStatusValue = GroupPersonalDataValue(group!!)
                (recyclerView.adapter as ItemDetailsAdapter)
                        .updateValue(PersonalDataField.GROUP, ownershipStatusValue)
            } catch (ex: Exception) {
                (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }
        }
    }

    /**
     * Builds the adapter from the given values and the stored visible field order, then sets the
     * layout, the animation and a fresh swipe helper. It runs after a load, and from bindViews
     * whenever values are already at hand. updateTouchHelper runs last so the new helper is
     * attached only in CONFIGURING, and updateSaveButtonState sets Done for the new adapter.
     */
    private fun setupRecyclerView(itemsValues: HashMap<PersonalDataField, PersonalDataValue>) {
        // The adapter gets only a weak reference to the fragment.
        val weakParent = WeakReference<Fragment>(this)
        val collectionItemsCount = itemIds.size
        val visibleCollectionFields = ChangedFieldsCodec.visibleFields(collectionItemTypes)
        val adapter = ItemDetailsAdapter(weakParent, collectionItemsCount, visibleCollectionFields, itemsValues)

        recyclerView.adapter = adapter
        recyclerView.layoutManager = PersonalDataEditorLayoutManager(context, adapter, RecyclerView.VERTICAL)
        recyclerView.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)

        // The helper and its callback are remade for each adapter, because the callback is built
        // around this adapter.
        itemTouchCallback = SwipeDeleteCallback(adapter)
        itemTouchHelper = ItemTouchHelper(itemTouchCallback)

        recyclerView.visibility = View.VISIBLE
        // Swaps the loading placeholder for the list.
        loadingPlaceholder.visibility = View.GONE

        updateTouchHelper()
        updateSaveButtonState()
    }

    /**
     * Looks up the views and wires each button. It then fills the list from a load, from type
     * defaults, or from the onPause snapshot.
     */
    private fun bindViews(view: View, savedInstanceState: Bundle?) {
        configuringHint = view.findViewById(R.id.configuring_hint)
        buttonsPanel = view.findViewById(R.id.buttons_panel)
        clearButton = view.findViewById<Button>(R.id.clear)
        // Outside configuring, Clear uses the general defaults and Reset uses the first item
        // type's defaults. In configuring, Add opens the field picker, Clear uses the general
        // defaults and Reset shows every field.
        clearButton.setOnClickListener { clearValues() }
        resetButton = view.findViewById<Button>(R.id.reset_to_defaults)
        resetButton.setOnClickListener { resetToCollectionDefaults() }
        configuringButtonsPanel = view.findViewById(R.id.configuring_buttons_panel)
        configuringAddButton = view.findViewById<Button>(R.id.configuring_add)
        configuringAddButton.setOnClickListener { showAddFieldDialog() }
        configuringClearButton = view.findViewById<Button>(R.id.configuring_clear)
        configuringClearButton.setOnClickListener { resetValues() }
        configuringResetButton = view.findViewById<Button>(R.id.configuring_reset_to_defaults)
        configuringResetButton.setOnClickListener { resetToDefaults() }
        loadingPlaceholder = view.findViewById(R.id.loading_placeholder)

        recyclerView = view.findViewById<RecyclerView>(R.id.personal_data_recycler_view)

        // needsLoad is set by onCreate, so a new fragment instance loads fresh values unless it
        // got back those of a turned screen. When only the view is rebuilt, the snapshot from
        // onPause is reused; with no snapshot (onPause came before the load had set the adapter)
        // the values load again.
        if (needsLoad || savedValues == null) {
            // Only CHANGING_ITEMS reads the items. Every other mode, ADDING_ITEM and CONFIGURING
            // included, starts immediately from the first item type's defaults.
            when (currentMode) {
                // the task clears the load flag itself once it has delivered the values
                Mode.CHANGING_ITEMS -> PersonalDataLoadTask(WeakReference(this),
                        collectionItemTypes, itemIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                else -> {
                    // Needs at least one item type and a defaults entry for it; otherwise the
                    // index or the !! throws.
                    setupRecyclerView(ChangedFieldsCodec.defaultValuesByType()[collectionItemTypes[0]]!!)
                    needsLoad = false
                }
            }
        } else {
            // The view is being rebuilt after onPause, so this relies on the values and change
            // marks captured there. Both must be non-null at this point.
            setupRecyclerView(savedValues!!)
            (recyclerView.adapter as ItemDetailsAdapter).replaceChangedFields(savedFieldOrder!!)
        }

        // Both run before any CHANGING_ITEMS load finishes. updateMenu returns early while there
        // is no menu. updateViewVisibility touches the adapter only in CONFIGURING, whose adapter
        // has already been set here.
        updateMenu()
        updateViewVisibility()
    }

    /**
     * Reads ItemIds, Mode, CollectionItemTypes and Title when they are present. Mode sets both the
     * current and the starting mode; without it both stay UNDEFINED. A Title key with a null
     * string falls back to the personal data string. Types are appended, and onCreate later adds
     * restored types without duplicates.
     */
    private fun readArguments() {
        if (arguments != null && arguments!!.containsKey("ItemIds")) {
            itemIds.clear()
            itemIds.addAll(arguments!!.getSerializable("ItemIds") as ArrayList<String>)
        }

        if (arguments != null && arguments!!.containsKey("Mode")) {
            currentMode = arguments!!.getSerializable("Mode") as Mode
            initialMode = currentMode
        }

        if (arguments != null && arguments!!.containsKey("CollectionItemTypes"))
            collectionItemTypes.addAll(arguments!!.getSerializable("CollectionItemTypes") as ArrayList<MediaType>)

        if (arguments != null && arguments!!.containsKey("Title")) {
            title = arguments!!.getString("Title") ?: getString(R.string.personal_data)
        }
    }

    /**
     * Bound to the Reset button outside configuring. It puts the first type's defaults into every
     * row and leaves the field order as it is.
     */
    private fun resetToCollectionDefaults() {
        (recyclerView.adapter as ItemDetailsAdapter).putAllValues(ChangedFieldsCodec.defaultValuesByType()[collectionItemTypes[0]]!!)
        (recyclerView.adapter as ItemDetailsAdapter).notifyDataSetChanged()
    }

    /**
     * Shows the configuring panel and hint in CONFIGURING, and the regular panel otherwise. Only
     * the configuring branch refreshes the Add button and Done, because there they depend on the
     * number of fields shown.
     */
    private fun updateViewVisibility() {
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (currentMode) {
            Mode.CONFIGURING -> {
                buttonsPanel.visibility = View.GONE
                configuringButtonsPanel.visibility = View.VISIBLE
                configuringHint!!.visibility = View.VISIBLE
                updateSaveButtonState()
            }
            else -> {
                buttonsPanel.visibility = View.VISIBLE
                configuringButtonsPanel.visibility = View.GONE
                configuringHint!!.visibility = View.GONE
            }
        }
    }

    /**
     * In CONFIGURING the title names the first item type's configuration, with titleResId for any
     * other type. Otherwise it uses the Title argument, or titleResId when that is empty.
     */
    private fun updateTitle() {
        when (currentMode) {
            Mode.CONFIGURING -> when (collectionItemTypes[0]) {
                MediaType.DISC -> (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(getString(R.string.disc_titles_configuration))
                MediaType.MOVIE -> (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(getString(R.string.movie_titles_configuration))
                MediaType.TV_SERIES -> (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(getString(R.string.tv_series_configuration))
                else -> (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(getString(titleResId))
            }
            else -> if (TextUtils.isEmpty(title))
                (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(getString(titleResId))
            else
                (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(title)
        }
    }

    /**
     * Attaching to null detaches the helper, so drag and swipe work only while configuring. The
     * adapter's edit mode and the callback's swipe flag follow the same switch. Needs
     * setupRecyclerView to have created the helper first.
     */
    private fun updateTouchHelper() {
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (currentMode) {
            Mode.CONFIGURING -> {
                itemTouchHelper!!.attachToRecyclerView(recyclerView)
                (recyclerView.adapter as ItemDetailsAdapter).enterEditMode()
                itemTouchCallback.setSwipeEnabled(true)
            }
            else -> {
                itemTouchHelper!!.attachToRecyclerView(null)
                (recyclerView.adapter as ItemDetailsAdapter).exitEditMode()
                itemTouchCallback.setSwipeEnabled(false)
            }
        }
    }

    /**
     * Rebuilds the menu from scratch for the current mode: configuring shows only Done, and other
     * modes show Configure and Done. Returns early until onPrepareOptionsMenu has supplied a menu.
     */
    private fun updateMenu() {
        if (menu == null)
            return
        when (currentMode) {
            Mode.CONFIGURING -> {
                menu!!.clear()
            }
            else -> {
                menu!!.clear()
                menu!!.add(Menu.NONE, R.id.action_bar_btn_configure, 0, getString(R.string.configure))
                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_settings_drawable))
                        .setOnMenuItemClickListener {
                            // Configure enters configuring on the same screen; returning true
                            // marks the click as handled.
                            enterConfiguringMode()
                            true
                        }.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        // Done is recreated on each rebuild, so doneMenuItem points at the item just added. Its
        // enabled state is set by updateSaveButtonState, not here.
        doneMenuItem = menu!!.add(Menu.NONE, R.id.action_bar_btn_done, 0, getString(R.string.done))
                .setOnMenuItemClickListener {
                    saveChanges()
                    true
                }
        doneMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * Leaves configuring without storing anything. It returns to the starting mode, the stored
     * visible field order and the values cached when configuring began. Like the return path in
     * saveChanges, it needs cachedValues to be set.
     */
    fun resetToDefaultsMode() {
        currentMode = initialMode

        (recyclerView.adapter as ItemDetailsAdapter).updateFieldsOrder(ChangedFieldsCodec.visibleFields(collectionItemTypes))

        (recyclerView.adapter as ItemDetailsAdapter).putAllValues(cachedValues!!)
        (recyclerView.adapter as ItemDetailsAdapter).notifyDataSetChanged()

        updateTouchHelper()
        updateMenu()
        updateViewVisibility()
        updateTitle()
    }

    /**
     * In CONFIGURING, the number of shown fields drives both buttons. With 10 allowed fields, for
     * example: 0 shown keeps Add enabled but disables Done; 4 shown enables both; 10 shown greys
     * out and disables Add while Done stays enabled. Outside configuring, Done is enabled only
     * when the adapter reports changes.
     */
    fun updateSaveButtonState() {
        if (currentMode == Mode.CONFIGURING) {
            val size = (recyclerView.adapter as ItemDetailsAdapter).getVisibleFields().size
            if (size == 0) {
                configuringAddButton.isEnabled = true
                // Enabled text takes the theme's text colour, while the disabled case below uses a
                // fixed colour resource.
                configuringAddButton.setTextColor(ThemeUtils.getThemeColor(context!!, R.attr.text_1Color))
                doneMenuItem?.isEnabled = false
            } else if (size < ChangedFieldsCodec.allFields(collectionItemTypes).size) {
                configuringAddButton.isEnabled = true
                configuringAddButton.setTextColor(ThemeUtils.getThemeColor(context!!, R.attr.text_1Color))
                doneMenuItem?.isEnabled = true
            } else {
                configuringAddButton.isEnabled = false
                configuringAddButton.setTextColor(context!!.resources.getColor(R.color.text_disabled))
                doneMenuItem?.isEnabled = true
            }
        } else {
            if (doneMenuItem != null) {
                // Evaluated each time this is called, so Done tracks edits only as often as
                // updateSaveButtonState is invoked.
                doneMenuItem!!.isEnabled = (recyclerView.adapter as ItemDetailsAdapter).hasChanges()
            }
        }
    }

    /**
     * Reads the arguments first, then merges in the saved item types and the saved values.
     * needsLoad ends up true for any instance without restored values. setHasOptionsMenu makes the
     * framework call onPrepareOptionsMenu, which is where updateMenu gets its menu.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        readArguments()

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("collectionItemTypes")) {
                // Saved types are added after those from the arguments, skipping any that are
                // already present.
                for (type in savedInstanceState.getSerializable("collectionItemTypes") as ArrayList<MediaType>) {
                    if (!collectionItemTypes.contains(type))
                        collectionItemTypes.add(type)
                }
            }
            // A turned screen gets back the values and change marks it held.
            if (savedInstanceState.containsKey("ChangedFields")) {
                // onSaveInstanceState writes ChangedFields only when the mode equalled the
                // starting mode. A screen saved during configuring entered from another mode
                // therefore restores no values and reloads. When the key is present, CurrentValues
                // is expected too, because the two are written together.
                savedValues = ChangedFieldsCodec.parse(savedInstanceState.getString("CurrentValues")!!)
                savedFieldOrder = savedInstanceState.getSerializable("ChangedFields") as ArrayList<PersonalDataField>
            }
        }

        // Every new instance reloads, unless it got back the values of a turned screen.
        needsLoad = savedValues == null
    }

    /**
     * Inflates the layout and hands it to bindViews, which also starts filling the list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceSate: Bundle?): View? {
        val view = inflater.inflate(R.layout.personal_data_editor_fragment, container, false)
        bindViews(view, savedInstanceSate)
        return view
    }

    /**
     * Notifies the activity before snapshotting the adapter's values and change marks.
     */
    override fun onPause() {
        super.onPause()

        (activity as? MainBaseActivity)?.onChildFragmentPaused()

        // Snapshot taken so a later bindViews on a rebuilt view can restore values and change
        // marks without reloading.
        val adapter = recyclerView.adapter as? ItemDetailsAdapter ?: return
        savedValues = adapter.getAllValues()
        savedFieldOrder = adapter.getChangedFieldsList()
    }

    /**
     * Keeps the menu so later mode changes can rebuild it, and fills it now for the current mode.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        this.menu = menu
        updateMenu()
    }

    /**
     * After the activity's toolbar handling, it refreshes the title and applies any pending result
     * from the categories, groups or text screen. Each handler acts only when its own screen is
     * the pending one.
     */
    override fun onResume() {
        super.onResume()

        (activity as? MainBaseActivity)?.onChildFragmentResumed()
        // A missing activity, or one that is not a MainBaseActivity, counts as a visible toolbar.
        if ((activity as? MainBaseActivity)?.isToolbarHidden() ?: false) {
            (activity as? MainBaseActivity)?.showToolbar()
        }

        (activity as? MainBaseActivity)?.afterChildFragmentResumed()

        updateTitle()
        handleCategoriesResult()
        handleGroupResult()
        handleTextResult()
    }

    /**
     * Writes the current values, their change marks outside configuring entered from another
     * mode, the cached pre-configuring values when present, and the item types. Types are written
     * only when there is at least one.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Nothing is written while no adapter exists, for example while a load is still running.
        val values = (recyclerView.adapter as? ItemDetailsAdapter)?.getAllValues()
        if (values != null) {
            val serializedValues = ChangedFieldsCodec.serialize(values)
            outState.putString("CurrentValues", serializedValues)
            // While configuring entered from another mode, the values are the defaults being
            // configured, not the ones a restored screen, back in that mode, should edit.
            if (currentMode == initialMode)
                outState.putSerializable("ChangedFields", (recyclerView.adapter as ItemDetailsAdapter).getChangedFieldsList())
        }

        if (cachedValues != null) {
            val serializedCachedValues = ChangedFieldsCodec.serialize(cachedValues!!)
            outState.putString("CachedValues", serializedCachedValues)
        }

        if (collectionItemTypes.size > 0) {
            outState.putSerializable("collectionItemTypes", collectionItemTypes)
        }
    }

    /**
     * True only while configuring that was entered from a different starting mode, that is, when
     * Done would return to editing rather than close the screen.
     */
    val isConfiguringNewItem: Boolean
        get() = currentMode == Mode.CONFIGURING && initialMode != Mode.CONFIGURING

    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.PERSONAL_DATA_EDITOR

    /**
     * Null until saveChanges runs outside configuring; after that it carries ChangedFieldsString.
     */
    override fun getExtraArgs(): Bundle? = resultBundle

    /**
     * The title updateTitle falls back to when there is no Title argument, or when the item type
     * has no configuring title of its own.
     */
    override fun getTitleResId(): Int = R.string.personal_data
}
