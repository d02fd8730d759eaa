/*
 * Loads the people that match a search text, sorts them for display and hands them to a person
 * list fragment on the main thread. The filter, sort and name-order choices come from stored
 * preferences. onPreExecute swaps the list for a progress bar, and doInBackground runs
 * loadPersons, which fills items and errorMessage. onPostExecute then reads both fields on the
 * main thread and passes them to the fragment. The fragment is held only weakly, so each callback
 * first checks that it still exists.
 */
package app.persons2

import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import app.core.AppSettings
import app.database.MovieDatabase
import app.model.SearchFilter
import app.model.SearchFilter.MediaKind
import app.model.SearchFilter.PersonRole
import app.persons.PersonAdapter.SectionItem
import app.persons.PersonListFragment
import app.persons.PersonListFragment.NameOrder
import app.persons.PersonListFragment.PersonSortOrder
import app.settings.PreferenceKey
import app.settings.SettingKey
import app.settings.SettingsDefaults
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The fragment is held through a WeakReference, so get() returns null once it has been collected,
 * and both UI callbacks handle that case; searchText may be null and is passed unchanged to the
 * database search.
 */
internal class PersonListLoadTask(private val personListFragmentWeakRef: WeakReference<PersonListFragment?>,
							  private val searchText:String?) : AsyncTask<Unit, Unit, Unit>() {

	/**
	 * Copied from the second element of the search result; when it is non-empty, items stays empty
	 * and only this message reaches the fragment.
	 */
	private var errorMessage:String? = null
	/**
	 * Written on the background thread by loadPersons and read only in onPostExecute, which runs
	 * after doInBackground has returned.
	 */
	private val items = ArrayList<SectionItem>()

	// Alphabetic surnames come before the others, each group ordered by surname
	private fun compareNameLastFirst(item1:SectionItem, item2:SectionItem):Int {
		// Every comparator dereferences person and surname with !!, so an item whose person or
		// surname is null throws during the sort.
		return if (item1.person!!.surnameIsAlpha && item2.person!!.surnameIsAlpha)
			item1.person!!.surname!!.compareTo(item2.person!!.surname!!, true)
		else
		if (item1.person!!.surnameIsAlpha && !item2.person!!.surnameIsAlpha)
			// Returning 1 puts an item flagged alphabetic after one that is not, so in this
			// ascending order the non-alphabetic group comes first.
			1
		else if (!item1.person!!.surnameIsAlpha && item2.person!!.surnameIsAlpha)
			-1
		else
			item1.person!!.surname!!.compareTo(item2.person!!.surname!!, true)
	}

	// Uses the given names, or the surname when there are none
	private fun compareNameFirstLast(item1:SectionItem, item2:SectionItem):Int {
		// The compared text is the given names, or the surname when they are empty, but the group
		// test still uses the givenNameIsAlpha flags even when the surname is compared.
		val name1:String
		val name2:String
		if (TextUtils.isEmpty(item1.person!!.givenNames))
			name1 = item1.person!!.surname!!
		else
			name1 = item1.person!!.givenNames!!
		if (TextUtils.isEmpty(item2.person!!.givenNames))
			name2 = item2.person!!.surname!!
		else
			name2 = item2.person!!.givenNames!!
		return if (item1.person!!.givenNameIsAlpha && item2.person!!.givenNameIsAlpha)
			name1.compareTo(name2, true)
		else if (item1.person!!.givenNameIsAlpha && !item2.person!!.givenNameIsAlpha)
			// Same grouping as the surname comparator, so given names flagged non-alphabetic sort
			// first.
			1
		else if (!item1.person!!.givenNameIsAlpha && item2.person!!.givenNameIsAlpha)
			-1
		else
			name1.compareTo(name2, true)
	}

	/**
	 * Mirrors compareNameLastFirst: the surname comparison is negated and the group order is
	 * flipped, so the alphabetic group leads and runs from Z to A.
	 */
	private fun compareNameLastFirstDescending(item1:SectionItem, item2:SectionItem):Int {
		return if (item1.person!!.surnameIsAlpha && item2.person!!.surnameIsAlpha)
			item1.person!!.surname!!.compareTo(item2.person!!.surname!!, true) * -1
		else
		if (item1.person!!.surnameIsAlpha && !item2.person!!.surnameIsAlpha)
			-1
		else if (!item1.person!!.surnameIsAlpha && item2.person!!.surnameIsAlpha)
			1
		else
			item1.person!!.surname!!.compareTo(item2.person!!.surname!!, true) * -1
	}

	/**
	 * Mirrors compareNameFirstLast with the comparison negated and the alphabetic group placed
	 * first.
	 */
	private fun compareNameFirstLastDescending(item1:SectionItem, item2:SectionItem):Int {
		val name1:String
		val name2:String
		if (TextUtils.isEmpty(item1.person!!.givenNames))
			name1 = item1.person!!.surname!!
		else
			name1 = item1.person!!.givenNames!!
		if (TextUtils.isEmpty(item2.person!!.givenNames))
			name2 = item2.person!!.surname!!
		else
			name2 = item2.person!!.givenNames!!
		return if (item1.person!!.givenNameIsAlpha && item2.person!!.givenNameIsAlpha)
			name1.compareTo(name2, true) * -1
		else if (item1.person!!.givenNameIsAlpha && !item2.person!!.givenNameIsAlpha)
			-1
		else if (!item1.person!!.givenNameIsAlpha && item2.person!!.givenNameIsAlpha)
			1
		else
			name1.compareTo(name2, true) * -1
	}

	private fun compareFeaturedLastFirst(item1:SectionItem, item2:SectionItem):Int {
		// Ratings decide first; for ratings 5 and 3 the result is 3 - 5 = -2, so the higher rating
		// comes first. Equal ratings fall back to the same surname ordering as
		// compareNameLastFirst.
		return if (item1.person!!.rating == item2.person!!.rating)
		{
			if (item1.person!!.surnameIsAlpha && item2.person!!.surnameIsAlpha)
				item1.person!!.surname!!.compareTo(item2.person!!.surname!!, true)
			else
			if (item1.person!!.surnameIsAlpha && !item2.person!!.surnameIsAlpha)
				1
			else if (!item1.person!!.surnameIsAlpha && item2.person!!.surnameIsAlpha)
				-1
			else
				item1.person!!.surname!!.compareTo(item2.person!!.surname!!, true)
		}
		else
			item2.person!!.rating - item1.person!!.rating
	}

	/**
	 * Higher rating first, as in compareFeaturedLastFirst; ties are broken by the given-name
	 * ordering of compareNameFirstLast.
	 */
	private fun compareFeaturedFirstLast(item1:SectionItem, item2:SectionItem):Int {
		return if (item1.person!!.rating == item2.person!!.rating)
		{
			val name1:String
			val name2:String
			if (TextUtils.isEmpty(item1.person!!.givenNames))
				name1 = item1.person!!.surname!!
			else
				name1 = item1.person!!.givenNames!!
			if (TextUtils.isEmpty(item2.person!!.givenNames))
				name2 = item2.person!!.surname!!
			else
				name2 = item2.person!!.givenNames!!
			if (item1.person!!.givenNameIsAlpha && item2.person!!.givenNameIsAlpha)
				name1.compareTo(name2, true)
			else if (item1.person!!.givenNameIsAlpha && !item2.person!!.givenNameIsAlpha)
				1
			else if (!item1.person!!.givenNameIsAlpha && item2.person!!.givenNameIsAlpha)
				-1
			else
				name1.compareTo(name2, true)
		}
		else
			item2.person!!.rating - item1.person!!.rating
	}

	/**
	 * The rating difference is item1 - item2, so for ratings 3 and 5 the result is -2 and the
	 * lower rating comes first. Ties use the descending surname ordering.
	 */
	private fun compareFeaturedLastFirstDescending(item1:SectionItem, item2:SectionItem):Int {
		return if (item1.person!!.rating == item2.person!!.rating)
		{
			if (item1.person!!.surnameIsAlpha && item2.person!!.surnameIsAlpha)
				item1.person!!.surname!!.compareTo(item2.person!!.surname!!, true) * -1
			else
			if (item1.person!!.surnameIsAlpha && !item2.person!!.surnameIsAlpha)
				-1
			else if (!item1.person!!.surnameIsAlpha && item2.person!!.surnameIsAlpha)
				1
			else
				item1.person!!.surname!!.compareTo(item2.person!!.surname!!, true) * -1
		}
		else
			item1.person!!.rating - item2.person!!.rating
	}

	/**
	 * Lower rating first; ties use the descending given-name ordering of
	 * compareNameFirstLastDescending.
	 */
	private fun compareFeaturedFirstLastDescending(item1:SectionItem, item2:SectionItem):Int {
		return if (item1.person!!.rating == item2.person!!.rating)
		{
			val name1:String
			val name2:String
			if (TextUtils.isEmpty(item1.person!!.givenNames))
				name1 = item1.person!!.surname!!
			else
				name1 = item1.person!!.givenNames!!
			if (TextUtils.isEmpty(item2.person!!.givenNames))
				name2 = item2.person!!.surname!!
			else
				name2 = item2.person!!.givenNames!!
			if (item1.person!!.givenNameIsAlpha && item2.person!!.givenNameIsAlpha)
				name1.compareTo(name2, true) * -1
			else if (item1.person!!.givenNameIsAlpha && !item2.person!!.givenNameIsAlpha)
				-1
			else if (!item1.person!!.givenNameIsAlpha && item2.person!!.givenNameIsAlpha)
				1
			else
				name1.compareTo(name2, true) * -1
		}
		else
			item1.person!!.rating - item2.person!!.rating
	}

	protected fun loadPersons(vararg params: Unit?) {
		val results:Pair<ArrayList<SearchFilter>, String?>
		// Each preference stores an enum ordinal, and the lookup in values() throws if the stored
		// number is outside that enum's range.
		val mediaTypeIndex = AppSettings.getInstance().preferences.getInt(PreferenceKey.PERSON_LIST_FILTER_CREDITED_AS.name, SettingsDefaults.defaultMediaType.ordinal)
		val mediaType = PersonRole.values()[mediaTypeIndex]
		val filterTypeIndex = AppSettings.getInstance().preferences.getInt(PreferenceKey.PERSON_LIST_FILTER_CREDITED_IN.name, SettingsDefaults.defaultFilterType.ordinal)
		val filterType = MediaKind.values()[filterTypeIndex]
		val sortOrderIndex = AppSettings.getInstance().preferences.getInt(PreferenceKey.PERSON_LIST_DISPLAY_TYPE.name, SettingsDefaults.defaultSortOrder.ordinal)
		val sortOrder = PersonSortOrder.values()[sortOrderIndex]
		// The first element holds the matches and the second holds an error text.
		results = MovieDatabase.searchPersons(searchText, mediaType, filterType, sortOrder)
		errorMessage = results.second
		// Both a null and an empty error count as success; otherwise items stays empty.
		if (TextUtils.isEmpty(results.second)) {
			for (person in results.first)
				// Each item starts hidden, with an empty section title; only the header pass below
				// changes these.
				items.add(SectionItem(false, "", person))
			// The name order comes from defaultSettings rather than from the preferences used
			// above; the !! needs a non-null string, and valueOf throws on a name that is not a
			// NameOrder constant.
			val nameOrder = AppSettings.getInstance().defaultSettings.getString(SettingKey.PERSONS_SORT_ORDER.name, SettingsDefaults.nameOrderLastFirst.name)!!
			val nameOrderValue = NameOrder.valueOf(nameOrder)
			// Four sort orders times two name orders select one of the eight comparators; any
			// other combination keeps the order returned by the database.
			when (sortOrder) {
				PersonSortOrder.NAME_ASCENDING -> when (nameOrderValue) {
					NameOrder.LAST_FIRST -> {items.sortWith {item1: SectionItem, item2: SectionItem ->  compareNameLastFirst(item1, item2)}}
					NameOrder.FIRST_LAST -> {items.sortWith {item1: SectionItem, item2: SectionItem ->  compareNameFirstLast(item1, item2)}}
					else -> {}
				}
				PersonSortOrder.NAME_DESCENDING -> when (nameOrderValue) {
					NameOrder.LAST_FIRST -> {items.sortWith {item1: SectionItem, item2: SectionItem ->  compareNameLastFirstDescending(item1, item2)}}
					NameOrder.FIRST_LAST -> {items.sortWith {item1: SectionItem, item2: SectionItem ->  compareNameFirstLastDescending(item1, item2)}}
					else -> {}
				}
				PersonSortOrder.FEATURED_IN_ASCENDING -> when (nameOrderValue) {
					NameOrder.LAST_FIRST -> {items.sortWith {item1: SectionItem, item2: SectionItem ->  compareFeaturedLastFirst(item1, item2)}}
					NameOrder.FIRST_LAST -> {items.sortWith {item1: SectionItem, item2: SectionItem ->  compareFeaturedFirstLast(item1, item2)}}
					else -> {}
				}
				PersonSortOrder.FEATURED_IN_DESCENDING -> when (nameOrderValue) {
					NameOrder.LAST_FIRST -> {items.sortWith {item1: SectionItem, item2: SectionItem ->  compareFeaturedLastFirstDescending(item1, item2)}}
					NameOrder.FIRST_LAST -> {items.sortWith {item1: SectionItem, item2: SectionItem ->  compareFeaturedFirstLastDescending(item1, item2)}}
					else -> {}
				}
				else -> {}
			}
			// When sorted by name, mark the first item of each initial letter as a section header ("#" for non-alphabetic names)
			if (sortOrder == PersonSortOrder.NAME_ASCENDING || sortOrder == PersonSortOrder.NAME_DESCENDING)
				// The header pass compares each item with the one before it in the sorted list, so
				// it must run after the sort.
				when (nameOrderValue) {
					NameOrder.LAST_FIRST -> for (i in items.indices)
						if (i == 0) {
							items[i].visible = true
							items[i].sectionTitle = if (items[i].person!!.surnameIsAlpha)
								items[i].person!!.surname!!.first().toString().uppercase(Locale.getDefault())
							else
								"#"
						} else {
							// A header is set when the run crosses between the alphabetic and
							// non-alphabetic groups; a non-alphabetic item after another gets
							// none, so the whole non-alphabetic run shares one "#" header.
							if (items[i].person!!.surnameIsAlpha && !items[i - 1].person!!.surnameIsAlpha) {
								items[i].visible = true
								items[i].sectionTitle = items[i].person!!.surname!!.first().toString().uppercase(Locale.getDefault())
							} else if (!items[i].person!!.surnameIsAlpha && items[i - 1].person!!.surnameIsAlpha) {
								items[i].visible = true
								items[i].sectionTitle = "#"
							} else if (items[i].person!!.surnameIsAlpha && items[i - 1].person!!.surnameIsAlpha) {
								val firstLetter = items[i].person!!.surname!!.first().toString()
								val previousFirstLetter = items[i - 1].person!!.surname!!.first().toString()
								// First letters are compared ignoring case: "adams" then "Allen"
								// gets no header, while "Allen" then "baker" marks "baker" with
								// "B".
								if (!firstLetter.equals(previousFirstLetter, true)) {
									items[i].visible = true
									items[i].sectionTitle = items[i].person!!.surname!!.first().toString().uppercase(Locale.getDefault())
								}
							}
						}
					NameOrder.FIRST_LAST -> for (i in items.indices) {
						// Uses the same given-names-or-surname fallback as the comparators, so the
						// headers follow the sort key.
						val name = if (TextUtils.isEmpty(items[i].person!!.givenNames)) items[i].person!!.surname!! else items[i].person!!.givenNames!!
						if (i == 0) {
							items[i].visible = true
							items[i].sectionTitle = if (items[i].person!!.givenNameIsAlpha)
								name.first().toString().uppercase(Locale.getDefault())
							else
								"#"
						} else {
							val previousName = if (TextUtils.isEmpty(items[i - 1].person!!.givenNames))
								items[i - 1].person!!.surname!!
							else
								items[i - 1].person!!.givenNames!!
							// Groups are decided by the givenNameIsAlpha flags, as in the
							// first-last comparators.
							if (items[i].person!!.givenNameIsAlpha && !items[i - 1].person!!.givenNameIsAlpha) {
								items[i].visible = true
								items[i].sectionTitle = name.first().toString().uppercase(Locale.getDefault())
							} else if (!items[i].person!!.givenNameIsAlpha && items[i - 1].person!!.givenNameIsAlpha) {
								items[i].visible = true
								items[i].sectionTitle = "#"
							} else if (items[i].person!!.givenNameIsAlpha && items[i - 1].person!!.givenNameIsAlpha) {
								val firstLetter = name.first().toString()
								val previousFirstLetter = previousName.first().toString()
								if (!firstLetter.equals(previousFirstLetter, true)) {
									items[i].visible = true
									items[i].sectionTitle = name.first().toString().uppercase(Locale.getDefault())
								}
							}
						}
					}
					else -> {}
				}
		}
	}

	override fun onPreExecute() {
		super.onPreExecute()
		// Runs on the main thread before doInBackground; if the fragment is gone, nothing is
		// changed.
		val personListFragment = personListFragmentWeakRef.get()
		if (personListFragment != null) {
			val recyclerView = personListFragment.getRecyclerView
			recyclerView?.visibility = View.GONE
			val emptyView = personListFragment.emptyView
			emptyView?.visibility = View.GONE
			val progressBar = personListFragment.getProgressBar
			progressBar?.visibility = View.VISIBLE
		}
	}

	override fun onPostExecute(result: Unit?) {
		super.onPostExecute(result)
		val refError:Boolean
		val personListFragment = personListFragmentWeakRef.get()
		if (personListFragment != null) {
			// The fragment's task reference is cleared before isUnusable is checked, so it is
			// cleared even when the results are then dropped.
			personListFragment.setLoadTask(null)
			refError = personListFragment.isUnusable
		} else
			refError = true
		// The results are discarded when the fragment has been collected or reports itself
		// unusable.
		if (refError)
			return
		// The fragment receives the same list object this task filled, together with any error
		// text.
		personListFragment?.showPersons(items, errorMessage)
	}

	override fun doInBackground(vararg params: Unit?): Unit {
		// Runs off the main thread; all database and sorting work happens here, before
		// onPostExecute.
		loadPersons(*params)
	}
}
