/*
 * Shows a person's detail screen, with the name taken from the fragment arguments and the
 * biography, photo and matching collection titles fetched by a BiographyTask. onCreate reads the
 * arguments and sizes the cover loader. onCreateView binds the views and starts a task only when
 * none is pending. The task's callback then fills the views or falls back to placeholders. Each
 * collection title becomes a table row with a format icon and a cover thumbnail, tagged with its
 * server id, and tapping a row opens the item details screen backed by the database.
 */
package app.persons

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TextView
import app.core.CoverImageUtils
import app.core.CoverLoader
import app.itemdetails.ItemDetailsFragment
import app.model.BaseCollectionItem
import app.model.DataSource
import app.model.Disc
import app.model.MediaFormat as DiscItemType
import app.model.MediaType2
import app.model.MovieItem
import app.model.SearchFilter
import app.model.VideoFormat
import app.persons2.BiographyTask
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

class PersonDetailsFragment : BaseFragment() {

	/**
	 * Argument keys are stored in the Bundle under the enum constant's name, so the key here is
	 * the string "PersonName".
	 */
	enum class ArgumentKey {
		PersonName
	}

	private var personName: String? = null
	/**
	 * Holds the pending task so that recreating the view while it is still loading does not start
	 * a second one; the callback clears it once it finishes.
	 */
	private var biographyTask: BiographyTask? = null

	private var photoView: ImageView? = null
	private var photoProgress: ProgressBar? = null
	private var biographyView: TextView? = null
	private var biographyProgress: ProgressBar? = null
	private var nameView: TextView? = null
	private var collectionTitlesTitle: TextView? = null
	private var collectionTitleList: TableLayout? = null

	/**
	 * Multiplied by the screen density to get the blur radius in pixels.
	 */
	private val scale = 2
	/**
	 * Longer biographies are cut to this many characters and can be toggled to the full text by
	 * tapping.
	 */
	private val biographyMaxLength = 200
	private val imageLoader = CoverLoader(CoverLoader.CoverMode.COVER_FOR_LIST_MODE)

	override fun getTitleResId() = R.string.details

	override fun getScreen() = FragmentRouter.Screen.PERSON_DETAILS

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		readArguments()

		// The target size has to be set here, before any row calls requestCover in
		// createCollectionItemView.
		imageLoader.setTargetSize(
			resources.getDimension(R.dimen.list_item_thumb_image_width).toInt(),
			resources.getDimension(R.dimen.list_item_thumb_image_height).toInt()
		)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.person_details, container, false)
		bindViews(view)

		if (biographyTask == null) {
			biographyTask = BiographyTask(personName, object : BiographyTask.Callback {
				override fun onLoaded(person: SearchFilter?, photo: Bitmap?, collection: ArrayList<BaseCollectionItem>, errorText: String?) {
					try {
						biographyTask = null

						// The result can arrive after the fragment is no longer usable, so the
						// views are left untouched in that case.
						if (isUnusable) {
							return
						}

						biographyProgress?.visibility = View.INVISIBLE
						photoProgress?.visibility = View.INVISIBLE
						photoView?.visibility = View.VISIBLE
						biographyView?.visibility = View.VISIBLE

						// An error text or a missing person both lead to the placeholder photo, a
						// "not available" biography and hidden collection views; only a non-empty
						// error text is also shown to the user.
						if (!errorText.isNullOrEmpty() || person == null) {
							if (!errorText.isNullOrEmpty()) {
								(activity as? MainBaseActivity)?.showErrorMessage(errorText)
							}
							photoView?.setImageDrawable(
								ThemeUtils.getThemeDrawable(activity, R.attr.actor_placeholder_drawable)
							)
							biographyView?.setText(R.string.biography_not_available)
							collectionTitlesTitle?.visibility = View.GONE
							collectionTitleList?.visibility = View.GONE
							return
						}
						// For example, a 350-character note shows its first 200 characters plus
						// the ellipsis string and gains the tap toggle, while a 150-character note
						// is shown whole with no listener.
						biographyView?.text = if (person.note.isNullOrEmpty()) {
							getString(R.string.biography_not_available)
						} else if (person.note!!.length > biographyMaxLength) {
							biographyView?.setOnClickListener {
								onBiographyClick(person, it)
							}
							person.note?.substring(0, biographyMaxLength) + getString(R.string.three_dots)
						} else {
							person.note
						}

						if (photo != null) {
							// With density 2.0 this gives 4; the radius is 0, and the blur is
							// skipped, only when the density is below 0.5.
							val blurRadius = (scale * resources.displayMetrics.density).toInt()
							photoView?.setImageBitmap(photo)
							photoView?.setBackgroundColor(Color.TRANSPARENT)

							if (blurRadius > 0) {
								// The blur works on the view's rendered drawing cache rather than
								// the raw bitmap, and if no cache is produced the plain photo
								// stays.
								photoView!!.buildDrawingCache()
								val originalPhoto = photoView!!.drawingCache
								if (originalPhoto != null) {
									val blurredBitmap = CoverImageUtils.createBlurShadow(originalPhoto, blurRadius)
									photoView?.setImageBitmap(blurredBitmap)
								}
							}
						} else {
							photoView?.setImageDrawable(
								ThemeUtils.getThemeDrawable(activity, R.attr.actor_placeholder_drawable)
							)
						}

						// Rows are appended to the table, one per collection item, in the order
						// the task returned them.
						if (collection.size > 0) {
							for (item in collection) {
								val itemView = createCollectionItemView(inflater, item)
								collectionTitleList?.addView(itemView)
							}
							collectionTitleList?.visibility = View.VISIBLE
						} else {
							collectionTitlesTitle?.visibility = View.GONE
							collectionTitleList?.visibility = View.GONE
						}
					} catch (e: Exception) {
						(activity as? MainBaseActivity)?.showErrorMessage(e.message)
					}
				}
			}).also { it.execute() }
		}

		return view
	}

	private fun bindViews(view: View) {
		photoView = view.findViewById(R.id.photo)
		photoProgress = view.findViewById(R.id.loading_photo_placeholder)
		biographyView = view.findViewById(R.id.biography)
		biographyProgress = view.findViewById(R.id.loading_biography_placeholder)
		nameView = view.findViewById(R.id.name)
		collectionTitlesTitle = view.findViewById(R.id.collection_titles_title)
		collectionTitleList = view.findViewById(R.id.collection_title_list)

		nameView?.text = personName
	}

	private fun readArguments() {
		personName = arguments?.getString(ArgumentKey.PersonName.name)
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		// Clearing the menu here means this screen shows no menu items, even though onCreate asked
		// for an options menu.
		menu.clear()
	}

	/**
	 * The listener is attached only when the note is longer than biographyMaxLength, so the note
	 * is non-null and the substring stays in range. If the full note is shown, the text goes back
	 * to the truncated form; otherwise the full note is shown.
	 */
	private fun onBiographyClick(person: SearchFilter, view: View) {
		if (biographyView?.text == person.note!!) {
			biographyView?.text = person.note?.substring(0, biographyMaxLength) + getString(R.string.three_dots)
		} else {
			biographyView?.text = person.note
		}
	}

	private fun createCollectionItemView(inflater: LayoutInflater, item: BaseCollectionItem) = inflater
		.inflate(R.layout.person_details_item_list_item, null)
		.also {
			it.findViewById<TextView>(R.id.title)!!.text = item.sortTitle
			val dateView = it.findViewById<TextView>(R.id.date)!!
			// Movies show their production year and TV series show nothing; every other type is
			// cast to Disc for its year.
			when (item.itemType) {
				MediaType2.MOVIE -> dateView.text = (item as MovieItem).productionYear.toString()
				MediaType2.TV_SERIES -> dateView.text = ""
				else -> dateView.text = (item as Disc).productionYear.toString()
			}
			it.findViewById<TextView>(R.id.details)!!.text = item.title
			val discTypeView = it.findViewById<ImageView>(R.id.disc_type)!!
			discTypeView.setImageResource(
				when (item.itemType) {
					// For movies the icon is chosen from the VideoFormat parsed from the label in
					// people.type.
					MediaType2.MOVIE -> when (VideoFormat.fromLabel((item as MovieItem).people.type)) {
						VideoFormat.AMAZON_INSTANT_VIDEO -> R.drawable.amazonlogo32x32
						VideoFormat.DIGITAL_COPY -> R.drawable.digitalcopy32x32
						VideoFormat.GOOGLE_PLAY -> R.drawable.googleplaylogo32x32
						VideoFormat.ITUNES -> R.drawable.iteslogo32x32
						VideoFormat.LASER_DISC -> R.drawable.video_camera_black242_48dp
						VideoFormat.MOVIES_ANYWHERE -> R.drawable.moviesanywherelogo32x32
						VideoFormat.NETFLIX -> R.drawable.netflixlogo32x32
						VideoFormat.ULTRA_VIOLET -> R.drawable.ultravoletlogo32x32
						VideoFormat.UMD -> R.drawable.pspgameicon32x32
						VideoFormat.VHS -> R.drawable.vhsicon32x32
						VideoFormat.VIDEO_CD -> R.drawable.videocdicon32x32
						VideoFormat.VUDU -> R.drawable.vudulogo32x32
						else -> 2131230895
					}
					MediaType2.TV_SERIES -> R.drawable.nettvicon32x32
					// For discs the icon depends on the disc type, the 3D flag for Blu-ray, and
					// whether the item is a box set; undefined and unlisted types use the DVD
					// icons.
					MediaType2.DISC -> when ((item as Disc).discItemType) {
						DiscItemType.BLU_RAY -> when {
							item.is3d -> if (item.boxSet.isBoxSet) R.drawable.bluraybox3d32x32 else R.drawable.bluray3d32x32
							else -> if (item.boxSet.isBoxSet) R.drawable.bluraybox32x32 else R.drawable.blurayicon32x32
						}
						DiscItemType.DVD -> if (item.boxSet.isBoxSet) R.drawable.dvdbox32x32 else R.drawable.dvdicon32x32
						DiscItemType.HD_DVD -> if (item.boxSet.isBoxSet) R.drawable.hddvdbox32x32 else R.drawable.hddvdbox
						DiscItemType._4K_ULTRA_HD -> if (item.boxSet.isBoxSet) R.drawable.ultrahdbox32x32 else R.drawable.ultrahdicon32x32
						DiscItemType.LASER_DISC -> if (item.boxSet.isBoxSet) R.drawable.video_camera_black242_48dp else R.drawable.video_camera_black242_48dp
						DiscItemType.UNDEFINED -> if (item.boxSet.isBoxSet) R.drawable.dvdbox32x32 else R.drawable.dvdicon32x32
						else -> if (item.boxSet.isBoxSet) R.drawable.dvdbox32x32 else R.drawable.dvdicon32x32
					}
					else -> R.drawable.hollywoodicon32x32
				}

			)
			// Queues the thumbnail for this item's server id and then starts the loader.
			imageLoader.requestCover(it.findViewById(R.id.thumb), item.idOnServer)
			imageLoader.kickLoader()
			it.setOnClickListener { view ->
				onCollectionItemClick(view)
			}
			// The server id stored in the tag is what openItemDetails reads back as the initial
			// item.
			it.tag = item.idOnServer
		}

	private fun onCollectionItemClick(view: View) {
		openItemDetails(view)
	}

	private fun openItemDetails(view: View) {
		// Taps that arrive after the fragment becomes unusable are ignored.
		if (!isUnusable) {
			val initialItemId = view.tag as String
			val args = Bundle()
			args.putString("InitialItemId", initialItemId)
			// Tells the details screen to load its items from the database, starting at the tapped
			// item.
			args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, DataSource.DB)
			(activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, args)
		}
	}
}
