/*
 * Collects a report for a disc title that is missing from the catalog: title, barcode, media type,
 * country and a front and back cover photo, then uploads the images and sends the report. A submit
 * runs in this order: submitReport validates the form, a background barcode lookup runs, and the
 * user is asked about scanned covers. Yes opens the two-image picker, whose result
 * handlePickedImages reads on the next resume; No goes straight to submitReportInBackground. The
 * worker thread uploads the files under random UUID names, sends the request and posts
 * onSubmitFinished back through uiHandler to show the outcome. All form state lives in one
 * ReportData object, which is saved in and restored from the instance-state Bundle.
 */
package app.imagepick;

import app.api.SocialRequest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.model.Country;
import app.model.CoverInfo;
import app.model.MediaFormat;

import api.request.ApiRequest;
import api.request.ServiceCommand;

import kotlin.Unit;

import barcode.BarcodeLookupTask;

import app.core.BarcodeUtils;
import app.core.CoverImageUtils;
import app.core.DateFormatter;
import app.core.MediaUtils;

import app.database.StorageManager;

import app.util.BaseFragment;
import app.util.DialogHelper;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.ThemeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Implements View.OnClickListener itself, so one onClick handles the four tappable containers by
 * comparing the clicked view with each field.
 */
public class ReportMissingDiscFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Serializable so the whole form can go into the saved-instance Bundle and come back through
	 * restoreState. Every field starts as an empty string, so the TextUtils.isEmpty checks in
	 * bindViews and submitReport treat an unset field like a cleared one.
	 */
	public static class ReportData implements Serializable {

		public String title = "";
		public String barcode = "";
		public String type = "";
		public String country = "";
		/**
		 * Local paths of the user's own cover photos, set by the camera or gallery flow.
		 * submitReport refuses to go on while either is empty.
		 */
		public String frontCoverPath = "";
		public String backCoverPath = "";
		/**
		 * Random UUID names given to the uploaded photos in submitReportInBackground and sent as
		 * frontcoverfile and backcoverfile.
		 */
		public String frontCoverFileName = "";
		public String backCoverFileName = "";
		/**
		 * Paths handed back by the two-image picker as FIRST_IMAGE_PATH and SECOND_IMAGE_PATH. The
		 * scanned covers are uploaded only when both are non-empty.
		 */
		public String frontCoverImagePath = "";
		public String backCoverImagePath = "";
		/**
		 * UUID names for the scanned-cover uploads. They stay empty in the request when no scans
		 * were picked.
		 */
		public String frontCoverImageFileName = "";
		public String backCoverImageFileName = "";
	}

	/**
	 * The form state that both the UI thread and the submit thread read and write. restoreState
	 * replaces the whole object when a bundle is present.
	 */
	private ReportData reportData = new ReportData();
	private RelativeLayout coverContainer = null;
	private RelativeLayout coverBackContainer = null;
	private ImageView coverImage = null;
	private ImageView coverBackImage = null;
	private TextView coverLabel = null;
	private TextView coverBackLabel = null;
	private LinearLayout coverRemoveButton = null;
	private LinearLayout coverBackRemoveButton = null;
	private EditText titleInput = null;
	private EditText barcodeInput = null;
	private TextView countryText = null;
	private ImageView countryFlag = null;
	private TextView typeText = null;
	private RelativeLayout typeContainer = null;
	private RelativeLayout countryContainer = null;
	/**
	 * Written by the worker thread and read in onSubmitFinished after the handler post. It decides
	 * whether the success or the failure dialog appears.
	 */
	private boolean reportSubmitted = false;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the fragment. The
	 * worker posts onSubmitFinished through it so that the dialogs are built on that thread.
	 */
	private Handler uiHandler = new Handler();
    /**
     * Error text kept from a failed sendReportRequest. When it is non-empty it replaces the
     * generic failure message.
     */
    private String submitErrorMessage = "";
    /**
     * Saved with the instance state, so the intro dialog shows once per screen and not again on
     * every resume or rotation.
     */
    private boolean descriptionShown = false;

	@Override
	public FragmentRouter.Screen getScreen() {
		return FragmentRouter.Screen.REPORT_MISSING_DISC_TITLE;
	}

	@Override
	public int getTitleResId() {
		return R.string.missing_disc_title;
	}

	@Override
	public void onCreate (Bundle bundle) {
		super.onCreate(bundle);
		// Without this flag onPrepareOptionsMenu is not called, and the submit action never
		// appears.
		setHasOptionsMenu(true);
		// Restoring here matters because onCreateView calls bindViews before its own restoreState.
		// The form is therefore repainted from the data loaded at this point.
		restoreState(bundle);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		final View view = inflater.inflate(R.layout.missing_title, container, false);
		bindViews(view);
		// Runs after bindViews, so it does not change what was just displayed. It re-reads the
		// same bundle into reportData.
		restoreState(bundle);
		return view;
	}

	@Override
	public void onResume () {
		super.onResume();

		if (getActivity() != null && ((MainBaseActivity)getActivity()).isToolbarHidden()) {
			((MainBaseActivity)getActivity()).showToolbar();
		}

		// Runs on every return to the screen. This is how the scanned-cover flow picks up the
		// picker's result and continues the submission.
		handlePickedImages();

        if (!descriptionShown) {
        	showDescriptionDialog();
        }
	}

	@Override
	public void onSaveInstanceState (Bundle bundle) {
		// These keys must match the ones read in restoreState.
		bundle.putSerializable("mReportMissingDiscItemData", reportData);
        bundle.putBoolean("mDescriptionDialogWasShown", descriptionShown);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		if (getActivity() == null) {
			return;
		}

		// Clearing first keeps repeated prepare calls from adding a second submit item.
		menu.clear();

		menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.report_missing_title)).
				setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable)).
				setOnMenuItemClickListener(new SubmitMenuItemListener()).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.findItem(R.id.action_bar_btn_done).setVisible(true);
	}

	private class SubmitMenuItemListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick (MenuItem item) {
			submitReport();
			return true;
		}
	}

	/**
	 * Looks up each widget, wires the four click targets, then fills the form. Arguments are
	 * applied first and reportData second, so restored values override the barcode and country
	 * passed in the arguments.
	 */
	private void bindViews (View view) {
		coverContainer = (RelativeLayout) view.findViewById(R.id.cover_container);
		coverBackContainer = (RelativeLayout) view.findViewById(R.id.cover_back_container);
		coverImage = (ImageView) view.findViewById(R.id.cover);
		coverBackImage = (ImageView) view.findViewById(R.id.cover_back);
		coverLabel = (TextView) view.findViewById(R.id.cover_label);
		coverBackLabel = (TextView) view.findViewById(R.id.cover_back_label);
		coverRemoveButton = (LinearLayout) view.findViewById(R.id.cover_remove);
		coverBackRemoveButton = (LinearLayout) view.findViewById(R.id.cover_back_remove);
		titleInput = (EditText) view.findViewById(R.id.title);
		barcodeInput = (EditText) view.findViewById(R.id.barcode);
		countryText = (TextView) view.findViewById(R.id.country);
		countryFlag = (ImageView) view.findViewById(R.id.country_flag);
		typeText = (TextView) view.findViewById(R.id.type);
		typeContainer = (RelativeLayout) view.findViewById(R.id.type_container);
		countryContainer = (RelativeLayout) view.findViewById(R.id.country_container);

		coverContainer.setOnClickListener(this);
		coverBackContainer.setOnClickListener(this);
		typeContainer.setOnClickListener(this);
		countryContainer.setOnClickListener(this);

		if (getArguments() != null) {

			if (getArguments().containsKey("BARCODE")) {
				barcodeInput.setText(getArguments().getString("BARCODE"));
			}

			if (getArguments().containsKey("COUNTRY_INNER_NAME")) {
				// showCountry only sets countryText's text and tag. reportData.country is filled
				// later from that tag by saveInputsToData.
				showCountry(Country.fromName(getArguments().getString("COUNTRY_INNER_NAME")));
			}
		}

		if (!TextUtils.isEmpty(reportData.country)) {
			showCountry(Country.fromName(reportData.country));
		}

		if (!TextUtils.isEmpty(reportData.type)) {
			showType(reportData.type);
		}

		// Each show*Cover call also writes its path back into reportData and swaps the slot's
		// label for its remove button.
		if (!TextUtils.isEmpty(reportData.backCoverPath)) {
			showBackCover(reportData.backCoverPath);
		}

		if (!TextUtils.isEmpty(reportData.frontCoverPath)) {
			showFrontCover(reportData.frontCoverPath);
		}

		if (!TextUtils.isEmpty(reportData.title)) {
			titleInput.setText(reportData.title);
		}

		if (!TextUtils.isEmpty(reportData.barcode)) {
			barcodeInput.setText(reportData.barcode);
		}
	}

	private void restoreState (Bundle bundle) {
		// A null bundle means a fresh screen, so the default ReportData and the false flag stay in
		// place.
		if (bundle == null) {
			return;
		}

		reportData = (ReportData) bundle.getSerializable("mReportMissingDiscItemData");
		descriptionShown = bundle.getBoolean("mDescriptionDialogWasShown");
	}

	@Override
	public void onClick (View view) {

		if (view == coverContainer) {
			if (coverRemoveButton.getVisibility() == TextView.GONE) {
				showCoverSourceDialog(CoverInfo.CoverSide.FRONT);
			} else {
				clearFrontCover();
			}
		} else if (view == coverBackContainer) {
			if (coverBackRemoveButton.getVisibility() == TextView.GONE) {
				showCoverSourceDialog(CoverInfo.CoverSide.BACK);
			} else {
				clearBackCover();
			}
		} else if (view == typeContainer) {
			// The dialog is preselected from the stored label. The chosen format's label is
			// stored, and showType mirrors it into typeText's tag.
			DialogHelper.showContentFilterDialog (view.getContext (), MediaFormat.LOOKUP.fromLabel (reportData.type), false, new DialogHelper.ContentFilterListener () {
				@Override
				public void onSelected (MediaFormat selectedFormat) {
					reportData.type = selectedFormat.getLabel ();
					showType (reportData.type);
				}
			});
		} else if (view == countryContainer) {
			// Same pattern for country: the stored internal name preselects the list, and the
			// chosen country's name is written back.
			Country selectedCountry = Country.fromName (reportData.country);
			DialogHelper.showCountryListDialog (view.getContext (), selectedCountry, false, new DialogHelper.CountryDropDownListener () {
				@Override
				public void onSelected (Country country) {
					reportData.country = country.getName();
					showCountry (country);
				}
			});
		}
	}

	/**
	 * Opens the two-image picker with both images mandatory and photo capture turned off. Its
	 * result comes back through the activity's pending bundle, which handlePickedImages reads on
	 * resume.
	 */
	private void pickCoverScans () {
		Bundle args = new Bundle ();
		args.putInt ("TITLE_STRING_RES_ID", R.string.get_cover_scans);
		args.putBoolean ("ALLOW_TAKE_PHOTO_TO_GET_IMAGES", false);
		args.putBoolean ("BOTH_IMAGES_ARE_MANDATORY", true);
		args.putInt ("FIRST_IMAGE_LABEL_STRING_RES_ID", R.string.front_cover_scan);
		args.putInt ("SECOND_IMAGE_LABEL_STRING_RES_ID", R.string.back_cover_scan);
		((MainBaseActivity) getActivity ()).showFragmentWithArgs (FragmentRouter.Screen.PICK_TWO_IMAGES, args);
	}

	/**
	 * Yes sends the user to the scan picker; No submits with only the two cover photos.
	 */
	private void askToPickCoverScans () {
		new AlertDialog.Builder (getActivity ())
				.setMessage (R.string.dialog_message_reoprt_missing_disc_item_ask_scanned_covers)
				.setCancelable (true)
				.setPositiveButton (getString (R.string.yes), new DialogInterface.OnClickListener () {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						pickCoverScans ();
					}
				})
				.setNegativeButton (getString (R.string.no), new DialogInterface.OnClickListener () {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						submitReportInBackground ();
					}
				})
				.create ().show ();
	}

    /**
     * Checks run in a fixed order: both text fields, barcode format, type, country, then both
     * cover photos. The first check that fails shows its message and stops the submit.
     */
    private void submitReport() {

        if (titleInput.getText().length() == 0 || barcodeInput.getText().length() == 0) {
            DialogHelper.showMessageDialog(getActivity(), R.string.fill_all_fields, R.string.ok);
            return;
        }

        if (!BarcodeUtils.isValidBarcode(barcodeInput.getText().toString())) {
            DialogHelper.showMessageDialog(getActivity(), R.string.input_barcode, R.string.ok);
            return;
        }

        // A type label that is empty or still reads the "required" placeholder counts as unset.
        // The country check below works the same way.
        if (TextUtils.isEmpty(typeText.getText()) || TextUtils.equals(typeText.getText(), getActivity().getString(R.string.required))) {
            DialogHelper.showMessageDialog(getActivity(), R.string.input_type, R.string.ok);
            return;
        }

        if (TextUtils.isEmpty(countryText.getText()) || TextUtils.equals(countryText.getText(), getActivity().getString(R.string.required))) {
            DialogHelper.showMessageDialog(getActivity(), R.string.input_country, R.string.ok);
            return;
        }

        if (TextUtils.isEmpty(reportData.frontCoverPath) || TextUtils.isEmpty(reportData.backCoverPath)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.missing_title_require_photos, R.string.ok);
            return;
        }

        // Hides the keyboard from both text fields before the wait overlay appears.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(barcodeInput.getWindowToken(), 0);
        // Copies the text fields and the type and country tags into reportData, so the lookup and
        // the worker thread read the latest input.
        saveInputsToData(reportData);
        ((MainBaseActivity) getActivity()).showWaitMessage();

        // The barcode lookup runs on the shared AsyncTask thread pool. Its callback dismisses the
        // wait message and, when there is no error, asks about scanned covers. That answer leads
        // either to the picker or straight to submitReportInBackground.
        new BarcodeLookupTask (reportData.barcode, new BarcodeLookupTask.ResultCallback () {
            @Override
            public void onResult (@Nullable String error, boolean hasScannedCover) {
            	((MainBaseActivity) getActivity()).dismissProgress();
                if (TextUtils.isEmpty (error)) {
					if (hasScannedCover) {
						new AlertDialog.Builder (getActivity ())
								.setMessage (R.string.dialog_message_reoprt_missing_disc_item_ask_scanned_covers)
								.setCancelable (true)
								.setPositiveButton (getString (R.string.yes), new DialogInterface.OnClickListener () {
									@Override
									public void onClick (DialogInterface dialog, int which) {
										pickCoverScans ();
									}
								})
								.setNegativeButton (getString (R.string.no), new DialogInterface.OnClickListener () {
									@Override
									public void onClick (DialogInterface dialog, int which) {
										submitReportInBackground ();
									}
								})
								.create ().show ();
					} else {
						askToPickCoverScans ();
					}
                } else {
                    new ErrorDialog (getActivity (), error);
                }
            }
        }).executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, new Unit[] {});
    }

	/**
	 * Each view is null-checked because this can run before bindViews has set the fields. Type and
	 * country are read from the view tags, not the displayed text. For country the displayed text
	 * is the localized name, while the tag is the internal name the request needs.
	 */
	private void saveInputsToData (ReportData reportData) {

		if (titleInput != null) {
			reportData.title = String.valueOf(titleInput.getText());
		}

		if (barcodeInput != null) {
			reportData.barcode = String.valueOf(barcodeInput.getText());
		}

		if (typeText != null) {
			reportData.type = (String) typeText.getTag();
		}

		if (countryText != null) {
			reportData.country = (String) countryText.getTag();
		}
	}

	/**
	 * Empties the front path, so submitReport rejects the form until a new front cover is chosen.
	 * It also shows the label again, which makes the next container tap offer a source.
	 */
	private void clearFrontCover() {
		reportData.frontCoverPath = "";
		CoverImageUtils.recycleImageView(coverImage);
		coverLabel.setVisibility(TextView.VISIBLE);
		coverRemoveButton.setVisibility(TextView.GONE);
	}

	private void clearBackCover() {
		reportData.backCoverPath = "";
		CoverImageUtils.recycleImageView(coverBackImage);
		coverBackLabel.setVisibility(TextView.VISIBLE);
		coverBackRemoveButton.setVisibility(TextView.GONE);
	}

	private void pickCoverFromGallery(CoverInfo.CoverSide side) {
		// Typed input is saved first because the fragment may be recreated while the external
		// picker is open.
		saveInputsToData(reportData);

	    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		switch (side) {
			case FRONT:
				startActivityForResult(intent, 12);
				break;
			case BACK:
				startActivityForResult(intent, 13);
				break;
		}
	}

	/**
	 * Creates a uniquely named file in the camera folder and exposes it through the FileProvider
	 * so the camera app can write to it. The path is recorded before launch, so onActivityResult
	 * knows where the photo was written.
	 */
	private void takeCoverPhoto(CoverInfo.CoverSide side) {
		saveInputsToData(reportData);

		File file = new File(StorageManager.INSTANCE.getCameraFolder() + File.separator, UUID.randomUUID().toString() + ".jpg");
		// The authority string has to match the provider declared for the app, or getUriForFile
		// throws.
		Uri photoURI = FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymovies3forandroidfree.fileprovider", file);
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

		switch (side) {
			case FRONT:
				reportData.frontCoverPath = file.getPath();
				startActivityForResult(intent, 10);
				break;
			case BACK:
				reportData.backCoverPath = file.getPath();
				startActivityForResult(intent, 11);
				break;
		}
	}

	// Request codes: 10/11 camera photo (front/back), 12/13 gallery pick (front/back)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentData) {

	    super.onActivityResult(requestCode, resultCode, intentData);

		// On cancel or failure, a camera request clears the path that was recorded before launch.
		// Gallery requests never set a path beforehand, so there is nothing to undo.
		if (resultCode != Activity.RESULT_OK) {
			if (requestCode == 10) {
				reportData.frontCoverPath = "";
			} else if (requestCode == 11) {
				reportData.backCoverPath = "";
			}
			return;
		}

	    switch(requestCode) {
		    case 10:
			    // The camera file goes through saveRotatedImage into a second unique path. The new
			    // path is the one shown and later uploaded.
			    String frontPhotoNewPath = StorageManager.INSTANCE.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg";
				MediaUtils.instance.saveRotatedImage(reportData.frontCoverPath, frontPhotoNewPath);
			    reportData.frontCoverPath = frontPhotoNewPath;
			    showFrontCover (reportData.frontCoverPath);
		    break;

			case 11:
			    String backPhotoNewPath = StorageManager.INSTANCE.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg";
				MediaUtils.instance.saveRotatedImage(reportData.backCoverPath, backPhotoNewPath);
			    reportData.backCoverPath = backPhotoNewPath;
			    showBackCover (reportData.backCoverPath);
		    break;

			case 12:
				// The gallery result is resolved to a file path from the returned intent.
				reportData.frontCoverPath = MediaUtils.instance.getImagePathFromIntent(getActivity(), intentData);
				showFrontCover (reportData.frontCoverPath);
			break;

			case 13:
				reportData.backCoverPath = MediaUtils.instance.getImagePathFromIntent(getActivity(), intentData);
				showBackCover (reportData.backCoverPath);
			break;
	    }
	}

	/**
	 * On a device with a camera, the user chooses between camera and photo library; without one,
	 * only the library path is taken. Each source checks its permission first. If the permission
	 * is missing on API 23 or later, it is requested with a side-specific code, and
	 * onRequestPermissionsResult resumes the same action once it is granted.
	 */
	private void showCoverSourceDialog(final CoverInfo.CoverSide side) {
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.get_cover_from)
					.setMessage(R.string.get_cover_from_prompt)
					.setCancelable(true)
					.setPositiveButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									int requestCode = 0;

									switch (side) {
										case FRONT: requestCode = 2; break;
										case BACK: requestCode = 1; break;
									}

									requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
								}
							} else {
								takeCoverPhoto(side);
							}
						}
					})
					.setNegativeButton(getString(R.string.photo_library), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									int requestCode = 0;

									switch (side) {
										case FRONT: requestCode = 4; break;
										case BACK: requestCode = 3; break;
									}

									// Asks for read and write storage together. The result handler
									// checks only the first entry, which is the read permission.
									requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
								}
							} else {
								pickCoverFromGallery(side);
							}
						}
					})
					.create().show();
		} else {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int requestCode = 0;

					switch (side) {
						case FRONT: requestCode = 4; break;
						case BACK: requestCode = 3; break;
					}

					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				}
			} else {
				pickCoverFromGallery(side);
			}
		}
	}

	// Request codes: 1/2 camera permission (back/front), 3/4 storage permission (back/front)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only grantResults[0] is checked. An empty array, which comes from an interrupted
		// request, is treated as a denial and shows the matching error.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takeCoverPhoto(CoverInfo.CoverSide.BACK);
				} else {
					((MainBaseActivity)getActivity()).showErrorMessage(getString(R.string.dialog_camera_permission_denied));
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takeCoverPhoto(CoverInfo.CoverSide.FRONT);
				} else {
					((MainBaseActivity)getActivity()).showErrorMessage(getString(R.string.dialog_camera_permission_denied));
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					pickCoverFromGallery(CoverInfo.CoverSide.BACK);
				} else {
					((MainBaseActivity)getActivity()).showErrorMessage(getString(R.string.dialog_storage_permission_denied));
				}
				break;
			}
			case 4: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					pickCoverFromGallery(CoverInfo.CoverSide.FRONT);
				} else {
					((MainBaseActivity)getActivity()).showErrorMessage(getString(R.string.dialog_storage_permission_denied));
				}
				break;
			}
            default:
            	// Codes this fragment did not issue go to the default handling.
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * The tag holds the country's internal name for saveInputsToData, and the text holds the
	 * localized name from nameResId. The colour switches to the theme's text_1Color.
	 */
	private void showCountry (Country country) {
		countryFlag.setVisibility (ImageView.VISIBLE);
		countryFlag.setImageResource (country.flagResId);
		countryText.setText (getString (country.nameResId));
		countryText.setTag (country.name);
		countryText.setTextColor (ThemeUtils.getThemeColor (getActivity (), R.attr.text_1Color));
	}

	/**
	 * Both text and tag hold the format label, so saveInputsToData reads the same string that the
	 * dialog produced.
	 */
	private void showType (String type) {
		typeText.setText (type);
		typeText.setTextColor (ThemeUtils.getThemeColor (getActivity (), R.attr.text_1Color));
		typeText.setTag (type);
	}

	/**
	 * Recycles the previous bitmap, then decodes one sized to the layout's cover dimensions
	 * instead of the full image. After that it hides the label and shows the remove button, which
	 * onClick reads as "slot filled".
	 */
	private void showFrontCover (String filePath) {
		reportData.frontCoverPath = filePath;
		final int defWidth = (int)getResources().getDimension(R.dimen.create_title_cover_width);
		final int defHeight = (int)getResources().getDimension(R.dimen.create_title_cover_height);
		CoverImageUtils.recycleImageView(coverImage);
		Bitmap bitmap = DateFormatter.loadScaledBitmap (reportData.frontCoverPath, defWidth, defHeight);
		coverImage.setImageBitmap(bitmap);
		coverLabel.setVisibility(TextView.GONE);
		coverRemoveButton.setVisibility(TextView.VISIBLE);
	}

	private void showBackCover (String filePath) {
		reportData.backCoverPath = filePath;
		final int defWidth = (int)getResources().getDimension(R.dimen.create_title_cover_width);
		final int defHeight = (int)getResources().getDimension(R.dimen.create_title_cover_height);
		CoverImageUtils.recycleImageView(coverBackImage);
		Bitmap bitmap = DateFormatter.loadScaledBitmap (reportData.backCoverPath, defWidth, defHeight);
		coverBackImage.setImageBitmap(bitmap);
		coverBackLabel.setVisibility(TextView.GONE);
		coverBackRemoveButton.setVisibility(TextView.VISIBLE);
	}

    /**
     * Runs on the worker thread and blocks while the request is made. Success needs an empty error
     * buffer, a non-null response and a status of "ok". Otherwise the buffer's text is kept in
     * submitErrorMessage for the failure dialog.
     */
    private boolean sendReportRequest () {
        boolean isOk = false;
        SocialRequest socialRequest = new SocialRequest ();
        HashMap<String, String> parameters =  new HashMap<String, String> ();
        parameters.put ("title", reportData.title);
        parameters.put ("barcode", reportData.barcode);
        parameters.put ("type", reportData.type);
        parameters.put ("country", reportData.country);
        parameters.put ("frontcoverfile", reportData.frontCoverFileName);
        parameters.put ("backcoverfile", reportData.backCoverFileName);
		parameters.put ("frontcoverimagefile", reportData.frontCoverImageFileName);
		parameters.put ("backcoverimagefile", reportData.backCoverImageFileName);
        // Client version details go with the report fields as plain string parameters.
        parameters.put ("client", String.valueOf (MyMoviesApp.versionOffset));
        parameters.put ("client_version", MyMoviesApp.versionName);
        StringBuffer error = new StringBuffer ();

        HashMap<String, String> response = socialRequest.fetchAttributes (SocialRequest.SocialCommand.CommandReportMissingDiscTitle, parameters, error, 30 * 1000);

        if (error.length () == 0 && response != null && response.get ("status").equals ("ok")) {
            isOk = true;
        } else {
            submitErrorMessage = error.toString();
        }

        return isOk;
    }

    /**
     * The posted runnable may run after the fragment has detached. The early return avoids
     * building dialogs with no activity.
     */
    private void onSubmitFinished () {
        if (getActivity() == null) {
            return;
        }

        ((MainBaseActivity)getActivity()).dismissProgress();

        if (reportSubmitted) {
            showSubmittedDialog();
        } else {
            showNotSubmittedDialog();
        }
    }

	/**
	 * A null fileName skips the upload entirely and returns the initial true, and any exception
	 * returns false. With scale set, the file is first fitted into 1250x1250 in the temp folder.
	 * With toJpeg set, a full-size JPEG copy of filePath is what gets posted.
	 */
	private boolean uploadFile (String fileName, String filePath, boolean scale, boolean toJpeg) {
		boolean isOk = true;

		try {
			if (fileName != null) {
				String scaledFilePath = scale ? scaleImageToCache(filePath) : filePath;
				String uploadPath = toJpeg ? saveAsJpegCopy(filePath) : scaledFilePath;
			    final ApiRequest apiRequest = new ApiRequest (ServiceCommand.UploadFileV2);
			    apiRequest.addParam ("filename", fileName);
			    apiRequest.postFile (new File(uploadPath));
			    isOk = apiRequest.hasError();
		    }
		} catch (Exception ex) {
			isOk = false;
	    }
		return isOk;
	}

	// Fits the image into 1250x1250 and stores it as a JPEG in the temp folder
	private String scaleImageToCache (String path) {
		String resultPath = "";
		final int maxWidth = 1250, maxHeight = 1250;
		Bitmap tmp = null, scaledBitmap = null;

		try {

			// loadScaledBitmap may already shrink the image. The branch below only resizes when a
			// side is still above 1250.
			tmp = DateFormatter.loadScaledBitmap (path, maxWidth, maxHeight);

			if (tmp == null) {
				return resultPath;
			}

			int width = tmp.getWidth();
			int height = tmp.getHeight();

			if (width > maxWidth || height > maxHeight) {

				Integer w = tmp.getWidth();
				Integer h = tmp.getHeight();

				// Landscape 2500x1000 becomes width 1250 and height floor(1000 * 1250 / 2500) =
				// 500. Portrait 1000x2000 becomes height 1250 and width floor(1000 * 0.625) = 625.
				// A square image takes the else branch.
				if (w > h) {
					width = maxWidth;
					height = (int)Math.floor(h.doubleValue() * (float) maxWidth / (float)w);
				} else {
					height = maxHeight;
					width = (int)Math.floor(w.doubleValue() * ((float) maxHeight / h));
				}
			}

			// Draws into a fresh ARGB_8888 bitmap with filtering on, so the downscale is smoothed.
			// The source bitmap is recycled right after drawing.
			scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(scaledBitmap);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			canvas.drawBitmap (tmp, null, new Rect(0, 0, width, height), paint);
			tmp.recycle();

			if (scaledBitmap != null) {
				File file = new File(path);
				// The output name is the source file name plus ".jpg" in the temp folder, written
				// at JPEG quality 85. The same source therefore maps to the same temp file, and a
				// later call overwrites it.
				resultPath = StorageManager.INSTANCE.getTempFolder() + File.separator + file.getName() + ".jpg";
				FileOutputStream out = new FileOutputStream(resultPath);
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
				scaledBitmap.recycle();
				out.close();
			}
		} catch (Exception ex) {
			// Any failure, including a write error, yields an empty path.
			resultPath = "";
		}
		return resultPath;
	}

	/**
	 * Decodes the whole image at full size with no sampling and re-encodes it at JPEG quality 85
	 * to the temp folder under the source name plus ".jpg". It returns an empty path when decoding
	 * gives null or anything throws.
	 */
	private String saveAsJpegCopy(String path) {
		String resultPath = "";
		Bitmap tmp = null;

		try {
			InputStream inputStream = new FileInputStream(path);
			try {
				tmp = BitmapFactory.decodeStream(inputStream, null, null);
			} finally {
				// The input stream is closed even when decoding throws. The exception still
				// reaches the outer catch.
				inputStream.close();
			}
			if (tmp != null) {
				File scrFile = new File(path);
				String dstPath = StorageManager.INSTANCE.getTempFolder() + File.separator + scrFile.getName() + ".jpg";
				FileOutputStream out = new FileOutputStream(dstPath);
				tmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
				tmp.recycle();
				out.close();
				resultPath = dstPath;
			}
		} catch (Exception ex) {
			resultPath = "";
		}
		return resultPath;
	}

	/**
	 * Shows the wait message on the UI thread, then does all file and network work on a thread
	 * named SubmitReport.
	 */
	private void submitReportInBackground() {
		((MainBaseActivity) getActivity()).showWaitMessage();
		final Thread t = new Thread(null, new Runnable() {
			@Override
			public void run () {
				// Reset on every attempt, so a result from an earlier submit cannot leak into this
				// one.
				reportSubmitted = false;
				reportData.frontCoverFileName = UUID.randomUUID().toString();

				// The photos upload front first, then back, each under a fresh UUID name. The back
				// upload and the report request happen only when the step before returned true.
				// The scanned covers are extra: their upload results are not checked, and they are
				// sent only when both paths exist.
				if (uploadFile(reportData.frontCoverFileName, reportData.frontCoverPath, true, false)) {
					reportData.backCoverFileName = UUID.randomUUID().toString();
					if (uploadFile(reportData.backCoverFileName, reportData.backCoverPath, true, false)) {
						if (!TextUtils.isEmpty(reportData.frontCoverImagePath) && !TextUtils.isEmpty(reportData.backCoverImagePath)) {
							reportData.frontCoverImageFileName = UUID.randomUUID().toString();
							reportData.backCoverImageFileName = UUID.randomUUID().toString();
							uploadFile(reportData.frontCoverImageFileName, reportData.frontCoverImagePath, false, true);
							uploadFile(reportData.backCoverImageFileName, reportData.backCoverImagePath, false, true);
						}
						reportSubmitted = sendReportRequest();
					}
				}

				// The result always goes back through the handler, whatever happened above, so the
				// wait message is dismissed on the UI thread.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							onSubmitFinished();
						}
					});
				}
			}
		}, "SubmitReport");
		t.start();
	}

	/**
	 * The dialog cannot be cancelled, so the user has to tap OK. The flag is set as soon as the
	 * dialog is shown, not when it is dismissed.
	 */
	private void showDescriptionDialog() {
	    new AlertDialog.Builder(getActivity ())
				    .setTitle (R.string.missing_disc_title)
				    .setMessage (Html.fromHtml (this.getString (R.string.report_text)))
				    .setCancelable (false)
				    .setPositiveButton (R.string.ok, null)
				    .create().show();
		descriptionShown = true;
	}

    /**
     * OK leaves the screen through popBackIfNotCollection.
     */
    private void showSubmittedDialog() {
        new AlertDialog.Builder (getActivity ())
                .setTitle (R.string.report_submitted_title)
                .setMessage (getString (R.string.report_submitted_prompt))
                .setCancelable (false)
                .setPositiveButton (getString (R.string.ok), new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        ((MainBaseActivity)getActivity()).popBackIfNotCollection (ReportMissingDiscFragment.this);
                    }
                }).create().show();
    }

    /**
     * Falls back to the generic failure text when no error message was captured.
     */
    private void showNotSubmittedDialog() {
        new AlertDialog.Builder (getActivity ())
                .setTitle (R.string.report_not_submitted_title)
                .setMessage (TextUtils.isEmpty(submitErrorMessage) ? getString (R.string.report_not_submitted_prompt2) : submitErrorMessage)
                .setCancelable (false)
                .setPositiveButton (getString (R.string.ok), null)
                .create().show();
    }

	/**
	 * Reads the pending bundle left by the PICK_TWO_IMAGES screen. With both paths present, it
	 * submits right away with the scans. Otherwise it goes back through submitReport, which
	 * validates again and repeats the barcode lookup.
	 */
	private void handlePickedImages () {
		if (getActivity() == null) {
			return;
		}

		MainBaseActivity mainActivity = (MainBaseActivity) getActivity();

		if (mainActivity.hasPendingFragment (FragmentRouter.Screen.PICK_TWO_IMAGES)) {
			Bundle args = mainActivity.takePendingBundle ();
			if (args.containsKey ("FIRST_IMAGE_PATH") && args.containsKey ("SECOND_IMAGE_PATH")) {
				reportData.frontCoverImagePath = args.getString ("FIRST_IMAGE_PATH");
				reportData.backCoverImagePath = args.getString ("SECOND_IMAGE_PATH");
				submitReportInBackground ();
			} else {
				submitReport ();
			}
		}
	}
}
