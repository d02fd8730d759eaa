/*
 * Builds, on a background thread, the list rows for a seasons-and-episodes screen of a disc or TV
 * series, then hands them to a fragment held through a weak reference. onPreExecute hides the
 * fragment's list and placeholder and shows its progress bar. doInBackground loads episodes from
 * the local database, or an empty list for the server source, and groups them into seasons with
 * specials last. It then picks a display mode and flattens everything into adapter items.
 * onPostExecute clears the fragment's task reference and shows the items only if the fragment and
 * its activity are still usable.
 */
package episodes

import android.app.Activity
import android.os.AsyncTask
import android.view.View

import app.database.MovieDatabase
import app.model.BaseCollectionItem
import app.model.DataSource
import app.model.Disc
import app.model.MediaType2
import app.model.TvSeriesEpisode
import app.seasonsandepisodes.SeasonsAdapter.DisplayMode
import app.seasonsandepisodes.SeasonsAdapter.Item.AllSeasonsItem
import app.seasonsandepisodes.SeasonsAdapter.Item.EpisodeItem
import app.seasonsandepisodes.SeasonsAdapter.Item.SeasonItem
import app.seasonsandepisodes.SeasonsAdapter.Item.SeasonTitleItem
import app.seasonsandepisodes.SeasonsAdapter.Item.SpaceItem
import app.seasonsandepisodes.SeasonsAdapter.Season
import app.seasonsandepisodes.SeasonsAdapter.SeasonsAndEpisodesData
import app.seasonsandepisodes.SeasonsAndEpisodesListFragment

import java.lang.ref.WeakReference

/**
 * The constructor arguments are copied into private fields by the init block at the end of the
 * class, and the fragment is held only weakly, so the running task does not keep it reachable.
 */
internal class LoadItemsTask(
    fragmentWeakRef: WeakReference<SeasonsAndEpisodesListFragment>,
    item: BaseCollectionItem,
    episodeIds: ArrayList<Int>?,
    itemDataSource: DataSource,
    unwatchedOnly: Boolean,
    forceMode: DisplayMode
) : AsyncTask<Void, Void, SeasonsAndEpisodesData>() {
    private val fragmentRef: WeakReference<SeasonsAndEpisodesListFragment>
    private val item: BaseCollectionItem
    private val episodeIds: ArrayList<Int>?
    private val dataSource: DataSource
    private val unwatchedOnly: Boolean
    private val forceMode: DisplayMode
    // Above this many episodes the seasons view is used by default
    private val seasonThreshold = 150
    protected override fun doInBackground(vararg params: Void): SeasonsAndEpisodesData {
        val itemsData = SeasonsAndEpisodesData()
        val seasons = ArrayList<Season>()
        var unseenEpisodes: List<TvSeriesEpisode>
        // Only DISC and TV_SERIES items with a DB or SERVER source are handled, and SERVER yields
        // an empty list. Any other combination throws NotImplementedError on the background
        // thread.
        when (item.itemType) {
            MediaType2.DISC -> {
                when (dataSource) {
                    DataSource.DB -> unseenEpisodes = MovieDatabase.getEpisodesForDisc(item as Disc)
                    DataSource.SERVER -> unseenEpisodes = ArrayList()
                    else -> throw NotImplementedError("An operation is not implemented: " + "Not implemented for " + dataSource)
                }
            }
            MediaType2.TV_SERIES -> {
                when (dataSource) {
                    DataSource.DB -> unseenEpisodes = MovieDatabase.getEpisodes(item.idOnServer)
                    DataSource.SERVER -> unseenEpisodes = ArrayList()
                    else -> throw NotImplementedError("An operation is not implemented: " + "Not implemented for " + dataSource)
                }
            }
            else -> throw NotImplementedError("An operation is not implemented: " + "Not implemented for " + item.itemType)
        }

        // A null episodeIds keeps every episode; otherwise only episodes whose seasonNumber
        // appears in the list are kept.
        if (episodeIds != null) {
            unseenEpisodes = unseenEpisodes.filter {
                episodeIds.contains(it.seasonNumber)
            }
        }

        var prevSeason: Season? = null
        // Season 0 holds the specials, which are listed after all other seasons
        var specials: Season? = null
        // Grouping relies on episodes arriving ordered by season: a new Season is opened whenever
        // the number changes, so a number that reappears after another one gets a second Season
        // entry. Both flags below are set before the unwatchedOnly skip, so they reflect skipped
        // episodes too.
        for (episode in unseenEpisodes) {
            // isLoading turns true at the first episode that is in the collection or personal
            // online, and then stays true.
            if (!itemsData.isLoading) {
                if (episode.inCollection || episode.personalOnline) {
                    itemsData.isLoading = true
                }
            }
            // isEnabled is cleared at the first episode that is neither in the collection nor
            // personal online, and is never set back.
            if (itemsData.isEnabled) {
                if (!episode.inCollection && !episode.personalOnline) {
                    itemsData.isEnabled = false
                }
            }
            if (unwatchedOnly) {
                if (!episode.inCollection && !episode.personalOnline) {
                    continue
                }
            }
            if (episode.seasonNumber == 0) {
                if (specials == null) {
                    specials = Season()
                    specials.seasonNumber = episode.seasonNumber
                }
                specials.episodes.add(episode)
                // A season is expanded once any of its added episodes is in the collection or
                // personal online, and is not collapsed again by later episodes.
                if (!specials.isExpanded) {
                    specials.isExpanded = episode.inCollection || episode.personalOnline
                }
                continue
            }
            var season: Season? = prevSeason
            if (season == null) {
                season = Season()
                season.seasonNumber = episode.seasonNumber
            } else if (season.seasonNumber != episode.seasonNumber) {
                seasons.add(season)
                season = Season()
                season.seasonNumber = episode.seasonNumber
            }
            season.episodes.add(episode)
            if (!season.isExpanded) {
                season.isExpanded = episode.inCollection || episode.personalOnline
            }
            prevSeason = season
        }
        // The last open season is never added inside the loop, so it is appended here, and
        // specials follow it, placing season 0 at the end.
        if (prevSeason != null) {
            seasons.add(prevSeason)
        }
        if (specials != null) {
            seasons.add(specials)
        }
        // The count uses episodes after the episodeIds filter but before unwatchedOnly skips them.
        // With forceMode UNDEFINED, 200 episodes give SEASONS, while exactly 150 give EPISODES
        // because the test is strictly greater.
        itemsData.displayMode = if (forceMode === DisplayMode.UNDEFINED) {
            if (unseenEpisodes.size > seasonThreshold) {
                DisplayMode.SEASONS
            } else {
                DisplayMode.EPISODES
            }
        } else {
            forceMode
        }
        if (itemsData.displayMode === DisplayMode.SEASONS) {
            // This equals !unwatchedOnly || isLoading: the all-seasons row and its two spacers are
            // shown unless only unwatched episodes are listed and none qualified.
            if (!unwatchedOnly || unwatchedOnly && itemsData.isLoading) {
                itemsData.items.add(SpaceItem(false))
                itemsData.items.add(AllSeasonsItem(itemsData.isLoading, seasons))
                itemsData.items.add(SpaceItem(false))
            }
            for (season in seasons) {
                itemsData.items.add(SeasonItem(season))
            }
        } else {
            // Episode mode writes a spacer and a title for each season, followed by its episodes,
            // and records each episode's server id in pendingIds; seasons mode records none.
            for (season in seasons) {
                itemsData.items.add(SpaceItem(false))
                itemsData.items.add(SeasonTitleItem(season.seasonNumber))
                for (episode in season.episodes) {
                    itemsData.items.add(EpisodeItem(episode))
                    itemsData.pendingIds.add(episode.idOnServer)
                }
            }
        }
        // A closing SpaceItem(true) is appended only when at least one row exists, so an empty
        // result stays empty.
        if (itemsData.items.size > 0) {
            itemsData.items.add(SpaceItem(true))
        }
        return itemsData
    }

    override fun onPostExecute(itemsData: SeasonsAndEpisodesData) {
        super.onPostExecute(itemsData)
        val fragment = fragmentRef.get()
        // The fragment's task reference is cleared before the checks, so it is released even when
        // the results are then dropped.
        fragment?.setDataLoadTask(null)
        val activity: Activity? = fragment?.getActivity()
        // Results are dropped when the fragment is gone, its activity is null or finishing, or the
        // fragment reports itself unusable.
        if (activity == null || activity.isFinishing) {
            return
        }
        if (fragment == null || fragment.isUnusable) {
            return
        }
        fragment.showItems(itemsData)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val fragment = fragmentRef.get()
        // Every step uses safe calls, so a collected fragment or a null view turns that step into
        // a no-op.
        fragment?.emptyPlaceholder?.visibility = View.GONE
        fragment?.recyclerView?.visibility = View.GONE
        fragment?.recyclerView?.visibility = View.GONE
        fragment?.progressBar?.visibility = View.VISIBLE
        fragment?.showAllMenuItem?.isVisible = false
    }

    /**
     * Copies the constructor arguments into the fields; itemDataSource is stored as dataSource.
     */
    init {
        this.fragmentRef = fragmentWeakRef
        this.item = item
        this.episodeIds = episodeIds
        this.dataSource = itemDataSource
        this.unwatchedOnly = unwatchedOnly
        this.forceMode = forceMode
    }
}
