/*
 * Shows the properties of one server job as a two-column table. onCreate reads the "id" and
 * "item_type" arguments, shows the wait message and requests the details with the command for that
 * item type. The reply reaches onCommandResult, which dismisses the progress and passes the first
 * returned row to the show method for that type. Each show method turns coded fields into string
 * resources and appends rows from addTextRow or addRow to tl_details. The monitoring, music and
 * movie methods then request a thumbnail, whose bitmap arrives in onImage. jobId and itemType are
 * set in onCreate and read by every later step.
 */
package app.homeserver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.WebServiceClient;
import app.api.WebServiceClient.ClientListener;
import app.api.WebServiceClient.Command;
import app.api.WebServiceClient.ConnectionState;
import app.api.WebServiceClient.ImageCallback;
import app.util.BaseFragment;
import app.util.ErrorDialog;
import app.util.FragmentRouter.Screen;

public class ItemPropertiesFragment extends BaseFragment implements ClientListener, ImageCallback {
	/**
	 * Job id from the "id" argument; it is sent as the "id" parameter of the details request and
	 * reused for the thumbnail request.
	 */
	private String jobId = "";
	/**
	 * Chooses both the details command in loadItemDetails and the show method in onCommandResult.
	 */
	private Screen itemType = Screen.UNDEFINED;
	
	/**
	 * Returns a label/value row without adding it; callers append it to the table in the order the
	 * rows should appear. Row padding comes from dimension resources.
	 */
	private TableRow addTextRow(int labelResId, String value) {
		float scale = getResources().getDisplayMetrics().density;
		
		final Activity activity = getActivity();
		float dp = activity.getResources().getDimension(R.dimen.lists_divider_padding);
		float vert = activity.getResources().getDimension(R.dimen.lists_divider_vertical_padding);
		
		TableRow detailsRow = new TableRow(activity);
		detailsRow.setPadding(0, (int)vert, 0, (int)vert);

		TextView key = new TextView(activity);
		key.setTextAppearance(activity, R.style.ServerItemPropertyText_Key);
		key.setText(labelResId);
		detailsRow.addView(key);
		
		TextView val = new TextView(activity);
		val.setPadding((int)dp, 0,0,0);
		// A null or empty value gets the unspecified style, and because the TextView has no text
		// its no_info hint is shown instead.
		val.setTextAppearance(activity, TextUtils.isEmpty(value) ? R.style.ServerItemPropertyText_UnspecifiedValue : R.style.ServerItemPropertyText_Value);
		val.setHint(R.string.no_info);
		val.setText(value);
		detailsRow.addView(val);
		
		return detailsRow;
	}
	
	/**
	 * With iconResId 0 this is the same as addTextRow. Otherwise the value sits in a horizontal
	 * layout after an icon, so the status rows built with an unknown status fall back to plain
	 * text.
	 */
	private TableRow addRow(int labelResId, String val, int iconResId) {
		if (iconResId == 0) {
			return addTextRow(labelResId, val);
		}
		
		// density for scaling the status icon
		float scale = getResources().getDisplayMetrics().density;
		
		final Activity activity = getActivity();
		float dp = activity.getResources().getDimension(R.dimen.lists_divider_padding);
		float vert = activity.getResources().getDimension(R.dimen.lists_divider_vertical_padding);
		
		TableRow detailsRow = new TableRow(activity);
		detailsRow.setPadding(0, (int)vert, 0, (int)vert);

		TextView key = new TextView(activity);
		key.setTextAppearance(activity, R.style.ServerItemPropertyText_Key);
		key.setText(labelResId);
		detailsRow.addView(key);
		
		LinearLayout horiz2 = new LinearLayout(activity);
		horiz2.setOrientation(LinearLayout.HORIZONTAL);
		
		// The icon box is 20 density-independent pixels. At density 2.0 that is 40 by 40 pixels,
		// with a 10 pixel left padding from the line below.
		int sizeScaled = (int)(20 * scale); 
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeScaled, sizeScaled);
		params.gravity = Gravity.CENTER_VERTICAL;
		ImageView icon = new ImageView(activity);
		icon.setLayoutParams(params);
		icon.setPadding((int)(5 * scale), 0,0,0);
		icon.setImageResource(iconResId);
		horiz2.addView(icon);
		
		TextView val2 = new TextView(activity);
		val2.setTextAppearance(activity, TextUtils.isEmpty(val) ? R.style.ServerItemPropertyText_UnspecifiedValue : R.style.ServerItemPropertyText_Value);	
		
		val2.setPadding((int)dp, 0,0,0);
		val2.setHint(R.string.no_info);
		val2.setText(val);
		horiz2.addView(val2);
		
		detailsRow.addView(horiz2);
		
		return detailsRow;
	}	
	
	/**
	 * The client gets no ClientListener; the bitmap comes back to this fragment through
	 * ImageCallback.onImage. Every screen other than music and monitoring, including UNDEFINED,
	 * uses the movie thumbnail command.
	 */
	private void loadThumbnail(String jobId, Screen screen) {
		WebServiceClient webservice = new WebServiceClient(null);
		final Command command;
		switch (screen) {
		case MUSIC_DISC_COPIER:
			command = Command.CommandMusicAlvaToItemThumbnail;
			break;
		case MONITORING:
			command = Command.CommandMonitoringItemThumbnail;
			break;
		case MOVIE_DISC_COPIER:
		default:
			command = Command.CommandMovieAlvaToItemThumbnail;
			break;
		}
		webservice.requestImage(jobId, command, this);
	}	
	
	/**
	 * Sends {"id": jobId} with the command for itemType. The reply goes to onCommandResult, or
	 * onError3 on failure.
	 */
	private void loadItemDetails(String jobId) {
		WebServiceClient webservice = new WebServiceClient(this);
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("id", jobId);		
		final Command command;
		// Java matches case labels wherever they sit, so MONITORING and VIDEO_CONVERTER still get
		// their own commands even though they follow default. Only MOVIE_DISC_COPIER and unlisted
		// values such as UNDEFINED reach the movie command.
		switch (itemType) {
		case MUSIC_DISC_COPIER:
			command = Command.CommandMusicAlvaToItemDetails;
			break;
		case MOVIE_DISC_COPIER:
		default:
			command = Command.CommandMovieAlvaToItemDetails;
			break;
		case MONITORING:
			command = Command.CommandMonitoringItemDetails;
			break;
		case VIDEO_CONVERTER:
			command = Command.CommandVideoConverterItemDetails;
			break;
		}
		webservice.start2(command, args);
	}
	
	private void showMonitoringDetails(HashMap<String, String> item) {
		final String idType = item.get("IdentificationType");
		final String idTypeText;
		// Codes "-1" and "0" both read as not identified, "1" to "6" map to their strings, and any
		// other value, null included, shows "-".
		if ("-1".equals(idType) || "0".equals(idType)) {
			idTypeText = getString(R.string.not_identified);
		} else if ("1".equals(idType)) {
			idTypeText = getString(R.string.disc_id);
		} else if ("2".equals(idType)) {
			idTypeText = getString(R.string.online_id);
		} else if ("3".equals(idType)) {
			idTypeText = getString(R.string.folder_name);
		} else if ("4".equals(idType)) {
			idTypeText = getString(R.string.data_in_folder);;
		} else if ("5".equals(idType)) {
			idTypeText = getString(R.string.without_data);
		} else if ("6".equals(idType)) {
			idTypeText = getString(R.string.imdb_id);
		} else {
			idTypeText = "-";
		}
		
		
		// Codes "1" and "2" become text. Any other value is shown as received, and a missing one
		// leaves the no_info hint.
		String addType = item.get("AddedType");
		if ("1".equals(addType)) {
			addType = getString(R.string.created_new_title);
		} else if ("2".equals(addType)) {
			addType = getString(R.string.added_to_existing_title);
		}
		
		// The table is looked up through the activity, so the view inflated in onCreateView must
		// already be attached when the reply arrives.
		TableLayout tl = (TableLayout)getActivity().findViewById(R.id.tl_details);
		tl.addView(addTextRow(R.string.path, item.get("Path")));
		tl.addView(addTextRow(R.string.title, item.get("Title")));
		tl.addView(addTextRow(R.string.details_barcode, item.get("Barcode")));
		tl.addView(addTextRow(R.string.details_country, item.get("Country")));
		tl.addView(addTextRow(R.string.disc_name, item.get("DiscName")));
		tl.addView(addTextRow(R.string.identification, idTypeText));
		tl.addView(addTextRow(R.string.added, addType));
		tl.addView(addTextRow(R.string.date, item.get("Date")));
		
		loadThumbnail(jobId, itemType);
	}
	
	private void showMusicCopierDetails(HashMap<String, String> item) {
		String status = item.get("Status");
		// status text and icon drawable
		final int iconId;		
		// Status codes run from "-2" to "5"; "3" and "4" both read as waiting.
		if ("-2".equals(status)) {
			status = getString(R.string.cancelled_by_user);
			iconId = 2131230863;
		} else if ("-1".equals(status)) {
			status = getString(R.string.failed);
			iconId = 2131230863;
		} else if ("0".equals(status)) {
			status = getString(R.string.done);
			iconId = 2131230862;
		} else if ("1".equals(status)) {
			status = getString(R.string.copying);
			iconId = 2131230861;
		} else if ("2".equals(status)) {
			status = getString(R.string.partly_done);
			iconId = 2131230864;
		} else if ("3".equals(status)) {
			status = getString(R.string.waiting2);
			iconId = 2131230864;
		} else if ("4".equals(status)) {
			status = getString(R.string.waiting2);
			iconId = 2131230864;
		} else if ("5".equals(status)) {
			status = getString(R.string.converting);
			iconId = 2131230864;
		} else {
			// An unknown status keeps its raw text, and icon 0 makes addRow build a plain text
			// row.
			iconId = 0;
		}
		
		TableLayout tl = (TableLayout)getActivity().findViewById(R.id.tl_details);
		tl.addView(addTextRow(R.string.artist, item.get("Artist")));
		tl.addView(addTextRow(R.string.album, item.get("Album")));
		tl.addView(addTextRow(R.string.tracks, item.get("TotalTracks")));
		tl.addView(addTextRow(R.string.started, item.get("Started")));
		tl.addView(addTextRow(R.string.ended, item.get("Ended")));
		tl.addView(addRow(R.string.status, status, iconId));
		tl.addView(addTextRow(R.string.drive, item.get("SourceDrive")));
		tl.addView(addTextRow(R.string.path, item.get("Path")));
		tl.addView(addTextRow(R.string.details, item.get("Details")));
		
		loadThumbnail(jobId, itemType);
	}

	/**
	 * Unlike the other show methods, this one requests no thumbnail, so the thumbnail view stays
	 * as the layout defines it.
	 */
	private void showVideoConverterDetails(HashMap<String, String> item) {
		String status = item.get("Status");
		// status text and icon drawable
		final int iconId;		
		if ("-1".equals(status)) {
			status = getString(R.string.failed);
			iconId = 2131230863;
		} else if ("0".equals(status)) {
			status = getString(R.string.waiting2);
			iconId = 2131230861;
		} else if ("1".equals(status)) {
			status = getString(R.string.running);
			iconId = 2131230861;
		} else if ("2".equals(status)) {
			status = getString(R.string.done);
			iconId = 2131230862;
		} else if ("3".equals(status)) {
			status = getString(R.string.cancelled);
			iconId = 2131230863;
		} else {
			iconId = 0;
		}

		String sourceType = item.get("SourceType");
		// An unknown or missing source type shows "-", never the no_info hint.
		if ("1".equals(sourceType)) {
			sourceType = getString(R.string.video_ts_folder);
		} else if ("2".equals(sourceType)) {
			sourceType = getString(R.string.iso_file);
		} else if ("3".equals(sourceType)) {
			sourceType = getString(R.string.bluray_bmdv);
		} else {
			sourceType = "-";
		}
		
		String ended = item.get("Ended")	;
		// An Ended value equal to exactly this string becomes empty, so the row takes the
		// unspecified style and shows the no_info hint.
		if ("1/1/0001 12:00:00 AM".equals(ended)) {
			ended = "";
		}
				
		TableLayout tl = (TableLayout)getActivity().findViewById(R.id.tl_details);
		tl.addView(addTextRow(R.string.title, item.get("Title")));
		tl.addView(addTextRow(R.string.added, item.get("Added")));
		tl.addView(addTextRow(R.string.priority, item.get("Priority")));
		tl.addView(addTextRow(R.string.profile, item.get("Profile")));
		tl.addView(addTextRow(R.string.ended, ended));
		tl.addView(addRow(R.string.status, status, iconId));
		tl.addView(addTextRow(R.string.source, item.get("Source")));
		tl.addView(addTextRow(R.string.type, sourceType));
        tl.addView(addTextRow(R.string.destination, item.get("DestinationPath")));
		tl.addView(addTextRow(R.string.details, item.get("Details")));
	}
	
	private void showMovieCopierDetails(HashMap<String, String> item) {
		String idType = item.get("IdentificationType");
		// Only "-1", "1" and "2" are mapped here; "0" shows "-", unlike the monitoring screen.
		if ("-1".equals(idType)) {
			idType = getString(R.string.not_identified);
		} else if ("1".equals(idType)) {
			idType = getString(R.string.original_disc_id);
		} else if ("2".equals(idType)) {
			idType = getString(R.string.online_id);
		} else {
			idType = "-";
		}
		
		String addType = item.get("AddedType");
		if ("1".equals(addType)) {
			addType = getString(R.string.created_new_title);
		} else if ("2".equals(addType)) {
			addType = getString(R.string.added_to_existing_title);
		}
		
		String status = item.get("Status");
		// status text and icon drawable
		final int iconId;		
		// Only the statuses "-1", "0" and "1" are mapped. Any other status is shown raw with no
		// icon.
		if ("-1".equals(status)) {
			status = getString(R.string.failed);
			iconId = 2131230863;
		} else if ("0".equals(status)) {
			status = getString(R.string.done);
			iconId = 2131230862;
		} else if ("1".equals(status)) {
			status = getString(R.string.copying);
			iconId = 2131230861;
		} else {
			iconId = 0;
		}
		
		final String progress = item.get("Progress");
		
		TableLayout tl = (TableLayout)getActivity().findViewById(R.id.tl_details);
		tl.addView(addTextRow(R.string.title, item.get("Title")));
		tl.addView(addTextRow(R.string.type, item.get("Type")));
		tl.addView(addTextRow(R.string.details_country, item.get("Country")));
		tl.addView(addTextRow(R.string.details_barcode, item.get("Barcode")));
		tl.addView(addTextRow(R.string.disc_label, item.get("Label")));
		tl.addView(addTextRow(R.string.disc_name, item.get("DiscName")));
		tl.addView(addTextRow(R.string.identification, idType));
		tl.addView(addTextRow(R.string.added, addType));
		tl.addView(addTextRow(R.string.started, item.get("Started")));
		tl.addView(addTextRow(R.string.ended, item.get("Ended")));
		tl.addView(addRow(R.string.status, status, iconId));
		// The progress row is left out only when progress is exactly "100". A missing value shows
		// the no_info hint; any other value is shown with a percent sign, so "42" becomes "42 %".
		if (!"100".equals(progress)) {
			tl.addView(addTextRow(R.string.progress, progress == null ? null : progress + " %"));
		}
		tl.addView(addTextRow(R.string.path, item.get("Path")));
		tl.addView(addTextRow(R.string.details, item.get("Details")));
		
		loadThumbnail(jobId, itemType);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.whs_properties, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MainBaseActivity)getActivity()).showWaitMessage();
		setHasOptionsMenu(true);
		
		// Both arguments are required; item_type holds a Screen ordinal, which Screen.fromOrdinal
		// turns back into the enum.
		jobId = getArguments().getString("id");
		itemType = Screen.fromOrdinal(getArguments().getInt("item_type"));
		
		loadItemDetails(jobId);
	}

	@Override
	public void onCommandResult(Command command, ArrayList<HashMap<String,String>> items, ConnectionState error, String message) {
		// A reply that arrives after the screen is left is dropped.
		if (getActivity() == null) {
			return;
		}
		((MainBaseActivity)getActivity()).dismissProgress();

		// Only the first returned row is used. For any other item type, the reply just dismisses
		// the progress.
		switch (itemType) {
		case MOVIE_DISC_COPIER:
			showMovieCopierDetails(items.get(0));
			break;
		case MUSIC_DISC_COPIER:
			showMusicCopierDetails(items.get(0));
			break;
		case VIDEO_CONVERTER:
			showVideoConverterDetails(items.get(0));
			break;
		case MONITORING:
			showMonitoringDetails(items.get(0));
			break;
		default:
			break;
		}
	}

	@Override
	public void onError3(String error) {
		if (getActivity() == null) {
			return;
		}
		((MainBaseActivity)getActivity()).dismissProgress();
		// The error text from the client is handed to ErrorDialog along with the activity.
		new ErrorDialog(getActivity(), error);
	}

	
	
	@Override
	public void onImage(Bitmap bitmap) {
		// A null bitmap, or a screen already left, leaves the thumbnail view unchanged.
		if (bitmap == null || getActivity() == null) {
			return;
		}
		// The thumbnail view is made visible only once a non-null bitmap arrives.
		final ImageView imageView = (ImageView)getActivity().findViewById(R.id.whs_properties_thumb);
		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(View.VISIBLE);
	}

	@Override
	public Screen getScreen() {
		return Screen.SERVER_ITEM_PROPERTIES;
	}

	@Override
	public int getTitleResId() {
		return R.string.properties;
	}

	// ===========================================================
	// Options menu
	// ===========================================================

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first so only this screen's item remains.
		menu.clear();
		
		// The report item appears only when the "report_undefined_disc" argument is present and
		// true; it is always shown as an action.
		boolean reportUnidentified = getArguments().containsKey("report_undefined_disc") && getArguments().getBoolean("report_undefined_disc");
		if (reportUnidentified) {
			MenuItem reportUnidentifiedDiscItem = menu.add(Menu.NONE, R.id.menu_report_unidentified_disc, Menu.NONE, getActivity().getString(R.string.report_unidentified_disc));
			reportUnidentifiedDiscItem.setIcon(android.R.drawable.ic_menu_edit);
			reportUnidentifiedDiscItem.setOnMenuItemClickListener(new IgnoreMenuItemClickListener());
			reportUnidentifiedDiscItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * Returning true marks the click as handled, and nothing else happens.
	 */
	private class IgnoreMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {			
			return true;
		}
	}
}
