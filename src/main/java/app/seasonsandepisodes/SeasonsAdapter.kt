/*
 * Shows a TV series' seasons and episodes as one RecyclerView list built from a flat list of typed
 * items kept in SeasonsAndEpisodesData. getItemViewType returns each item's ItemType ordinal, and
 * onCreateViewHolder maps that ordinal back to a layout and holder. onBindViewHolder then casts
 * the item at the same position to the matching Item subclass, so each item and its holder must
 * stay paired by type. Click listeners from the constructor are attached once per holder, and each
 * bind puts the bound item or episode into view tags so the listeners can tell what was tapped.
 * Ids passed to setEpisodes make the next in-collection bind of each such episode load its watched
 * events before it shows the watched state.
 */
package app.seasonsandepisodes

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.request.SyncManager
import app.core.DateFormatter
import app.core.MediaUtils
import app.model.ItemColumn
import app.model.TvSeriesEpisode
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R

/**
 * itemsData is read on every call and never rebuilt here. Whoever changes itemsData.items must
 * also notify the adapter, as RecyclerView requires, so that positions and view types stay in
 * step.
 */
class SeasonsAdapter(
    val itemsData: SeasonsAndEpisodesData,
    private val itemOnClickListener: View.OnClickListener,
    private val addItemOnClickListener: View.OnClickListener,
    private val markWatchedItemOnClickListener: View.OnClickListener,
    private val markNotWatchedItemOnClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the ids whose watched events still have to be deserialized. setEpisodes fills it, and
     * onBindViewHolder removes each id after loading that episode's watched events once.
     */
    private val episodeIds = ArrayList<String>()

    /**
     * Stored in SeasonsAndEpisodesData.displayMode. No method of this adapter reads it.
     */
    enum class DisplayMode {
        UNDEFINED,
        SEASONS,
        EPISODES
    }

    /**
     * The ordinal of each constant is used as the RecyclerView view type, both in getItemViewType
     * and in onCreateViewHolder. A new constant needs its own branch in onCreateViewHolder, or the
     * else branch throws NotImplementedError when that type is shown.
     */
    enum class ItemType {
        Space,
        AllSeasons,
        SeasonTitle,
        Episode,
        Season
    }

    /**
     * Groups the episodes of one season. seasonNumber stays -1 until it is set. Number 0 is shown
     * with the specials string instead of a season number.
     */
    class Season {
        val episodes = ArrayList<TvSeriesEpisode>()
        /**
         * In onBindViewHolder this only switches the row's text and background colors between the
         * in-collection and plain theme attributes.
         */
        var isExpanded = false
        var seasonNumber = -1
    }

    /**
     * Each subclass passes a fixed ItemType to this constructor, so the view type of a row always
     * follows the item's class.
     */
    abstract class Item(val itemType: ItemType) {

        /**
         * When isVisible is false the separator is set to GONE, so it takes up no space at all.
         */
        class SpaceItem(val isVisible: Boolean) : Item(ItemType.Space)
        /**
         * Only isExpanded is read when binding, and it picks the row colors. The seasons list
         * travels with the item through the view tag.
         */
        class AllSeasonsItem(val isExpanded: Boolean, val seasons: ArrayList<Season>) :
            Item(ItemType.AllSeasons)

        /**
         * Bound as a plain heading. Number 0 shows the specials string, and any other number shows
         * the season string followed by the number.
         */
        class SeasonTitleItem(val seasonNumber: Int) : Item(ItemType.SeasonTitle)
        class SeasonItem(val season: Season) : Item(ItemType.Season)

        class EpisodeItem(val episode: TvSeriesEpisode) : Item(ItemType.Episode)
    }

    /**
     * Keeps the list rows in display order. Every helper below scans items from the top, so it
     * only sees episodes that are currently present as EpisodeItem rows.
     */
    class SeasonsAndEpisodesData {
        var displayMode: DisplayMode = DisplayMode.UNDEFINED
        val items = ArrayList<Item>()
        val pendingIds = ArrayList<String>()
        var isLoading = false
        var isEnabled = true

        // Episodes listed before the current one that are neither in the collection nor personal online
        fun getNotInCollectionEpisodesBefore(currentEpisode: TvSeriesEpisode): ArrayList<TvSeriesEpisode> {
            val list = ArrayList<TvSeriesEpisode>()
            for (item in items) {
                if (item !is Item.EpisodeItem) {
                    continue
                }
                if (currentEpisode.idOnServer == item.episode.idOnServer) {
                    break
                }
                if (!item.episode.inCollection && !item.episode.personalOnline) {
                    list.add(item.episode)
                }
            }
            return list
        }

        // Episodes listed before the current one that are not watched yet
        fun getNotWatchedEpisodesBefore(currentEpisode: TvSeriesEpisode): ArrayList<TvSeriesEpisode> {
            val list = ArrayList<TvSeriesEpisode>()
            for (item in items) {
                if (item !is Item.EpisodeItem) {
                    continue
                }
                if (currentEpisode.idOnServer == item.episode.idOnServer) {
                    break
                }
                if (!item.episode.people.hasItems()) {
                    list.add(item.episode)
                }
            }
            return list
        }

        /**
         * Every episode the list shows, in list order.
         */
        fun getEpisodes(): ArrayList<TvSeriesEpisode> {
            val list = ArrayList<TvSeriesEpisode>()
            for (item in items) {
                if (item is Item.EpisodeItem) {
                    list.add(item.episode)
                }
            }
            return list
        }

        /**
         * Sets isAdded on the first episode with this id and stops there. An unknown id changes
         * nothing. The adapter is not notified.
         */
        fun markEpisodeAdded(episodeIdOnServer: String) {
            for (item in items) {
                if (item !is Item.EpisodeItem) {
                    continue
                }
                if (item.episode.idOnServer == episodeIdOnServer) {
                    item.episode.isAdded = true
                    break
                }
            }
        }
    }

    /**
     * Each holder looks up its child views once, when its layout is inflated. Click listeners are
     * attached in init, so a recycled holder keeps its listeners and a bind only has to update
     * tags and content.
     */
    abstract class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        class SpaceViewHolder(view: View) : ViewHolder(view) {
            val separatorView = view.findViewById<View>(R.id.separator)
        }

        class AllSeasonsViewHolder(view: View, onClickListener: View.OnClickListener) :
            ViewHolder(view) {
            val container = view.findViewById<LinearLayout>(R.id.container)
            val titleView: TextView = view.findViewById(R.id.title)

            init {
                itemView.setOnClickListener(onClickListener)
            }
        }

        class SeasonTitleViewHolder(view: View) : ViewHolder(view) {
            /**
             * The root view of the season title layout must itself be a TextView, or this cast
             * throws ClassCastException.
             */
            val titleView: TextView = view as TextView
        }

        class SeasonViewHolder(view: View, onClickListener: View.OnClickListener) :
            ViewHolder(view) {
            val container = view.findViewById<LinearLayout>(R.id.container)
            val titleView: TextView = view.findViewById(R.id.title)
            val subtitleView: TextView = view.findViewById(R.id.subtitle)

            init {
                itemView.setOnClickListener(onClickListener)
            }
        }

        class EpisodeViewHolder(
            view: View,
            itemOnClickListener: View.OnClickListener,
            addItemOnClickListener: View.OnClickListener,
            markWatchedItemOnClickListener: View.OnClickListener,
            markNotWatchedItemOnClickListener: View.OnClickListener
        ) : ViewHolder(view) {
            val container = view.findViewById<LinearLayout>(R.id.container)
            val titleView: TextView = view.findViewById(R.id.title)
            val subtitleView: TextView = view.findViewById(R.id.subtitle)
            val watchedContainer: RelativeLayout = view.findViewById(R.id.watched_container)
            val notWatchedContainer: RelativeLayout = view.findViewById(R.id.not_watched_container)
            val addingProgressContainer: RelativeLayout = view.findViewById(R.id.adding_progress_container)
            val addItemContainer: RelativeLayout = view.findViewById(R.id.add_item_container)
            val discConnectedStatusContainer: RelativeLayout =
                view.findViewById(R.id.disc_connected_status_container)

            /**
             * The watched controls act as toggles. Tapping the not-watched control fires the
             * mark-watched listener, and tapping the watched control fires the mark-not-watched
             * listener.
             */
            init {
                itemView.setOnClickListener(itemOnClickListener)
                addItemContainer.setOnClickListener(addItemOnClickListener)
                notWatchedContainer.setOnClickListener(markWatchedItemOnClickListener)
                watchedContainer.setOnClickListener(markNotWatchedItemOnClickListener)
            }
        }
    }

    /**
     * Picks a branch by the holder's class, then casts the item at the same position to the
     * matching Item type; a mismatch throws ClassCastException. SeasonTitle rows get no tag
     * because they have no click listener.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val castedHolder = holder as ViewHolder

        if (castedHolder is ViewHolder.AllSeasonsViewHolder) {
            val seasons = itemsData.items[position] as Item.AllSeasonsItem

            // A click listener only receives the view, so this tag is what ties a click on the
            // shared itemOnClickListener to this row's item.
            castedHolder.itemView.tag = seasons

            if (seasons.isExpanded) {
                castedHolder.titleView.setTextColor(ThemeUtils.getThemeColor(castedHolder.itemView.context, R.attr.text_1Color))
                castedHolder.container.setBackgroundColor(
                    ThemeUtils.getThemeColor(castedHolder.itemView.context, R.attr.seasonsAndEpisodesListItemInCollectionBackgroundColor)
                )
            } else {
                castedHolder.titleView.setTextColor(ThemeUtils.getThemeColor(castedHolder.itemView.context, R.attr.text_4Color))
                castedHolder.container.setBackgroundColor(
                    ThemeUtils.getThemeColor(castedHolder.itemView.context, R.attr.seasonsAndEpisodesListItemBackgroundColor)
                )
            }
        } else if (castedHolder is ViewHolder.SeasonTitleViewHolder) {
            val title = itemsData.items[position] as Item.SeasonTitleItem
            // For example, seasonNumber 3 gives the season string followed by " 3", and
            // seasonNumber 0 gives the specials string.
            castedHolder.titleView.text =
                if (title.seasonNumber == 0) {
                    castedHolder.itemView.context.getString(R.string.specials)
                } else {
                    castedHolder.itemView.context.getString(R.string.season) + " " + title.seasonNumber
                }
        } else if (castedHolder is ViewHolder.EpisodeViewHolder) {
            val episodeItem = itemsData.items[position] as Item.EpisodeItem

            castedHolder.itemView.tag = episodeItem
            episodeItem.episode.run {
                // The same episode goes into all three button tags so that whichever button is
                // tapped, its listener can read the episode from the view.
                castedHolder.addItemContainer.tag = this
                castedHolder.notWatchedContainer.tag = this
                castedHolder.watchedContainer.tag = this
                // TextUtils.isEmpty is true for null as well as for an empty string. For example,
                // episode 4 with no sortTitle shows "4. " followed by the unknown-title string.
                castedHolder.titleView.text =
                    if (TextUtils.isEmpty(episodeItem.episode.sortTitle)) {
                        "${episodeNumber}. ${castedHolder.itemView.context.getString(R.string.unknown_title)}"
                    } else {
                        "${episodeNumber}. $sortTitle"
                    }

                // When the timestamp is not valid, the text is also cleared and the view is set to
                // GONE, so a recycled row does not keep the previous episode's date.
                if (MediaUtils.instance.isValidTimestamp(originalFirstAired)) {
                    castedHolder.subtitleView.text =
                        "${castedHolder.itemView.context.getString(R.string.aired)} ${DateFormatter.format(
                            originalFirstAired
                        )}"
                    castedHolder.subtitleView.visibility = View.VISIBLE
                } else {
                    castedHolder.subtitleView.text = ""
                    castedHolder.subtitleView.visibility = View.GONE
                }

                // The disc status icon is shown only for personalOnline episodes, whichever state
                // branch below runs.
                castedHolder.discConnectedStatusContainer.visibility = (if (personalOnline) View.VISIBLE else View.GONE)

                // The states are checked in order: syncing, then deleting, then not in collection,
                // then in collection, and the first match wins. Every branch sets all four button
                // containers, so a recycled row never keeps a stale button from another episode.
                if (SyncManager.instance.isItemSyncing(idOnServer)) {
                    castedHolder.titleView.setTextColor(
                        ThemeUtils.getThemeColor(
                            castedHolder.itemView.context,
                            R.attr.text_4Color
                        )
                    )
                    castedHolder.container.setBackgroundColor(
                        ThemeUtils.getThemeColor(
                            castedHolder.itemView.context,
                            R.attr.seasonsAndEpisodesListItemBackgroundColor
                        )
                    )
                    castedHolder.addItemContainer.visibility = View.GONE
                    castedHolder.addingProgressContainer.visibility = View.VISIBLE
                    castedHolder.watchedContainer.visibility = View.GONE
                    castedHolder.notWatchedContainer.visibility = View.GONE
                } else if (SyncManager.instance.isItemDeleting(idOnServer)) {
                    castedHolder.titleView.setTextColor(
                        ThemeUtils.getThemeColor(
                            castedHolder.itemView.context,
                            R.attr.text_1Color
                        )
                    )
                    castedHolder.container.setBackgroundColor(
                        ThemeUtils.getThemeColor(
                            castedHolder.itemView.context,
                            R.attr.seasonsAndEpisodesListItemInCollectionBackgroundColor
                        )
                    )
                    castedHolder.addItemContainer.visibility = View.GONE
                    castedHolder.addingProgressContainer.visibility = View.VISIBLE
                    castedHolder.watchedContainer.visibility = View.GONE
                    castedHolder.notWatchedContainer.visibility = View.GONE
                } else if (!inCollection && !personalOnline) {
                    castedHolder.titleView.setTextColor(
                        ThemeUtils.getThemeColor(
                            castedHolder.itemView.context,
                            R.attr.text_4Color
                        )
                    )
                    castedHolder.container.setBackgroundColor(
                        ThemeUtils.getThemeColor(
                            castedHolder.itemView.context,
                            R.attr.seasonsAndEpisodesListItemBackgroundColor
                        )
                    )
                    castedHolder.addItemContainer.visibility = View.VISIBLE
                    castedHolder.addingProgressContainer.visibility = View.GONE
                    castedHolder.watchedContainer.visibility = View.GONE
                    castedHolder.notWatchedContainer.visibility = View.GONE
                } else {
                    castedHolder.titleView.setTextColor(
                        ThemeUtils.getThemeColor(
                            castedHolder.itemView.context,
                            R.attr.text_1Color
                        )
                    )
                    castedHolder.container.setBackgroundColor(
                        ThemeUtils.getThemeColor(
                            castedHolder.itemView.context,
                            R.attr.seasonsAndEpisodesListItemInCollectionBackgroundColor
                        )
                    )
                    castedHolder.addItemContainer.visibility = View.GONE
                    castedHolder.addingProgressContainer.visibility = View.GONE
                    // This runs before the watched events are read below, and only for ids given to
                    // setEpisodes. Removing the id keeps later binds from repeating it.
                    if (episodeIds.contains(idOnServer)) {
                        deserialize(arrayListOf(ItemColumn.WATCHED_EVENTS))
                        episodeIds.remove(idOnServer)
                    }

                    // A non-empty people list counts as watched. In that case the watched
                    // container shows, and its listener is the mark-not-watched one.
                    if (people.hasItems()) {
                        castedHolder.watchedContainer.visibility = View.VISIBLE
                        castedHolder.notWatchedContainer.visibility = View.GONE
                    } else {
                        castedHolder.watchedContainer.visibility = View.GONE
                        castedHolder.notWatchedContainer.visibility = View.VISIBLE
                    }
                }
            }
        } else if (castedHolder is ViewHolder.SeasonViewHolder) {
            // The subtitle counts season.episodes, not the rows in items. For example, 12 episodes
            // gives "12 " followed by the episodes string.
            val seasonItem = itemsData.items[position] as Item.SeasonItem

            castedHolder.itemView.tag = seasonItem
            castedHolder.titleView.text = if (seasonItem.season.seasonNumber == 0) {
                castedHolder.itemView.context.getString(R.string.specials)
            } else {
                castedHolder.itemView.context.getString(R.string.season) + " " + seasonItem.season.seasonNumber
            }
            castedHolder.subtitleView.text =
                "${seasonItem.season.episodes.size} ${castedHolder.itemView.context.getString(R.string.episodes)}"

            if (seasonItem.season.isExpanded) {
                castedHolder.titleView.setTextColor(
                    ThemeUtils.getThemeColor(
                        castedHolder.itemView.context,
                        R.attr.text_1Color
                    )
                )
                castedHolder.container.setBackgroundColor(
                    ThemeUtils.getThemeColor(
                        castedHolder.itemView.context,
                        R.attr.seasonsAndEpisodesListItemInCollectionBackgroundColor
                    )
                )
            } else {
                castedHolder.titleView.setTextColor(
                    ThemeUtils.getThemeColor(
                        castedHolder.itemView.context,
                        R.attr.text_4Color
                    )
                )
                castedHolder.container.setBackgroundColor(
                    ThemeUtils.getThemeColor(
                        castedHolder.itemView.context,
                        R.attr.seasonsAndEpisodesListItemBackgroundColor
                    )
                )
            }
        } else if (castedHolder is ViewHolder.SpaceViewHolder) {
            val spaceItem = itemsData.items[position] as Item.SpaceItem
            castedHolder.separatorView.visibility = if (spaceItem.isVisible) View.VISIBLE else View.GONE
        }
    }

    /**
     * viewType is the ordinal that getItemViewType returned. Space and SeasonTitle holders get no
     * click listener. AllSeasons and Season rows share itemOnClickListener with episode rows and
     * are told apart by their tag.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ItemType.Space.ordinal -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.seasons_and_episodes_space_item, parent, false)
                ViewHolder.SpaceViewHolder(view)
            }
            ItemType.AllSeasons.ordinal -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.seasons_and_episodes_all_seasons_item, parent, false)
                ViewHolder.AllSeasonsViewHolder(view, itemOnClickListener)
            }
            ItemType.SeasonTitle.ordinal -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.seasons_and_episodes_season_title_item, parent, false)
                ViewHolder.SeasonTitleViewHolder(view)
            }
            ItemType.Season.ordinal -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.seasons_and_episodes_season_item, parent, false)
                ViewHolder.SeasonViewHolder(view, itemOnClickListener)
            }
            ItemType.Episode.ordinal -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.seasons_and_episodes_episode_item, parent, false)
                ViewHolder.EpisodeViewHolder(
                    view,
                    itemOnClickListener,
                    addItemOnClickListener,
                    markWatchedItemOnClickListener,
                    markNotWatchedItemOnClickListener
                )
            }
            else -> {
                // Any ordinal without a branch above throws NotImplementedError here.
                TODO("Not implemented for $viewType")
            }
        }
    }

    /**
     * There is one row per item, with no headers or footers added by the adapter.
     */
    override fun getItemCount(): Int {
        return itemsData.items.size
    }

    override fun getItemViewType(position: Int): Int {
        return itemsData.items[position].itemType.ordinal
    }

    /**
     * Replaces the whole set of pending ids. It does not rebind anything, so the ids only take
     * effect on later binds. A duplicated id is removed one copy at a time, so watched events load
     * on two binds.
     */
    fun setEpisodes(episodes: ArrayList<TvSeriesEpisode>) {
        episodeIds.clear()
        episodes.forEach { item -> episodeIds.add(item.idOnServer) }
    }
}
