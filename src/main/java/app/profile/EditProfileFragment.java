/*
 * Lets the user edit their display name, password and avatar. When the stored username starts with
 * "tmp-", the same screen instead registers a full account. onCreate takes the name and avatar URL
 * from the fragment arguments, or fetches them through loadUserProfile, and bindViews then fills
 * the fields and swaps in the registration section for temporary users. A new avatar comes from
 * the camera or the gallery, after permission checks, and reaches avatarFilePath and avatarUri
 * through onActivityResult. On a background thread, saveUserDetails later scales that image,
 * writes it, uploads it and sends the details change. The submit item in the options menu calls
 * onSubmitClicked, which validates the form and then either registers the account or saves the
 * details.
 */
package app.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.api.SocialRequest;
import app.database.StorageManager;

import api.request.ApiRequest;
import api.request.ServiceCommand;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.FloatingHintEditText;

import app.core.AppSettings;
import app.core.CoverImageUtils;
import app.core.DateFormatter;
import app.core.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import app.util.BaseFragment;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.ThemeUtils;

/**
 * Supplies BaseFragment with a title resource through getTitleResId and a screen id through
 * getScreen.
 */
public class EditProfileFragment extends BaseFragment {

    /**
     * These view fields stay null until onCreateView runs bindViews, which is why the async
     * callbacks test avatarView and fullNameField for null before using them.
     */
    private ImageView avatarView = null;
    private FloatingHintEditText fullNameField = null;
    private FloatingHintEditText passwordField = null;
    private FloatingHintEditText newPasswordField = null;
    private FloatingHintEditText confirmPasswordField = null;
    /**
     * Remote avatar URL, taken from the "AVATAR_IMAGE_URL" argument or from the "Avatar" attribute
     * in loadUserProfile, and downloaded by loadAvatarImage; loadUserProfile writes it on a worker
     * thread.
     */
    private String avatarUrl = "";
    /**
     * Name shown in fullNameField; loadUserProfile sets a default from the stored username or
     * facebook name and may replace it with the server's "Name".
     */
    private String fullName = "";
    /**
     * Pixel size from R.dimen.profile_avatar_size, set in onCreate and used as both width and
     * height when downloading and cropping the avatar.
     */
    private int avatarSize = 0;
    /**
     * Local path of the newly chosen avatar image, empty when none is chosen. A non-empty value
     * stops onResume from reloading the remote avatar, makes saveUserDetails upload, and makes
     * registration go through saveUserDetails; it is kept across recreation under
     * "mAvatarFilePath".
     */
    private String avatarFilePath = "";
    /**
     * File Uri of the chosen image; on API 28 and above uploadAvatar reads only from this and
     * skips the upload when it is null.
     */
    private Uri avatarUri = null;

    // Register
    private FloatingHintEditText registerUsernameField;
    /**
     * Registration inputs, used only for usernames starting with "tmp-", whose registration
     * section bindViews makes visible.
     */
    private FloatingHintEditText registerPasswordField;
    private FloatingHintEditText registerConfirmPasswordField;
    private FloatingHintEditText registerFullNameField;
    private FloatingHintEditText registerEmailField;
    private FloatingHintEditText registerConfirmEmailField;


    /**
     * Codes for requestPermissions, matched in onRequestPermissionsResult; the activity requests
     * use the separate codes 1 (camera) and 2 (gallery) in onActivityResult.
     */
    private final static int REQUEST_CAMERA_PERMISSION = 3;
    private final static int REQUEST_STORAGE_PERMISSION = 4;

    /**
     * Without the camera feature it goes straight to the gallery, first requesting storage
     * permission if READ_EXTERNAL_STORAGE is not granted; with a camera it offers a dialog whose
     * positive button is the camera and negative button the photo library. Runtime permission
     * requests are issued only on API 23 and above, so on older versions a failed check just
     * returns with nothing launched.
     */
    private void showAvatarSourceDialog() {
        if (!this.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= 23) {
                    // The answer arrives in onRequestPermissionsResult under
                    // REQUEST_STORAGE_PERMISSION, which opens the gallery if the first result,
                    // READ_EXTERNAL_STORAGE, was granted.
                    this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                }
            } else {
                this.launchGalleryPicker();
            }
        } else {
            AlertDialog.Builder cameraChooserDialog = new AlertDialog.Builder(this.getActivity())
                    .setTitle(R.string.get_avatar_from)
                    .setMessage(R.string.get_avatar_from_prompt)
                    .setCancelable(true)
                    .setPositiveButton(this.getString(R.string.camera), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The camera needs CAMERA permission; if granted, it is launched at
                            // once, otherwise a request is made and launchCamera runs from the
                            // permission callback.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    // Requesting through the fragment rather than the activity
                                    // delivers the result to this fragment's
                                    // onRequestPermissionsResult.
                                    EditProfileFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                                }
                            } else {
                                EditProfileFragment.this.launchCamera();
                            }
                        }
                    })
                    .setNegativeButton(this.getString(R.string.photo_library), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same storage check as the no-camera path, so both routes into
                            // the gallery share one permission flow.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    EditProfileFragment.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                                }
                            } else {
                                EditProfileFragment.this.launchGalleryPicker();
                            }
                        }
                    });

            // The dialog is cancelable, so dismissing it launches nothing.
            AlertDialog cameraDialog = cameraChooserDialog.create();
            cameraDialog.show();
        }
    }


    /**
     * Shows the wait message, then on a pool thread uploads the avatar if avatarFilePath is set
     * and sends CommandChangeUserDetails with the name, new password, avatar file name and whether
     * the upload succeeded. With changeAvatar true (the post-registration path) the created dialog
     * follows; otherwise it handles errors, updates the stored password and pops back.
     */
    private void saveUserDetails(final String userFullName, final String userPassword, final boolean changeAvatar) {
        // Update user data
        ((MainBaseActivity) this.getActivity()).showWaitMessage();

        // Execute AsyncTask
        AsyncTask<Void, Void, HashMap<String, String>> task = new AsyncTask<Void, Void, HashMap<String, String>>() {

            // fetchAttributes can write text into this buffer; onPostExecute treats any text in it
            // as an error message to show.
            StringBuffer responseBuffer = new StringBuffer();

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {

                // One random name serves as the local temporary file name in uploadAvatar, the
                // upload's "filename" parameter and the "avatarfile" value below.
                String avatarFileName = UUID.randomUUID().toString();

                // The avatar is only reported as changed if this upload succeeds
                boolean avatarUploaded = false;
                // The upload runs before the details request on the same thread, so its success is
                // known when changeavatar is set.
                if (!TextUtils.isEmpty(avatarFilePath)) {
                    avatarUploaded = uploadAvatar(avatarFileName);
                }

                SocialRequest socialRequest = new SocialRequest();
                HashMap<String, String> requestParams = new HashMap<String, String>();

                // Set params to the socialrequest
                requestParams.put("displayname", userFullName);
                requestParams.put("newpassword", userPassword);
                requestParams.put("avatarfile", avatarFileName);
                // For example, if saveCameraBitmapToFile returns "" or the upload is unsuccessful,
                // "false" is sent while avatarfile still carries the unused random name.
                requestParams.put("changeavatar", avatarUploaded ? "true" : "false");

                // Do request
                HashMap<String, String> result = socialRequest.fetchAttributes(SocialRequest.SocialCommand.CommandChangeUserDetails, requestParams, responseBuffer, 30000);
                return result;
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                super.onPostExecute(result);

                // The fragment may be detached by the time the request finishes; without an
                // activity there is nothing to update.
                if (EditProfileFragment.this.getActivity() == null) {
                    return;
                }

                // On the registration path the result is not inspected here; the created dialog's
                // OK handler dismisses the progress and pops back.
                if (changeAvatar) {
                    EditProfileFragment.this.showCreatedDialog();
                } else {
                    // A null result or any error text means failure: the progress is dismissed and
                    // the buffer text is shown.
                    if (result == null || !TextUtils.isEmpty(responseBuffer.toString())) {
                        ((MainBaseActivity) EditProfileFragment.this.getActivity()).dismissProgress();
                        new ErrorDialog(EditProfileFragment.this.getActivity(), responseBuffer.toString());
                        return;
                    }

                    // An empty new password leaves the stored one as it is; the preference is
                    // rewritten only for a non-empty value that differs from it.
                    String pass = AppSettings.getInstance().getPreferences().getString("password", "");
                    if (!TextUtils.isEmpty(userPassword)) {
                        if (!userPassword.equals(pass)) {
                            //TODO: is this save to store plaintext doo here? do we need it for later access?
                            AppSettings.getInstance().getPreferences().edit().putString("password", userPassword).commit();
                        }
                    }

                    // Hide keyboard
                    ((MainBaseActivity) EditProfileFragment.this.getActivity()).hideKeyboardIfFocused();
                    ((MainBaseActivity) EditProfileFragment.this.getActivity()).dismissProgress();

                    // Pop back if it wasnt from a collection
                    ((MainBaseActivity) EditProfileFragment.this.getActivity()).popBackIfNotCollection(EditProfileFragment.this);
                }


            }
        };
        // THREAD_POOL_EXECUTOR lets this run in parallel with other AsyncTasks instead of queueing
        // on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true when all three password fields are empty, which allows a name-only update.
     * Otherwise the current password must equal the stored "password" preference and the new one
     * must equal the confirmation. For example, stored "x", current "x", new "" and confirm ""
     * passes, and an empty newpassword is then sent; current "y" fails whatever the new values.
     */
    private boolean passwordsMatch() {
        //Return true if both passwords are empty
        if (TextUtils.isEmpty(passwordField.getText()) && TextUtils.isEmpty(newPasswordField.getText()) && TextUtils.isEmpty(confirmPasswordField.getText())) {
            return true;
        }

        // Check username and password
        String pass = AppSettings.getInstance().getPreferences().getString("password", "");
        if (!passwordField.getText().toString().equals(pass)) {
            return false;
        }

        if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
            return false;
        }

        return true;
    }

    /**
     * Builds the menu's action view: a horizontal layout holding the "submit" text followed by a
     * spacer of collection_item_content_margin width. onPrepareOptionsMenu installs it.
     */
    private LinearLayout createSubmitActionView() {
        // Root LinearLayout
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(linearLayoutParams);
        // The click listener sits on the container, so taps on the text or on the spacer both
        // submit.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });

        // Edit button textview
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(textLayoutParams);
        textView.setText(R.string.submit);
        // The colour is read from the theme attribute text_1Color so the text follows the active
        // theme.
        textView.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));

        // Add space at end
        Space space = new Space(getActivity());
        // The fixed-width Space keeps the text off the right edge of the bar.
        LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), ViewGroup.LayoutParams.MATCH_PARENT);
        space.setLayoutParams(spaceLayoutParams);

        // Add submit textview
        linearLayout.addView(textView);

        // Add space
        linearLayout.addView(space);
        return linearLayout;
    }

    /**
     * Looks up every input view and fills the name field with fullName as set in onCreate. When
     * the stored username starts with "tmp-", it hides the edit section and shows the registration
     * section. It also wires the change-avatar button to showAvatarSourceDialog.
     */
    private void bindViews(View rootView) {
        avatarView = (ImageView) rootView.findViewById(R.id.avatar);
        fullNameField = (FloatingHintEditText) rootView.findViewById(R.id.full_name);
        passwordField = (FloatingHintEditText) rootView.findViewById(R.id.password);
        newPasswordField = (FloatingHintEditText) rootView.findViewById(R.id.new_password);
        confirmPasswordField = (FloatingHintEditText) rootView.findViewById(R.id.confirm_password);
        fullNameField.setText(this.fullName);

        // Get username
        String username = AppSettings.getInstance().getPreferences().getString("username", "");
        // The "tmp-" prefix test is repeated in onSubmitClicked, getTitleResId and
        // loadUserProfile; all of them must agree on which users register rather than edit.
        if (username.startsWith("tmp-")) {
            rootView.findViewById(R.id.edit_profile).setVisibility(View.GONE);
            rootView.findViewById(R.id.temp_user_register).setVisibility(View.VISIBLE);
        }

        // Set listener on avatar button
        rootView.findViewById(R.id.change_avatar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileFragment.this.showAvatarSourceDialog();
            }
        });

        // Register
        registerUsernameField = (FloatingHintEditText) rootView.findViewById(R.id.register_username);
        registerPasswordField = (FloatingHintEditText) rootView.findViewById(R.id.register_password);
        registerConfirmPasswordField = (FloatingHintEditText) rootView.findViewById(R.id.register_confirm_password);
        registerFullNameField = (FloatingHintEditText) rootView.findViewById(R.id.register_full_name);
        registerEmailField = (FloatingHintEditText) rootView.findViewById(R.id.register_email);
        registerConfirmEmailField = (FloatingHintEditText) rootView.findViewById(R.id.register_confirm_email);

    }

    /**
     * Downloads and crops avatarUrl to an avatarSize square off the main thread, yielding null
     * when the URL is empty. onResume calls it only while no local file is chosen, so a freshly
     * picked image is not replaced by the remote one.
     */
    private void loadAvatarImage() {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                if (!TextUtils.isEmpty(EditProfileFragment.this.avatarUrl)) {
                    return CoverImageUtils.downloadAndCrop(EditProfileFragment.this.avatarUrl, true, avatarSize, avatarSize);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);

                if (EditProfileFragment.this.getActivity() == null) {
                    return;
                }

                // A null result means there is no URL or the download failed, and the current
                // image is left in place; avatarView is null when the view is not created yet.
                if (result != null && EditProfileFragment.this.avatarView != null) {
                    EditProfileFragment.this.avatarView.setImageBitmap(result);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from onCreate when no arguments were given. Synchronously it picks a default name:
     * usernames starting with "facebook-" use the stored "facebook name", "tmp-" users keep the
     * empty default, and others use the username itself. It then queries CheckUserCollection for
     * that user and, when a non-empty "Avatar" is returned, stores the URL and downloads the
     * bitmap in the same background step.
     */
    private void loadUserProfile() {
        // Set default full name
        String username = AppSettings.getInstance().getPreferences().getString("username", "");
        if (username.startsWith("facebook-")) {
            this.fullName = AppSettings.getInstance().getPreferences().getString("facebook name", "");
        } else {
            if (!username.startsWith("tmp-")) {
                this.fullName = username;
            }
        }

        // Retrieve name and avatar
        AsyncTask<Void, Void, HashMap<String, String>> task = new AsyncTask<Void, Void, HashMap<String, String>>() {
            // Per-task state carried from doInBackground to onPostExecute: error text from the
            // request and the downloaded avatar.
            private StringBuffer responseBuffer = new StringBuffer();
            private Bitmap avatarBitmap = null;

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                SocialRequest socialRequest = new SocialRequest();
                HashMap<String, String> arguments = new HashMap<String, String>();
                arguments.put("user", username);

                // Do request
                HashMap<String, String> result = socialRequest.fetchAttributes(SocialRequest.SocialCommand.CommandCheckUserCollection, arguments, responseBuffer, 30000);
                // Download avatar if found
                if (result != null) {
                    // Download avatar image
                    if (result.containsKey("Avatar") && !TextUtils.isEmpty(result.get("Avatar"))) {
                        // avatarUrl is assigned here on the worker thread; loadAvatarImage from
                        // onResume reads the same field.
                        EditProfileFragment.this.avatarUrl = result.get("Avatar");
                        this.avatarBitmap = CoverImageUtils.downloadAndCrop(EditProfileFragment.this.avatarUrl, true, avatarSize, avatarSize);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                super.onPostExecute(result);

                if (EditProfileFragment.this.getActivity() == null) {
                    return;
                }

                // Error text takes precedence, so neither the name nor the avatar is applied when
                // the request reported one.
                if (responseBuffer != null && !TextUtils.isEmpty(responseBuffer.toString())) {
                    new ErrorDialog(EditProfileFragment.this.getActivity(), responseBuffer.toString());
                } else {
                    if (EditProfileFragment.this.fullNameField != null) {
                        // The server's name is applied only for non-temporary users and only while
                        // the name field exists, keeping the registration form's empty defaults
                        // intact.
                        if (!username.startsWith("tmp-")) {
                            // Show name
                            if (result != null) {
                                if (result.containsKey("Name") && !TextUtils.isEmpty(result.get("Name"))) {
                                    EditProfileFragment.this.fullNameField.setVisibility(View.VISIBLE);
                                    EditProfileFragment.this.fullName = result.get("Name");
                                    EditProfileFragment.this.fullNameField.setText(EditProfileFragment.this.fullName);
                                }
                            }
                        }
                    }

                    // The bitmap was already downloaded in doInBackground, so only the view
                    // assignment happens on the main thread.
                    if (avatarBitmap != null) {
                        if (EditProfileFragment.this.avatarView != null) {
                            EditProfileFragment.this.avatarView.setImageBitmap(this.avatarBitmap);
                        }
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the image at the given Uri through MediaStore, scales it with scaleBitmap and writes
     * it as a quality 85 JPEG named filename in the app's internal files directory, returning that
     * path. Any exception, or a null scaled bitmap, yields "", which uploadAvatar treats as
     * failure.
     */
    private String saveCameraBitmapToFile(String filename,Uri localAvatarUri) {
        try {
            Bitmap original = MediaStore.Images.Media.getBitmap(this.getActivity().getContentResolver(), localAvatarUri);

            // scaleBitmap returns null for a null original, which skips the write and falls
            // through to "".
            Bitmap bitmap = scaleBitmap(original);
            if (original != null) {
                original.recycle();
            }

            // If the file should be uploaded
            if (bitmap != null) {
                // createNewFile makes sure the file exists; the stream below truncates any earlier
                // content.
                File jpgImageFile = new File(getContext().getFilesDir(), filename);
                jpgImageFile.createNewFile();

                // Compress to JPG
                FileOutputStream out = new FileOutputStream(jpgImageFile.getAbsolutePath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                bitmap.recycle();
                out.close();

                // Return the new filepath
                return jpgImageFile.getPath();
            }
        } catch (Exception e) {
            //failed to resize
        }

        return "";
    }


    /**
     * Decodes the file within reportWidthPx by reportHeightPx with
     * DateFormatter.decodeScaledBitmap, rescales it with scaleBitmap and overwrites the same path
     * with a quality 85 JPEG; any exception leaves the file as it was.
     */
    private void compressFileImage(String localAvatarFilePath) {
        // Background save
        try {
            // Compress image
            Bitmap original = DateFormatter.decodeScaledBitmap(localAvatarFilePath, MyMoviesApp.reportWidthPx, MyMoviesApp.reportHeightPx);

            Bitmap bitmap = scaleBitmap(original);
            if (original != null) {
                original.recycle();
            }

            // If the file should be uploaded
            if (bitmap != null) {
                // Compress to JPG
                FileOutputStream out = new FileOutputStream(localAvatarFilePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                bitmap.recycle();
                out.close();
            }
        } catch (Exception e) {
            //failed to resize
        }

    }

    /**
     * Fits the bitmap inside reportWidthPx by reportHeightPx while keeping its aspect ratio, and
     * does not upscale; it returns null for null input. It clamps the width first and then the
     * height. With limits of 800 by 600, a 1600x1200 image becomes 800 wide and 1200*800/1600 =
     * 600 high, and 600 is not above 600, so the result is 800x600. The original is recycled here,
     * so callers must not draw it afterwards.
     */
    private Bitmap scaleBitmap(Bitmap original) {
        Bitmap bitmap = null;
        if (original != null) {
            int newWidth = original.getWidth();
            int newHeight = original.getHeight();

            if (newWidth > MyMoviesApp.reportWidthPx) {
                newWidth = MyMoviesApp.reportWidthPx;
                // The ratio is taken against the original width because newWidth already holds the
                // clamped value.
                newHeight = (int) Math.floor((double) newHeight * (float) newWidth / (float) original.getWidth());
            }
            if (newHeight > MyMoviesApp.reportHeightPx) {
                // The height before clamping is kept because newHeight is overwritten before the
                // width ratio is computed.
                int previousHeight = newHeight;
                newHeight = MyMoviesApp.reportHeightPx;
                newWidth = (int) Math.floor((double) newWidth * ((float) newHeight / previousHeight));
            }

            // ARGB_8888 keeps full colour precision for the scaled copy.
            bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

            // Scale original bitmap to new size
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            // The null source rectangle below means the whole original is drawn, stretched into
            // this full-size destination; filtering smooths the downscale.
            Rect oldRect = new Rect(0, 0, newWidth, newHeight);

            canvas.drawBitmap(original, null, oldRect, paint);
            original.recycle();
        }
        return bitmap;
    }

    /**
     * Ignores an empty path. Otherwise it records the path for the later upload and previews the
     * image, decoded within profile_avatar_size bounds. It requires avatarView to be bound
     * already.
     */
    private void setAvatarFile(String localAvatarFilePath) {
        if (TextUtils.isEmpty(localAvatarFilePath)) {
            return;
        }

        this.avatarFilePath = localAvatarFilePath;

        int maxWidth = (int) getResources().getDimension(R.dimen.profile_avatar_size);
        int maxHeight = (int) getResources().getDimension(R.dimen.profile_avatar_size);
        Bitmap bitmap = DateFormatter.decodeScaledBitmap(this.avatarFilePath, maxWidth, maxHeight);

        avatarView.setImageBitmap(bitmap);
    }

    /**
     * Shows a non-cancelable dialog with a single OK button bound to listener. When the activity
     * is gone or finishing, nothing is shown and the listener never runs.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        if (EditProfileFragment.this.getActivity() == null || EditProfileFragment.this.getActivity().isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileFragment.this.getActivity()).setMessage(message).setCancelable(false).setPositiveButton(EditProfileFragment.this.getString(R.string.ok), listener);
        AlertDialog signupDialog = builder.create();
        signupDialog.show();

    }

    /**
     * For "tmp-" users it checks that all six registration fields are filled, that the passwords
     * match and that the emails match, then sends SetAccountDetails. For other users it checks
     * passwordsMatch and then saves the details with changeAvatar false.
     */
    private void onSubmitClicked() {
        if (EditProfileFragment.this.getActivity() == null) {
            return;
        }

        // Register
        String username = AppSettings.getInstance().getPreferences().getString("username", "");
        if (username.startsWith("tmp-")) {
            // Check if registration is valid

            if (registerUsernameField.getText().length() > 0 && registerPasswordField.getText().length() > 0 && registerConfirmPasswordField.getText().length() > 0 &&
                    registerFullNameField.getText().length() > 0 && registerEmailField.getText().length() > 0 && registerConfirmEmailField.getText().length() > 0) {

                // Check if passwords match
                if (!registerPasswordField.getText().toString().equals(registerConfirmPasswordField.getText().toString())) {
                    showValidationMessage(R.string.wrong_confirm_password);
                    return;
                }

                // Check if emails match
                if (!registerEmailField.getText().toString().equals(registerConfirmEmailField.getText().toString())) {
                    showValidationMessage(R.string.wrong_confirm_email);
                    return;
                }

                ApiRequest registerRequest = new ApiRequest(ServiceCommand.SetAccountDetails);
                registerRequest.addParam("newusername", registerUsernameField.getText().toString());
                registerRequest.addParam("newpassword", registerPasswordField.getText().toString());
                registerRequest.addParam("newname", registerFullNameField.getText().toString());
                registerRequest.addParam("newemail", registerEmailField.getText().toString());
                // The R.string.locale value is used while attached; otherwise the literal "1033"
                // is sent.
                registerRequest.addParam("locale", EditProfileFragment.this.getActivity() != null ? getString(R.string.locale) : "1033");

                ((MainBaseActivity) EditProfileFragment.this.getActivity()).showWaitMessage();

                registerRequest.send(new ApiRequest.ResultListener() {
                    @Override
                    public void onResult(@NotNull ApiRequest result) {
                        if (result.isSuccessful()) {
                            // If there is an avatar image file, set.
                            if (!TextUtils.isEmpty(EditProfileFragment.this.avatarFilePath)) {
                                // With a chosen avatar, the upload and details update run through
                                // saveUserDetails with changeAvatar true, which ends in the
                                // created dialog; without one the dialog is shown at once.
                                EditProfileFragment.this.saveUserDetails(EditProfileFragment.this.registerFullNameField.getText().toString(), EditProfileFragment.this.newPasswordField.getText().toString(), true);
                            } else {
                                EditProfileFragment.this.showCreatedDialog();
                            }
                        } else {
                            // The failure branch touches the UI only while the activity is alive.
                            if (EditProfileFragment.this.getActivity() == null || EditProfileFragment.this.getActivity().isFinishing()) {
                                return;
                            }
                            // Remove dialog
                            ((MainBaseActivity) EditProfileFragment.this.getActivity()).dismissProgress();
                            // Show responsebuffer
                            new ErrorDialog(EditProfileFragment.this.getActivity(), result.getErrorMessage());
                        }
                    }
                });

            } else {
                showValidationMessage(R.string.fill_all_fields);
            }
        } else {
            // Check if passwords match
            if (!passwordsMatch()) {
                showPasswordNotVerified();
                return;
            }

            saveUserDetails(fullNameField.getText().toString(), newPasswordField.getText().toString(), false);
        }
    }

    /**
     * Creates a random .jpg path in the camera folder and exposes it through a FileProvider
     * content Uri as EXTRA_OUTPUT, so the camera app writes the photo there. avatarFilePath is set
     * before the activity starts so that onActivityResult with code 1 can read the capture, and
     * onSaveInstanceState keeps it if the fragment is recreated meanwhile.
     */
    private void launchCamera() {
        File file = new File(StorageManager.INSTANCE.getCameraFolder() + File.separator, UUID.randomUUID().toString() + ".jpg");
        Uri contentUri = FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymovies3forandroidfree.fileprovider", file);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        avatarFilePath = file.getPath();
        startActivityForResult(cameraIntent, 1);
    }

    /**
     * Request code 2 marks a gallery pick in onActivityResult.
     */
    private void launchGalleryPicker() {
        Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoIntent, 2);
    }

    /**
     * Runs on saveUserDetails' worker thread. On API 28 and above it needs avatarUri, while
     * earlier versions build a file Uri from avatarFilePath. The image is scaled and written to a
     * temporary JPEG named avatarFileName, then posted with UploadFileV2 under the same
     * "filename". It returns false when no file was produced or the upload is unsuccessful, and
     * the temporary JPEG is deleted after a successful upload.
     */
    private boolean uploadAvatar(String avatarFileName) {
        String uploadFileName = "";
        boolean tempcreated = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            if (avatarUri != null) {
                uploadFileName = saveCameraBitmapToFile(avatarFileName,avatarUri);
                tempcreated = true;
            }
        } else {
            uploadFileName = saveCameraBitmapToFile(avatarFileName, Uri.fromFile(new File(this.avatarFilePath)));
            tempcreated = true;
        }

        if (TextUtils.isEmpty(uploadFileName)) {
            return false;
        }

        // Upload image
        if(!TextUtils.isEmpty(uploadFileName)) {
            ApiRequest uploadRequest = new ApiRequest(ServiceCommand.UploadFileV2);
            uploadRequest.addParam("filename", avatarFileName);
            // isSuccessful is read as soon as postFile returns.
            uploadRequest.postFile(new File(uploadFileName));
            if (!uploadRequest.isSuccessful()) {
                return false;
            }
        }

        //If temporary file was created, delete it
        if(tempcreated) {
            new File(uploadFileName).delete();
        }

        return true;
    }

    /**
     * Temporary users see the create-account title; everyone else sees edit profile.
     */
    @Override
    public int getTitleResId() {
        String username = AppSettings.getInstance().getPreferences().getString("username", "");
        if (username.startsWith("tmp-")) {
            return R.string.create_account;
        } else {
            return R.string.edit_profile;
        }
    }

    /**
     * Restores avatarFilePath from saved state, so a path set by launchCamera is still present
     * when the camera result arrives after the fragment was recreated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Always hide the keyboard until the user hit a field
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (savedInstanceState != null) {
            this.avatarFilePath = savedInstanceState.getString("mAvatarFilePath", "");
        }
    }

    /**
     * Handles camera (1) and gallery (2) results. A non-OK camera result replaces the path that
     * launchCamera set with the previously chosen image's path, or with "" when none exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 1) {
                this.avatarFilePath = (this.avatarUri != null) ? this.avatarUri.getPath() : "";
            }
            return;
        }

        String newFileName ="";

        switch (requestCode) {
            case 1:
                // After a camera picture, correct rotation and store
                newFileName = StorageManager.INSTANCE.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg";

                MediaUtils.instance.saveRotatedImage(this.avatarFilePath, newFileName);
                this.avatarFilePath = newFileName;
                this.avatarUri = Uri.fromFile(new File(this.avatarFilePath));
                this.setAvatarFile(this.avatarFilePath);
                break;

            case 2:
                // If we picked a picture, get the path
                this.avatarFilePath = MediaUtils.instance.getImagePathFromIntent(this.getActivity(), data);
                this.avatarUri = Uri.fromFile(new File(this.avatarFilePath));

                this.setAvatarFile(this.avatarFilePath);
                break;
        }

    }

    /**
     * Enables the options menu so onPrepareOptionsMenu can add the submit item. When arguments
     * exist, "AVATAR_IMAGE_URL" and "FULL_NAME" are used and the server profile request is
     * skipped; Bundle.getString gives null for a missing key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        avatarSize = (int) getResources().getDimension(R.dimen.profile_avatar_size);

        // Check if we got any arguments
        if (this.getArguments() != null) {
            this.avatarUrl = this.getArguments().getString("AVATAR_IMAGE_URL");
            this.fullName = this.getArguments().getString("FULL_NAME");
        } else {
            loadUserProfile();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated unattached (false) because the container attaches it.
        View rootView = inflater.inflate(R.layout.edit_profile_fragment, container, false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * Clears any inherited items and adds one item whose action view is the submit layout, always
     * shown and expanded so the custom view is visible.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuItem item = menu.add(0, R.id.menu_item, Menu.NONE, "");
        item.setActionView(createSubmitActionView()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.expandActionView();
    }

    /**
     * Checks only the first grant result; for the storage request that is READ_EXTERNAL_STORAGE. A
     * grant continues straight into the camera or the gallery, a denial shows the matching
     * explanation, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check if we're coming from camera permission
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    // Show dialog explaining permission
                    ((MainBaseActivity) getActivity()).showErrorMessage(getString(R.string.dialog_camera_permission_denied));
                }
                break;
            case REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGalleryPicker();
                } else {
                    // Show dialog explaining permission
                    ((MainBaseActivity) getActivity()).showErrorMessage(getString(R.string.dialog_storage_permission_denied));
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the remote avatar only while no local image is chosen, so returning from the
        // camera or gallery keeps the new preview.
        if (TextUtils.isEmpty(avatarFilePath)) {
            // Load avatar image
            this.loadAvatarImage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onActivityCreated.
        outState.putString("mAvatarFilePath", this.avatarFilePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * On OK it stores the registration username and password in preferences, replacing the "tmp-"
     * username so later prefix checks treat the user as registered. It then dismisses the wait
     * message and pops back unless the screen came from a collection.
     */
    private void showCreatedDialog() {
        showMessageDialog(getString(R.string.dialog_messages_congratulate_with_user_creation), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //TODO: is this save to store plaintext doo here? do we need it for later access?
                AppSettings.getInstance().getPreferences().edit()
                        .putString("username", EditProfileFragment.this.registerUsernameField.getText().toString())
                        .putString("password", EditProfileFragment.this.registerPasswordField.getText().toString())
                        .commit();
                //  End progress
                ((MainBaseActivity) getActivity()).dismissProgress();

                // Pop back if it wasnt from a collection
                ((MainBaseActivity) getActivity()).popBackIfNotCollection(EditProfileFragment.this);
            }
        });
    }

    /**
     * Shows the given string resource in a non-cancelable dialog whose OK button just closes it.
     */
    private void showValidationMessage(int resId /* message */) {
        showMessageDialog(getString(resId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    /**
     * Shown by onSubmitClicked when passwordsMatch rejects the entries.
     */
    private void showPasswordNotVerified() {
        new ErrorDialog(getActivity(), getString(R.string.password_can_not_be_verified));
    }

    /**
     * Identifies this screen to FragmentRouter.
     */
    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.EDIT_PROFILE;
    }
}
