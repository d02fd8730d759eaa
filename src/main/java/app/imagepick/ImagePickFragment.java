/*
 * Lets the user fill two image slots from the camera or the device gallery, and hands back the two
 * chosen file paths when Done is tapped. Tapping an empty slot opens a source dialog or goes
 * straight to the gallery, after a runtime permission check, and tapping a filled slot clears it.
 * Permission request codes 1 to 4 and activity request codes 10 to 13 each encode both the source
 * and the slot, so onRequestPermissionsResult and onActivityResult resume the right flow. The two
 * path fields are the shared state: they are saved and restored across recreation, and
 * confirmSelection copies them into the bundle that getExtraArgs returns.
 */
package app.imagepick;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.core.CoverImageUtils;
import app.core.DateFormatter;
import app.core.MediaUtils;

import app.database.StorageManager;

import java.io.File;
import java.util.UUID;

import app.util.ThemeUtils;
import app.util.FragmentRouter;
import app.util.DialogHelper;
import app.util.BaseFragment;

/**
 * Arguments must supply the label and title string resource IDs read in bindViews and
 * getTitleResId. The boolean flags ALLOW_TAKE_PHOTO_TO_GET_IMAGES and BOTH_IMAGES_ARE_MANDATORY
 * default to true and false.
 */
public class ImagePickFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout firstContainer = null, secondContainer = null;
    private ImageView firstImage = null, secondImage = null;
    private TextView firstLabel = null, secondLabel = null;
    private LinearLayout firstRemove = null, secondRemove = null;
    /**
     * Result handed out by getExtraArgs; it stays the empty bundle made in the constructor until a
     * selection is confirmed.
     */
    private Bundle resultArgs;

    /**
     * An empty string means the slot holds no image; a path set before the camera returns is
     * pending until onActivityResult confirms it.
     */
    private String firstImagePath = "", secondImagePath = "";

    public enum ImageSlot { FIRST, SECOND }

    public ImagePickFragment() {
        resultArgs = new Bundle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu is called to add the Done action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.pick_two_images_fragment, container, false);
        bindViews(view);
        // Views must be bound before restoring, because restoring draws the saved paths into them.
        restoreState(savedInstanceState);
        return view;
    }

    private void bindViews(View view) {
        firstContainer = (RelativeLayout) view.findViewById(R.id.first_image_container);
        firstImage = (ImageView) view.findViewById(R.id.first_image);
        firstLabel = (TextView) view.findViewById(R.id.first_image_label);
        // Arguments must be set before the view is created; a missing key reads as 0.
        firstLabel.setText(getArguments().getInt("FIRST_IMAGE_LABEL_STRING_RES_ID"));
        firstRemove = (LinearLayout) view.findViewById(R.id.first_image_remove);

        secondContainer = (RelativeLayout) view.findViewById(R.id.second_image_container);
        secondImage = (ImageView) view.findViewById(R.id.second_image);
        secondLabel = (TextView) view.findViewById(R.id.second_image_label);
        secondLabel.setText(getArguments().getInt("SECOND_IMAGE_LABEL_STRING_RES_ID"));
        secondRemove = (LinearLayout) view.findViewById(R.id.second_image_remove);

        firstContainer.setOnClickListener(this);
        secondContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == firstContainer) {
            // The remove overlay doubles as the filled flag: GONE means the slot is empty, so a
            // tap picks an image, and otherwise the tap clears the slot.
            if (firstRemove.getVisibility() == View.GONE) {
                if (getArguments().getBoolean("ALLOW_TAKE_PHOTO_TO_GET_IMAGES", true)) {
                    showImageSourceDialog(ImageSlot.FIRST);
                } else {
                    // Without the photo option the gallery is the only source. If storage read
                    // permission is missing it is requested with code 4 (first slot) and the pick
                    // resumes in onRequestPermissionsResult; below API 23 no request is made and
                    // the tap does nothing.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 4);
                        }
                    } else {
                        pickImage(ImageSlot.FIRST);
                    }
                }
            } else {
                clearFirst();
            }
        } else if (v == secondContainer) {
            if (secondRemove.getVisibility() == View.GONE) {
                if (getArguments().getBoolean("ALLOW_TAKE_PHOTO_TO_GET_IMAGES", true)) {
                    showImageSourceDialog(ImageSlot.SECOND);
                } else {
                    // Same flow as for the first slot, with storage code 3.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 3);
                        }
                    } else {
                        pickImage(ImageSlot.SECOND);
                    }
                }
            } else {
                clearSecond();
            }
        }
    }

    private void clearFirst() {
        firstImagePath = "";
        // Recycles the shown bitmap, then shows the label again and hides the remove overlay so
        // the slot reads as empty.
        CoverImageUtils.recycleImageView(firstImage);
        firstLabel.setVisibility(View.VISIBLE);
        firstRemove.setVisibility(View.GONE);
    }

    private void clearSecond() {
        secondImagePath = "";
        CoverImageUtils.recycleImageView(secondImage);
        secondLabel.setVisibility(View.VISIBLE);
        secondRemove.setVisibility(View.GONE);
    }

    /**
     * A null bundle means a fresh start and leaves both paths empty. A missing key sets a path to
     * null, which TextUtils.isEmpty treats as empty.
     */
    private void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        firstImagePath = bundle.getString("mFirstImagePath");
        secondImagePath = bundle.getString("mSecondImagePath");

        if (!TextUtils.isEmpty(firstImagePath)) {
            showFirstImage(firstImagePath);
        }

        if (!TextUtils.isEmpty(secondImagePath)) {
            showSecondImage(secondImagePath);
        }
    }


    /**
     * Records the path, then replaces the thumbnail: the old bitmap is recycled before a new one
     * is decoded at the cover dimension sizes. Hiding the label and showing the remove overlay
     * marks the slot as filled.
     */
    private void showFirstImage(String imagePath) {
        firstImagePath = imagePath;

        int thumbWidth = (int) getResources().getDimension(R.dimen.create_title_cover_width);
        int thumbHeight = (int) getResources().getDimension(R.dimen.create_title_cover_height);

        CoverImageUtils.recycleImageView(firstImage);
        Bitmap bitmap = DateFormatter.decodeCover(firstImagePath, thumbWidth, thumbHeight);
        firstImage.setImageBitmap(bitmap);

        firstLabel.setVisibility(View.GONE);
        firstRemove.setVisibility(View.VISIBLE);
    }

    /**
     * Second-slot twin of showFirstImage, touching only the second slot's views and path.
     */
    private void showSecondImage(String imagePath) {
        secondImagePath = imagePath;

        int thumbWidth = (int) getResources().getDimension(R.dimen.create_title_cover_width);
        int thumbHeight = (int) getResources().getDimension(R.dimen.create_title_cover_height);

        CoverImageUtils.recycleImageView(secondImage);
        Bitmap bitmap = DateFormatter.decodeCover(secondImagePath, thumbWidth, thumbHeight);
        secondImage.setImageBitmap(bitmap);

        secondLabel.setVisibility(View.GONE);
        secondRemove.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 and 2 are camera permission for the second and first slot, and 3 and 4 are
        // storage permission for the second and first slot. Only the first grant result is
        // checked, so for storage requests the read permission decides. A denial shows an error
        // through the host activity, which must be a MainBaseActivity.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureImage(ImageSlot.SECOND);
                } else {
                    ((MainBaseActivity) getActivity()).showErrorMessage(getString(R.string.dialog_camera_permission_denied));
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureImage(ImageSlot.FIRST);
                } else {
                    ((MainBaseActivity) getActivity()).showErrorMessage(getString(R.string.dialog_camera_permission_denied));
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage(ImageSlot.SECOND);
                } else {
                    ((MainBaseActivity) getActivity()).showErrorMessage(getString(R.string.dialog_storage_permission_denied));
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage(ImageSlot.FIRST);
                } else {
                    ((MainBaseActivity) getActivity()).showErrorMessage(getString(R.string.dialog_storage_permission_denied));
                }
                break;
            default:
                // Codes this fragment never issued go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Creates a uniquely named jpg path in the camera folder and passes its FileProvider URI as
     * the camera's output target. The slot's path is set to this file before launching with
     * activity code 10 or 11, so onActivityResult knows where the photo was written;
     * onSaveInstanceState also keeps that value.
     */
    private void captureImage(ImageSlot slot) {
        File photo = new File(StorageManager.INSTANCE.getCameraFolder() + File.separator, UUID.randomUUID().toString() + ".jpg");
        Uri photoUri = FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymovies3forandroidfree.fileprovider", photo);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        switch (slot) {
            case FIRST:
                firstImagePath = photo.getPath();
                startActivityForResult(captureIntent, 10);
                break;
            case SECOND:
                secondImagePath = photo.getPath();
                startActivityForResult(captureIntent, 11);
                break;
        }
    }

    private void pickImage(ImageSlot slot) {
        // Gallery picks use activity code 12 for the first slot and 13 for the second.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        switch (slot) {
            case FIRST:
                startActivityForResult(pickIntent, 12);
                break;
            case SECOND:
                startActivityForResult(pickIntent, 13);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result leaves the displayed slot untouched, but drops a pending
        // camera path that was never written.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 10) {
                firstImagePath = "";
            } else if (requestCode == 11) {
                secondImagePath = "";
            }
            return;
        }

        switch (requestCode) {
            case 10:
                // The pending capture path is read here and then replaced: saveRotatedImage gets
                // the camera file and a second new jpg path in the camera folder, and the slot
                // shows that second file.
                String filePath1 = StorageManager.INSTANCE.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg";
                MediaUtils.instance.saveRotatedImage(firstImagePath, filePath1);
                firstImagePath = filePath1;
                showFirstImage(filePath1);
                break;
            case 11:
                String filePath2 = StorageManager.INSTANCE.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg";
                MediaUtils.instance.saveRotatedImage(secondImagePath, filePath2);
                secondImagePath = filePath2;
                showSecondImage(filePath2);
                break;
            case 12:
                // For gallery picks the path comes from the returned intent.
                firstImagePath = MediaUtils.instance.getImagePathFromIntent(getActivity(), data);
                showFirstImage(firstImagePath);
                break;
            case 13:
                secondImagePath = MediaUtils.instance.getImagePathFromIntent(getActivity(), data);
                showSecondImage(secondImagePath);
                break;
        }
    }

    private void showImageSourceDialog(final ImageSlot slot) {
        // Only devices with a camera get the choice dialog, where the positive button is the
        // camera flow and the negative button the gallery flow. Without a camera the gallery flow
        // runs at once.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.get_cover_from).setMessage(R.string.get_cover_from_prompt).setCancelable(true).setPositiveButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Camera permission codes are 2 for the first slot and 1 for the
                            // second; onRequestPermissionsResult maps them back to captureImage.
                            int requestCode = 0;
                            switch (slot) {
                                case FIRST:
                                    requestCode = 2;
                                    break;
                                case SECOND:
                                    requestCode = 1;
                                    break;
                            }
                            requestPermissions(new String[]{
                                    android.Manifest.permission.CAMERA
                            }, requestCode);
                        }
                    } else {
                        captureImage(slot);
                    }
                }
            }).setNegativeButton(getString(R.string.photo_library), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Storage codes are 4 for the first slot and 3 for the second,
                            // matching the direct-tap path in onClick.
                            int requestCode = 0;
                            switch (slot) {
                                case FIRST:
                                    requestCode = 4;
                                    break;
                                case SECOND:
                                    requestCode = 3;
                                    break;
                            }
                            requestPermissions(new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, requestCode);
                        }
                    } else {
                        pickImage(slot);
                    }
                }
            }).create().show();
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int requestCode = 0;
                switch (slot) {
                    case FIRST:
                        requestCode = 4;
                        break;
                    case SECOND:
                        requestCode = 3;
                        break;
                }
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            pickImage(slot);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in restoreState; a pending camera path is saved too.
        outState.putString("mFirstImagePath", firstImagePath);
        outState.putString("mSecondImagePath", secondImagePath);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() == null) {
            return;
        }

        // Clearing first keeps repeated calls from adding a second Done item.
        menu.clear();

        MenuItem miSearch;

        miSearch = menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.done));
        miSearch.setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new DoneMenuListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.findItem(R.id.action_bar_btn_done).setVisible(true);
    }

    private void confirmSelection() {
        // When both images are mandatory and either path is empty, a message is shown and the
        // screen stays open.
        final boolean bothMustBeFilled = getArguments().getBoolean("BOTH_IMAGES_ARE_MANDATORY", false);

        if (bothMustBeFilled && (TextUtils.isEmpty(firstImagePath) || TextUtils.isEmpty(secondImagePath))) {
            DialogHelper.showMessageDialog(getActivity(), R.string.missing_title_require_scans, R.string.ok);
            return;
        }
        //set arguments
        resultArgs = new Bundle();
        // A fresh bundle replaces the previous result, so getExtraArgs returns only the latest
        // confirmed paths. An empty slot gives an empty string, or null after a restore that
        // lacked the key.
        resultArgs.putString("FIRST_IMAGE_PATH", firstImagePath);
        resultArgs.putString("SECOND_IMAGE_PATH", secondImagePath);
        MainBaseActivity activity = (MainBaseActivity) getActivity();
        // Closing is left to the host activity, which must be a MainBaseActivity.
        activity.popBackIfNotCollection(this);
    }

    private class DoneMenuListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            confirmSelection();
            // Returning true marks the click as handled.
            return true;
        }
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.PICK_TWO_IMAGES;
    }

    @Override
    public Bundle getExtraArgs() {
        return resultArgs;
    }

    @Override
    public int getTitleResId() {
        // The title comes from the arguments, like the slot labels.
        return getArguments().getInt("TITLE_STRING_RES_ID");
    }
}
