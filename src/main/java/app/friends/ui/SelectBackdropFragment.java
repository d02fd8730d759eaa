/*
 * Shows a horizontally scrolling list of the backdrop images for one movie or one TV series, and
 * lets the user mark one as their own choice, rate each one, report one as incorrect, open one at
 * full size and, for movies, contribute a new one. onCreate reads the item id from the arguments,
 * and onActivityCreated starts loadBackdrops, whose result showBackdrops parses into BackdropItem
 * objects, sorts and hands to a new BackdropAdapter. Choosing or rating an image sends a server
 * request and then calls reloadBackdrops, whose result mergeUserRatings copies into the existing
 * items by id without rebuilding or re-sorting the list. The fragment and the adapter share the
 * backdrops list, and adapter positions index straight into it. Network work runs in AsyncTasks on
 * the thread pool, shows a wait message before it starts and dismisses it after, and each
 * onPostExecute returns early if the fragment has no activity.
 */
package app.friends.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Space;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.HorizontalListView;

import app.model.Country;
import app.model.Language;
import app.model.MediaType2;
import app.model.MovieField;
import app.model.MovieItem;
import app.model.BaseCollectionItem;
import app.model.ItemColumn;
import app.model.TvSeries;

import app.api.SocialRequest;
import app.api.SocialRequest.SocialCommand;
import app.database.MovieDatabase;
import app.database.StorageManager;
import app.core.CoverImageUtils;
import app.contribute.AddMissingDataFieldFragment;
import app.coverviewer.CoverViewerFragment;
import app.util.BaseFragment;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.ThemeUtils;
import app.xml.GenericApiResponseParser;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import api.request.SyncManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SelectBackdropFragment extends BaseFragment {

	/**
	 * Each request checks movieId first, so seriesId is used only while movieId is empty, even if
	 * both were read from the arguments.
	 */
	private String movieId = "";
	private String seriesId = "";
	/**
	 * These start empty; sortBackdrops compares each item's language code with language, and both
	 * values go into report requests and contribute arguments.
	 */
	private String country = "";
	private String language = "";
	/**
	 * Set in onActivityCreated; sent with backdrop loads and with movie selection requests, but
	 * not with series selection requests.
	 */
	private String locale = "";
	private HorizontalListView backdropsList = null;
	/**
	 * Shared with the adapter, whose positions index this list directly; it is sorted in place
	 * after a full load, and clearBackdrops recycles its bitmaps before emptying it.
	 */
	private final ArrayList<BackdropItem> backdrops = new ArrayList<BackdropItem>();
	private BackdropAdapter adapter = null;
	/**
	 * Stay at -1 until onActivityCreated reads the thumbnail dimensions; the thumbnail download
	 * receives them as its crop size.
	 */
	private int thumbWidth = -1;
	private int thumbHeight = -1;
	/**
	 * openCover shows this resource text, rather than the text the download returns, whenever a
	 * full-size download fails.
	 */
	private String errorMessage = "";//multi-language error on load or download data
	/**
	 * Set on any thumbnail tap; getExtraArgs returns a non-null Bundle only once this is true.
	 */
	private boolean dataChanged = false;
	/**
	 * Taken from the arguments only together with a movie id, and forced back to false when a
	 * series id is present; it decides whether the contribute menu item is added.
	 */
	private boolean allowContribute= false;

	/**
	 * One backdrop as parsed from a server map; fields the map leaves out keep their defaults,
	 * with -1 for the numbers. Ratings are stored as the server sends them and halved for display,
	 * so a stored 7 shows as 3.5 stars.
	 */
	private class BackdropItem implements Comparable<BackdropItem> {

		public String alignment = "";
		public String file = "";
		public String hash = "";
		public boolean userSelected = false;
		public String languageCode = "";
		public int number = -1;
		public int globalRating = -1;
		public long resolution = -1;
		public String note = "";
		public String thumbFile = "";
		public int userRating = -1;
		public String id = "";
		public Bitmap thumbBitmap = null;

		/**
		 * Natural order is ascending by number alone, e.g. number 2 before number 5; sortBackdrops
		 * supplies its own comparator instead of this one.
		 */
		@Override
		public int compareTo(BackdropItem another) {
			return Integer.valueOf(this.number).compareTo(another.number);
		} //compareTo
	}//class BackdropItem

	/**
	 * A row's child views are added to the tracking lists once, when that row is first inflated.
	 * Because rows are reused, each view's tag holds the position it currently shows, and the
	 * update methods read that tag to refresh the visible rows in place.
	 */
	private class BackdropAdapter extends BaseAdapter {

		private ArrayList<ImageView> thumbViews = new ArrayList<ImageView>();
		private ArrayList<RatingBar> yourRatingBars = new ArrayList<RatingBar>();
		private ArrayList<RatingBar> globalRatingBars = new ArrayList<RatingBar>();
		private ArrayList<ImageView> markViews = new ArrayList<ImageView>();
		private ArrayList<TextView> hintViews = new ArrayList<TextView>();

		/**
		 * Reads the row position from the thumbnail's tag and opens that backdrop at full size.
		 */
		private final View.OnLongClickListener thumbLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Integer position = (Integer)v.getTag();
				openCover(backdrops.get(position).id, backdrops.get(position).file);
				return true;
			}
		};

		/**
		 * A tap flips the selection, so an unselected backdrop is chosen and a chosen one is
		 * released; the list changes only after the server round trip in toggleUserSelected.
		 */
		private View.OnClickListener thumbClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer position = (Integer)v.getTag();
				if (position == null) {
					return;
				}

				dataChanged = true;
				toggleUserSelected(position, !backdrops.get(position).userSelected);
			}
		};

		/**
		 * Both the personal and the global rating containers use this listener, so tapping either
		 * one opens the personal rating dialog for that row.
		 */
		private final View.OnClickListener ratingClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final Integer position = (Integer)view.getTag();

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


				RatingBar ratingBar = (RatingBar)View.inflate(getActivity(), R.layout.personal_rating_bar, null);
				// The stored rating is preset only when it is positive, halved to stars, so a
				// stored 8 shows 4 stars.
				if (backdrops.get(position).userRating > 0) {
					ratingBar.setRating(backdrops.get(position).userRating/2f);
				}

				LinearLayout dialogLayout = new LinearLayout(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dialogLayout.setLayoutParams(params);
				dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				dialogLayout.addView(ratingBar);

				builder.setTitle(R.string.your_rating);
				builder.setView(dialogLayout);

				final RatingBar ratingBarFinal = ratingBar;
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Converts stars back to the stored scale by doubling and truncating, e.g.
						// 3.5 stars gives 7.
						int maxRating = (int)(ratingBarFinal.getRating()*2);
						rateBackdrop(backdrops.get(position).id, maxRating);
						dialog.dismiss();
					}
				});

				// The negative button sends -1, which rateBackdrop passes to the server to remove
				// the personal rating.
				final int positionFinal = position;
				builder.setNegativeButton(R.string.no_rating, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						rateBackdrop(backdrops.get(positionFinal).id, -1);
						dialog.dismiss();
					}
				});

				builder.create().show();
			}
		};

		/**
		 * Only bars that getView has already bound carry a position tag, so untagged bars are
		 * skipped.
		 */
		public void updateGlobalRatings() {
			for (RatingBar ratingBar : globalRatingBars) {
				Integer position = (Integer)(ratingBar.getTag());
				if (position != null) {
					ratingBar.setRating(backdrops.get(position).globalRating/2f);
				}
			}
		}

		public void updateYourRatings() {
			for (RatingBar ratingBar : yourRatingBars) {
				Integer position = (Integer)(ratingBar.getTag());
				if (position != null) {
					ratingBar.setRating(backdrops.get(position).userRating/2f);
				}
			}
		}

		/**
		 * Each mark's tag is set in getView right after its first bind, so every tracked mark has
		 * a position here.
		 */
		public void updateMarks() {
			for (ImageView mark : markViews) {
				Integer position = (Integer)(mark.getTag());
				updateMark(mark, position);
			}
		}

		/**
		 * Three states: a user-selected backdrop shows one image; when no backdrop is selected,
		 * the row at position 0 (the top item after sorting) shows another image; every other row
		 * hides its mark with INVISIBLE, which keeps the layout space. For example, with no
		 * selection only row 0 shows a mark.
		 */
		private void updateMark(ImageView mark, int position) {
			if (backdrops.get(position).userSelected) {
				mark.setImageResource(2131231295);
				mark.setVisibility(View.VISIBLE);
			}
			else {
				if (position == 0 && !hasUserSelected())  {
					mark.setImageResource(2131231294);
					mark.setVisibility(View.VISIBLE);
				}
				else {
					mark.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * Shows the deselect hint on a selected backdrop and the select hint on every other row.
		 */
		public void updateHints() {
			for (TextView hintTextView : hintViews) {
				Integer position = (Integer)(hintTextView.getTag());
				hintTextView.setText(backdrops.get(position).userSelected ? R.string.backdrop_deselect_hint : R.string.backdrop_select_hint);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) { //check if we have a view to re-use first, otherwise inflate a new one
				LayoutInflater l = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = l.inflate(R.layout.backdrops_list_item, parent, false);

				TextView reportIncorrect = (TextView)view.findViewById(R.id.report_incorrect_button);
				reportIncorrect.setOnClickListener(reportClickListener);

				ImageView thumb = (ImageView)view.findViewById(R.id.thumb);
				thumb.setOnLongClickListener(thumbLongClickListener);
				thumb.setOnClickListener(thumbClickListener);
				thumbViews.add(thumb);

				LinearLayout yourRatingContainer = (LinearLayout)view.findViewById(R.id.your_rating_container);
				yourRatingContainer.setOnClickListener(ratingClickListener);

				LinearLayout globalRatingContainer = (LinearLayout)view.findViewById(R.id.global_rating_container);
				globalRatingContainer.setOnClickListener(ratingClickListener);

				RatingBar globalRatingBar = (RatingBar)view.findViewById(R.id.global_rating);
				globalRatingBars.add(globalRatingBar);

				RatingBar yourRatingBar = (RatingBar)view.findViewById(R.id.your_rating);
				yourRatingBars.add(yourRatingBar);

				TextView hint = (TextView)view.findViewById(R.id.hint);
				hintViews.add(hint);

				ImageView mark = (ImageView)view.findViewById(R.id.mark);
				markViews.add(mark);
			}

			TextView number = (TextView)view.findViewById(R.id.backdrop_number);
			number.setText(String.format(getString(R.string.backdrop_no), backdrops.get(position).number));

			ImageView thumb = (ImageView)view.findViewById(R.id.thumb);
			// A cached bitmap is shown at once. Otherwise, if the item has a thumbnail file, a
			// background download starts each time the row is bound while the bitmap is still
			// missing.
			if (backdrops.get(position).thumbBitmap != null) { //check if thumb is loaded
				thumb.setImageBitmap(backdrops.get(position).thumbBitmap);
			}
			else {
				if (!TextUtils.isEmpty(backdrops.get(position).thumbFile)) {
					final String thumbFile = backdrops.get(position).thumbFile;

					new AsyncTask<Void, Void, Bitmap>() {

						@Override
						protected Bitmap doInBackground(Void... params) {
							if (!TextUtils.isEmpty(thumbFile)) {
								Bitmap bmp = CoverImageUtils.downloadAndCrop(thumbFile, true, thumbWidth, thumbHeight);
								return bmp;
							}//if

							return null;
						} //doInBackground

						@Override
						protected void onPostExecute(Bitmap bmp) {
							super.onPostExecute(bmp);

							// With the fragment detached, the downloaded bitmap is recycled and
							// dropped rather than stored.
							if (getActivity() == null) {
								if (bmp != null && bmp.isRecycled() == false) {
									bmp.recycle();
									bmp = null;
								}//if
								return;
							}//if

							// The list may have been cleared or reloaded while downloading, so the
							// bitmap is stored only if the position still exists; refreshThumbs
							// then pushes it to whichever tracked view carries that position.
							if (backdrops.size() > position) {
								backdrops.get(position).thumbBitmap = bmp;
								refreshThumbs();
							}//if
							else {
								if (bmp != null && bmp.isRecycled() == false) {
									bmp.recycle();
									bmp = null;
								}//if
							}//else
						}//onPostExecute
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					
				}//if
				else {
					// With no thumbnail file, the reused view's image is cleared.
					thumb.setImageBitmap(null);
				}//else
			}//else

			// The thumbnail's tag feeds the click listeners and refreshThumbs.
			thumb.setTag(Integer.valueOf(position));

			//report incorrect button
			TextView reportIncorrecText = (TextView)view.findViewById(R.id.report_incorrect_button);
			reportIncorrecText.setTag(position);

			RatingBar globalRatingBar = (RatingBar)view.findViewById(R.id.global_rating);
			globalRatingBar.setRating(backdrops.get(position).globalRating/2f);
			globalRatingBar.setTag(position);

			RatingBar yourRatingBar = (RatingBar)view.findViewById(R.id.your_rating);
			yourRatingBar.setRating(backdrops.get(position).userRating/2f);
			yourRatingBar.setTag(position);

			LinearLayout yourRatingContainer = (LinearLayout)view.findViewById(R.id.your_rating_container);
			yourRatingContainer.setTag(position);

			LinearLayout globalRatingContainer = (LinearLayout)view.findViewById(R.id.global_rating_container);
			globalRatingContainer.setTag(position);

			ImageView mark = (ImageView)view.findViewById(R.id.mark);
			updateMark(mark, position);
			mark.setTag(Integer.valueOf(position));

			TextView hint = (TextView)view.findViewById(R.id.hint);
			hint.setText(backdrops.get(position).userSelected ? R.string.backdrop_deselect_hint : R.string.backdrop_select_hint);
			hint.setTag(position);

			view.setTag(Integer.valueOf(position));

			return view;
		} //getView

		/**
		 * Takes the bitmaps off every tracked thumbnail; clearBackdrops calls this before
		 * recycling them.
		 */
		private void clearImages() {
			for (ImageView thumb : thumbViews) {
				thumb.setImageBitmap(null);
			}//for
		} //clearImages

		@Override
		public int getCount() {
			return backdrops.size();
		}//getCount

		@Override
		public Object getItem(int position) {
			return backdrops.get(position);
		}//getItem

		@Override
		public long getItemId(int position) {
			// The id is the position itself, so ids change whenever the list is re-sorted.
			return position;
		}//getItemId

		/**
		 * Linear scan over the list; it returns true as soon as it finds a selected item.
		 */
		private boolean hasUserSelected() {
			for (BackdropItem item : backdrops) {
				if (item.userSelected == true) {
					return true;
				}
			}//for
			return false;
		}

		/**
		 * Skips views with no Integer tag and positions past the current list size, so a view
		 * bound before a reload shows nothing stale beyond the end.
		 */
		private void refreshThumbs() {
			for (ImageView thumb : thumbViews) {
				if (thumb.getTag() != null && thumb.getTag() instanceof Integer) {
					Integer position = (Integer)thumb.getTag();
					if (position < backdrops.size()) {
						thumb.setImageBitmap(backdrops.get(position).thumbBitmap);
					}//if
				}
			}//for
		}//refreshThumbs
	} //class BackdropAdapter

	/**
	 * Declared on the fragment because every adapter row reuses it; it opens the report dialog for
	 * the backdrop id at the tagged position.
	 */
	private final View.OnClickListener reportClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer position = (Integer)v.getTag();
			showReportDialog(backdrops.get(position).id);
		}
	};

	
	/**
	 * Setting the selection sends the chosen image id; clearing it sends only the element and
	 * picture type. Movies add the locale, while series send season -1 instead. Whether or not
	 * that request succeeds, the method then deletes the locally stored backdrop jpg named after
	 * the item and after each of its disc items' server ids, reloads the item's personal data and
	 * serializes it with PERSONAL_DATA_CHANGED excluded.
	 */
	private void toggleUserSelected(final int position, final boolean newValue) {
		new AsyncTask<Void, Void, Void>() {
			// Filled on the background thread and read in onPostExecute; any text here means some
			// request failed.
			private final StringBuffer errors = new StringBuffer();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// With no activity there is nowhere to show the wait message, so it is skipped.
				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).showWaitMessage();
			}//onPreExecute
			
			@Override
			protected Void doInBackground(Void... params) {
				if (newValue) {
					if (!TextUtils.isEmpty(movieId)) {
						ApiRequest request = new ApiRequest(ServiceCommand.SetMovieUserSelectedImage);
						request.addParam("elementid", movieId);
						request.addParam("imageid", backdrops.get(position).id);
						request.addParam("picturetype", "Backdrop");
						request.addParam("locale", locale);
						request.get();

						if (!request.isSuccessful()) {
							errors.append(request.getErrorMessage());
						}
					}
					else if (!TextUtils.isEmpty(seriesId)) {
						ApiRequest request = new ApiRequest(ServiceCommand.SetTVUserSelectedImage);
						request.addParam("elementid", seriesId);
						request.addParam("imageid", backdrops.get(position).id);
						request.addParam("picturetype", "Backdrop");
						request.addParam("season", "-1");
						request.get();

						if (!request.isSuccessful()) {
							errors.append(request.getErrorMessage());
						}
					}
				}
				else {
					if (!TextUtils.isEmpty(movieId)) {
						ApiRequest request = new ApiRequest(ServiceCommand.RemoveMovieUserSelectedImage);
						request.addParam("elementid", movieId);
						request.addParam("picturetype", "Backdrop");
						request.addParam("locale", locale);
						request.get();

						if (!request.isSuccessful()) {
							errors.append(request.getErrorMessage());
						}
					}
					else if (!TextUtils.isEmpty(seriesId)) {
						ApiRequest request = new ApiRequest(ServiceCommand.RemoveTVUserSelectedImage);
						request.addParam("elementid", seriesId);
						request.addParam("picturetype", "Backdrop");
						request.addParam("season", "-1");
						request.get();

						if (!request.isSuccessful()) {
							errors.append(request.getErrorMessage());
						}
					}
				}

				// The cleanup keys on movieId first, matching the request branch above.
				if (!TextUtils.isEmpty(movieId)) {
					String filePath = StorageManager.INSTANCE.getBackdropsFolder() + File.separator + movieId + ".jpg";
					File file = new File(filePath);
					if (file.exists() == true) {
						file.delete();
					}

					for (BaseCollectionItem disc : MovieDatabase.instance.getMovieDiscItems(movieId)) {
						filePath = StorageManager.INSTANCE.getBackdropsFolder() + File.separator + disc.getIdOnServer() + ".jpg";
						file = new File(filePath);
						if (file.exists() == true) {
							file.delete();
						}//if
					}//for

					ApiRequest request = new ApiRequest(ServiceCommand.LoadMoviePersonalData);
					request.addParam("movieid", movieId);
					request.get();

					if (!request.isSuccessful()) {
						errors.append(request.getErrorMessage());
					}
					else {
						GenericApiResponseParser handler = (GenericApiResponseParser)(request.getResponseHandler());
						MovieItem movie = (MovieItem)(handler.getResult());
						if (movie != null) {
							// PERSONAL_DATA_CHANGED is passed to serialize as the one column to
							// leave out.
							ArrayList<ItemColumn> ignoreColumns = new ArrayList<ItemColumn>();
							ignoreColumns.add(ItemColumn.PERSONAL_DATA_CHANGED);
							movie.serialize(ignoreColumns);
						}//if
					}//else
				}
				else if (!TextUtils.isEmpty(seriesId)) {
					String filePath = StorageManager.INSTANCE.getBackdropsFolder() + File.separator + seriesId + ".jpg";
					File file = new File(filePath);
					if (file.exists() == true) {
						file.delete();
					}

					// Same cleanup as the movie branch, using the series' disc items and the
					// series personal data command.
					for (BaseCollectionItem disc : MovieDatabase.instance.getSeriesDiscItems(seriesId)) {
						filePath = StorageManager.INSTANCE.getBackdropsFolder() + File.separator + disc.getIdOnServer() + ".jpg";
						file = new File(filePath);
						if (file.exists() == true) {
							file.delete();
						}//if
					}//for

					ApiRequest request = new ApiRequest(ServiceCommand.LoadSeriesPersonalData);
					request.addParam("seriesid", seriesId);
					request.get();

					if (!request.isSuccessful()) {
						errors.append(request.getErrorMessage());
					}
					else {
						GenericApiResponseParser handler = (GenericApiResponseParser)(request.getResponseHandler());
						TvSeries series = (TvSeries)(handler.getResult());
						if (series != null) {
							ArrayList<ItemColumn> ignoreColumns = new ArrayList<ItemColumn>();
							ignoreColumns.add(ItemColumn.PERSONAL_DATA_CHANGED);
							series.serialize(ignoreColumns);
						}//if
					}//else
				}

				return null;
			}//doInBackground

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).dismissProgress();

				// Errors from any of the requests above show one dialog; only a clean run
				// refreshes the rows through reloadBackdrops.
				if (!TextUtils.isEmpty(errors.toString())) {
					new ErrorDialog(getActivity(), errors.toString());
				}//if
				else {
					reloadBackdrops();
				}//else
			}//onPostExecute
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}//toggleUserSelected

	/**
	 * The steps run in this order: views drop their bitmaps first so no view shows a recycled
	 * bitmap, then each bitmap is recycled once, then the list is emptied.
	 */
	private void clearBackdrops() {
		if (adapter != null) {
			adapter.clearImages();
		}//if

		for (BackdropItem backdrop : backdrops) {
			if (backdrop.thumbBitmap != null && backdrop.thumbBitmap.isRecycled() == false) {
				backdrop.thumbBitmap.recycle();
				backdrop.thumbBitmap = null;
			}//if
		}//for
		backdrops.clear();
	}//clearBackdrops
	
	/**
	 * Returns null without an activity. Otherwise it builds a "?" text with a margin-sized space
	 * on each side, and tapping it shows the help dialog with a single OK button.
	 */
	private LinearLayout createHelpButton() {
		if (getActivity() == null) {
			return null;
		}//if

		LinearLayout helpButton = new LinearLayout(getActivity());
		helpButton.setOrientation(LinearLayout.HORIZONTAL);
		helpButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();
				View dialogLayout = layoutInflater.inflate(R.layout.backdrops_list_help_dialog, null);
				AlertDialog helpDialog = new AlertDialog.Builder(getActivity()).setView(dialogLayout).create();

				helpDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				helpDialog.show();

			}
		});

		TextView buttonText = new TextView(getActivity());
		buttonText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		buttonText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		buttonText.setText("?");
		buttonText.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));

		Space space1 = new Space(getActivity());
		space1.setLayoutParams(new LinearLayout.LayoutParams((int)(getActivity().getResources().getDimension(R.dimen.collection_item_content_margin)),
															LinearLayout.LayoutParams.MATCH_PARENT));

		Space space2 = new Space(getActivity());
		space2.setLayoutParams(new LinearLayout.LayoutParams((int)(getActivity().getResources().getDimension(R.dimen.collection_item_content_margin)),
															LinearLayout.LayoutParams.MATCH_PARENT));

		helpButton.addView(space1);
		helpButton.addView(buttonText);
		helpButton.addView(space2);

		return helpButton;
	} //createHelpButton

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.locale = getActivity() != null ? getString(R.string.locale) : "1033";
		thumbWidth = (int)getResources().getDimension(R.dimen.backdrop_thumb_image_width);
		thumbHeight = (int)getResources().getDimension(R.dimen.backdrop_thumb_image_height);
		errorMessage = getString(R.string.load_zoomable_backdrop_failed);


		loadBackdrops();
	} //onActivityCreated

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		if (getArguments().containsKey("MOVIE_ITEM_ID")) {
			movieId = getArguments().getString("MOVIE_ITEM_ID");

			allowContribute = getArguments().getBoolean("ALLOW_CONTRIBUTE_BUTTON");
		}//if

		if (getArguments().containsKey("SERIE_ITEM_ID")) {
			seriesId = getArguments().getString("SERIE_ITEM_ID");

			allowContribute = false;
		}//if
		
	} //onCreate

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View fragmentRoot = inflater.inflate(R.layout.select_backdrop_fragment, parent, false);

		bindViews(fragmentRoot);

		return fragmentRoot;
	} //onCreateView

	
	/**
	 * Snapping is turned on for the horizontal list here.
	 */
	private void bindViews(View fragmentRoot) {		
		backdropsList = (HorizontalListView)fragmentRoot.findViewById(R.id.backdrops_list);
		backdropsList.setSnapping(true);
	} //bindViews
	

	@Override
	public void onDestroy() {
		super.onDestroy();

		clearBackdrops();
		StorageManager.INSTANCE.clearTemp();
	}//onDestroy

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		if (getActivity() == null) {
			return;
		}//if

		MenuItem helpItem = menu.add(Menu.NONE, R.id.menu_item, 0, "");

		LinearLayout helpButton = createHelpButton();
		if (helpButton != null) {
			helpItem.setActionView(helpButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			helpItem.expandActionView();
		}//if

		// The contribute screen always receives the movie media type and movieId; country and
		// language go through Country.fromName and Language.fromCode.
		if (allowContribute) {
			menu.add(Menu.NONE, R.id.action_bar_btn_add, 0, getString(R.string.contribute))
				.setIcon(ThemeUtils.getThemeDrawable((MyMoviesApp)(getActivity().getApplicationContext()), R.attr.add_to_collection_enabled_drawable))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Bundle args = new Bundle();
						args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name(), MovieField.BACKDROP);
						args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name(), movieId);
						args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name(), MediaType2.MOVIE);
						args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name(), Country.fromName(country));
						args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name(), Language.fromCode(language));

						((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.ADD_MISSING_DATA_FIELD, args);
						return true;
					}//onMenuItemClick
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}//if
	} //onPrepareOptionsMenu

	@Override
	public void onResume() {
		super.onResume();

		checkMissingData();
	}//onResume

	/**
	 * When the contribute screen left a pending bundle, the bundle is consumed so the reload
	 * happens once, and the whole list is rebuilt by loadBackdrops.
	 */
	private void checkMissingData() {
		if (getActivity() == null) {
			return;
		}

		// Reload backdrops when returning from the add missing data screen
		MainBaseActivity activity = ((MainBaseActivity)getActivity());
		if (activity.hasPendingFragment(FragmentRouter.Screen.ADD_MISSING_DATA_FIELD)) {
			activity.takePendingBundle();
			loadBackdrops();
		}//if
	} //checkMissingData

	/**
	 * Ranks in this order: items whose language code is "neu" or matches language (ignoring case)
	 * come first, then higher user rating, then higher global rating, then higher resolution, then
	 * lower number. Example: a matching item with user rating -1 comes before a non-matching one
	 * rated 10, because language is checked first; two matching items rated 6 by the user with
	 * global ratings 8 and 4 put the one rated 8 first.
	 */
	private void sortBackdrops(ArrayList<BackdropItem> backdrops) {
		Collections.sort(backdrops, new Comparator<BackdropItem>() {
			@Override
			public int compare(BackdropItem lhs, BackdropItem rhs) {
				//check if language matches
				boolean containsLhs = true;
				if (lhs.languageCode.equalsIgnoreCase("neu") == false) {
					if (lhs.languageCode.equalsIgnoreCase(language) == false) {
						containsLhs = false;
					}
				}

				boolean containsRhs = true;
				if (rhs.languageCode.equalsIgnoreCase("neu") == false) {
					if (rhs.languageCode.equalsIgnoreCase(language) == false) {
						containsRhs = false;
					}
				}

				if (containsLhs == true && containsRhs == false) {
					return -1;
				}//if
				else if (containsLhs == false && containsRhs == true) {
					return 1;
				}//else if

				//compare user rating
				if (lhs.userRating > rhs.userRating) {
					return -1;
				}//if
				else if (lhs.userRating < rhs.userRating) {
					return 1;
				}//else if

				//compare global rating
				if (lhs.globalRating > rhs.globalRating) {
					return -1;
				}//if
				else if (lhs.globalRating < rhs.globalRating) {
					return 1;
				}//else if

				//compare resolution
				if (lhs.resolution > rhs.resolution) {
					return -1;
				}//if
				else if (lhs.resolution < rhs.resolution) {
					return 1;
				}//else if

				//compare number
				if (lhs.number > rhs.number) {
					return 1;
				}//if
				else if (lhs.number < rhs.number) {
					return -1;
				}//else if

				return 0;
			}//compare
		});
	}//sortBackdrops

	/**
	 * The adapter is detached and old items are freed before parsing, so no view reads the list
	 * while it is rebuilt. A null or empty result hides the list.
	 */
	private void showBackdrops(HashMap<String, ArrayList<HashMap<String, String>>> data) {
		backdropsList.setAdapter(null);
		clearBackdrops();

		if (data == null || data.size() == 0) {
			hideBackdropList();
			return;
		}

		List<BackdropItem> items = new LinkedList<SelectBackdropFragment.BackdropItem>();
		ArrayList<HashMap<String, String>> list = data.get("backdrops");
		// Every key is optional. The id comes from "id", or from "Id" if that is absent, and
		// IsUserSelected counts only when its lowercase text equals "true". Number, Rating,
		// Resolution and UserRating are parsed strictly, so non-numeric text throws
		// NumberFormatException.
		for (HashMap<String, String> element : list) {
			BackdropItem item = new BackdropItem();	                

			if (element.containsKey("Alignment") == true) {
				item.alignment = element.get("Alignment").trim();
			}//if

			if (element.containsKey("File") == true) {
				item.file = element.get("File").trim();
			}//if

			if (element.containsKey("Hash") == true) {
				item.hash = element.get("Hash").trim();
			}//if

			if (element.containsKey("id") == true) {
				item.id = element.get("id").trim();
			}//if
			else if (element.containsKey("Id") == true) {
				item.id = element.get("Id").trim();
			}//else if

			if (element.containsKey("IsUserSelected") == true) {
				item.userSelected = element.get("IsUserSelected").toLowerCase().equals("true") ? true : false;
			}//if

			if (element.containsKey("LanguageCode") == true) {
				item.languageCode = element.get("LanguageCode").trim();
			}//if

			if (element.containsKey("Number") == true) {
				item.number = Integer.parseInt(element.get("Number").trim());
			}//if

			if (element.containsKey("Rating") == true) {
				item.globalRating = Integer.parseInt(element.get("Rating").trim());
			}//if

			if (element.containsKey("Resolution") == true) {
				item.resolution = Long.parseLong(element.get("Resolution").trim());
			}//if

			if (element.containsKey("ThumbFile") == true) {
				item.thumbFile = element.get("ThumbFile").trim();
			}//if

			if (element.containsKey("UserRating") == true) {
				item.userRating = Integer.parseInt(element.get("UserRating").trim());
			}//if
			
			items.add(item);
		}//for

		for (BackdropItem item : items) {
			backdrops.add(item);
		}//for

		// Sorting happens before the adapter is created, so position 0 is the top-ranked item that
		// updateMark marks when nothing is selected.
		sortBackdrops(backdrops);
		backdropsList.setVisibility(View.VISIBLE);

		adapter = new BackdropAdapter();
		backdropsList.setAdapter(adapter);
	} //showBackdrops

	@Override
	public FragmentRouter.Screen getScreen() {
		return FragmentRouter.Screen.SELECT_BACKDROP;
	}//getScreen

	@Override
	public Bundle getExtraArgs() {
		return dataChanged ? new Bundle() : null;
	} //getExtraArgs

	
	/**
	 * The backdrop id goes under the "movieid" key along with country, language, the application's
	 * version offset and version name, and the user's note. Errors come back through the errors
	 * buffer rather than through a return value.
	 */
	private void reportIncorrect(final String backdropId, final String note) {
		new AsyncTask<Void, Void, Void>() {
			private final StringBuffer errors = new StringBuffer();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).showWaitMessage();
			}//onPreExecute
			
			@Override
			protected Void doInBackground(Void... params) {
				SocialRequest request = new SocialRequest();
				HashMap<String,String> mapParams = new HashMap<String, String>();
				mapParams.put("type", "Backdrop");
				mapParams.put("movieid", backdropId);
				mapParams.put("country", country);
				mapParams.put("language", language);
				mapParams.put("client", String.valueOf(MyMoviesApp.versionOffset));
				mapParams.put("client_version", MyMoviesApp.versionName);
				mapParams.put("description", note);

				request.fetchAttributes(SocialCommand.CommandReportMovieIncorrectData, mapParams, errors, 30000);

				return null;
			}//doInBackground

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).dismissProgress();

				// On success a non-cancelable thank-you dialog is shown, which the OK button
				// closes.
				if (!TextUtils.isEmpty(errors.toString())) {
					new ErrorDialog(getActivity(), errors.toString());
				}//if
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.thank_for_report_promt))
						.setTitle(getString(R.string.thank_for_report_title))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}//else
			}//onPostExecute
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}//reportIncorrect

	/**
	 * Also detaches the adapter, so the hidden list keeps no rows.
	 */
	private void hideBackdropList() {		
		backdropsList.setVisibility(View.GONE);
		backdropsList.setAdapter(null);
	}//hideBackdropList

	/**
	 * Send starts disabled and is enabled only while the text is non-empty. The button is fetched
	 * after builder.show(), because AlertDialog returns no buttons before the dialog is created.
	 */
	private void showReportDialog(final String itemId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getString(R.string.report_incorrect_title));
		builder.setMessage(getActivity().getString(R.string.report_incorrect_promt));

		final EditText editText = new EditText(getActivity());
		editText.setHint(getActivity().getString(R.string.report_incorrect_hint));
		builder.setView(editText);

		builder.setPositiveButton(getActivity().getString(R.string.send), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is sent as entered, without trimming.
				String text = editText.getText().toString();
				reportIncorrect(itemId, text);
			}
		});

		builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.show();

		final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setEnabled(false);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					positiveButton.setEnabled(false);
				} 
				else {
					positiveButton.setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
		});
	}//showReportDialog

	/**
	 * The full-size image is cached in the temp folder as the cover id plus ".jpg" and downloaded
	 * only if that file is missing, so a second long-press on the same backdrop reuses it until
	 * onDestroy clears the folder.
	 */
	private void openCover(final String coverId, final String coverFile) {
		new AsyncTask<Void, Void, String>() {
			private String error = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).showWaitMessage();
			}//onPreExecute
			
			@Override
			protected String doInBackground(Void... params) {
				String fullCoverFilePath = StorageManager.INSTANCE.getTempFolder() + File.separator + coverId + ".jpg";
				File file = new File(fullCoverFilePath);
				boolean needDownload = !file.exists();

				if (needDownload) {
					String errorMessage = SyncManager.instance.downloadImageFile(coverFile, fullCoverFilePath);
					if (!TextUtils.isEmpty(errorMessage)) {
						error = SelectBackdropFragment.this.errorMessage;
					}//if
				}//if

				// The path is returned even after a failed download; onPostExecute uses the error
				// field to choose between the viewer and the error dialog.
				return fullCoverFilePath;
			}//doInBackground

			@Override
			protected void onPostExecute(String imagePath) {
				super.onPostExecute(imagePath);

				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).dismissProgress();

				if (TextUtils.isEmpty(error)) {
					Bundle args = new Bundle();
					args.putString(CoverViewerFragment.ArgumentKey.ImageFilePath.name(), imagePath);
					((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.COVER_VIEWER, args);

				}//if
				else {
					new ErrorDialog(getActivity(), error);
				}//else
			}//onPostExecute
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	} //openCover

	/**
	 * Full load: on success showBackdrops rebuilds, re-sorts and rebinds the whole list. If
	 * neither id is set, the empty map is returned and showBackdrops hides the list.
	 */
	private void loadBackdrops() {
		new AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String, String>>>>() {
			private final StringBuffer errors = new StringBuffer();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).showWaitMessage();
			}//onPreExecute
			
			@Override
			protected HashMap<String, ArrayList<HashMap<String, String>>> doInBackground(Void... params) {
				HashMap<String, ArrayList<HashMap<String, String>>> result = new HashMap<String, ArrayList<HashMap<String, String>>>();

				SocialRequest request = new SocialRequest();
				HashMap<String, String> mapParams = new HashMap<String, String>();

				if (!TextUtils.isEmpty(movieId)) {
					mapParams.put("movieid", movieId);
					mapParams.put("locale", locale);

					result = request.fetchElements(SocialCommand.CommandLoadMovieBackdrops, mapParams, errors, 30000);
				}
				else if (!TextUtils.isEmpty(seriesId)) {
					mapParams.put("seriesid", seriesId);
					mapParams.put("locale", locale);

					result = request.fetchElements(SocialCommand.CommandLoadSerieBackdrops, mapParams, errors, 30000);
				}

				return result;
			} //doInBackground

			@Override
			protected void onPostExecute(HashMap<String, ArrayList<HashMap<String, String>>> result) {
				super.onPostExecute(result);

				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).dismissProgress();

				if (!TextUtils.isEmpty(errors.toString())) {
					new ErrorDialog(getActivity(), errors.toString());
				}//if
				else {
					showBackdrops(result);
				}//else
			}//onPostExecute
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	} //loadBackdrops

	/**
	 * Sends the same request as loadBackdrops, but passes the result to mergeUserRatings, which
	 * keeps the current order, rows and thumbnails.
	 */
	private void reloadBackdrops() {
		new AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String, String>>>>() {
			private final StringBuffer errors = new StringBuffer();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).showWaitMessage();
			}//onPreExecute
			
			@Override
			protected HashMap<String, ArrayList<HashMap<String, String>>> doInBackground(Void... params) {
				HashMap<String, ArrayList<HashMap<String, String>>> result = new HashMap<String, ArrayList<HashMap<String, String>>>();

				SocialRequest request = new SocialRequest();
				HashMap<String, String> mapParams = new HashMap<String, String>();

				if (!TextUtils.isEmpty(movieId)) {
					mapParams.put("movieid", movieId);
					mapParams.put("locale", locale);

					result = request.fetchElements(SocialCommand.CommandLoadMovieBackdrops, mapParams, errors, 30000);
				}
				else if (!TextUtils.isEmpty(seriesId)) {
					mapParams.put("seriesid", seriesId);
					mapParams.put("locale", locale);

					result = request.fetchElements(SocialCommand.CommandLoadSerieBackdrops, mapParams, errors, 30000);
				}

				return result;
			} //doInBackground

			@Override
			protected void onPostExecute(HashMap<String, ArrayList<HashMap<String, String>>> result) {
				super.onPostExecute(result);

				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).dismissProgress();

				if (!TextUtils.isEmpty(errors.toString())) {
					new ErrorDialog(getActivity(), errors.toString());
				}//if
				else {
					mergeUserRatings(result);
				}//else
			}//onPostExecute
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	} //reloadBackdrops

	/**
	 * Parses the result the same way as showBackdrops, keyed by id, so with duplicate ids the last
	 * one wins. Only selection, user rating and global rating are copied onto existing items;
	 * items missing from the result keep their old values, and nothing is re-sorted. Example: an
	 * item whose user rating goes from -1 to 8 ends with its bar at 4 stars.
	 */
	private void mergeUserRatings(HashMap<String, ArrayList<HashMap<String, String>>> result) {
		if (result == null || result.size() == 0) {
			return;
		}//if

		HashMap<String, BackdropItem> items = new HashMap<String, SelectBackdropFragment.BackdropItem>();
		ArrayList<HashMap<String, String>> list = result.get("backdrops");
		for (HashMap<String, String> element : list) {
			BackdropItem item = new BackdropItem();

			if (element.containsKey("Alignment") == true) {
				item.alignment = element.get("Alignment").trim();
			}//if

			if (element.containsKey("File") == true) {
				item.file = element.get("File").trim();
			}//if

			if (element.containsKey("Hash") == true) {
				item.hash = element.get("Hash").trim();
			}//if

			if (element.containsKey("id") == true) {
				item.id = element.get("id").trim();
			}//if
			else if (element.containsKey("Id") == true) {
				item.id = element.get("Id").trim();
			}//else if

			if (element.containsKey("IsUserSelected") == true) {
				item.userSelected = element.get("IsUserSelected").toLowerCase().equals("true") ? true : false;
			}//if

			if (element.containsKey("LanguageCode") == true) {
				item.languageCode = element.get("LanguageCode").trim();
			}//if

			if (element.containsKey("Number") == true) {
				item.number = Integer.parseInt(element.get("Number").trim());
			}//if

			if (element.containsKey("Rating") == true) {
				item.globalRating = Integer.parseInt(element.get("Rating").trim());
			}//if

			if (element.containsKey("Resolution") == true) {
				item.resolution = Long.parseLong(element.get("Resolution").trim());
			}//if

			if (element.containsKey("ThumbFile") == true) {
				item.thumbFile = element.get("ThumbFile").trim();
			}//if

			if (element.containsKey("UserRating") == true) {
				item.userRating = Integer.parseInt(element.get("UserRating").trim());
			}//if

			items.put(item.id, item);
		}//for

		for (BackdropItem item : backdrops) {
			if (items.containsKey(item.id)) {
				item.userSelected = (items.get(item.id)).userSelected;
				item.userRating = (items.get(item.id)).userRating;
				item.globalRating = (items.get(item.id)).globalRating;
			}
		}//for

		// Besides notifying the adapter, each tracked view is updated directly, so visible rows
		// change at once.
		adapter.notifyDataSetChanged();

		adapter.updateGlobalRatings();
		adapter.updateYourRatings();
		adapter.updateMarks();
		adapter.updateHints();
	} //mergeUserRatings
	
	/**
	 * Uses the movie command unless movieId is empty and seriesId is set. A rating of -1 comes
	 * from the no-rating button; a success triggers reloadBackdrops.
	 */
	private void rateBackdrop(final String imageId, final int rating) {
		new AsyncTask<Void, Void, Void>() {
			private final StringBuffer errors = new StringBuffer();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).showWaitMessage();
			}//onPreExecute
			
			@Override
			protected Void doInBackground(Void... params) {
				SocialCommand command = SocialCommand.CommandRateMovieImage;//*for movies*/
				if (TextUtils.isEmpty(movieId) && !TextUtils.isEmpty(seriesId)) {/*for series*/
					command = SocialCommand.CommandRateTVImage;
				}

				SocialRequest request = new SocialRequest();
				HashMap<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("type", "Backdrop");
				mapParams.put("imageid", imageId);
				// The rating is sent on the stored scale, twice the star count.
				mapParams.put("rating", String.valueOf(rating));

				request.fetchAttributes(command, mapParams, errors, 30000);
				return null;
			}//doInBackground

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				if (getActivity() == null) {
					return;
				}//if

				((MainBaseActivity)getActivity()).dismissProgress();

				if (!TextUtils.isEmpty(errors.toString())) {
					new ErrorDialog(getActivity(), errors.toString());
				}//if
				else {
					reloadBackdrops();
				}//else
			}//onPostExecute
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	} //rateBackdrop

	/**
	 * Title resource shown for this screen.
	 */
	@Override
	public int getTitleResId() {
		return R.string.select_backdrop;
	}//getTitleResId

}//class SelectBackdropFragment
