/*
 * Edits the parental rating of a movie or disc item as a contribution. bindView finds the rating
 * value and cause views, then wires either the disc flow (movie/TV radio choice) or the movie
 * flow. Both build a popup list of rating texts, looked up by resource name for the item's
 * country. Picking a list entry stores the text as both the value view's text and its tag, and
 * every later check reads the tag. After each change the weakly held fragment's done menu is
 * enabled or disabled. buildState maps the chosen text back to its numeric slot (0 to 8) and puts
 * it in an AddMissingDataRequest together with the cause text.
 */
package app.editor

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.Country
import app.model.MediaType2
import app.model.MovieField
import app.util.PopupMenuView
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

/**
 * The item's collection type decides the layout, the view wiring and the request format, and only
 * MOVIE and DISC are handled.
 */
class ParentalRatingEditView(context: Context,
                             private val itemCollectionType: MediaType2,
                             private val itemCountry: Country,
                             fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>)
:ContributeEditor(context, fragmentWeakRef, MovieField.PARENTAL_RATING)
{
    /**
     * Shared between the loaders and ParentalRatingAdapter. The adapter reads this field at draw
     * time, so each rebuild replaces what the list shows.
     */
    private var ratingOptions: ArrayList<String>? = null
    private var dropDown: PopupMenuView? = null
    /**
     * Its tag holds the selected rating text, or null while nothing from the current list is
     * chosen.
     */
    private var ratingValue: TextView? = null
    private var ratingCause: EditText? = null
    private var tvRating: RadioButton? = null
    private var movieRating: RadioButton? = null

    /**
     * Probes resource names with suffix 0 through 8 for the country, with a "serie_" prefix when
     * series is true. Any slot the country lacks falls back to the same slot of the UnitedStates
     * set. Repeated texts are kept once, at their first (lowest) slot, so the list can be shorter
     * than nine.
     */
    private fun loadRatings(countryName: String, series: Boolean): ArrayList<String>
    {
        val retVal: ArrayList<String> = ArrayList(8)
        for(i in 0..8)
        {
            var resId = if(series)
                resources.getIdentifier("serie_parent_rating_$countryName$i", "string", context.packageName)
            else
                resources.getIdentifier("parent_rating_$countryName$i", "string", context.packageName)

            if(resId == 0)
            {
                resId = if(series)
                    resources.getIdentifier("serie_parent_rating_UnitedStates$i", "string", context.packageName) //to...obtain USA ratings for other countries
                else
                    resources.getIdentifier("parent_rating_UnitedStates$i", "string", context.packageName) //to...obtain USA ratings for other countries
            }

            val s: String = context.getString(resId)
            if(!retVal.contains(s))
                retVal.add(s)
        }

        return retVal
    }

    /**
     * Does not display anything. It loads the options and builds a fresh popup whose list uses a
     * new adapter. The popup is only shown later, by the rating row's click listener.
     */
    private fun showRatingsDropDown(countryName: String, series: Boolean)
    {
        ratingOptions = loadRatings(countryName, series)

        dropDown = PopupMenuView(context)
        val dropDownMenuView: LinearLayout = (dropDown!!.inflateContent(R.layout.drop_down_menu_create_title_common, null) as LinearLayout?)!!
        val trailersListView: ListView = dropDownMenuView.findViewById(R.id.items_list)
        val trailerListAdapter = ParentalRatingAdapter()

        trailersListView.adapter = trailerListAdapter

        dropDown!!.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        dropDown!!.setPopupWidth(resources.getDimension(R.dimen.drop_down_menu_item_width).toInt())
    }

    /**
     * Same build as showRatingsDropDown, always using non-series ratings for the item's country.
     */
    private fun showDefaultRatingsDropDown()
    {
        ratingOptions = loadRatings(itemCountry.normalizedName, false)

        dropDown = PopupMenuView(context)
        val dropDownMenuView: LinearLayout = (dropDown!!.inflateContent(R.layout.drop_down_menu_create_title_common, null) as LinearLayout?)!!
        val trailersListView: ListView = dropDownMenuView.findViewById(R.id.items_list)
        val trailerListAdapter = ParentalRatingAdapter()

        trailersListView.adapter = trailerListAdapter

        dropDown!!.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        dropDown!!.setPopupWidth(resources.getDimension(R.dimen.drop_down_menu_item_width).toInt())
    }

    private fun initDiscViews(view: View)
    {
        tvRating = view.findViewById(R.id.tv_rating)
        movieRating = view.findViewById(R.id.movie_rating)
        // Builds an initial movie list so that dropDown is non-null before any click or radio
        // change.
        showRatingsDropDown(itemCountry.normalizedName, false)

        val movieVsTvRating = view.findViewById<View>(R.id.movie_vs_tv_rating) as LinearLayout
        val rating = view.findViewById<View>(R.id.rating) as LinearLayout
        val cMovieRating = view.findViewById<View>(R.id.movie_rating) as RadioButton
        val ratingLabel = view.findViewById<View>(R.id.rating_label) as TextView
        val v = view.findViewById<TextView>(R.id.rating_value)!!
        rating.isEnabled = false

        // Setting tvRating to the opposite state fires tvRating's own listener, which rebuilds the
        // series list. Control then returns here and the movie list is rebuilt last, so the popup
        // ends up matching the checked button. The tvRating listener below mirrors this.
        cMovieRating.setOnCheckedChangeListener { _, isChecked ->
            if (cMovieRating.isEnabled) {
                tvRating!!.isChecked = !isChecked
                showRatingsDropDown(itemCountry.normalizedName, false)
                // Clears the shown value and its tag because a rating from the other list no
                // longer applies. As a result the done menu goes off until a new pick is made.
                v.text = "-"
                v.tag = null
                if (isRatingValueSet(cMovieRating, tvRating!!, v))
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                else
                    fragmentRef.get()?.setDoneMenuEnabled(false)
            }

            rating.isEnabled = true
            ratingLabel.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            v.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
        }

        tvRating!!.setOnCheckedChangeListener { _, isChecked ->
            if (tvRating!!.isEnabled) {
                cMovieRating.isChecked = !isChecked
                showRatingsDropDown(itemCountry.normalizedName, true)
                v.text = "-"
                v.tag = null
                if (isRatingValueSet(cMovieRating, tvRating!!, v))
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                else
                    fragmentRef.get()?.setDoneMenuEnabled(false)
            }

            rating.isEnabled = true
            ratingLabel.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            v.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
        }

        // Outside the US the movie/TV choice is hidden and movie ratings are used
        if (itemCountry != Country.UNITED_STATES) {
            movieVsTvRating.visibility = View.GONE
            cMovieRating.isChecked = true
        }
        
        rating.setOnClickListener { dropDown!!.showAtLocation(Gravity.CENTER, 0, 0) }
    }

    /**
     * The movie flow has no radio buttons. The popup is built once with non-series ratings.
     */
    private fun initMovieViews(view: View)
    {
        showDefaultRatingsDropDown()

        val rating = view.findViewById<View>(R.id.rating) as LinearLayout
        rating.setOnClickListener { dropDown!!.showAtLocation(Gravity.CENTER, 0, 0) }

        val tvCause = view.findViewById<View>(R.id.rating_cause) as EditText
        val v = view.findViewById<TextView>(R.id.rating_value)!!
        tvCause.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Any edit of the cause text re-evaluates the done state. The state still depends only
            // on whether a rating tag is set, not on the cause text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                if(hasRatingTag(v))
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                else
                    fragmentRef.get()?.setDoneMenuEnabled(false)
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * True only when one of the two radios is checked and the value's tag is a non-empty String.
     */
    private fun isRatingValueSet(movieRating: RadioButton, tvRating: RadioButton, ratingValue: TextView): Boolean
    {
        return ((movieRating.isChecked || tvRating.isChecked)
                && ratingValue.tag != null
                && ratingValue.tag is String
                && !TextUtils.isEmpty(ratingValue.tag as String))
    }

    private fun hasRatingTag(ratingValue: TextView): Boolean
    {
        return (ratingValue.tag != null
                && ratingValue.tag is String
                && !TextUtils.isEmpty(ratingValue.tag as String))
    }

    /**
     * Lists ratingOptions in the popup and highlights the entry equal to ratingValue's tag.
     */
    private inner class ParentalRatingAdapter : BaseAdapter()
    {
        override fun getCount(): Int
        {
            return ratingOptions!!.size
        }

        override fun getItem(position: Int): Any
        {
            return ratingOptions!![position]
        }

        override fun getItemId(position: Int): Long
        {
            return position.toLong()
        }

        /**
         * Every row reports disabled, so the ListView's own item click is not used. Selection goes
         * through each row's click listener instead.
         */
        override fun isEnabled(position: Int): Boolean
        {
            return false
        }

        override fun getView(position: Int, cView: View?, parent: ViewGroup?): View
        {
            val retVal: View
            val item: TextView
            if (cView == null) {
                val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                item = vi.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false) as TextView
                // This listener is attached only when a row is first inflated. It reads the row's
                // tag at click time, so a recycled row still applies whatever rating it currently
                // shows.
                item.setOnClickListener {

                    val rating = it.tag as String
                    when (collectionTypeValue) {
                        MediaType2.DISC -> applyMovieRating(rating)
                        MediaType2.MOVIE -> applyDiscRating(rating)
                        else -> TODO("EditMissingParentalRatingView.ParentalRatingAdapter.getView not implemented for $collectionTypeValue")
                    }

                    dropDown!!.dismiss()
                }
                retVal = item
            } else {
                item = cView as TextView
                retVal = cView
            }

            // Text and tag are reset on every call, including for recycled rows.
            val f = ratingOptions!![position]
            item.text = f
            item.tag = f

            val v = ratingValue!!
            if (f == v.tag as? String)
                item.setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor))
            else
                item.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))

            return retVal
        }
    }

    /**
     * Besides a set tag, this requires a radio button to be checked, so it relies on initDiscViews
     * having set movieRating and tvRating.
     */
    private fun applyMovieRating(rating: String)
    {
        ratingValue!!.text = rating
        ratingValue!!.tag = rating
        if(isRatingValueSet(movieRating!!, tvRating!!, ratingValue!!))
            fragmentRef.get()?.setDoneMenuEnabled(true)
        else
            fragmentRef.get()?.setDoneMenuEnabled(false)
    }

    /**
     * Checks only the tag, with no radio check.
     */
    private fun applyDiscRating(rating: String)
    {
        ratingValue!!.text = rating
        ratingValue!!.tag = rating

        if(hasRatingTag(ratingValue!!))
            fragmentRef.get()?.setDoneMenuEnabled(true)
        else
            fragmentRef.get()?.setDoneMenuEnabled(false)
    }

    /**
     * Uses the same name probing and US fallback as loadRatings, but scans from slot 8 downward. A
     * duplicated text therefore resolves to its highest slot: if slots 7 and 8 both resolve to
     * "18", it returns 8. Returns 0 when nothing matches.
     */
    private fun findRatingIndex(country: Country, rating: String, series: Boolean): Int
    {
        for(i in 8 downTo 0)
        {
            var resId = if (series)
                resources.getIdentifier("serie_parent_rating_${country.normalizedName}$i", "string", context.packageName)
            else
                resources.getIdentifier("parent_rating_${country.normalizedName}$i", "string", context.packageName)

            if(resId == 0)
            {
                resId = if (series)
                    resources.getIdentifier("serie_parent_rating_UnitedStates$i", "string", context.packageName) //to...obtain USA ratings for other countries
                else
                    resources.getIdentifier("parent_rating_UnitedStates$i", "string", context.packageName) //to...obtain USA ratings for other countries
            }

            val countryRating = context.getString(resId)
            if(countryRating == rating)
                return i
        }

        return 0
    }

    override fun getLayoutId(): Int
    {
        return when(itemCollectionType)
        {
            MediaType2.MOVIE -> R.layout.contribute_movie_parental_rating
            MediaType2.DISC -> R.layout.contribute_disc_parental_rating
            else -> TODO("EditMissingParentalRatingView.layoutResId not implemented for $itemCollectionType")
        }
    }

    /**
     * ratingValue and ratingCause are set before the init methods run, because the adapter and the
     * apply methods read them through !!.
     */
    override fun bindView(editorView: View)
    {
        ratingValue = editorView.findViewById(R.id.rating_value)
        ratingCause = editorView.findViewById(R.id.rating_cause)

        when(itemCollectionType)
        {
            MediaType2.DISC -> {
                initDiscViews(editorView)
            }
            MediaType2.MOVIE ->{
                initMovieViews(editorView)
            }
            else -> TODO("EditMissingParentalRatingView.initViews not implemented for $itemCollectionType")
        }
    }

    /**
     * Requires ratingValue's tag to be a non-null String, or the cast throws.
     */
    override fun buildState(): AddMissingDataRequest
    {
        val request = AddMissingDataRequest()
        when(itemCollectionType)
        {
            MediaType2.DISC ->
            {
                val rating = ratingValue!!.tag as String
                // The series flag follows the TV radio, so the index is looked up in the same list
                // the user picked from.
                var mrRating = findRatingIndex(itemCountry, rating, tvRating!!.isChecked)
                // For example, slot 3 with TV checked gives "3", separator, "True", separator,
                // "False". The last field is always "False".
                var data = mrRating.toString() + separator
                data += if (tvRating!!.isChecked) "True" else "False"
                data += separator
                data += "False"
                request.title = data
                request.sourceName = ratingCause!!.text.toString()
            }

            MediaType2.MOVIE -> {
                val rating = ratingValue!!.tag as String
                val mrRating = findRatingIndex(itemCountry, rating, false)
                // The movie title is just the slot number, such as "3".
                request.title = mrRating.toString()
                request.sourceName = ratingCause!!.text.toString()

            }

            else -> TODO("AddMissingDataFieldFragment.getContributionData() not implemented for $missingDataField and $itemCollectionType")
        }

        return request
    }
    
    /**
     * Read by ParentalRatingAdapter's row click to decide which apply method handles the pick.
     */
    val collectionTypeValue: MediaType2 get() = itemCollectionType
}
