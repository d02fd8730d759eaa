/*
 * Holds the views of one collection row and fills them from a movie, disc, TV series or episode.
 * bind picks the title, detail line and episode buttons by item type, calls bindTrailer for
 * movies, discs and series, and then sets the rating bars and rating text the same way for every
 * type. Some views are nullable because a layout may lack them, but bind still force-unwraps the
 * lent label, the personal rating bar and the gradient. A separate flip path rotates the cover
 * between front and back, with the current side kept in isBackSide.
 */
package app.customization

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R

import app.model.BaseCollectionItem
import app.model.Disc
import app.model.MediaType2
import app.model.MovieItem
import app.model.TvSeries
import app.model.TvSeriesEpisode

import app.core.AppSettings

import app.settings.SettingKey
import app.settings.SettingsDefaults

import app.itemdetails.ItemDetailsFragment

import app.util.ViewAnimations

import java.util.Locale

class MediaViewHolder(view: View) : RecyclerView.ViewHolder(view), CoverView, Aligned {
    val root: View = view
    val coverContainer: RelativeLayout? = view.findViewById(R.id.cover_container)
    /**
     * Non-null fields like this one need the view in every row layout, because a missing id fails
     * as soon as the holder is built; the nullable fields may be absent.
     */
    private val frontCover: ImageView = view.findViewById(R.id.front_cover)
    private val frontCoverPlaceholder: RelativeLayout? = view.findViewById(R.id.front_cover_placeholder)
    private val backCover: ImageView? = view.findViewById(R.id.back_cover)
    private val progressBar: ProgressBar = view.findViewById(R.id.progress_placeholder)
    private val noImagePlaceholder: TextView? = view.findViewById(R.id.no_image_placeholder)
    val detailsContainer: LinearLayout? = view.findViewById(R.id.details_container)
    val titleView: TextView = view.findViewById(R.id.title)
    val titleDetails: TextView = view.findViewById(R.id.title_details)
    val lentLabel: TextView? = view.findViewById(R.id.lent_label)
    private val ratingContainer: LinearLayout = view.findViewById(R.id.rating_container)
    val ratingBar: RatingBar = view.findViewById(R.id.rating_bar)
    val personalRatingBar: RatingBar? = view.findViewById(R.id.personal_rating_bar)
    val ratingText: TextView = view.findViewById(R.id.rating_text)
    private val trailerButton: Button? = view.findViewById(R.id.trailer)
    val trailerButtonContainer: RelativeLayout? = view.findViewById(R.id.trailer_button_container)
    private val previousEpisodeButton: RelativeLayout? = view.findViewById(R.id.previous_episode_button)
    private val nextEpisodeButton: RelativeLayout? = view.findViewById(R.id.next_episode_button)
    val gradientOverCover: View? = view.findViewById(R.id.gradient_overcover)
    /**
     * The Aligned interface requires this field, so every layout used with this holder must
     * contain a drag_handle view.
     */
    override val dragHandle: ImageView = view.findViewById(R.id.drag_handle)

    /**
     * True while the back cover faces the user; flip toggles it, and setBackSide sets it directly
     * without any animation.
     */
    private var isBackSide = false

    /**
     * Runs a 3D rotation on whichever cover is showing, pivoting on the front cover's centre even
     * when the back cover turns. The FlipListener gets the side being flipped to, because
     * isBackSide is not yet toggled when this runs.
     */
    private fun rotateCover(fromDegrees: Float, toDegrees: Float, duration: Long) {
        val centerX = frontCover.width / 2.0f
        val centerY = frontCover.height / 2.0f

        val rotation = ViewAnimations.Rotate3dAnimation(
                fromDegrees,
                toDegrees,
                centerX,
                centerY
            )
        rotation.duration = duration
        // Keeps the rotated end state after the animation finishes instead of snapping back.
        rotation.fillAfter = true
        rotation.interpolator =
            AccelerateInterpolator()
        rotation.setAnimationListener(
            ViewAnimations.FlipListener(
                !isBackSide,
                frontCover,
                backCover
            )
        )

        if (!isBackSide) {
            frontCover.startAnimation(rotation)
        } else {
            backCover?.startAnimation(rotation)
        }
    }

    /**
     * From the front the cover turns to -90 degrees, and from the back to +90. The flag toggles
     * right after the animation starts, not when it ends, so isBackSide already reports the target
     * side during the animation.
     */
    fun flip(duration: Long) {
        if (isBackSide) {
            rotateCover(0f, 90f, duration)
        } else {
            rotateCover(0f, -90f, duration)
        }
        isBackSide = !isBackSide
    }

    fun getBackCover(): ImageView? {
        return backCover
    }

    fun getFrontCover(): ImageView {
        return frontCover
    }

    fun getFrontCoverPlaceholder(): RelativeLayout? {
        return frontCoverPlaceholder
    }

    fun getNextEpisodeButton(): RelativeLayout? {
        return nextEpisodeButton
    }

    fun getNoImagePlaceholder(): TextView? {
        return noImagePlaceholder
    }

    fun getPreviousEpisodeButton(): RelativeLayout? {
        return previousEpisodeButton
    }

    fun getProgressBar(): ProgressBar {
        return progressBar
    }

    fun getRatingContainer(): LinearLayout {
        return ratingContainer
    }

    fun getTrailerButton(): Button? {
        return trailerButton
    }

    fun isBackSide(): Boolean {
        return isBackSide
    }

    fun setBackSide(backSide: Boolean) {
        this.isBackSide = backSide
    }

    /**
     * Decides whether the trailer button shows and what it says. It uses three playback sources
     * (the remote setting, a remote host and local file paths) plus the trailer code. The
     * container hides only when all four are missing. With any playback source the label is
     * dune_play; otherwise it is trailer when a code exists and empty text when none does.
     * Example: remote off, no hosts, no files and a code present give a visible button labelled
     * trailer.
     */
    fun bindTrailer(item: BaseCollectionItem, trailerCode: String?) {
        val enableRemote = AppSettings.getInstance().defaultPreferences.getBoolean("key_remote_enable", false)
        // Treated as having no host only when both the remote and the local host preferences are
        // empty or missing.
        val noRemoteHost = TextUtils.isEmpty(
            AppSettings.getInstance().preferences.getString("whs_host", "")) &&
                TextUtils.isEmpty(AppSettings.getInstance().preferences.getString("whs_local_host", ""))
        // No files means both the main and the extra file path lists are empty.
        val noFiles = (item.filePaths.size <= 0) && (item.extraFilePaths.size <= 0)

        when (item.itemType) {
            MediaType2.MOVIE -> {
                val m = item as MovieItem
                val hasTrailer = !TextUtils.isEmpty(m.youtubeTrailerId)
                m.youtubeTrailerId = trailerCode
                trailerButtonContainer?.visibility = if (!enableRemote && noRemoteHost && noFiles && !hasTrailer) View.GONE else View.VISIBLE
                trailerButton?.setText(if (!enableRemote && noRemoteHost && noFiles) if (hasTrailer) R.string.trailer else R.string.empty_string else R.string.dune_play)
            }
            MediaType2.DISC -> {
                val independentDisc = item as Disc
                val hasTrailer = !TextUtils.isEmpty(trailerCode)
                independentDisc.personalTitle = trailerCode
                trailerButtonContainer?.visibility = if (!enableRemote && noRemoteHost && noFiles && !hasTrailer) View.GONE else View.VISIBLE
                trailerButton?.setText(if (!enableRemote && noRemoteHost && noFiles) if (hasTrailer) R.string.trailer else R.string.empty_string else R.string.dune_play)
            }
            else -> trailerButtonContainer?.visibility = View.GONE
        }
    }

    /**
     * Fills the row for the item's type. details is read only for episodes, to set the previous
     * and next buttons; a null details leaves both buttons invisible.
     */
    fun bind(item: BaseCollectionItem, details: ItemDetailsFragment?) {
        when (item.itemType) {
            MediaType2.MOVIE -> {
                val movie = item as MovieItem
                progressBar.visibility = View.GONE

                val preferOriginalTitle = AppSettings.getInstance().defaultPreferences.getBoolean(
                    SettingKey.PREFER_ORIGINAL_TITLE.name,
                    SettingsDefaults.preferOriginalTitle()
                )
                // Title order: the people title first. Next comes the original title, when that is
                // preferred or the sort title is empty, falling back to the sort title if the
                // original is null. Example: no people title, preference off and a sort title set
                // give the sort title.
                val title = when {
                    !TextUtils.isEmpty(movie.people.title) -> movie.people.title
                    preferOriginalTitle || TextUtils.isEmpty(movie.sortTitle) -> movie.originalTitle ?: movie.sortTitle
                    else -> movie.sortTitle
                }

                titleView.text = title
                titleView.visibility = View.VISIBLE
                // The lent label shows only while the loan is marked lent, and it is
                // force-unwrapped here.
                lentLabel!!.visibility = if (movie.people.loan.isLent) View.VISIBLE else View.GONE
                ratingContainer.visibility = View.VISIBLE
                // Shows the production year, or an empty line when the item has none.
                titleDetails.text = if (movie.hasProductionYear()) movie.productionYear.toString() else ""
                titleDetails.visibility = View.VISIBLE
                bindTrailer(item, movie.youtubeTrailerId)
            }
            MediaType2.DISC -> {
                val independentDisc = item as Disc
                progressBar.visibility = View.GONE

                val preferOriginalTitle = AppSettings.getInstance().defaultPreferences.getBoolean(
                    SettingKey.PREFER_ORIGINAL_TITLE.name,
                    SettingsDefaults.preferOriginalTitle()
                )
                val title = when {
                    !TextUtils.isEmpty(independentDisc.people.title) -> independentDisc.people.title
                    preferOriginalTitle || TextUtils.isEmpty(independentDisc.sortTitle) -> independentDisc.originalTitle ?: independentDisc.sortTitle
                    else -> independentDisc.sortTitle
                }
                titleView.text = title
                titleView.visibility = View.VISIBLE
                lentLabel!!.visibility = if (independentDisc.people.loan.isLent) View.VISIBLE else View.GONE
                ratingContainer.visibility = View.VISIBLE
                // Builds the disc line from the disc type label, a 3D marker and the year; e.g. a
                // 3D disc from 2012 with disc types reads as that type's label followed by " 3D,
                // 2012".
                titleDetails.text = (if (independentDisc.discTypes.size > 0) independentDisc.getDiscItemType().label else "") +
            (if (independentDisc.is3d) " 3D" else "") + (if (independentDisc.hasProductionYear()) ", ${independentDisc.productionYear}" else "")
                titleDetails.visibility = View.VISIBLE
                bindTrailer(item, independentDisc.personalTitle)
            }
            MediaType2.TV_SERIES -> {
                val series = item as TvSeries
                progressBar.visibility = View.GONE

                // Series and episode titles ignore the original-title preference: people title,
                // then sort title, then empty.
                val title = when {
                    !TextUtils.isEmpty(series.people.title) -> series.people.title
                    !TextUtils.isEmpty(series.sortTitle) -> series.sortTitle!!
                    else -> ""
                }

                titleView.text = title
                titleView.visibility = View.VISIBLE
                lentLabel!!.visibility = View.GONE
                ratingContainer.visibility = View.VISIBLE
                // The detail line shows the pending count only when it is positive, and it is
                // hidden otherwise.
                if (series.pendingCount>0) {
                    titleDetails.text =series.pendingCount.toString()
                    titleDetails.visibility = View.VISIBLE
                } else {
                    titleDetails.visibility = View.GONE
                }
                bindTrailer(item, null)
            }
            MediaType2.TV_SERIES_EPISODE -> {
                val episode = item as TvSeriesEpisode

                // The White theme gets a bottom-to-top gradient that ends in Color.WHITE; every
                // other theme, the Black default included, gets one that ends in
                // Color.TRANSPARENT.
                val viewTheme = AppSettings.getInstance().defaultPreferences.getString("ApplicationTheme", "Black");
                if (viewTheme.equals("White")) {
                    gradientOverCover!!.background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0x00FFFFFF, Color.WHITE))
                } else {
                    gradientOverCover!!.background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(-0x80000000, Color.TRANSPARENT))
                }

                val title = when {
                    !TextUtils.isEmpty(episode.people.title) -> episode.people.title
                    !TextUtils.isEmpty(episode.sortTitle) -> episode.sortTitle!!
                    else -> ""
                }

                titleView.text = title
                titleView.visibility = View.VISIBLE
                ratingContainer.visibility = View.VISIBLE
                // Example: season 2, episode 5 gives the localized word for season, then " 2, ",
                // then the localized word for episode and " 5".
                titleDetails.text = "${root.context.getString(R.string.season)} ${episode.seasonNumber}, ${root.context.getString(R.string.episode)} ${episode.episodeNumber}"
                titleDetails.visibility = View.VISIBLE

                // INVISIBLE rather than GONE, so hidden buttons keep their space in the layout.
                previousEpisodeButton?.visibility = if (details != null && details.hasItemWithTitleId(episode.idOnServer)) View.VISIBLE else View.INVISIBLE
                nextEpisodeButton?.visibility = if (details != null && details.hasItemWithId(episode.idOnServer)) View.VISIBLE else View.INVISIBLE
            }
            else -> {
                TODO("Implement for ${item.itemType}")
            }

        }

        // The personal rating takes priority over the item rating for the bars, and both values
        // are halved: a personal rating of 7 sets 3.5 on the personal bar, and an item rating of
        // 8.4 sets 4.2 on the main bar.
        if (item.people.hasRating()) {
            personalRatingBar!!.rating = item.people.rating / 2f
            ratingBar.visibility = View.GONE
            personalRatingBar.visibility = View.VISIBLE
        } else if (item.hasRating) {
            ratingBar.rating = (item.rating / 2f).toFloat()
            ratingBar.visibility = View.VISIBLE
            personalRatingBar!!.visibility = View.GONE
        } else {
            ratingBar.visibility = View.GONE
            personalRatingBar!!.visibility = View.GONE
        }
        // The personal rating prints as a whole number plus ".0", and the item rating prints to
        // one decimal in the default locale. With both present the text reads e.g. "7.0 (8.4)";
        // with neither it is empty.
        if (item.people.hasRating() && item.hasRating) {
            ratingText.text = String.format(Locale.getDefault(), "%1\$d.0 (%2\$.1f)", item.people.rating, item.rating)
        } else if (item.people.hasRating()) {
            ratingText.text = String.format(Locale.getDefault(), "%1\$d.0", item.people.rating)
        } else if (item.hasRating) {
            ratingText.text = String.format(Locale.getDefault(), "%1\$.1f", item.rating)
        } else {
            ratingText.text = ""
        }
    }

    override val rowType: Alignment
        get() = Alignment.TOP
}
