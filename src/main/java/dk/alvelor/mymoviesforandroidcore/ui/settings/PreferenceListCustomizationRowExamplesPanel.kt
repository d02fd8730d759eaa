/*
 * Shows a settings preference that previews how a title, a series and a movie row will look with
 * the currently chosen row fields and separators. When the preference is bound, onBindViewHolder
 * fills three example layouts with a gray thumbnail and a fixed title, hides their out view,
 * caches four text views from each, and then calls the change listener. The update methods look up
 * each chosen list value's position in its entry list, read the example label at that position,
 * and write it into the cached views, adding a separator only where both fields of a row are set.
 * Until the first bind the cached views are null, so update calls made before then change nothing.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import dk.alvelor.mymovies3forandroidfree.R

/**
 *  This class is used to handle the Movie, Serie and Title preference examples in the settings.
 */
class PreferenceListCustomizationRowExamplesPanel : Preference {
    /**
     * Called at the end of every bind, after the example views have been cached, so the owner can
     * push current preference values into them.
     */
    private var changeListener: ChangeListener? = null
    /**
     * Text views cached from the last bound layouts. Each group of four stays null until
     * onBindViewHolder runs, and the update methods skip writing to a null view.
     */
    private var titleCollectionNumView:TextView? = null
    private var titleGroupView:TextView? = null
    private var titleProductionYearView:TextView? = null
    private var titleGenresView:TextView? = null
    private var seriesCollectionNumView:TextView? = null
    private var seriesGroupView:TextView? = null
    private var seriesProductionYearView:TextView? = null
    private var seriesGenresView:TextView? = null
    private var movieCollectionNumView:TextView? = null
    private var movieGroupView:TextView? = null
    private var movieProductionYearView:TextView? = null
    private var movieGenresView:TextView? = null
    // Index 0 of each label array stays empty
    private val movieValueLabels = Array(19){""}
    /**
     * Labels are read by position in the matching entry-value list, so valid positions are 0 to 18
     * for movies, 0 to 8 for series and 0 to 19 for titles. A larger position throws.
     */
    private val seriesValueLabels = Array(9){""}
    private val allValueLabels = Array(20){""}

    /**
     * Builds the example labels from string resources once per instance. The few literal entries
     * are not localized.
     */
    init{
        movieValueLabels[15] = "#123"
        movieValueLabels[16] = "1:20"
        movieValueLabels[1] = context.resources.getString(R.string.example_lent)
        movieValueLabels[2] = context.resources.getString(R.string.example_condition)
        movieValueLabels[3] = context.resources.getString(R.string.example_parental_rating)
        movieValueLabels[4] = context.resources.getString(R.string.Owned)
        movieValueLabels[5] = context.resources.getString(R.string.UnitedStates)
        movieValueLabels[6] = context.resources.getString(R.string.example_added_date)
        movieValueLabels[7] = context.resources.getString(R.string.movie)
        // Joins the localized month name with a fixed year suffix, ", 2011".
        movieValueLabels[8] = context.resources.getString(
            R.string.January)+", 2011"
        // Three localized genre names joined with ", ".
        movieValueLabels[9] = context.resources.getString(
            R.string.Action)+", "+
                context.resources.getString(R.string.Adventure)+", "+
                context.resources.getString(R.string.Fantasy)
        movieValueLabels[10] = context.resources.getString(R.string.example_notes)
        movieValueLabels[11] = context.resources.getString(R.string.example_location)
        movieValueLabels[12] = "2019"
        movieValueLabels[13] = context.resources.getString(R.string.example_categories)
        movieValueLabels[14] = context.resources.getString(R.string.example_purchase_date)
        movieValueLabels[17] = context.resources.getString(R.string.example_tags)
        movieValueLabels[18] = context.resources.getString(R.string.example_watched)

        // Series labels use a shorter layout, and the same field sits at a different position than
        // in the movie array. For example, parental rating is at 1 here but at 3 for movies.
        seriesValueLabels[7] = "#123"
        seriesValueLabels[8] = "1:20"
        seriesValueLabels[1] = context.resources.getString(R.string.example_parental_rating)
        seriesValueLabels[2] = context.resources.getString(R.string.Owned)
        seriesValueLabels[3] = context.resources.getString(R.string.UnitedStates)
        seriesValueLabels[4] = context.resources.getString(R.string.example_added_date)
        seriesValueLabels[5] = context.resources.getString(R.string.tv_series)
        seriesValueLabels[6] = context.resources.getString(
            R.string.Action)+", "+
                context.resources.getString(R.string.Adventure)+", "+
                context.resources.getString(R.string.Fantasy)

        // Title labels follow the movie layout through position 12, then add a collectors edition
        // label at 13. Every later movie label therefore shifts up by one; for example, tags move
        // from 17 to 18.
        allValueLabels[16] = "#123"
        allValueLabels[17] = "1:20"
        allValueLabels[1] = context.resources.getString(R.string.example_lent)
        allValueLabels[2] = context.resources.getString(R.string.example_condition)
        allValueLabels[3] = context.resources.getString(R.string.example_parental_rating)
        allValueLabels[4] = context.resources.getString(R.string.Owned)
        allValueLabels[5] = context.resources.getString(R.string.UnitedStates)
        allValueLabels[6] = context.resources.getString(R.string.example_added_date)
        allValueLabels[7] = context.resources.getString(R.string.movie)
        allValueLabels[8] = context.resources.getString(
            R.string.January)+", 2011"
        allValueLabels[9] = context.resources.getString(
            R.string.Action)+", "+
                context.resources.getString(R.string.Adventure)+", "+
                context.resources.getString(R.string.Fantasy)
        allValueLabels[10] = context.resources.getString(R.string.example_notes)
        allValueLabels[11] = context.resources.getString(R.string.example_location)
        allValueLabels[12] = "2019"
        allValueLabels[13] = context.resources.getString(R.string.collectors_edition)
        allValueLabels[14] = context.resources.getString(R.string.example_categories)
        allValueLabels[15] = context.resources.getString(R.string.example_purchase_date)
        allValueLabels[18] = context.resources.getString(R.string.example_tags)
        allValueLabels[19] = context.resources.getString(R.string.example_watched)
    }

    /**
     * Lets the owner react when the example views are ready after a bind.
     */
    interface ChangeListener{
        fun onChanged()
    }

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr:Int):
            super(context, attrs, defStyleAttr)

    /**
     * Maps the selected entry's display text to the string placed between two fields. "-" gives "
     * - ", "," gives ", ", and any other entry, including a null one, gives a single space.
     */
    private fun separatorFor(pref:ListPreference):String{
        return when(pref.entry){"-" -> " - ";","->", ";else->" "}
    }

    /**
     * Finds the movie example inside the bound item view and caches its four text views. The
     * layout must contain R.id.movie_example, or the next lookup fails on null.
     */
    private fun bindMovieExample(view:View){
        val movieLayout = view.findViewById<View>(R.id.movie_example)
        (movieLayout.findViewById<View>(R.id.thumb) as ImageView).setBackgroundColor(Color.GRAY)
        (movieLayout.findViewById<View>(R.id.title) as TextView).setText(R.string.the_movie_example)
        // GONE rather than INVISIBLE, so the hidden view takes no space in the preview.
        movieLayout.findViewById<View>(R.id.out).visibility = View.GONE

        movieCollectionNumView = movieLayout.findViewById<View>(R.id.collection_num) as TextView
        movieGroupView = movieLayout.findViewById<View>(R.id.group) as TextView
        movieProductionYearView = movieLayout.findViewById<View>(R.id.production_year) as TextView
        movieGenresView = movieLayout.findViewById<View>(R.id.genres) as TextView
    }

    /**
     * Same steps as bindMovieExample, applied to the series example layout and the series view
     * fields.
     */
    private fun bindSerieExample(view:View){
        val serieLayout = view.findViewById<View>(R.id.serie_example)
        (serieLayout.findViewById<View>(R.id.thumb) as ImageView).setBackgroundColor(Color.GRAY)
        (serieLayout.findViewById<View>(R.id.title) as TextView).setText(R.string.the_serie_example)
        serieLayout.findViewById<View>(R.id.out).visibility = View.GONE

        seriesCollectionNumView = serieLayout.findViewById<View>(R.id.collection_num) as TextView
        seriesGroupView = serieLayout.findViewById<View>(R.id.group) as TextView
        seriesProductionYearView = serieLayout.findViewById<View>(R.id.production_year) as TextView
        seriesGenresView = serieLayout.findViewById<View>(R.id.genres) as TextView
    }

    /**
     * Same steps for the title example. The typed findViewById calls infer TextView from the field
     * type, so no cast is written.
     */
    private fun bindTitleExample(view:View){
        val titleLayout = view.findViewById<View>(R.id.title_example)
        (titleLayout.findViewById<View>(R.id.thumb) as ImageView).setBackgroundColor(Color.GRAY)
        (titleLayout.findViewById<View>(R.id.title) as TextView).setText(R.string.the_title_example)
        titleLayout.findViewById<View>(R.id.out).visibility = View.GONE

        titleCollectionNumView = titleLayout.findViewById(R.id.collection_num)
        titleGroupView = titleLayout.findViewById(R.id.group)
        titleProductionYearView = titleLayout.findViewById(R.id.production_year)
        titleGenresView = titleLayout.findViewById(R.id.genres)
    }

    /**
     * Fills the title example from four chosen fields. The first view gets upper field 1 plus an
     * optional separator and the second gets upper field 2; the lower row works the same way.
     * Every preference value must be found in allEntryValues, because indexOf gives -1 for a
     * missing value and reading label -1 throws.
     */
    fun updateTitleRows(allEntryValues:ArrayList<String>,
                        discSeparator1Pref:ListPreference,
                        discSeparator2Pref:ListPreference,
                        discUpperRow1Pref:ListPreference,
                        discUpperRow2Pref:ListPreference,
                        discLowerRow1Pref:ListPreference,
                        discLowerRow2Pref:ListPreference){
        val upperRow1Index = allEntryValues.indexOf(discUpperRow1Pref.value)
        val upperRow2Index = allEntryValues.indexOf(discUpperRow2Pref.value)
        val lowerRow1Index = allEntryValues.indexOf(discLowerRow1Pref.value)
        val lowerRow2Index = allEntryValues.indexOf(discLowerRow2Pref.value)
        // Worked example: upper row 1 at position 12 and row 2 at 0 gives just "2019". With row 2
        // at 9 and a separator entry of "-", it gives "2019 - ", and the group view shows the
        // genre list.
        titleCollectionNumView?.text =
            (allValueLabels[upperRow1Index]+
                    (if(upperRow1Index>0&&upperRow2Index>0)separatorFor(discSeparator1Pref) else ""))
        titleGroupView?.text = allValueLabels[upperRow2Index]
        titleProductionYearView?.text =
            allValueLabels[lowerRow1Index]+
                    (if(lowerRow1Index>0&&lowerRow2Index>0)separatorFor(discSeparator2Pref) else "")
        titleGenresView?.text = allValueLabels[lowerRow2Index]
    }

    /**
     * Works like updateTitleRows but reads movie labels, so every found position must stay below
     * 19.
     */
    fun updateMovieRows(allMovieEntryValues:ArrayList<String>,
                        movieSeparator1Pref:ListPreference,
                        movieSeparator2Pref:ListPreference,
                        movieUpperRow1Pref:ListPreference,
                        movieUpperRow2Pref:ListPreference,
                        movieLowerRow1Pref:ListPreference,
                        movieLowerRow2Pref:ListPreference){
        val upperRow1Index = allMovieEntryValues.indexOf(movieUpperRow1Pref.value)
        val upperRow2Index = allMovieEntryValues.indexOf(movieUpperRow2Pref.value)
        val lowerRow1Index = allMovieEntryValues.indexOf(movieLowerRow1Pref.value)
        val lowerRow2Index = allMovieEntryValues.indexOf(movieLowerRow2Pref.value)
        movieCollectionNumView?.text =
            movieValueLabels[upperRow1Index] +
                (if(upperRow1Index>0&&upperRow2Index>0)separatorFor(movieSeparator1Pref) else "")
        movieGroupView?.text = movieValueLabels[upperRow2Index]
        movieProductionYearView?.text =
            movieValueLabels[lowerRow1Index]+
                    (if(lowerRow1Index>0&&lowerRow2Index>0)separatorFor(movieSeparator2Pref) else "")
        movieGenresView?.text = movieValueLabels[lowerRow2Index]
    }

    /**
     * Works like updateTitleRows but reads series labels, so every found position must stay below
     * 9.
     */
    fun updateSeriesRows(allSeriesEntryValues:ArrayList<String>,
                         seriesSeparator1Pref:ListPreference,
                         seriesSeparator2Pref:ListPreference,
                         seriesUpperRow1Pref:ListPreference,
                         seriesUpperRow2Pref:ListPreference,
                         seriesLowerRow1Pref:ListPreference,
                         seriesLowerRow2Pref:ListPreference){
        val upperRow1Index = allSeriesEntryValues.indexOf(seriesUpperRow1Pref.value)
        val upperRow2Index = allSeriesEntryValues.indexOf(seriesUpperRow2Pref.value)
        val lowerRow1Index = allSeriesEntryValues.indexOf(seriesLowerRow1Pref.value)
        val lowerRow2Index = allSeriesEntryValues.indexOf(seriesLowerRow2Pref.value)
        seriesCollectionNumView?.text =
            seriesValueLabels[upperRow1Index]+
                    (if(upperRow1Index>0&&upperRow2Index>0)separatorFor(seriesSeparator1Pref) else "")
        seriesGroupView?.text = seriesValueLabels[upperRow2Index]
        seriesProductionYearView?.text =
            seriesValueLabels[lowerRow1Index]+
                    (if(lowerRow1Index>0&&lowerRow2Index>0)separatorFor(seriesSeparator2Pref) else "")
        seriesGenresView?.text = seriesValueLabels[lowerRow2Index]
    }

    /**
     * The super call runs first so the holder's standard views are set up. All three examples are
     * rebound on each bind because each bind can supply a different item view. The listener is
     * called last, so it writes into the freshly cached views.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        bindTitleExample(holder.itemView)
        bindSerieExample(holder.itemView)
        bindMovieExample(holder.itemView)
        changeListener?.onChanged()
    }

    /**
     * Passing null removes the listener, so later binds notify nobody.
     */
    fun setChangeListener(listener: ChangeListener?){
        changeListener = listener
    }
}
