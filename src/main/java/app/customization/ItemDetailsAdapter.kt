package app.customization

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import app.coverviewer.CoverViewerFragment
import app.core.AppSettings
import app.database.MovieDatabase
import app.database.StorageManager
import app.itemdetails.ItemDetailsFragment
import app.model.AudioTrack
import app.model.CoverInfo
import app.model.DataSource
import app.model.Country
import app.model.Disc
import app.model.BaseCollectionItem as Item
import app.model.ItemColumn
import app.model.Language
import app.model.MediaType2
import app.model.MovieItem
import app.model.SearchFilter
import app.model.Subtitle
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.persons.PersonDetailsFragment
import app.seasonsandepisodes.SeasonsAndEpisodesListFragment
import app.settings.SettingKey
import app.ui.connecteddiscs.ConnectedDiscsFragment
import app.util.DialogHelper
import app.util.FragmentRouter
import app.util.ThemeUtils
import app.customization.DetailsCustomization.DetailsField
import app.customization.DetailsCustomization.DetailsSection

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.itemdetailsview.ItemDetailsPagerItemView

import java.lang.ref.WeakReference

/**
 * Holds one item and renders it for one page of the host view. dataSource decides the footer
 * buttons, the personal-data section and whether the poster screens allow contributions; expanded
 * and showAll are public flags that keep the personal-data and completeness sections uncollapsed
 * across rebuilds once set; itemIdListSource is only translated into the cover viewer's id source.
 * As OnItemChangeListener it lets the host view remove or move rows.
 */
class ItemDetailsAdapter(val viewRef: WeakReference<ItemDetailsPagerItemView>, val item: Item, val dataSource: DataSource, var expanded: Boolean, var showAll: Boolean, private val itemIdListSource: ItemDetailsFragment.DataSource) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemDetailsPagerItemView.OnItemChangeListener {
    /**
     * Base of the browser address built in openImdb; the item's IMDB id is appended to it.
     */
    private val imdbUrlPrefix = "https://www.imdb.com/title/"

    /**
     * Flat list whose index is the adapter position; view types, binding and click positions all
     * refer to it. It is public and is also changed by addSection, insertField, rebuildAllRows and
     * resetSectionRows, none of which notify, so callers using those must notify the adapter
     * themselves.
     */
    val rows = ArrayList<BaseDetailField>()
    /**
     * Personal-data field rows held back behind the section's show-more row while collapsed;
     * filled by rebuildRows and spliced into rows by reinsertPersonalRows.
     */
    private val personalOverflow = ArrayList<BaseDetailField>()
    /**
     * Completeness rows held back behind that section's show-more row while showAll is false;
     * filled in buildSectionRows and spliced in by reinsertCompletenessRows.
     */
    private val completenessOverflow = ArrayList<BaseDetailField>()

    /**
     * Read from settings at construction and again only in endEditing; when true and expanded is
     * false, the personal-data section shows at most two fields before its show-more row.
     */
    private var collapsePersonalData: Boolean = AppSettings.getInstance().isPersonalDetailsCollapsed()

    /**
     * Width of the label column shared by all single-line rows so their values line up; starts at
     * a dimension resource and only grows as wider labels are measured during binding.
     */
    private var keyColumnWidth = 0
    /**
     * Horizontal gap added to each measured label width before it is compared with keyColumnWidth.
     */
    private var cellMargin = 0

    /**
     * Property initializers and init blocks run in source order, so rebuildRows runs before
     * isEditing, isReordering and recyclerView below are initialized; both flags read as false
     * here, giving the normal filtered list.
     */
    init {
        rebuildRows()

        // Without a live fragment or context both widths stay 0, and the key column is then sized
        // only by measured labels.
        viewRef.get()?.getFragmentRef()?.get()?.let {
            keyColumnWidth = it.context?.resources?.getDimension(R.dimen.movie_details_content_cell_key_width)?.toInt() ?: 0
            cellMargin = it.context?.resources?.getDimension(R.dimen.content_horizontal_small_margin)?.toInt() ?: 0
        }
    }

    /**
     * Set only by startEditing and endEditing. While true, rows list every configured field, field
     * taps are ignored, DisclosureRow holders show their drag handle and onItemMoved allows moves
     * inside one section.
     */
    var isEditing: Boolean = false
        private set
    /**
     * Set only by startReordering and endReordering. While true, rows hold section titles only,
     * Aligned holders show their drag handle and onItemMoved applies any move.
     */
    var isReordering: Boolean = false
        private set
    /**
     * Captured on attach and used to post work that must run after the current layout or click
     * dispatch; while it is null, posted work is skipped.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Called by the host view; position must index rows or removeAt throws. After the removal the
     * host's updateAddButtonState is called.
     */
    override fun onItemRemoved(position: Int) {
        rows.removeAt(position)
        notifyItemRemoved(position)

        viewRef.get()?.updateAddButtonState()
    }

    /**
     * Rejects any move whose source is a non-customizable field. In editing mode both ends must be
     * field rows of the same, defined section, so a field can never pass a section title or enter
     * another section; example: dragging a field onto its section's title row does nothing. In
     * reordering mode, where rows are section titles only, every move is applied. In the normal
     * mode nothing moves.
     */
    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        if ((rows[fromPosition] is DetailField) && !(rows[fromPosition] as DetailField).fieldType.isCustomizable()){
            return
        }

        if (isEditing) {
            if ((rows[fromPosition] is DetailField) && (rows[toPosition] is DetailField)) {
                if (((rows[fromPosition] as DetailField).fieldType.section == DetailsSection.UNDEFINED) || ((rows[fromPosition] as DetailField).fieldType.section != (rows[toPosition] as DetailField).fieldType.section)){
                    return
                }

                // Removing and reinserting at toPosition keeps rows consistent with the
                // notifyItemMoved call that follows.
                val item = rows.removeAt(fromPosition)
                rows.add(toPosition, item)

                notifyItemMoved(fromPosition, toPosition)
            }
        }else{
            if (isReordering) {
                val item = rows.removeAt(fromPosition)
                rows.add(toPosition, item)
                notifyItemMoved(fromPosition, toPosition)
            }
        }

    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * Returns the ordinal of the row's Alignment; onCreateViewHolder maps it back with
     * Alignment.values(), so both sides rely on the same enum order.
     */
    override fun getItemViewType(position: Int): Int {
        val item = rows[position]
        return item.getViewType().ordinal
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * Side last shown by the flipping cover on phones, updated in onCoverTapped; read-only from
     * outside and not read inside this class.
     */
    var coverSide: CoverInfo.CoverSide = CoverInfo.CoverSide.FRONT
        private set

    /**
     * Binds by the holder's rowType; nothing is bound while the fragment is gone, leaving recycled
     * views as they were. Each branch resets the visibility and colour of the views it touches,
     * because holders are reused across rows. Drag handles are set after the branch from the
     * current mode.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val fragment = viewRef.get()?.getFragmentRef()?.get() ?: return

        // The cast requires every holder made by Alignment.createHolder to be a CoverView;
        // otherwise binding throws ClassCastException.
        when ((holder as CoverView).rowType) {
            Alignment.TOP -> {
                (holder as? MediaViewHolder)?.let {
                    // The top row always shows the adapter's item, whatever its position; the
                    // fragment is passed only when it is an ItemDetailsFragment.
                    val item1 = item
                    it.bind(item1, if (fragment is ItemDetailsFragment) fragment else null)

                    // The host receives weak references to this holder, so it does not keep the
                    // holder alive.
                    viewRef.get()?.loadTopViewItem(item1, WeakReference(it))

                    viewRef.get()?.setTopViewRef(WeakReference(it))

                    // Extra top data and friends status load only for the page whose idOnServer
                    // equals the fragment's currentItemId2; with any other fragment type the id is
                    // compared with null.
                    if (item1.idOnServer == (if (fragment is ItemDetailsFragment) fragment.currentItemId2 else null)) {
                        viewRef.get()?.loadTopViewData(item1)

                        if (fragment is ItemDetailsFragment) {
                            fragment.viewHelper?.loadFriendsStatus(item1)
                        }
                    }
                }
            }
            Alignment.FOOTER -> {
                (holder as? FooterViewHolder)?.let {
                    when (dataSource) {
                        DataSource.DB -> {
                            when (item.itemType) {
                                MediaType2.TV_SERIES_EPISODE -> {
                                    it.addMissingData.visibility = View.GONE
                                    it.reportIncorrectData.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f)
                                }
                                else -> {
                                    it.addMissingData.visibility = View.VISIBLE
                                    it.reportIncorrectData.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                                }
                            }
                        }
                        DataSource.SERVER -> {
                            when (item.itemType) {
                                MediaType2.TV_SERIES_EPISODE -> {
                                    it.addMissingData.visibility = View.GONE
                                    it.reportIncorrectData.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f)
                                }
                                else -> {
                                    it.addMissingData.visibility = View.GONE
                                    it.reportIncorrectData.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f)
                                }
                            }
                        }
                        else -> TODO("Implement for $dataSource")
                    }
                }
            }
            Alignment.BUTTON -> {
                (holder as ButtonViewHolder).let {
                    // The row must be a SectionHeaderItem. A defined field wins over a defined
                    // section as the tag, and onCustomizeClick decides what to do from the tag's
                    // type; with neither defined the tag is null and a tap does nothing.
                    val row = rows[position] as SectionHeaderItem
                    val tag = if (row.getField() != DetailsCustomization.DetailsField.UNDEFINED) row.getField() else
                        if (row.getSection() != DetailsCustomization.DetailsSection.UNDEFINED) row.getSection() else null

                    it.containerView.tag = tag

                    it.buttonText.text = when (row.getField()) {
                        DetailsCustomization.DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON -> it.containerView.context.getString(R.string.addmissingdata)
                        else -> it.containerView.context.getString(R.string.show_more)
                    }
                }
            }
            // Long values are cut: 250 characters are kept when the length minus 250 exceeds 90,
            // that is above 340 characters. Example: 341 characters show the first 250 plus an
            // ellipsis with show-more visible, while 340 characters show in full. The button's tag
            // carries the row so expandMultilineText can fetch the whole value.
            Alignment.MULTILINE_TEXT -> {
                (holder as MultilineTextViewHolder).let {
                    val row = rows[position] as DetailField

                    val value = row.getValue(it.rootView.context, item)

                    var showMore = value
                    if (showMore.length - 250 > 90) {
                        showMore = showMore.substring(0, 250) + "…"
                        it.showMoreButton.visibility = View.VISIBLE
                        it.showMoreButton.tag = row
                    } else {
                        it.showMoreButton.visibility = View.GONE
                    }

                    // Reset before the TV series check because a reused holder may still carry the
                    // highlight colour.
                    it.multilineText.setTextColor(ThemeUtils.getThemeColor(it.rootView.context, R.attr.detailspage_textColor))

                    // A TV series description listed in loadedTextFields is drawn in the section
                    // title colour instead.
                    if ((item.itemType == MediaType2.TV_SERIES)&&(row.fieldType == DetailsField.DESCRIPTION)) {
                        if ((item as TvSeries).loadedTextFields.contains(ItemColumn.DESCRIPTION)) {
                            it.multilineText.setTextColor(ThemeUtils.getThemeColor(it.rootView.context, R.attr.itemDetailsSectionTitleColor))
                        }
                    }

                    it.multilineText.text = showMore
                }
            }
            Alignment.SINGLE_LINE_DETAILS -> {
                (holder as SingleLineDetailsViewHolder).let {
                    val row = rows[position] as DetailField

                    // Configurable rows hide the label and make the value INVISIBLE, so the row
                    // keeps the value's layout space but shows no text.
                    if (row.isConfigurable()) {
                        holder.title.visibility = View.GONE
                    } else {
                        val title = row.getLabel(it.rootView.context, item)
                        holder.title.setText(title)
                        holder.title.visibility = if (android.text.TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
                    }

                    // Measuring with 0 for both specs, which is MeasureSpec.UNSPECIFIED, gives the
                    // label's natural width before layout.
                    holder.title.measure(0, 0)

                    val titleWidth = holder.title.measuredWidth + cellMargin

                    // Example: keyColumnWidth 200, a label 230 wide and cellMargin 16 give 246, so
                    // the column widens to 246 and a full refresh is posted so that rows bound
                    // earlier take the new width; a later label of 220 gives 236 and changes
                    // nothing. The refresh is posted because notifying the adapter while
                    // RecyclerView computes a layout throws.
                    val width = Math.max(keyColumnWidth, titleWidth)

                    if (width > keyColumnWidth) {
                        keyColumnWidth = width
                        recyclerView?.post { this.refreshRecycler() }
                    }

                    (holder.title.layoutParams as? LinearLayout.LayoutParams)?.let { layoutParams ->
                        layoutParams.width = keyColumnWidth
                        holder.title.layoutParams = layoutParams
                    }

                    if (row.isConfigurable()) {
                        holder.valueText.visibility = View.INVISIBLE
                        holder.valuePlaceholder.visibility = View.GONE
                    } else {
                        val value = row.getValue(it.rootView.context, item)

                        // An empty value swaps the value text for the field's placeholder text.
                        if (android.text.TextUtils.isEmpty(value)) {
                            holder.valueText.visibility = View.GONE
                            holder.valuePlaceholder.visibility = View.VISIBLE
                            val placeHolderText = row.getPlaceholderText(it.rootView.context)
                            holder.valuePlaceholder.text = placeHolderText
                        }else{
                            holder.valueText.visibility = View.VISIBLE
                            holder.valueText.text = value
                            holder.valuePlaceholder.visibility = View.GONE
                        }
                    }

                    // Reset on every bind; the TV series check below may switch it to the section
                    // title colour.
                    holder.valueText.setTextColor(ThemeUtils.getThemeColor(it.rootView.context, R.attr.detailspage_textColor))

                    val loadedCountryFields = (item as? TvSeries)?.loadedCountryFields

                    // For a TV series, the seven country-dependent fields whose columns appear in
                    // loadedCountryFields get the section title colour; each DetailsField is
                    // paired with the ItemColumn of the same name.
                    if ((item.itemType == MediaType2.TV_SERIES)&&(loadedCountryFields != null)) {
                        if (((row.fieldType == DetailsField.COUNTRY_NETWORK)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_NETWORK)))||
                            ((row.fieldType == DetailsField.COUNTRY_AIR_DAY)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_AIR_DAY)))||
                            ((row.fieldType == DetailsField.COUNTRY_AIR_TIME)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_AIR_TIME)))||
                            ((row.fieldType == DetailsField.COUNTRY_FIRST_AIRED)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_FIRST_AIRED)))||
                            ((row.fieldType == DetailsField.COUNTRY_RUNNING_TIME)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_RUNNING_TIME)))||
                            ((row.fieldType == DetailsField.COUNTRY_STATUS)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_STATUS)))||
                            ((row.fieldType == DetailsField.COUNTRY_PARENTAL_RATING)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_PARENTAL_RATING)))) {
                            holder.valueText.setTextColor(ThemeUtils.getThemeColor(it.rootView.context, R.attr.itemDetailsSectionTitleColor))
                        }
                    }

                    // Zero icons hide both icon views; one uses the single ImageView; two or more
                    // fill the container with a new ImageView per resource, each with a small left
                    // margin. The container is emptied in every case because a reused holder may
                    // still hold icons from an earlier row.
                    val icons = row.getIconResIds(it.rootView.context, item)

                    if (icons.count() == 0) {
                        holder.valueSingleIcon.visibility = View.GONE
                        holder.valueIconsContainer.removeAllViews()
                        holder.valueIconsContainer.visibility = View.GONE
                    }else{
                        if (icons.count() == 1) {
                            holder.valueSingleIcon.visibility = View.VISIBLE
                            holder.valueSingleIcon.setImageResource(icons[0])
                            holder.valueIconsContainer.removeAllViews()
                            holder.valueIconsContainer.visibility = View.GONE
                        }else{
                            holder.valueSingleIcon.visibility = View.GONE
                            holder.valueIconsContainer.removeAllViews()
                            holder.valueIconsContainer.visibility = View.VISIBLE

                            icons.forEach {
                                val valueIcon = ImageView(holder.rootView.context)

                                var layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                layoutParams.setMargins(holder.rootView.context.resources.getDimension(R.dimen.content_horizontal_small_margin).toInt(), 0, 0, 0)
                                valueIcon.layoutParams = layoutParams
                                valueIcon.setImageResource(it)
                                holder.valueIconsContainer.addView(valueIcon)
                            }
                        }
                    }

                    // The arrow is hidden for non-optional fields and for an episode's country or
                    // language rows, which onFieldAction does not act on for episodes.
                    holder.disclosureIcon.visibility = if (((item.itemType ==  MediaType2.TV_SERIES_EPISODE)&&((row.fieldType == DetailsField.SETTINGS_COUNTRY_NAME)||(row.fieldType == DetailsField.SETTINGS_LANGUAGE)))||(!row.fieldType.isOptional())) View.GONE else View.VISIBLE

                    // onFieldAction reads this tag when the row is tapped; anything other than a
                    // DetailField makes the tap do nothing.
                    holder.rootView.tag = row
                }
            }
            Alignment.PERSONAL_RATING -> {
                (holder as PersonalRatingViewHolder).let {
                    val row = rows[position] as DetailField

                    val title = row.getLabel(it.rootView.context, item)
                    holder.title.setText(title)

                    val value = row.getValue(it.rootView.context, item)

                    if (android.text.TextUtils.isEmpty(value)) {
                        holder.ratingValueContainer.visibility = View.GONE
                        holder.valuePlaceholder.visibility = View.VISIBLE
                        val placeHolderText = row.getPlaceholderText(it.rootView.context)
                        holder.valuePlaceholder.text = placeHolderText
                    }else {
                        holder.ratingValueContainer.visibility = View.VISIBLE
                        holder.ratingValue.setText(value)
                        // The bar gets half of people.rating; example: a rating of 7 gives 3.5 on
                        // the bar, while the text shows the field's formatted value.
                        val ratingValue = item.people.rating / 2f
                        holder.ratingBar.setRating(ratingValue)
                        holder.valuePlaceholder.visibility = View.GONE
                    }

                    holder.rootView.tag = row
                }
            }
            Alignment.DOUBLE_LINE_DETAILS -> {
                (holder as DoubleLineDetailsViewHolder).let {
                    val row = rows[position] as DetailField

                    val value = row.getValue(it.rootView.context, item)
                    val detailValue = row.getExtraText(it.rootView.context, item)

                    // Without extra text the value shows alone in its own view; the two-line pair
                    // becomes INVISIBLE and so keeps its layout space.
                    if (android.text.TextUtils.isEmpty(detailValue)) {
                        holder.aloneValueText.text = value
                        holder.aloneValueText.visibility = View.VISIBLE
                        holder.valueText.visibility = View.INVISIBLE
                        holder.detailsText.visibility = View.INVISIBLE
                    }else{
                        holder.valueText.text = value
                        holder.detailsText.text = detailValue
                        holder.aloneValueText.visibility = View.INVISIBLE
                        holder.valueText.visibility = View.VISIBLE
                        holder.detailsText.visibility = View.VISIBLE
                    }

                    // Only the first icon resource is shown in this layout.
                    val icons = row.getIconResIds(it.rootView.context, item)

                    if (icons.count() == 0) {
                        holder.valueIcon.visibility = View.GONE
                    }else{
                        holder.valueIcon.visibility = View.VISIBLE
                        holder.valueIcon.setImageResource(icons[0])
                    }

                    // Optional fields show an arrow, except a PersonItem whose person is empty,
                    // which openPersonDetails ignores.
                    holder.disclosureIcon.visibility = if (row.fieldType.isOptional()) View.VISIBLE else View.GONE

                    if (row is PersonItem&&row.person.isEmpty) {
                        holder.disclosureIcon.visibility = View.GONE
                    }

                    holder.rootView.tag = row
                }
            }
            Alignment.SECTION_TITLE -> {
                (holder as SectionTitleViewHolder).let {
                    val row = rows[position] as SectionItem

                    // The country section title embeds the name of the item's settingsCountry for
                    // movies, series and episodes; other titles get an empty country argument.
                    // requireContext throws if the fragment is no longer attached.
                    when (row.sectionType) {
                        DetailsSection.DETAILS_COUNTRY -> {
                            val country = when (item.itemType) {
                                MediaType2.MOVIE -> fragment.requireContext().getString((item as MovieItem).settingsCountry.nameResId)
                                MediaType2.TV_SERIES -> fragment.requireContext().getString((item as TvSeries).settingsCountry.nameResId)
                                MediaType2.TV_SERIES_EPISODE -> fragment.requireContext().getString((item as TvSeriesEpisode).settingsCountry.nameResId)
                                else -> ""
                            }
                            holder.title.text = row.sectionType.getTitle(fragment.requireContext(), country)
                        }
                        else -> {
                            holder.title.text = row.sectionType.getTitle(fragment.requireContext(), "")
                        }
                    }
                }
            }
            // Binds like SINGLE_LINE_DETAILS, but onCreateViewHolder attaches no click listener
            // for this type, so these rows do not react to taps; its width refresh goes through
            // refreshRecyclerLayout.
            Alignment.SINGLE_LINE_DETAILS_NOT_CONFIGURABLE -> {
                (holder as SingleLineDetailsNotConfigurableViewHolder).let {
                    val row = rows[position] as DetailField

                    if (row.isConfigurable()) {
                        holder.title.visibility = View.GONE
                    } else {
                        val title = row.getLabel(holder.rootView.context, item)
                        holder.title.setText(title)
                        holder.title.visibility = if (android.text.TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
                    }

                    holder.title.measure(0, 0)

                    val titleWidth = holder.title.measuredWidth + cellMargin

                    val width = Math.max(keyColumnWidth, titleWidth)

                    if (width > keyColumnWidth) {
                        keyColumnWidth = width
                        recyclerView?.post { this.refreshRecyclerLayout() }
                    }

                    (holder.title.layoutParams as? LinearLayout.LayoutParams)?.let { layoutParams ->
                        layoutParams.width = keyColumnWidth
                        holder.title.layoutParams = layoutParams
                    }

                    if (row.isConfigurable()) {
                        holder.valueText.visibility = View.INVISIBLE
                        holder.valuePlaceholder.visibility = View.GONE
                    } else {
                        val value = row.getValue(holder.rootView.context, item)

                        if (android.text.TextUtils.isEmpty(value)) {
                            holder.valueText.visibility = View.GONE
                            holder.valuePlaceholder.visibility = View.VISIBLE
                            val placeHolderText = row.getPlaceholderText(it.rootView.context)
                            holder.valuePlaceholder.text = placeHolderText
                        }else{
                            holder.valueText.visibility = View.VISIBLE
                            holder.valueText.text = value
                            holder.valuePlaceholder.visibility = View.GONE
                        }
                    }

                    holder.valueText.setTextColor(ThemeUtils.getThemeColor(it.rootView.context, R.attr.detailspage_textColor))

                    val loadedCountryFields = (item as? TvSeries)?.loadedCountryFields

                    if ((item.itemType == MediaType2.TV_SERIES)&&(loadedCountryFields != null)) {
                        if (((row.fieldType == DetailsField.COUNTRY_NETWORK)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_NETWORK)))||
                            ((row.fieldType == DetailsField.COUNTRY_AIR_DAY)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_AIR_DAY)))||
                            ((row.fieldType == DetailsField.COUNTRY_AIR_TIME)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_AIR_TIME)))||
                            ((row.fieldType == DetailsField.COUNTRY_FIRST_AIRED)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_FIRST_AIRED)))||
                            ((row.fieldType == DetailsField.COUNTRY_RUNNING_TIME)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_RUNNING_TIME)))||
                            ((row.fieldType == DetailsField.COUNTRY_STATUS)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_STATUS)))||
                            ((row.fieldType == DetailsField.COUNTRY_PARENTAL_RATING)&&(loadedCountryFields.contains(ItemColumn.COUNTRY_PARENTAL_RATING)))) {
                            holder.valueText.setTextColor(ThemeUtils.getThemeColor(holder.rootView.context, R.attr.itemDetailsSectionTitleColor))
                        }
                    }

                    val icons = row.getIconResIds(holder.rootView.context, item)

                    if (icons.count() == 0) {
                        holder.valueSingleIcon.visibility = View.GONE
                        holder.valueIconsContainer.removeAllViews()
                        holder.valueIconsContainer.visibility = View.GONE
                    }else{
                        if (icons.count() == 1) {
                            holder.valueSingleIcon.visibility = View.VISIBLE
                            holder.valueSingleIcon.setImageResource(icons[0])
                            holder.valueIconsContainer.removeAllViews()
                            holder.valueIconsContainer.visibility = View.GONE
                        }else{
                            holder.valueSingleIcon.visibility = View.GONE
                            holder.valueIconsContainer.removeAllViews()
                            holder.valueIconsContainer.visibility = View.VISIBLE

                            icons.forEach {
                                val valueIcon = ImageView(holder.rootView.context)

                                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                layoutParams.setMargins(holder.rootView.context.resources.getDimension(R.dimen.content_horizontal_small_margin).toInt(), 0, 0, 0)
                                valueIcon.layoutParams = layoutParams
                                valueIcon.setImageResource(it)
                                holder.valueIconsContainer.addView(valueIcon)
                            }
                        }
                    }

                    holder.disclosureIcon.visibility = if (((item.itemType ==  MediaType2.TV_SERIES_EPISODE)&&((row.fieldType == DetailsField.SETTINGS_COUNTRY_NAME)||(row.fieldType == DetailsField.SETTINGS_LANGUAGE)))||(!row.fieldType.isOptional())) View.GONE else View.VISIBLE

                    holder.rootView.tag = row
                }
            }
            else -> TODO("Not implemented ${(holder as CoverView).rowType}")
        }

        // Aligned holders show a drag handle only while reordering and DisclosureRow holders only
        // while editing; set on every bind so recycled holders follow the current mode.
        if (holder is Aligned) {
            holder.dragHandle.visibility = if (isReordering) View.VISIBLE else View.GONE
        }
        if (holder is DisclosureRow) {
            holder.dragHandle.visibility = if (isEditing) View.VISIBLE else View.GONE
        }
    }

    /**
     * Turns the view type back into an Alignment and inflates that alignment's layout for the
     * item's type. Listeners are attached once per holder; those needing a row read it at click
     * time from a view tag or the holder's layoutPosition, so a recycled holder acts on the row it
     * currently shows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val alignment = Alignment.values()[viewType]

        val inflater = LayoutInflater.from(parent.context)

        // No layout for this item type falls back to an empty view
        val layoutResId = alignment.layouts[item.itemType]

        val view = inflater.inflate(layoutResId ?: R.layout.empty_view, parent, false)

        val viewHolder = alignment.createHolder(view)

        when ((viewHolder as CoverView).rowType) {
            Alignment.TOP -> {
                (viewHolder as MediaViewHolder).let {
                    // Front cover and its placeholder lead to the poster action; long clicks
                    // return true so the event is consumed and no click follows.
                    it.getFrontCover().setOnClickListener{ onTopRowClick(viewHolder) }
                    it.getFrontCoverPlaceholder()?.setOnClickListener{ onTopLayoutClick(viewHolder) }
                    it.getFrontCover().setOnLongClickListener{
                        onTopRowLongClick(viewHolder)
                        true
                    }
                    it.getBackCover()?.setOnClickListener{ onCoverClickHandler(viewHolder) }
                    it.getBackCover()?.setOnLongClickListener{
                        onCoverLongClickHandler(viewHolder)
                        true
                    }
                    // The remaining top controls map to actions below: rating container to
                    // revealPersonalRating, trailer button to editItem, cover container to
                    // openItemDetails and previous-episode button to openSettings.
                    it.getRatingContainer().setOnClickListener{ revealPersonalRating() }
                    it.getTrailerButton()?.setOnClickListener{ onEditClick() }
                    it.coverContainer?.setOnClickListener{ onOpenItemClick() }
                    it.getPreviousEpisodeButton()?.setOnClickListener{ onSettingsClick() }
                }
            }
            Alignment.FOOTER -> {
                (viewHolder as FooterViewHolder).let {
                    // Report-incorrect-data goes through onImdbClick to refreshItem, which calls
                    // the fragment's removeFromCollection; add-missing-data reaches its
                    // addToCollection.
                    it.reportIncorrectData.setOnClickListener{ onImdbClick(it) }
                    it.addMissingData.setOnClickListener{ onAddMissingDataClick(it) }
                }
            }
            Alignment.BUTTON -> {
                (viewHolder as ButtonViewHolder).let {
                    // layoutPosition at click time tells the reinsertion where the show-more row
                    // currently sits.
                    it.containerView.setOnClickListener{ onButtonClick(viewHolder, it) }
                }
            }
            Alignment.MULTILINE_TEXT -> {
                (viewHolder as MultilineTextViewHolder).let {
                    it.showMoreButton.setOnClickListener{ onMultilineTextClick(it) }
                }
            }
            // Single-line and rating rows share onFieldAction; double-line rows go to onRowClick,
            // which only handles persons.
            Alignment.SINGLE_LINE_DETAILS -> {
                view.setOnClickListener{ onFieldTap(it) }
            }
            Alignment.PERSONAL_RATING -> {
                view.setOnClickListener{ onRatingTap(it) }
            }
            Alignment.DOUBLE_LINE_DETAILS -> {
                view.setOnClickListener{ onFieldItemClick(it) }
            }
            else -> {
            }
        }

        return viewHolder
    }

    /**
     * The one-line handlers below adapt listener callbacks to actions; their MediaViewHolder casts
     * hold because only TOP holders register them.
     */
    private fun onTopRowClick(viewHolder: RecyclerView.ViewHolder) = onPosterClick(item, viewHolder as MediaViewHolder)

    private fun onTopLayoutClick(viewHolder: RecyclerView.ViewHolder) = onPosterClick(item, viewHolder as MediaViewHolder)

    private fun onTopRowLongClick(viewHolder: RecyclerView.ViewHolder) = onPosterLongClick(item, viewHolder as MediaViewHolder)

    private fun onCoverClickHandler(viewHolder: RecyclerView.ViewHolder) = onCoverClick(item, viewHolder as MediaViewHolder)

    private fun onCoverLongClickHandler(viewHolder: RecyclerView.ViewHolder) = onCoverLongClick(item, viewHolder as MediaViewHolder)

    private fun onEditClick() = editItem()

    private fun onOpenItemClick() = openItemDetails(item)

    private fun onSettingsClick() = openSettings(item)

    private fun onImdbClick(view: View) = refreshItem()

    private fun onAddMissingDataClick(view: View) = onAddMissingData()

    private fun onButtonClick(viewHolder: RecyclerView.ViewHolder, it: View) = onCustomizeClick((viewHolder as ButtonViewHolder).layoutPosition, it)

    private fun onMultilineTextClick(it: View) = expandMultilineText(it)

    private fun onFieldTap(it: View) = onFieldAction(it)

    private fun onRatingTap(it: View) = onFieldAction(it)

    private fun onFieldItemClick(it: View) = onRowClick(it)

    /**
     * Tap on the front cover: movies and series open their poster menu, episodes do nothing, and
     * discs open the front cover viewer on tablets and flip the cover on phones. Any other item
     * type throws NotImplementedError. The context check makes the tap a no-op once the fragment
     * is gone.
     */
    private fun onPosterClick(currentItem: Item, viewHolder: MediaViewHolder?) {
        val context = viewRef.get()?.getFragmentRef()?.get()?.context ?: return

        if (viewHolder == null) {
            return
        }

        when (currentItem.itemType) {
            MediaType2.MOVIE -> showMoviePosterMenu(currentItem as MovieItem, viewHolder)
            MediaType2.TV_SERIES -> showTvPosterMenu(currentItem as TvSeries, viewHolder)
            MediaType2.TV_SERIES_EPISODE -> {}
            MediaType2.DISC -> {
                if (context.resources.getBoolean(R.bool.isTablet)) {
                    openFrontCover(currentItem, viewHolder)
                } else {
                    onCoverTapped(viewHolder)
                }
            }
            else -> TODO("Implement for ${currentItem.itemType}")
        }
    }

    /**
     * Long press on the front cover: the same menus as a tap for movies and series; for discs,
     * tablets open the front cover and phones open whichever side the flip card currently shows.
     */
    private fun onPosterLongClick(currentItem: Item, viewHolder: MediaViewHolder?) {
        val context = viewRef.get()?.getFragmentRef()?.get()?.context ?: return

        if (viewHolder == null) {
            return
        }

        when (currentItem.itemType) {
            MediaType2.MOVIE -> showMoviePosterMenu(currentItem as MovieItem, viewHolder)
            MediaType2.TV_SERIES -> showTvPosterMenu(currentItem as TvSeries, viewHolder)
            MediaType2.TV_SERIES_EPISODE -> {}
            MediaType2.DISC -> {
                if (context.resources.getBoolean(R.bool.isTablet)) {
                    openDiscFrontCover(currentItem as Disc, viewHolder)
                } else if (viewHolder.isBackSide()) {
                    openDiscBackCover(currentItem as Disc, viewHolder)
                } else {
                    openDiscFrontCover(currentItem as Disc, viewHolder)
                }
            }
            else -> TODO("Implement for ${currentItem.itemType}")
        }
    }

    /**
     * Tap on the back cover: only discs react, opening the back viewer on tablets and flipping on
     * phones.
     */
    private fun onCoverClick(currentItem: Item, viewHolder: MediaViewHolder?) {
        val context = viewRef.get()?.getFragmentRef()?.get()?.context ?: return

        if (viewHolder == null) {
            return
        }

        when (currentItem.itemType) {
            MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE -> {}
            MediaType2.DISC -> {
                if (context.resources.getBoolean(R.bool.isTablet)) {
                    openBackCover(currentItem, viewHolder)
                } else {
                    onCoverTapped(viewHolder)
                }
            }
            else -> TODO("Implement for ${currentItem.itemType}")
        }
    }

    /**
     * Long press on the back cover opens the disc's back cover; the fragment check stops any
     * action once it is gone.
     */
    private fun onCoverLongClick(currentItem: Item, viewHolder: MediaViewHolder?) {
        viewRef.get()?.getFragmentRef()?.get() ?: return

        if (viewHolder == null) {
            return
        }

        when (currentItem.itemType) {
            MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE -> {}
            MediaType2.DISC -> openDiscBackCover(currentItem as Disc, viewHolder)
            else -> TODO("Implement for ${currentItem.itemType}")
        }
    }

    /**
     * The four open-cover methods share one rule: if the stored cover size for that side orders
     * below MEDIUM, the user is asked whether to view it full screen or zoomable; otherwise the
     * viewer opens at the stored size.
     */
    private fun openDiscBackCover(disc: Disc, viewHolder: MediaViewHolder) {
        val size = StorageManager.findCoverType(item.idOnServer, CoverInfo.CoverSide.BACK)
        if (size < CoverInfo.CoverSize.MEDIUM) {
            showCoverTypeDialog(item, CoverInfo.CoverSide.BACK)
        } else {
            openCoverViewer(item, CoverInfo.CoverSide.BACK, size)
        }
    }

    private fun openDiscFrontCover(disc: Disc, viewHolder: MediaViewHolder) {
        val size = StorageManager.findCoverType(item.idOnServer, CoverInfo.CoverSide.FRONT)
        if (size < CoverInfo.CoverSize.MEDIUM) {
            showCoverTypeDialog(item, CoverInfo.CoverSide.FRONT)
        } else {
            openCoverViewer(item, CoverInfo.CoverSide.FRONT, size)
        }
    }

    private fun openBackCover(currentItem: Item, viewHolder: MediaViewHolder) {
        val size = StorageManager.findCoverType(currentItem.idOnServer, CoverInfo.CoverSide.BACK)
        if (size < CoverInfo.CoverSize.MEDIUM) {
            showCoverTypeDialog(currentItem, CoverInfo.CoverSide.BACK)
        } else {
            openCoverViewer(currentItem, CoverInfo.CoverSide.BACK, size)
        }
    }

    private fun openFrontCover(currentItem: Item, viewHolder: MediaViewHolder) {
        val size = StorageManager.findCoverType(currentItem.idOnServer, CoverInfo.CoverSide.FRONT)
        if (size < CoverInfo.CoverSize.MEDIUM) {
            showCoverTypeDialog(currentItem, CoverInfo.CoverSide.FRONT)
        } else {
            openCoverViewer(currentItem, CoverInfo.CoverSide.FRONT, size)
        }
    }

    /**
     * Not cancelable, so it closes only through OK; the dismiss listener then records the flag
     * that onCoverTapped checks, so the hint keeps appearing until it has been acknowledged once.
     */
    private fun showLongClickInfoDialog() {
        val context = viewRef.get()?.getFragmentRef()?.get()?.context ?: return

        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        val dialog = builder.setMessage(R.string.longclick_information)
            .setCancelable(false)
            .setOnDismissListener { onLongClickInfoAccepted(it) }
            .setPositiveButton(R.string.ok) { dialog, id -> dismissDialog(dialog, id) }
            .create()

        dialog.show()
    }

    /**
     * Any close, whether Disable or Cancel, records that the hint was shown. Disable writes false
     * to the CollapsePersonalDetailsSetting key; collapsePersonalData itself is reread only in
     * endEditing, so the list on screen does not change now.
     */
    private fun showPersonalDataDialog() {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        val builder = androidx.appcompat.app.AlertDialog.Builder(fragment.requireContext())
        val dialog = builder.setTitle(R.string.show_more)
            .setMessage(R.string.dialog_message_disable_personal_data_show_more)
            .setCancelable(false)
            .setOnDismissListener { onPersonalDataInfoAccepted(it) }
            .setPositiveButton(R.string.disable) { dialog, id -> disablePersonalDataPrompt(dialog, id) }
            .setNegativeButton(R.string.cancel) { dialog, id -> dismissPersonalDataDialog(dialog, id) }
            .create()

        dialog.show()
    }

    private fun onLongClickInfoAccepted(dialogInterface: DialogInterface) {
        AppSettings.getInstance().defaultPreferences.edit().putBoolean(SettingKey.COVER_LONG_CLICK_INFO_DIALOG_SHOWN.name, true).apply()
    }

    private fun onPersonalDataInfoAccepted(dialogInterface: DialogInterface) {
        AppSettings.getInstance().defaultPreferences.edit().putBoolean(SettingKey.PERSONAL_DATA_SHOW_MORE_INFO_DIALOG_SHOWN.name, true).apply()
    }

    private fun disablePersonalDataPrompt(dialog: DialogInterface, id: Int) {
        AppSettings.getInstance().defaultPreferences.edit().putBoolean("CollapsePersonalDetailsSetting", false).apply()
        dialog.dismiss()
    }

    private fun dismissPersonalDataDialog(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }

    private fun dismissDialog(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }

    private fun dismissPosterMenu(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }

    private fun dismissTvPosterMenu(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }

    /**
     * Expands in place: the full value goes into the sibling multiline_text found through the
     * button's parent, and the button hides. Nothing is stored, so the next bind of this row
     * truncates the text again.
     */
    private fun expandMultilineText(it: View) {
        val row = it.tag as DetailField

        val text = row.getValue(it.context, item)

        val containerView = it.parent as ViewGroup

        val multilineText = containerView.findViewById<TextView>(R.id.multiline_text)
        multilineText.text = text

        it.visibility = View.GONE
    }

    /**
     * Tap on a single-line or rating row. Ignored while editing or when the tag is not a
     * DetailField. Connected items, director, IMDB and website open other screens; the country and
     * language pickers open only for movies and series.
     */
    private fun onFieldAction(it: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        if (it.tag !is DetailField) {
            return
        }

        if (isEditing) {
            return
        }

        val row = it.tag as DetailField
        when (row.fieldType) {
            DetailsField.CONNECTED_EPISODES -> {
                openSeasonsAndEpisodes(it)
            }
            DetailsField.CONNECTED_MOVIE_ITEM -> {
                openMovieCollection(it)
            }
            DetailsField.CONNECTED_TV_SERIES -> {
                openTvSeriesCollection(it)
            }
            DetailsField.CONNECTED_DISC_TITLES -> {
                openConnectedDiscs(it)
            }
            DetailsField.DIRECTOR -> {
                openDirectorDetails(it)
            }
            DetailsField.IMDB_ID -> {
                openImdb(it)
            }
            DetailsField.SETTINGS_COUNTRY_NAME -> {
                when (item.itemType) {
                    MediaType2.MOVIE,
                    MediaType2.TV_SERIES -> {
                        pickCountry(it)}
                    else -> {}
                }
            }
            DetailsField.SETTINGS_LANGUAGE -> {
                when (item.itemType) {
                    MediaType2.MOVIE,
                    MediaType2.TV_SERIES ->{
                        pickLanguage(it)}
                    else -> {}
                }
            }
            DetailsField.COUNTRY_WEBSITE -> {
                openWebsite(it)
            }
            else -> {
                // Fields in this ordinal range are edited through the fragment
                if (row.fieldType.ordinal in 57..79) {
                    // The range check uses enum ordinals, so adding, removing or reordering
                    // DetailsField constants changes which fields reach changePersonalData.
                    refreshField(row.fieldType)
                }
            }
        }
    }

    /**
     * Tap on a double-line row; only PERSON rows act, and editing mode blocks them as in
     * onFieldAction.
     */
    private fun onRowClick(it: View) {
        if (it.tag !is DetailField) {
            return
        }

        if (isEditing) {
            return
        }

        val row = it.tag as DetailField
        when (row.fieldType) {
            DetailsField.PERSON -> {
                openPersonDetails(it)
            }
            else -> {}
        }
    }

    /**
     * Handles button rows and is ignored in editing and reordering modes. For the two collapsible
     * sections the public flag is set so later rebuilds keep the section open, and the overflow
     * rows are spliced in by a posted call after the current click has finished. The personal-data
     * hint is shown first while its flag is unset.
     */
    private fun onCustomizeClick(position: Int, view: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        if (isEditing||isReordering) {
            return
        }

        if (view.tag is DetailsSection) {
            val section = view.tag as DetailsSection

            when (section) {
                DetailsSection.PERSONAL_DATA -> {
                    if (!AppSettings.getInstance().defaultPreferences.getBoolean(SettingKey.PERSONAL_DATA_SHOW_MORE_INFO_DIALOG_SHOWN.name, false)) {
                        showPersonalDataDialog()
                    }

                    // expanded changes only while the host view still exists, yet the rows are
                    // reinserted either way.
                    viewRef.get()?.let {
                        expanded = true
                    }
                    recyclerView?.post {
                        reinsertPersonalRows(position)
                    }
                    return
                }
                DetailsSection.COMPLETENESS -> {
                    viewRef.get()?.let {
                        showAll = true
                    }
                    recyclerView?.post {
                        reinsertCompletenessRows(position)
                    }
                    return
                }
                else -> {
                }
            }
        }

        // The completeness add-missing-data button tags its field and runs the same action as the
        // footer's add-missing-data button.
        if (view.tag is DetailsField){
            val field = view.tag as DetailsField
            when (field) {
                DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON -> onAddMissingData()
                else -> {}
            }
        }
    }

    /**
     * Counts the same rows getVisibleFields returns, so it equals that list's size.
     */
    fun countVisibleFields(): Int {
        var visibleFields = 0

        rows.forEach {
            if (it is DetailField && it.fieldType.isCustomizable()) {
                visibleFields++
            }
        }

        return visibleFields
    }

    /**
     * Returns the customizable fields currently shown
     */
    fun getVisibleFields(): ArrayList<DetailsField> {
        val visibleFields = ArrayList<DetailsField>()

        rows.forEach {
            if (it is DetailField && it.fieldType.isCustomizable()) {
                visibleFields.add(it.fieldType)
            }
        }

        return visibleFields
    }

    /**
     * Returns the shown fields grouped by section
     */
    fun getFieldsBySection(): HashMap<DetailsSection, ArrayList<DetailsField>> {
        // Unlike getVisibleFields this includes non-customizable fields; a section becomes a key
        // only when it has at least one field row, and each list keeps row order.
        val fieldsBySection = HashMap<DetailsSection, ArrayList<DetailsField>>()

        rows.forEach {
            if (it is DetailField) {
                if (!fieldsBySection.containsKey(it.fieldType.section)) {
                    fieldsBySection[it.fieldType.section] = ArrayList<DetailsField>()
                }
                fieldsBySection[it.fieldType.section]!!.add(it.fieldType)
            }
        }

        return fieldsBySection
    }

    /**
     * Returns the order of sections
     */
    fun getSectionOrder(): ArrayList<DetailsSection> {
        // Follows the on-screen order of SectionItem rows, such as after a reordering session, and
        // includes any sections appended by addSection.
        val sections = ArrayList<DetailsSection>()

        rows.forEach {
            if (it is SectionItem) {
                sections.add(it.sectionType)
            }
        }

        return sections
    }

    /**
     * Does not change rows: it asks RecyclerView to rebind rows affected by a change to field.
     * PERSONAL_RATING and PERSONAL_LENT also refresh the TOP_VIEW section title row, the field's
     * own rows are refreshed, and a change to any purchase or value sub-field refreshes the
     * PERSONAL_PURCHASED and PERSONAL_ESTIMATED_VALUE rows.
     */
    fun removeField(field: DetailsField) {
        val size = rows.size
        var i = 0
        while (i < size) {
            if (field == DetailsField.PERSONAL_RATING && rows[i] is SectionItem) {
                if ((rows[i] as SectionItem).sectionType == DetailsSection.TOP_VIEW) {
                    notifyItemChanged(i)
                }
            }
            if (field == DetailsField.PERSONAL_LENT && rows[i] is SectionItem) {
                if ((rows[i] as SectionItem).sectionType == DetailsSection.TOP_VIEW) {
                    notifyItemChanged(i)
                }
            }
            if (rows[i] is DetailField && (rows[i] as DetailField).fieldType == field) {
                notifyItemChanged(i)
            }
            if (arrayOf(
                    DetailsField.PERSONAL_PURCHASE_PRICE, DetailsField.PERSONAL_PURCHASE_CURRENCY,
                    DetailsField.PERSONAL_PURCHASE_DATE, DetailsField.PERSONAL_PURCHASE_PLACE,
                    DetailsField.PERSONAL_VALUE_CURRENCY, DetailsField.PERSONAL_VALUE_DATE,
                    DetailsField.PERSONAL_VALUE_PRICE
                ).contains(field) && rows[i] is DetailField && ((rows[i] as DetailField).fieldType == DetailsField.PERSONAL_PURCHASED ||
                    (rows[i] as DetailField).fieldType == DetailsField.PERSONAL_ESTIMATED_VALUE)) {
                notifyItemChanged(i)
            }
            i++
        }
    }

    /**
     * rebuildRows reads only the DetailsCustomization tables and the item, so the edited rows are
     * replaced here; a caller needing the edited selection reads getVisibleFields or
     * getFieldsBySection before calling this.
     */
    fun endEditing() {
        isEditing = false

        collapsePersonalData = AppSettings.getInstance().isPersonalDetailsCollapsed()
        rebuildRows()

        notifyDataSetChanged()
    }

    /**
     * The same holds for section order: read getSectionOrder before this rebuild replaces the
     * titles.
     */
    fun endReordering() {
        isReordering = false

        rebuildRows()

        notifyDataSetChanged()
    }

    /**
     * The flag is set first because the rebuild consults isEditing through shouldShowSection and
     * isRowVisible.
     */
    fun startEditing() {
        isEditing = true

        rebuildRowsWithoutConfig()

        notifyDataSetChanged()
    }

    /**
     * Lists every section of the item type, even ones normally hidden for lack of data.
     */
    fun startReordering() {
        isReordering = true

        rebuildSectionTitlesOnly()

        notifyDataSetChanged()
    }

    /**
     * Inserts after the last field row of field's section and returns the new position, or -1.
     * Example: section fields at 4, 5 and 6 put the new row at 7 and return 7. A section with no
     * field rows yet, or whose last field row is at 0, gets nothing. The caller must notify the
     * adapter.
     */
    fun insertField(field: DetailsField): Int {
        var result = -1
        var i = 0
        rows.forEach {
            if (it is DetailField) {
                if (it.fieldType.section == field.section) {
                    result = i
                }
            }
            i++
        }

        if (result > 0) {
            rows.add(result + 1, DetailField(field))
            result += 1
        }

        return result
    }

    /**
     * Appends a title at the end without notifying the adapter.
     */
    fun addSection(section: DetailsSection) {
        rows.add(SectionItem(section))
    }

    fun getRow(position: Int): BaseDetailField {
        return rows[position] as BaseDetailField
    }

    /**
     * Normal display: for each section of the item type, in sectionsByType order, that passes
     * shouldShowSection, adds its title and then its rows. Expandable sections are built here, all
     * others in buildSectionRows. The !! lookups throw if the tables lack the item type or the
     * section.
     */
    private fun rebuildRows() {
        rows.clear()
        personalOverflow.clear()
        completenessOverflow.clear()

        for (type in DetailsCustomization.sectionsByType[item.itemType]!!) {
            if (shouldShowSection(item, type, isEditing, isReordering)) {
                rows.add(SectionItem(type))

                val visibleRows = if (type.isExpandable()) {
                    when (type) {
                        DetailsSection.DETAILS_COUNTRY -> {
                            val items = ArrayList<BaseDetailField>()

                            when (item.itemType) {
                                MediaType2.MOVIE -> {
                                    item as MovieItem

                                    // A parentalRating.value of -1 counts as no rating here, as -1
                                    // and null do for the series fields below.
                                    if (item.parentalRating.value != -1) {
                                        items.add(DetailField(DetailsField.COUNTRY_PARENTAL_RATING))
                                    }
                                    if (item.countryReleaseDate != null) {
                                        items.add(DetailField(DetailsField.COUNTRY_RELEASE_DATE))
                                    }
                                    if (!TextUtils.isEmpty(item.countryWebsite)) {
                                        items.add(DetailField(DetailsField.COUNTRY_WEBSITE))
                                    }
                                }
                                MediaType2.TV_SERIES -> {
                                    item as TvSeries

                                    if (!TextUtils.isEmpty(item.countryStatus)) {
                                        items.add(DetailField(DetailsField.COUNTRY_STATUS))
                                    }
                                    if (!TextUtils.isEmpty(item.countryNetwork)) {
                                        items.add(DetailField(DetailsField.COUNTRY_NETWORK))
                                    }

                                    if (item.countryRunningTime != -1) {
                                        items.add(DetailField(DetailsField.COUNTRY_RUNNING_TIME))
                                    }
                                    if (item.countryFirstAired != null) {
                                        items.add(DetailField(DetailsField.COUNTRY_FIRST_AIRED))
                                    }
                                    if (item.countryAirDay != -1) {
                                        items.add(DetailField(DetailsField.COUNTRY_AIR_DAY))
                                    }
                                    if (item.countryAirTime != null) {
                                        items.add(DetailField(DetailsField.COUNTRY_AIR_TIME))
                                    }
                                    if (item.parentalRating.value != -1) {
                                        items.add(DetailField(DetailsField.COUNTRY_PARENTAL_RATING))
                                    }
                                }
                                else -> {
                                    TODO("Not implemented for ${item.itemType}")
                                }
                            }

                            items
                        }
                        // Collapsing trace with collapsePersonalData true and expanded false:
                        // visible fields A and B are added, the count reaching 2; at C the count
                        // is 2, so a show-more row is added, the count becomes 3 and C goes to
                        // personalOverflow, as do D onward. Result: A, B, show more. With exactly
                        // two visible fields no show-more row appears.
                        DetailsSection.PERSONAL_DATA -> {
                            val items = ArrayList<BaseDetailField>()

                            var itemCount = 0
                            DetailsCustomization.fieldsByType[item.itemType]!![DetailsSection.PERSONAL_DATA]!!.forEach {
                                if (isRowVisible(item, it, isEditing)) {
                                    val fieldItem = DetailField(it)

                                    if (collapsePersonalData) {
                                        if (!expanded && itemCount > 1) {
                                            if (itemCount == 2) {
                                                items.add(SectionHeaderItem(DetailsSection.PERSONAL_DATA))
                                                itemCount += 1
                                                personalOverflow.add(fieldItem)
                                            }else{
                                                personalOverflow.add(fieldItem)
                                            }
                                        }else{
                                            items.add(fieldItem)
                                            itemCount += 1
                                        }
                                    }else{
                                        items.add(fieldItem)
                                        itemCount += 1
                                    }
                                }
                            }

                            items
                        }
                        else -> {
                            val items = ArrayList<BaseDetailField>()

                            DetailsCustomization.fieldsByType[item.itemType]!![type]!!.forEach {
                                if (isRowVisible(item, it, isEditing)) {
                                    // A DIRECTOR field expands into one DirectorItem per director
                                    // credit, so it may give zero or several rows.
                                    if (it == DetailsField.DIRECTOR) {
                                        item.credits.persons.map { item ->
                                            if (item.role == SearchFilter.PersonRole.DIRECTOR) {
                                                items.add(DirectorItem(item))
                                            }
                                        }
                                    }else {
                                        items.add(DetailField(it))
                                    }
                                }
                            }

                            items
                        }
                    }
                }else{
                    buildSectionRows(item, type)
                }

                rows.addAll(visibleRows)
            }
        }
    }

    private fun rebuildRowsWithoutConfig() {
        rows.clear()
        personalOverflow.clear()

        for (type in DetailsCustomization.sectionsByType[item.itemType]!!) {
            if (shouldShowSection(item, type, isEditing, isReordering)) {
                rows.add(SectionItem(type))

                val visibleRows = if (type.isExpandable()) {
                    when (type) {
                        DetailsSection.DETAILS_COUNTRY -> {
                            val items = ArrayList<BaseDetailField>()

                            when (item.itemType) {
                                MediaType2.MOVIE -> {
                                    item as MovieItem

                                    if (item.parentalRating.value != -1) {
                                        items.add(DetailField(DetailsField.COUNTRY_PARENTAL_RATING))
                                    }
                                    if (item.countryReleaseDate != null) {
                                        items.add(DetailField(DetailsField.COUNTRY_RELEASE_DATE))
                                    }
                                    if (!TextUtils.isEmpty(item.countryWebsite)) {
                                        items.add(DetailField(DetailsField.COUNTRY_WEBSITE))
                                    }
                                }
                                MediaType2.TV_SERIES -> {
                                }
                                MediaType2.TV_SERIES_EPISODE -> {
                                }
                                else -> {
                                    TODO("Not implemented for ${item.itemType}")
                                }
                            }

                            items
                        }
                        else -> {
                            val items = ArrayList<BaseDetailField>()

                            DetailsCustomization.fieldsByType[item.itemType]!![type]!!.forEach {
                                items.add(DetailField(it))
                            }

                            items
                        }
                    }
                }else{
                    buildSectionRows(item, type)
                }

                rows.addAll(visibleRows)
            }
        }
    }

    /**
     * Shows every section of the type without visibility checks, using defaultFieldsForSection for
     * expandable sections instead of the current configuration; only movies get country rows. It
     * does not notify.
     */
    fun rebuildAllRows() {
        rows.clear()
        personalOverflow.clear()

        for (type in DetailsCustomization.sectionsByType[item.itemType]!!) {
            rows.add(SectionItem(type))

            val visibleRows = if (type.isExpandable()) {
                when (type) {
                    DetailsSection.DETAILS_COUNTRY -> {
                        val items = ArrayList<BaseDetailField>()

                        when (item.itemType) {
                            MediaType2.MOVIE -> {
                                item as MovieItem

                                if (item.parentalRating.value != -1) {
                                    items.add(DetailField(DetailsField.COUNTRY_PARENTAL_RATING))
                                }
                                if (item.countryReleaseDate != null) {
                                    items.add(DetailField(DetailsField.COUNTRY_RELEASE_DATE))
                                }
                                if (!TextUtils.isEmpty(item.countryWebsite)) {
                                    items.add(DetailField(DetailsField.COUNTRY_WEBSITE))
                                }
                            }
                            else -> {
                            }
                        }

                        items
                    }
                    else -> {
                        val items = ArrayList<BaseDetailField>()

                        DetailsCustomization.defaultFieldsForSection(item.itemType, type).forEach {
                            items.add(DetailField(it))
                        }

                        items
                    }
                }
            }else{
                buildSectionRows(item, type)
            }

            rows.addAll(visibleRows)
        }
    }

    /**
     * Reordering list; no field rows exist, so only titles are added.
     */
    private fun rebuildSectionTitlesOnly() {
        rows.clear()
        personalOverflow.clear()

        for (type in DetailsCustomization.sectionsByType[item.itemType]!!) {
            rows.add(SectionItem(type))
        }
    }

    /**
     * Titles in the default section order from DetailsCustomization; does not notify.
     */
    fun resetSectionRows() {
        rows.clear()
        personalOverflow.clear()

        for (type in DetailsCustomization.defaultSections(item.itemType)) {
            rows.add(SectionItem(type))
        }
    }

    /**
     * The poster menu's open-poster button follows the same size rule as openFrontCover, then
     * closes the menu.
     */
    private fun onFrontCoverButton(dialog: AlertDialog, view: View) {
        val size = StorageManager.findCoverType(item.idOnServer, CoverInfo.CoverSide.FRONT)
        if (size < CoverInfo.CoverSize.MEDIUM) {
            showCoverTypeDialog(item, CoverInfo.CoverSide.FRONT)
        } else {
            openCoverViewer(item, CoverInfo.CoverSide.FRONT, size)
        }

        dialog.dismiss()
    }

    /**
     * The backdrop opens as the back side with UNDEFINED size, skipping the size prompt.
     */
    private fun onBackCoverButton(dialog: AlertDialog, view: View) {
        openCoverViewer(item, CoverInfo.CoverSide.BACK, CoverInfo.CoverSize.UNDEFINED)

        dialog.dismiss()
    }

    /**
     * Selects a movie poster from a list
     */
    private fun selectMoviePoster(dialog: AlertDialog, movieItem: MovieItem, fragment: Fragment, view: View) {
        dialog.dismiss()

        // Contribution is allowed only for database items. Poster requests use ITEM_ prefixed
        // country and language keys, while backdrop requests use MOVIE_ITEM_ ones; keep the
        // strings as they are.
        val args = Bundle()
        args.putString("MOVIE_ITEM_ID", movieItem.idOnServer)
        args.putString("ITEM_COUNTRY_INNER_NAME", movieItem.settingsCountry.innerName)
        args.putString("ITEM_LANGUAGE_INNER_NAME", movieItem.settingsLanguage.isoName)
        args.putString("ITEM_LANGUAGE_CODE", movieItem.settingsLanguage.code)
        args.putBoolean("ALLOW_CONTRIBUTE_BUTTON", (dataSource == DataSource.DB))

        (fragment.activity as MainBaseActivity).showFragmentWithArgs(FragmentRouter.Screen.SELECT_POSTER, args)
    }

    /**
     * Selects a movie background from a list
     */
    private fun selectMovieBackdrop(dialog: AlertDialog, movieItem: MovieItem, fragment: Fragment, view: View) {
        dialog.dismiss()

        val args = Bundle()
        args.putString("MOVIE_ITEM_ID", movieItem.idOnServer)
        args.putString("MOVIE_ITEM_COUNTRY_INNER_NAME", movieItem.settingsCountry.innerName)
        args.putString("MOVIE_ITEM_LANGUAGE_INNER_NAME", movieItem.settingsLanguage.isoName)
        args.putBoolean("ALLOW_CONTRIBUTE_BUTTON", (dataSource == DataSource.DB))

        (fragment.activity as MainBaseActivity).showFragmentWithArgs(FragmentRouter.Screen.SELECT_BACKDROP, args)
    }

    /**
     * Phone cover flip. The hint dialog shows while its flag is unset, but the flip still happens
     * behind it. The !! throws if the holder's layout has no back cover view. After the flip,
     * coverSide records the side that isBackSide reports.
     */
    private fun onCoverTapped(viewHolder: MediaViewHolder) {
        if (!AppSettings.getInstance().defaultPreferences.getBoolean(SettingKey.COVER_LONG_CLICK_INFO_DIALOG_SHOWN.name, false)) {
            showLongClickInfoDialog()
        }

        val backCover = viewHolder.getBackCover()!!

        // The back cover is not always available
        if (backCover.visibility == View.GONE) {
            return
        }

        viewHolder.flip(200)

        coverSide = if (viewHolder.isBackSide()) CoverInfo.CoverSide.BACK else CoverInfo.CoverSide.FRONT
    }

    /**
     * Same dialog layout and buttons as the movie menu, wired to the series variants; the layout
     * is inflated without a parent and handed to the dialog.
     */
    private fun showTvPosterMenu(tvSeries: TvSeries, viewHolder: MediaViewHolder) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)
        val myView = fragment.layoutInflater.inflate(R.layout.dialog_movie_poster_menu, null)

        val openPosterButton = myView.findViewById<Button>(R.id.open_poster)
        val openBackdropButton = myView.findViewById<Button>(R.id.open_backdrop)
        val selectPosterButton = myView.findViewById<Button>(R.id.select_poster)
        val selectBackdropButton = myView.findViewById<Button>(R.id.select_backdrop)

        val builder = AlertDialog.Builder(fragment.context)
        builder.setView(myView)
        builder.setNegativeButton(R.string.cancel) { dialogInterface, i -> dismissTvPosterMenu(dialogInterface, i) }

        val alertDialog = builder.create()
        openPosterButton.setOnClickListener{ onTvFrontCoverButton(alertDialog, it) }
        openBackdropButton.setOnClickListener{ onTvBackCoverButton(alertDialog, it) }
        selectPosterButton.setOnClickListener{ selectTvPoster(alertDialog, tvSeries, fragment, it) }
        selectBackdropButton.setOnClickListener{ selectTvBackdrop(alertDialog, tvSeries, fragment, it) }
        alertDialog.show()
    }

    private fun onTvFrontCoverButton(dialog: AlertDialog, view: View) {
        val size = StorageManager.findCoverType(item.idOnServer, CoverInfo.CoverSide.FRONT)
        if (size < CoverInfo.CoverSize.MEDIUM) {
            showCoverTypeDialog(item, CoverInfo.CoverSide.FRONT)
        } else {
            openCoverViewer(item, CoverInfo.CoverSide.FRONT, size)
        }

        dialog.dismiss()
    }

    private fun onTvBackCoverButton(dialog: AlertDialog, view: View) {
        openCoverViewer(item, CoverInfo.CoverSide.BACK, CoverInfo.CoverSize.UNDEFINED)

        dialog.dismiss()
    }

    /**
     * Selects a tv serie poster from a list
     */
    private fun selectTvPoster(dialog: AlertDialog, tvSerieItem: TvSeries, fragment: Fragment, view: View) {
        dialog.dismiss()

        val args = Bundle()
        // Series use SERIE_ITEM_ID as the id key, unlike MOVIE_ITEM_ID for movies.
        args.putString("SERIE_ITEM_ID", tvSerieItem.idOnServer)
        args.putString("ITEM_COUNTRY_INNER_NAME", tvSerieItem.settingsCountry.innerName)
        args.putString("ITEM_LANGUAGE_INNER_NAME", tvSerieItem.settingsLanguage.isoName)
        args.putString("ITEM_LANGUAGE_CODE", tvSerieItem.settingsLanguage.code)
        args.putBoolean("ALLOW_CONTRIBUTE_BUTTON", (dataSource == DataSource.DB))

        (fragment.activity as MainBaseActivity).showFragmentWithArgs(FragmentRouter.Screen.SELECT_POSTER, args)
    }

    /**
     * Selects a tv serie background from a list
     */
    private fun selectTvBackdrop(dialog: AlertDialog, tvSerieItem: TvSeries, fragment: Fragment, view: View) {
        dialog.dismiss()

        val args = Bundle()
        args.putString("SERIE_ITEM_ID", tvSerieItem.idOnServer)
        // The backdrop request reuses the MOVIE_ITEM_ country and language keys for series and
        // sends no language code.
        args.putString("MOVIE_ITEM_COUNTRY_INNER_NAME", tvSerieItem.settingsCountry.innerName)
        args.putString("MOVIE_ITEM_LANGUAGE_INNER_NAME", tvSerieItem.settingsLanguage.isoName)
        args.putBoolean("ALLOW_CONTRIBUTE_BUTTON", (dataSource == DataSource.DB))

        (fragment.activity as MainBaseActivity).showFragmentWithArgs(FragmentRouter.Screen.SELECT_BACKDROP, args)
    }

    private fun showMoviePosterMenu(movieItem: MovieItem, viewHolder: MediaViewHolder) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)
        val myView = fragment.layoutInflater.inflate(R.layout.dialog_movie_poster_menu, null)

        val openPosterButton = myView.findViewById<Button>(R.id.open_poster)
        val openBackdropButton = myView.findViewById<Button>(R.id.open_backdrop)
        val selectPosterButton = myView.findViewById<Button>(R.id.select_poster)
        val selectBackdropButton = myView.findViewById<Button>(R.id.select_backdrop)

        val builder = AlertDialog.Builder(fragment.context)
        builder.setView(myView)
        builder.setNegativeButton(R.string.cancel) { dialogInterface, i -> dismissPosterMenu(dialogInterface, i) }

        val alertDialog = builder.create()
        openPosterButton.setOnClickListener{ onFrontCoverButton(alertDialog, it) }
        openBackdropButton.setOnClickListener{ onBackCoverButton(alertDialog, it)  }
        selectPosterButton.setOnClickListener{ selectMoviePoster(alertDialog, movieItem, fragment, it) }
        selectBackdropButton.setOnClickListener{ selectMovieBackdrop(alertDialog, movieItem, fragment, it) }
        alertDialog.show()
    }

    private fun showCoverTypeDialog(currentItem: Item, coverSide: CoverInfo.CoverSide) {
        val context = viewRef.get()?.getFragmentRef()?.get()?.context ?: return

        // The when has no else, so it compiles only because it covers every CoverSide value.
        val coverSideTextId = when(coverSide) {
            CoverInfo.CoverSide.FRONT -> R.string.cover_front
            CoverInfo.CoverSide.BACK -> R.string.cover_back
        }

        val builder = android.app.AlertDialog.Builder(context)
        builder.setTitle(coverSideTextId)
        builder.setMessage(R.string.cover_type_prompt)
        builder.setCancelable(true)

        // Full screen opens the MEDIUM size and zoomable opens FULL_SIZE; cancel only closes the
        // dialog.
        builder.setPositiveButton(
            R.string.full_screen
        ) { dialog, i ->
            onCoverFullScreen(currentItem, coverSide, dialog)
        }

        builder.setNegativeButton(
            R.string.zoomable
        ) { dialog, i ->
            onCoverZoomable(currentItem, coverSide, dialog)
        }

        builder.setNeutralButton(
            R.string.cancel
        ) { dialog, i ->
            onCoverCancel(dialog)
        }

        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun onCoverFullScreen(currentItem: Item, coverSide: CoverInfo.CoverSide, dialog: DialogInterface) {
        dialog.cancel()
        openCoverViewer(currentItem, coverSide, CoverInfo.CoverSize.MEDIUM)
    }

    private fun onCoverZoomable(currentItem: Item, coverSide: CoverInfo.CoverSide, dialog: DialogInterface) {
        dialog.cancel()
        openCoverViewer(currentItem, coverSide, CoverInfo.CoverSize.FULL_SIZE)
    }

    private fun onCoverCancel(dialog: DialogInterface) {
        dialog.cancel()
    }

    /**
     * Builds the cover viewer arguments; regular and movie-collection lists map to the viewer's
     * matching id source, and any other source makes the viewer use only this item. Nothing
     * happens once the activity is gone, and a host activity that is not a MainBaseActivity throws
     * at the cast.
     */
    private fun openCoverViewer(currentItem: Item, coverSide: CoverInfo.CoverSide, coverSize: CoverInfo.CoverSize) {
            val activity = viewRef.get()?.getFragmentRef()?.get()?.activity ?: return

            val args = Bundle()
            args.putString(CoverViewerFragment.ArgumentKey.ItemIdOnServer.name, currentItem.idOnServer)
            args.putSerializable(CoverViewerFragment.ArgumentKey.CoverType.name, coverSize)
            args.putSerializable(CoverViewerFragment.ArgumentKey.CoverSide.name, coverSide)
            args.putSerializable(CoverViewerFragment.ArgumentKey.ItemIdsSource.name,
                when(itemIdListSource) {
                    ItemDetailsFragment.DataSource.RegularCollectionData -> CoverViewerFragment.ItemIdsSource.RegularCollectionData
                    ItemDetailsFragment.DataSource.MovieCollectionsData -> CoverViewerFragment.ItemIdsSource.MovieCollectionsData
                    else -> CoverViewerFragment.ItemIdsSource.SingleItemFromArguments
                })
            args.putSerializable(CoverViewerFragment.ArgumentKey.ItemType.name, currentItem.itemType)

            (activity as MainBaseActivity).showFragmentWithArgs(FragmentRouter.Screen.COVER_VIEWER, args)
    }

    /**
     * Only an ItemDetailsFragment receives the change; with any other fragment, or none, nothing
     * happens.
     */
    private fun refreshField(field: DetailsField) {
        val fragment = viewRef.get()?.getFragmentRef()?.get()

        (fragment as? ItemDetailsFragment)?.changePersonalData(field)
    }

    /**
     * Rating changes are offered only for items from the local database.
     */
    private fun revealPersonalRating() {
        if (dataSource != DataSource.DB) {
            return
        }

        refreshField(DetailsField.PERSONAL_RATING)
    }

    /**
     * Reached only for discs, since CONNECTED_MOVIE_ITEM rows are visible only for them in normal
     * display. The !! throws if the connected id is null. The target opens from the database when
     * isItemKnown reports true, otherwise from the server; a null value counts as unknown. Country
     * and language come from global app settings, not from the item.
     */
    private fun openMovieCollection(it: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        val itemId = (item as Disc).connectedMovieItemId
        val dataSource = if (MovieDatabase.isItemKnown(itemId!!).value == true) {
            DataSource.DB
        } else {
            DataSource.SERVER
        }

        val args = Bundle()
        args.putString("InitialItemId", (item as Disc).connectedMovieItemId)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, dataSource)
        args.putSerializable("InitialItemCollectionType", MediaType2.MOVIE)
        args.putSerializable("ItemCountry", AppSettings.getInstance().country)
        args.putSerializable("ItemLanguage", AppSettings.getInstance().language3)

        (fragment.activity as MainBaseActivity).showFragmentWithArgs(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, args)
    }

    /**
     * Series counterpart of openMovieCollection, with the same data source rule.
     */
    private fun openTvSeriesCollection(it: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        val itemId = (item as Disc).connectedSerieItemId
        val dataSource = if (MovieDatabase.isItemKnown(itemId!!).value == true) {
            DataSource.DB
        } else {
            DataSource.SERVER
        }

        val args = Bundle()
        args.putString("InitialItemId", (item as Disc).connectedSerieItemId)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, dataSource)
        args.putSerializable("InitialItemCollectionType", MediaType2.TV_SERIES)
        args.putSerializable("ItemCountry", AppSettings.getInstance().country)
        args.putSerializable("ItemLanguage", AppSettings.getInstance().language3)

        (fragment.activity as MainBaseActivity).showFragmentWithArgs(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, args)
    }

    /**
     * The tag must be a DirectorItem, as rebuildRows creates for DIRECTOR; the person is looked up
     * by full name.
     */
    private fun openDirectorDetails(it: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        val item1 = it.tag as DirectorItem

        val args = Bundle()
        args.putString(PersonDetailsFragment.ArgumentKey.PersonName.name, item1.person.fullName)
        (fragment.activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PERSON_DETAILS, args)
    }

    /**
     * Builds the browser address from the prefix and the IMDB id: the remotes entry under IMDB for
     * movies and series, imdbId for discs. With no id an empty string is appended and the bare
     * prefix opens. Example: an id abc gives the prefix followed by abc.
     */
    private fun openImdb(it: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        var imdbID: String? = ""
        when (item.itemType) {
            MediaType2.MOVIE -> {
                val remoteIds: Map<String, String> = (item as MovieItem).remotes
                val id = remoteIds["IMDB"]
                if (id != null) {
                    imdbID = id
                }
            }
            MediaType2.TV_SERIES -> {
                val remoteIds: Map<String, String> = (item as TvSeries).remotes
                val id = remoteIds["IMDB"]
                if (id != null) {
                    imdbID = id
                }
            }
            MediaType2.DISC -> {
                imdbID = (item as Disc).imdbId
            }
            else -> {}
        }

        val imdbUrl = imdbUrlPrefix + imdbID

        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(imdbUrl))
        fragment.activity?.startActivity(browserIntent)
    }

    /**
     * Only movies carry a country website; other types send an empty address. The screen title is
     * always the movie string.
     */
    private fun openWebsite(it: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        var countryWebSite: String? = ""
        when (item.itemType) {
            MediaType2.MOVIE -> {
                val movieItem = item as MovieItem
                countryWebSite = movieItem.countryWebsite
            }
            else -> {}
        }

        val args = Bundle()
        args.putString("URL_TO_SHOW", countryWebSite)
        args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
        args.putString("TITLE", fragment.getString(R.string.movie))
        (fragment.activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.SHOW_URL, args)
    }

    private fun openPersonDetails(it: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        // Empty persons are ignored, and a tag of another type does nothing.
        val item1 = it.tag as? PersonItem

        if (item1 != null) {
            if (!item1.person.isEmpty) {
                val args = Bundle()
                args.putString(PersonDetailsFragment.ArgumentKey.PersonName.name, item1.person.fullName)
                (fragment.activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PERSON_DETAILS, args)
            }
        }
    }

    /**
     * Discs list the ids of their box set items, series ask the database for their disc ids, and
     * other item types open nothing.
     */
    private fun openConnectedDiscs(it: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        var childrenItemIds: ArrayList<String>? = null
        if (item is Disc) {
            val discItemIds = ArrayList<String>()

            (item as Disc).boxSet.items.map {
                discItemIds.add(it.idOnServer)
            }
            childrenItemIds = discItemIds
        } else if (item is TvSeries) {
            childrenItemIds = MovieDatabase.getDiscItemIds(item.idOnServer)
        }

        if (childrenItemIds != null) {
            val args = Bundle()
            args.putSerializable(ConnectedDiscsFragment.ArgumentKey.ChildrenItemIds.name, childrenItemIds)
            args.putSerializable(ConnectedDiscsFragment.ArgumentKey.Source.name, dataSource)
            (fragment.activity as MainBaseActivity?)?.showFragmentWithArgs(FragmentRouter.Screen.CONNECTED_DISCS, args)
        }
    }

    private fun openSeasonsAndEpisodes(it: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        val args = Bundle()
        // putSerializable takes the whole item, so the item type must be Serializable for this to
        // compile.
        args.putSerializable(SeasonsAndEpisodesListFragment.FragmentArgument.Item.name, item)
        args.putSerializable(SeasonsAndEpisodesListFragment.FragmentArgument.DataSource.name, dataSource)
        (fragment.activity as MainBaseActivity).showFragmentWithArgs(FragmentRouter.Screen.SEASONS_AND_EPISODES_LIST, args)
    }

    /**
     * These fragment calls do nothing unless the fragment is an ItemDetailsFragment: refreshItem
     * calls removeFromCollection, openItemDetails showItemById, openSettings
     * showItemByAlternateId, onAddMissingData addToCollection and editItem playOrShowItem, each
     * with this item or its idOnServer.
     */
    private fun refreshItem() {
        val fragment = viewRef.get()?.getFragmentRef()?.get()

        (fragment as? ItemDetailsFragment)?.removeFromCollection(item)
    }

    private fun openItemDetails(newItem: Item) {
        val fragment = viewRef.get()?.getFragmentRef()?.get()

        (fragment as? ItemDetailsFragment)?.showItemById(newItem.idOnServer)
    }

    private fun openSettings(newItem: Item) {
        val fragment = viewRef.get()?.getFragmentRef()?.get()

        (fragment as? ItemDetailsFragment)?.showItemByAlternateId(newItem.idOnServer)
    }

    private fun onAddMissingData() {
        val fragment = viewRef.get()?.getFragmentRef()?.get()

        (fragment as? ItemDetailsFragment)?.addToCollection(item)
    }

    private fun editItem() {
        val fragment = viewRef.get()?.getFragmentRef()?.get()

        (fragment as? ItemDetailsFragment)?.playOrShowItem(item)
    }

    /**
     * The current country comes from the item's settings; the callback reaches the host only when
     * the user picks a different country.
     */
    private fun pickCountry(it: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        val currentCountry = when (item.itemType) {
            MediaType2.MOVIE -> {
                (item as MovieItem).settingsCountry
            }
            MediaType2.TV_SERIES -> {
                (item as TvSeries).settingsCountry
            }
            else -> Country.UNDEFINED
        }

        DialogHelper.showCountryListDialog(fragment.activity, currentCountry, false) {
            onCountrySelected(currentCountry, it)
        }
    }

    private fun onCountrySelected(currentCountry: Country, selectedCountry: Country) {
        if (currentCountry != selectedCountry) {
            viewRef.get()?.setCountry(selectedCountry)
        }
    }

    /**
     * Same pattern for the item's settings language.
     */
    private fun pickLanguage(it: View) {
        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return)

        val currentLanguage = when (item.itemType) {
            MediaType2.MOVIE -> {
                (item as MovieItem).settingsLanguage
            }
            MediaType2.TV_SERIES -> {
                (item as TvSeries).settingsLanguage
            }
            else -> Language.UNDEFINED
        }

        DialogHelper.showLanguageDialog(fragment.activity, currentLanguage, false) {
            onLanguageSelected(currentLanguage, it)
        }
    }

    private fun onLanguageSelected(currentLanguage: Language, selectedLanguage: Language) {
        if (currentLanguage != selectedLanguage) {
            viewRef.get()?.setLanguage(selectedLanguage)
        }
    }

    /**
     * Decides whether a field row appears in normal display; in editing every field appears.
     * Connected items depend on database or disc links, text fields on non-empty data, personal
     * fields on the item type and personal data, and any other field on whether its formatted
     * value is non-empty, which needs a live fragment for its context.
     */
    private fun isRowVisible(item: Item, detailsField: DetailsField, isEditing: Boolean) : Boolean {
        if (isEditing) {
            return true
        }

        return when (detailsField) {
            DetailsField.CONNECTED_DISC_TITLES -> {
                when (item.itemType) {
                    MediaType2.TV_SERIES -> {
                        MovieDatabase.countDiscsInSeries((item as TvSeries).idOnServer) > 0
                    }
                    MediaType2.DISC -> {
                        (item as Disc).boxSet.hasItems || isEditing
                    }
                    else -> { false }
                }
            }
            DetailsField.CONNECTED_EPISODES -> {
                when (item.itemType) {
                    MediaType2.TV_SERIES -> {
                        true
                    }
                    MediaType2.DISC -> {
                        (item as Disc).hasEpisodes() || isEditing
                    }
                    else -> {
                        false
                    }
                }
            }
            DetailsField.CONNECTED_TV_SERIES -> {
                when (item.itemType) {
                    MediaType2.DISC -> {
                        (item as Disc).hasConnectedSerie() || isEditing
                    }
                    else -> {
                        false
                    }
                }
            }
            DetailsField.CONNECTED_MOVIE_ITEM -> {
                when (item.itemType) {
                    MediaType2.DISC -> {
                        (item as Disc).hasConnectedMovieItem() || isEditing
                    }
                    else -> {
                        false
                    }
                }
            }
            DetailsField.EXTRA_FEATURES -> {
                when (item.itemType) {
                    MediaType2.DISC -> {
                        !TextUtils.isEmpty((item as Disc).extraFeatures)
                    }
                    else -> {
                        false
                    }
                }
            }
            DetailsField.DESCRIPTION -> {
                !TextUtils.isEmpty(item.description)
            }
            DetailsField.MASTERED4K -> {
                when (item.itemType) {
                    MediaType2.DISC -> {
                        (item as Disc).isMasteredIn4K()
                    }
                    else -> {
                        false
                    }
                }
            }
            DetailsField.COMPLETENESS_DETAILS -> {
                // Completeness details hide only when files.count is 100 and the actor, director
                // and writer field lists are all empty.
                if ((item.files.count == 100) && ((item.files.actorFields + item.files.directorFields + item.files.writerFields).isEmpty())) {
                    false
                }else{
                    true
                }
            }
            DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON -> {
                if ((item.files.count == 100) && ((item.files.actorFields + item.files.directorFields + item.files.writerFields).isEmpty())) {
                    false
                }else{
                    // The add button also hides for TV series and when getMovieFields() is empty.
                    if ((item is TvSeries)||(item.getMovieFields().isEmpty())) {
                        false
                    }else{
                        true
                    }
                }
            }
            else -> {
                // Movie personal fields need MovieDatabase.isOnlyOnDisc to be false and the item
                // to have personal data; other types always show them.
                if (detailsField.section == DetailsSection.PERSONAL_DATA) {
                    if (item.itemType == MediaType2.MOVIE) {
                        !MovieDatabase.isOnlyOnDisc(item.idOnServer)&&(item.people.hasPersonalData())
                    }else{
                        true
                    }
                }else{
                    // The value is formatted only to test emptiness; without a fragment the field
                    // stays visible.
                    val fragment = (viewRef.get()?.getFragmentRef()?.get())
                    if (fragment != null) {
                        val row = DetailField(detailsField)

                        val value = row.getValue(fragment.requireContext(), item)
                        if (!android.text.TextUtils.isEmpty(value)){
                            true
                        }else{
                            false
                        }
                    }else{
                        true
                    }
                }
            }
        }
    }

    /**
     * Rows for non-expandable sections; expandable ones throw here, so callers build them inline.
     * With no fragment an empty list returns, and the caller still shows the section title with
     * nothing under it.
     */
    private fun buildSectionRows(item: Item, section: DetailsSection) : ArrayList<BaseDetailField> {
        if (section.isExpandable()) {
            throw IllegalArgumentException("Section $section with configurable fields should not be handled here.")
        }

        val sectionRows = ArrayList<BaseDetailField>()

        val fragment = (viewRef.get()?.getFragmentRef()?.get() ?: return sectionRows)

        var itemCount = 0
        when (section) {
            DetailsSection.AUDIO_TRACKS -> {
                item as Disc

                item.audioTracks.forEach {
                    sectionRows.add(AudioTrackItem(it))
                }

                // On tablets an odd count is padded with an empty item
                if ((fragment.requireContext().resources.getBoolean(R.bool.isTablet))&&((item as Disc).audioTracks.count() % 2 == 1)) {
                    val emptyItem = AudioTrack()

                    sectionRows.add(AudioTrackItem(emptyItem))
                }
            }
            DetailsSection.SUBTITLES -> {
                item as Disc

                item.subtitles.items.forEach {
                    sectionRows.add(SubtitleItem(it))
                }

                // On tablets an odd count is padded with an empty item
                if ((fragment.requireContext().resources.getBoolean(R.bool.isTablet))&&((item as Disc).subtitles.items.count() % 2 == 1)) {
                    val emptyItem = Subtitle()

                    sectionRows.add(SubtitleItem(emptyItem))
                }
            }
            // Only actor credits become rows here and only they count for padding; example: three
            // actors and two directors give three rows plus one padding row on a tablet.
            DetailsSection.PERSONS -> {
                item.credits.persons.map {
                    if (it.role == SearchFilter.PersonRole.ACTOR) {
                        sectionRows.add(PersonItem(it))
                        itemCount += 1
                    }
                }

                // On tablets an odd count is padded with an empty item
                if (fragment.requireContext().resources.getBoolean(R.bool.isTablet) && (itemCount % 2 == 1)) {
                    val emptyPerson = SearchFilter()

                    sectionRows.add(PersonItem(emptyPerson))
                }
            }
            DetailsSection.PRODUCTION_COUNTRIES -> {
                item as MovieItem

                item.productionCountries.forEach {
                    sectionRows.add(ProductionCountryItem(it))
                }

                // On tablets an odd count is padded with an empty item
                if ((fragment.requireContext().resources.getBoolean(R.bool.isTablet))&&((item as MovieItem).productionCountries.count() % 2 == 1)) {
                    val emptyItem = Country.UNDEFINED

                    sectionRows.add(ProductionCountryItem(emptyItem))
                }
            }
            DetailsSection.SPOKEN_LANGUAGES -> {
                item as MovieItem

                item.spokenLanguages.forEach {
                    sectionRows.add(LanguageItem(it))
                }

                // On tablets an odd count is padded with an empty item
                if ((fragment.requireContext().resources.getBoolean(R.bool.isTablet))&&((item as MovieItem).spokenLanguages.count() % 2 == 1)) {
                    val emptyItem = Language.UNDEFINED

                    sectionRows.add(LanguageItem(emptyItem))
                }
            }
            // With showAll false the first visible row shows, the second position becomes a
            // show-more row and every later visible row goes to completenessOverflow. Example:
            // details and the add-missing-data button both visible give details then show more,
            // with the button held back. The add-missing-data field becomes a SectionHeaderItem so
            // it renders as a button row.
            DetailsSection.COMPLETENESS -> {
                val fields = DetailsCustomization.fieldsByType[item.itemType]!![DetailsSection.COMPLETENESS]!!
                fields.forEach {
                    if (isRowVisible(item, it, isEditing)) {
                        val addRow = if (it == DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON) {
                            SectionHeaderItem(DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON)
                        } else {
                            DetailField(it)
                        }

                        if (!showAll) {
                            if (itemCount < 1) {
                                sectionRows.add(addRow)
                                itemCount++
                            } else if (itemCount == 1) {
                                sectionRows.add(SectionHeaderItem(DetailsSection.COMPLETENESS))
                                itemCount++

                                completenessOverflow.add(addRow)
                            } else {
                                completenessOverflow.add(addRow)
                            }
                        } else {
                            sectionRows.add(addRow)
                        }
                    }
                }
            }
            else -> {
                // Other sections list their configured fields that pass isRowVisible.
                val fields = DetailsCustomization.fieldsByType[item.itemType]!![section]!!
                fields.forEach {
                    if (isRowVisible(item, it, isEditing)) {
                        sectionRows.add(DetailField(it))
                    }
                }
            }
        }

        return sectionRows
    }

    /**
     * In editing or reordering every section shows except personal data for server items.
     * Otherwise each section needs matching data: a country for country details, database origin
     * for personal data, at least one connection for disc connected items, and non-empty lists for
     * countries, languages, persons, audio tracks and subtitles. Sections not listed always show.
     */
    private fun shouldShowSection(item: Item, section: DetailsSection, isEditing: Boolean, isReordering: Boolean): Boolean {
        if (isEditing||isReordering) {
            if ((section == DetailsSection.PERSONAL_DATA)&&(dataSource == DataSource.SERVER)) {
                return false
            }

            return true
        }else{
            return when (section) {
                DetailsSection.DETAILS_COUNTRY -> {
                    when (item.itemType) {
                        MediaType2.MOVIE -> {
                            val movieItem = item as MovieItem
                            (movieItem.settingsCountry != Country.UNDEFINED) && movieItem.hasCountryData()
                        }
                        MediaType2.TV_SERIES -> {
                            (item as TvSeries).settingsCountry != Country.UNDEFINED
                        }
                        else -> {
                            false
                        }
                    }
                }
                DetailsSection.PERSONAL_DATA -> {
                    when (item.itemType) {
                        MediaType2.MOVIE -> {
                            when (dataSource) {
                                DataSource.DB -> {
                                    !MovieDatabase.isOnlyOnDisc(item.idOnServer)&&(item.people.hasPersonalData())
                                }
                                DataSource.SERVER -> {
                                    false
                                }
                                else -> {
                                    TODO("Not implemented for ${dataSource}")
                                }
                            }
                        }
                        // Episodes show personal data only when inCollection, whatever the data
                        // source.
                        MediaType2.TV_SERIES_EPISODE -> {
                            (item as TvSeriesEpisode).inCollection
                        }
                        else -> {
                            when (dataSource) {
                                DataSource.DB -> {
                                    true
                                }
                                DataSource.SERVER -> {
                                    false
                                }
                                else -> {
                                    TODO("Not implemented for ${dataSource}")
                                }
                            }
                        }
                    }
                }
                DetailsSection.CONNECTED_ITEMS -> {
                    when (item.itemType) {
                        MediaType2.TV_SERIES -> {
                            true
                        }
                        MediaType2.DISC -> {
                            // Equivalent to: the disc has episodes, a connected series, box set
                            // items or a connected movie item.
                            !(!(item as Disc).hasEpisodes() && !(item).hasConnectedSerie() && !(item).boxSet.hasItems && !(item).hasConnectedMovieItem())
                        }
                        else -> {
                            false
                        }
                    }
                }
                DetailsSection.EXTRA_FEATURES -> {
                    (item.itemType == MediaType2.DISC) && !TextUtils.isEmpty((item as Disc).extraFeatures)
                }
                DetailsSection.DESCRIPTION -> {
                    !TextUtils.isEmpty(item.description)
                }
                DetailsSection.PRODUCTION_COUNTRIES -> {
                    (item.itemType == MediaType2.MOVIE) && ((item as MovieItem).productionCountries.size > 0)
                }
                DetailsSection.SPOKEN_LANGUAGES -> {
                    (item.itemType == MediaType2.MOVIE) && ((item as MovieItem).spokenLanguages.size > 0)
                }
                DetailsSection.PERSONS -> {
                    item.credits.persons.size > 0
                }
                DetailsSection.AUDIO_TRACKS -> {
                    (item.itemType == MediaType2.DISC) && ((item as Disc).audioTracks.size > 0)
                }
                DetailsSection.SUBTITLES -> {
                    (item.itemType == MediaType2.DISC) && ((item as Disc).subtitles.items.size > 0)
                }
                else -> true
            }
        }
    }

    /**
     * index is the show-more row's position when it was tapped; if still in range, that row is
     * removed and the overflow rows are inserted from there with one notification each. Example:
     * show more at 12 with two overflow rows puts them at 12 and 13. Exceptions are swallowed per
     * step, and the overflow list stays filled until the next rebuild clears it.
     */
    private fun reinsertCompletenessRows(index: Int) {
        var insertIndex = index
        if (rows.size > index) {
            try {
                rows.removeAt(index)
                notifyItemRemoved(index)
            } catch (ex: Exception) {
            }

            completenessOverflow.forEach {
                try {
                    rows.add(insertIndex, it)
                    notifyItemInserted(insertIndex)

                    insertIndex++
                } catch (ex: Exception) {
                }
            }
        }
    }

    /**
     * Personal-data counterpart of reinsertCompletenessRows, with the same rules.
     */
    private fun reinsertPersonalRows(index: Int) {
        var insertIndex = index
        if (rows.size > index) {
            try {
                rows.removeAt(index)
                notifyItemRemoved(index)
            } catch (ex: Exception) {
            }

            personalOverflow.forEach {
                try {
                    rows.add(insertIndex, it)
                    notifyItemInserted(insertIndex)

                    insertIndex++
                } catch (ex: Exception) {
                }
            }
        }
    }

    /**
     * Called through recyclerView.post from binding when the key column widens, so the full rebind
     * runs after the current layout pass.
     */
    private fun refreshRecycler() {
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Same full rebind, used by the non-configurable single-line rows.
     */
    private fun refreshRecyclerLayout() {
        recyclerView?.adapter?.notifyDataSetChanged()
    }
}
