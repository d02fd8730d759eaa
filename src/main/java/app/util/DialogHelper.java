/*
 * Builds and shows the app's picker and editor dialogs: text entry, star rating, dates, currency,
 * sort choices, languages, countries, aspect ratios, regions, parental ratings, conditions and
 * collection numbers. Each public show method builds an AlertDialog, DatePickerDialog or
 * PopupMenuView and returns at once, so results reach the caller later through one of the listener
 * interfaces declared here. List-based dialogs fill a ListView with a private adapter that holds
 * the dialog or popup, so a row tap can report its value and then close that exact window; that is
 * why each dialog is created before its adapter. Where an initial row should be in view, the
 * scroll or selection is posted to the list, so it runs after the shown dialog has laid the list
 * out. The only state kept between calls is the last chosen currency, stored in the app's
 * SharedPreferences and read back when no currency is given.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.core.AppSettings;
import app.database.MovieDatabase;
import app.details.ChangedFieldsCodec;
import app.model.AspectRatio;
import app.model.AudioTrack;
import app.model.BackdropAlignment;
import app.model.BackdropContentType;
import app.model.Country;
import app.model.Currency;
import app.model.Language;
import app.model.MediaFormat;
import app.model.SearchFilter;
import app.model.SortField;
import app.model.SortOrder;
import app.model.Subtitle;
import app.model.VideoFormat;
import app.model.VideoStandard;
import app.settings.PreferenceKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Static-only holder: nothing here keeps per-instance state. A show method returns before the user
 * acts, so callers must handle the outcome in their listener rather than after the call.
 */
public class DialogHelper {
    /**
     * Handler for the date dialog's positive button. It ignores the year, month and day passed by
     * the callback and reads the picker itself. The deprecated java.util.Date(int, int, int)
     * constructor takes a year offset from 1900, a zero-based month and a day, and builds local
     * midnight of that day. DatePicker's getMonth is already zero-based, so the month passes
     * straight through. The listener receives notAssigned=false, currentDate=false and the built
     * date.
     */
    private static void onDatePicked(DateSelectListener listener, DatePicker picker, int year, int month, int dayOfMonth) {
        int day = picker.getDayOfMonth();
        int month2 = picker.getMonth();
        // The 1900 is subtracted because the Date constructor adds it back. Passing the full year
        // would place the date 1900 years too late.
        int year2 = picker.getYear() - 1900;
        Date date = new Date(year2, month2, day);

        if (listener != null) {
            listener.onDateSelected(false, false, date);
        }
    }
    /**
     * Replacement for the date dialog's negative button. It reports notAssigned=true with a null
     * date, then closes the dialog itself, because it is installed with setButton on the
     * DatePickerDialog.
     */
    private static void onNotAssignedClick(DateSelectListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDateSelected(true, false, null);
        }

        dialog.dismiss();
    }

    /**
     * Neutral-button handler of the date dialog. It reports currentDate=true with a null date.
     * Nothing here computes today's date, so the listener must resolve it.
     */
    private static void onCurrentDateClick(DateSelectListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDateSelected(false,true, null);
        }

        dialog.dismiss();
    }
    /**
     * Bridge from a PersonSortAdapter row to the caller. The kind is forwarded first and the
     * dialog is dismissed afterwards, so the listener runs while the dialog is still showing.
     */
    private static void onPersonCreditSelected(PersonCreditListener listener,
                                               AlertDialog dialog,
                                               SearchFilter.MediaKind kind) {
        if (listener != null) {
            listener.onSelected(kind);
        }

        dialog.dismiss();
    }

    /**
     * Bridge from a PersonRoleAdapter row: forwards the role, then dismisses the dialog that the
     * show method captured in the adapter's lambda.
     */
    private static void onPersonRoleSelected(PersonRoleDialogListener listener,
                                             AlertDialog dialog,
                                             SearchFilter.PersonRole role) {
        if (listener != null) {
            listener.onSelected(role);
        }

        dialog.dismiss();
    }
    /**
     * Bridge from a SortAdapter row: forwards the field, then dismisses. SortAdapter never closes
     * anything itself, so without this dismiss the dialog would stay open after a pick.
     */
    private static void onSortSelected(SortDialogListener listener,
                                       AlertDialog dialog,
                                       SortField field) {
        if (listener != null) {
            listener.onSelected(field);
        }

        dialog.dismiss();
    }
    /**
     * Callers receive exactly one of three shapes: (true, false, null) from the not-assigned
     * button, (false, true, null) from the current-date button, or (false, false, date) from the
     * positive button. The flags must be checked before the date is used, since the date is null
     * in the first two.
     */
    public interface DateSelectListener {
        void onDateSelected(boolean notAssigned, boolean currentDate, Date date);
    }

    /**
     * Receives the StringPair value of the tapped row, not its shown label.
     */
    public interface StringSelectListener {
        public void onStringSelected(String item);
    }

    /**
     * Receives the MediaFormat rebuilt from the tapped row's label text through
     * MediaFormat.LOOKUP.fromLabel.
     */
    public interface ContentFilterListener {
        public void onSelected(MediaFormat item);
    }

    public interface CountryDropDownListener {
        public void onSelected(Country item);
    }

    /**
     * ratingLevel is a level between 1 and 8 with its localized label when a row is tapped, or -1
     * with an empty string from the not-assigned button.
     */
    public interface ParentRatingListener {
        public void onSelected(int ratingLevel, String rating);
    }

    /**
     * Receives the tapped Language, which can be Language.NEUTRAL when the dialog was opened with
     * showNeutral.
     */
    public interface LanguageDropDownListener {
        public void onSelected(Language metaLanguage);
    }

    /**
     * Receives the BackdropContentType rebuilt from the tapped row's getValue() string.
     */
    public interface DropDownListener {
        public void onSelected(BackdropContentType item);
    }

    /**
     * Receives the BackdropAlignment rebuilt from the tapped row's getLabel() string by
     * BackdropAlignment.Companion.fromLabel.
     */
    public interface CountryListener {
        public void onSelected(BackdropAlignment country);
    }

    /**
     * For the commentary, music and other rows the language is Language.UNDEFINED. A real language
     * arrives only together with AudioKind.LANGUAGE.
     */
    public interface AudioTrackListener {
        public void onSelected(AudioTrack.AudioKind kind, Language language);
    }

    /**
     * onSelected fires when a row is tapped. onCancel fires only through the dialog's cancel path
     * (back key or an outside touch), not when a row closes the dialog.
     */
    public interface SortDialogListener {
        public void onSelected(SortField option);
        public void onCancel();
    }

    /**
     * Same contract as SortDialogListener, for the credited-in media kind.
     */
    public interface PersonCreditListener {
        public void onSelected(SearchFilter.MediaKind option);
        public void onCancel();
    }

    /**
     * onSelected never receives null from this class, because a null option is mapped to
     * SortOrder.UNDEFINED before it is passed on.
     */
    public interface SortDirectionDialogListener {
        public void onSelected(SortOrder option);
        public void onCancel();
    }

    /**
     * onCurrencySelected can receive Currency.UNDEFINED from the not-assigned button. onCancel
     * fires on back or an outside touch, but not on the Cancel button, which only dismisses.
     */
    public interface CurrencyDialogListener {
        public void onCurrencySelected(Currency currency);
        public void onCancel();
    }

    public interface AspectRatioListener {
        public void onSelected(AspectRatio metaAspectRatio);
    }

    /**
     * Which callbacks can fire depends on the flags given to showCollectionNumberDialog. With
     * allowNone you get onNumberEntered or onNotSpecified (neutral button). Without it you get
     * onNextNumber or onNotSpecified (layout button). onNotAssigned needs allowNotAssigned.
     */
    public interface CollectionNumberListener {
        public void onNextNumber();
        public void onNumberEntered(int number);
        public void onNotSpecified();
        public void onNotAssigned();
    }

    /**
     * onCancel fires only on back or an outside touch. A tapped row reports through onSelected and
     * is followed by a dismiss, which does not count as a cancel.
     */
    public interface PersonRoleDialogListener {
        public void onSelected(SearchFilter.PersonRole role);
        public void onCancel();
    }

    /**
     * Receives true when the first list entry was checked and false for any other entry.
     */
    public interface BooleanListener {
        public void onSelected(boolean isAudioSubtitles);
    }

    /**
     * Receives the field's whole text at the moment OK is pressed, which may be empty.
     */
    public interface TextListener {
        public void onTextEntered(String text);
    }

    /**
     * Receives either the text typed in the condition field or a preset condition string copied
     * into that field.
     */
    public interface TextSubmitListener {
        public void onTextSubmitted(String text);
    }

    public interface CustomConditionListener {
        void onConditionSelected(VideoFormat metaVideoFormat, String customType);
        void onCancel();
        void onCleared();
    }

    /** Listener for subtitle language dialogs. */
    public interface LanguageSelectListener {
        /**
         * For the leading "other" row the language is Language.UNDEFINED. Real languages come
         * paired with Subtitle.Kind.LANGUAGE.
         */
        public void onSelected(Subtitle.Kind kind, Language language);
    }

    public interface RegionSelectListener {
        /**
         * Receives a listed VideoStandard, or VideoStandard.UNDEFINED from the not-assigned
         * button.
         */
        public void onSelected(VideoStandard region);
    }

    /** Label and click listener for a dialog's neutral button. */
    public static class NeutralButtonConfig {
        /**
         * Text shown on the neutral button. If the listener is null, AlertDialog still closes the
         * dialog when the button is pressed.
         */
        public String label;
        public DialogInterface.OnClickListener listener;

        public NeutralButtonConfig(String label, DialogInterface.OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }
    }

    /**
     * Shows a plain EditText in an AlertDialog. Title and description are left out when
     * TextUtils.isEmpty reports them null or empty. OK hands over the current text and closes. The
     * Cancel button exists only when allowCancel is true and only dismisses. cancelListener is
     * called only on back or an outside touch, not when any button is pressed.
     */
    public static void showTextInputDialog(Context context, int inputType, String title, String
            description, String hint, String defaultValue, final TextListener listener, final NeutralButtonConfig neutralConfig, boolean allowCancel, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        if (!TextUtils.isEmpty(title)) {
            alert.setTitle(title);
        }

        if (!TextUtils.isEmpty(description)) {
            alert.setMessage(description);
        }

        // Create the EditText view
        final EditText input = new EditText(context);
        // setInputType also installs a matching key listener, so the field filters what can be
        // typed. For example, a number type rejects letters.
        input.setInputType(inputType);
        input.setHint(hint);
        input.setText(defaultValue);
        // The EditText becomes the dialog's content view and sits below the message, when one is
        // set.
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onTextEntered(input.getText().toString());
                }

                dialog.dismiss();
            }
        });

        // Even without this button, an AlertDialog.Builder is cancelable by default, so back still
        // closes the dialog and reaches cancelListener.
        if (allowCancel) {
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        }

        if (neutralConfig != null) {
            // The caller's listener runs as given. AlertDialog dismisses the dialog after any of
            // its own buttons is clicked, so the config listener does not need to close it.
            alert.setNeutralButton(neutralConfig.label, neutralConfig.listener);
        }

        // Only a cancel (back key, outside touch or cancel()) reaches this listener. A plain
        // dismiss from a button does not.
        if (cancelListener != null) {
            alert.setOnCancelListener(cancelListener);
        }

        alert.show();
    }

    /**
     * Same dialog as showTextInputDialog, except for how the input type is applied. See the note
     * on setRawInputType below.
     */
    public static void showRawTextInputDialog(Context context, int inputType, String title, String
            description, String hint, String defaultValue, final TextListener listener, final NeutralButtonConfig neutralConfig, boolean allowCancel, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        if (!TextUtils.isEmpty(title)) {
            alert.setTitle(title);
        }

        if (!TextUtils.isEmpty(description)) {
            alert.setMessage(description);
        }

        // Create the EditText view
        final EditText input = new EditText(context);
        // setRawInputType only changes the type reported to the soft keyboard and does not install
        // a matching key listener. So the keyboard layout follows inputType, while the field still
        // accepts characters that type would otherwise filter.
        input.setRawInputType(inputType);
        input.setHint(hint);
        input.setText(defaultValue);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onTextEntered(input.getText().toString());
                }

                dialog.dismiss();
            }
        });

        if (allowCancel) {
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        }

        if (neutralConfig != null) {
            alert.setNeutralButton(neutralConfig.label, neutralConfig.listener);
        }

        if (cancelListener != null) {
            alert.setOnCancelListener(cancelListener);
        }

        alert.show();
    }

    /**
     * Positive-button handler of showTextEditDialog. The EditText is captured by the calling
     * lambda, so the text read is whatever the field holds when OK is tapped, then the dialog is
     * closed.
     */
    private static void onTextSubmit(TextListener listener,
                                     EditText input,
                                     DialogInterface dialog,
                                     int whichButton) {
        if (listener != null) {
            listener.onTextEntered(input.getText().toString());
        }

        dialog.dismiss();
    }

    /**
     * The personal_edit_text layout's root must be an EditText, or the cast throws
     * ClassCastException. The title is set even when null or empty. Only OK reaches the listener.
     * Cancel, back and an outside touch all close the dialog without any callback.
     */
    public static void showTextEditDialog(Context context, String title, String initialValue, String hint, final DialogHelper.TextListener listener) {
        // Use an AlertDialog Builder
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(title);

        // Create the EditText view
        final EditText input = (EditText) View.inflate(context, R.layout.personal_edit_text, null);
        input.setText(initialValue);
        input.setHint(hint);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, (dialog, whichButton)
                -> onTextSubmit(listener, input, dialog, whichButton));

        // The cancel path only dismisses and tells the caller nothing, so a caller cannot tell a
        // cancel apart from a dialog left open.
        alert.setOnCancelListener(dialog -> onConditionCancel(dialog));

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton)
                -> onNegativeClick(dialog, whichButton));

        // Show the dialog
        alert.create().show();
    }

    /**
     * Full-window popup with a message and one button. Tapping the background layout, the message
     * or the button all dismiss it without a callback, so the caller learns nothing about how it
     * closed.
     */
    public static void showInfoDialog(Context context, String text, String buttonText) {
        final PopupMenuView popup = new PopupMenuView(context);
        // The drop_down_menu_info layout's root must be a LinearLayout, because the result is cast
        // to one.
        LinearLayout layout = (LinearLayout) popup.inflateContent(R.layout.drop_down_menu_info, null);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                popup.dismiss();
            }
        });

        // Add description view
        TextView textView = (TextView) layout.findViewById(R.id.message);
        textView.setText(text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                popup.dismiss();
            }
        });

        // Add button
        TextView buttonTextView = (TextView) layout.findViewById(R.id.button);
        buttonTextView.setText(buttonText);
        buttonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                popup.dismiss();
            }
        });


        // Sized to match parent both ways, so the clickable LinearLayout spans the whole popup
        // area instead of only the text.
        popup.setPopupHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setPopupWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // Show drop down
        popup.showAtLocation(Gravity.CENTER, 0, 0);
    }

    /** Listener for rating set dialogs. */
    public interface RatingListener {
        public void onRatingSelected(int rating);
    }

    /**
     * Stored ratings are integers on twice the star scale. A currentRating of 7 shows 3.5 stars,
     * and 3.5 stars on OK gives (int)(3.5 * 2) = 7. A currentRating of zero or below leaves the
     * bar at its layout default. The reset button sends -1.
     */
    public static void showRatingDialog(Context context, String title, int currentRating, final RatingListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        final RatingBar ratingBar = (RatingBar) View.inflate(context, R.layout.personal_rating_bar, null);

        // The int is promoted to double for the comparison, so this is the same as currentRating >
        // 0.
        if (currentRating > 0.0) {
            // The cast to float comes before the division so odd ratings keep their half. With
            // integer division, 7 / 2 would give 3 stars instead of 3.5.
            ratingBar.setRating(((float) currentRating / 2));
        }

        // The bar is wrapped in a horizontally centred, wrap-content LinearLayout so it keeps its
        // natural width and sits in the middle of the dialog instead of being stretched across it.
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(ratingBar);

        alert.setTitle(title);
        alert.setView(layout);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The float bar value is doubled and truncated toward zero. For example, 4.0 stars
                // gives 8 and 0 stars gives 0.
                int rating = (int) (ratingBar.getRating() * 2);

                if (listener != null) {
                    listener.onRatingSelected(rating);
                }

                dialog.dismiss();
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    // -1 is the cleared-rating signal. Every bar value maps to zero or more, so
                    // callers can tell a reset apart from a chosen rating.
                    listener.onRatingSelected(-1);
                }

                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    /**
     * Reuses the dialog_select_language layout, which must contain a ListView with id
     * android.R.id.list. A tapped row reports its AspectRatio and closes the dialog through the
     * adapter. Not assigned sends AspectRatio.UNDEFINED, which has no row of its own. Cancel
     * closes silently.
     */
    public static void showAspectRatioDialog(Context context, AspectRatio selectedAspectRatio,
                                             final AspectRatioListener listener) {
        final View view = View.inflate(context, R.layout.dialog_select_language, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.details_aspect_ratio);
        alert.setView(view);
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.onSelected(AspectRatio.UNDEFINED);
                dialog.dismiss();
            }
        });

        // The dialog is created before the adapter because every row's click handler dismisses
        // this exact AlertDialog instance.
        final AlertDialog dlg = alert.create();

        final ListView list = (ListView) view.findViewById(android.R.id.list);
        final AspectRatioAdapter adapter = new AspectRatioAdapter(context, selectedAspectRatio, listener, dlg);
        list.setAdapter(adapter);
        // Shown before the selection is posted, so the Runnable runs once the list has been
        // attached and laid out inside the visible dialog.
        dlg.show();

        // UNDEFINED is excluded from the adapter's rows, so there is nothing to scroll to and the
        // lookup is skipped.
        if (selectedAspectRatio != AspectRatio.UNDEFINED) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    // A linear scan over the adapter's items. It returns -1 when the ratio has no
                    // row, and the selection is then left at the top.
                    int index = adapter.indexOfItem(selectedAspectRatio);

                    if (index != -1) {
                        list.setSelection(index);
                    }
                }
            });
        }
    }
    /**
     * Lists the commentary, music and other rows, then one row per sorted language. A tapped row
     * reports its kind and language and closes the dialog. Cancel, back and an outside touch close
     * it with no callback, because no not-assigned or cancel hook is set here.
     */
    public static void showAudioTrackDialog(Context context, AudioTrack.AudioKind selectedAudioKind, Language selectedLanguage, final AudioTrackListener listener) {
        final View view = View.inflate(context, R.layout.dialog_select_language, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.audiotrack_language);
        alert.setView(view);
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // Created before the adapter, which keeps it so a row tap can dismiss it.
        final AlertDialog dlg = alert.create();

        final ListView list = (ListView) view.findViewById(android.R.id.list);
        final AudioTrackLanguageAdapter adapter = new AudioTrackLanguageAdapter(context, selectedAudioKind, selectedLanguage, listener, dlg);
        list.setAdapter(adapter);
        dlg.show();

        // An UNDEFINED kind matches no row, so the initial positioning is skipped.
        if (selectedAudioKind != AudioTrack.AudioKind.UNDEFINED) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    // Both kind and language must match. The fixed rows carry Language.UNDEFINED,
                    // so a caller passing MUSIC with a real language finds no row, gets -1 and
                    // sees no scroll.
                    int index = adapter.indexOfItem(selectedAudioKind, selectedLanguage);

                    if (index != -1) {
                        list.setSelection(index);
                    }
                }
            });
        }
    }

    /**
     * Popup list of every BackdropAlignment except UNDEFINED. The current choice is matched by
     * comparing alignment.getLabel() strings. The width comes from a fixed dimension resource and
     * the height wraps the content.
     */
    public static void showCountryDialog(final Context context, BackdropAlignment alignment, final CountryListener listener) {
        final PopupMenuView popup = new PopupMenuView(context);
        LinearLayout layout = (LinearLayout) popup.inflateContent(R.layout.drop_down_menu_add_title_languages, null);

        ListView countriesList = (ListView) layout.findViewById(R.id.languages_list);
        // alignment must not be null, because getLabel() is called on it to get the highlight key.
        countriesList.setAdapter(new CountryDropDownAdapter(context, alignment.getLabel(), listener, popup));

        popup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setPopupWidth((int) context.getResources().getDimension(R.dimen.drop_down_menu_item_width));

        // Show drop down
        popup.showAtLocation(Gravity.CENTER, 0, 0);
    }

    /**
     * Popup list of every BackdropContentType except UNDEFINED. The current choice is matched by
     * comparing type.getValue() strings. type must not be null.
     */
    public static void showDropDownDialog(final Context context, BackdropContentType type, final DropDownListener listener) {
        final PopupMenuView popup = new PopupMenuView(context);
        LinearLayout layout = (LinearLayout) popup.inflateContent(R.layout.drop_down_menu_add_title_languages, null);

        ListView languagesList = (ListView) layout.findViewById(R.id.languages_list);
        languagesList.setAdapter(new DropDownAdapter(context, type.getValue(), listener, popup));

        popup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setPopupWidth((int) context.getResources().getDimension(R.dimen.drop_down_menu_item_width));

        // Show drop down
        popup.showAtLocation(Gravity.CENTER, 0, 0);
    }

    /**
     * Radio-button list whose result is reduced to a boolean. Item taps only move the check,
     * because the item listener is null. OK reads the checked position, and position 0 maps to
     * true. If nothing is checked, OK closes the dialog without calling the listener.
     */
    public static void showSingleChoiceDialog(Context context, CharSequence[] items, boolean isAudioSubtitles, boolean alwaysUse, String title, final BooleanListener listener, final NeutralButtonConfig neutralConfig) {
        // If alwaysUse is true, nothing starts checked (-1). Otherwise isAudioSubtitles true
        // checks row 0 and false checks row 1, so items needs at least two entries for the preset
        // to land on a row.
        int checkedItem = alwaysUse ? -1 : (isAudioSubtitles ? 0 : 1);

        // Show dialog
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setSingleChoiceItems(items, checkedItem, null).setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The dialog is dismissed before the position is read. The cast
                        // AlertDialog still returns its ListView afterwards, so the checked
                        // position is not lost by this order.
                        dialog.dismiss();

                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                        if (listener != null && selectedPosition != -1) {
                            // Any non-first row maps to false. With three items, rows 1 and 2 both
                            // report false.
                            listener.onSelected(selectedPosition == 0);
                        }
                    }
                });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        if (neutralConfig != null) {
            alert.setNeutralButton(neutralConfig.label, neutralConfig.listener);
        }

        alert.show();
    }

    /**
     * Offers preset strings from R.array.conditions plus a free-text field that starts with
     * customCondition. Tapping a preset copies it into the field, submits it and closes the
     * dialog. Done submits whatever the field holds, even empty text. There is no cancel button,
     * and back closes the dialog without a callback.
     */
    public static void showConditionDialog(Context context, String customCondition, final TextSubmitListener listener) {
        View conditionView = View.inflate(context, R.layout.condition, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final String[] conditions = context.getResources().getStringArray(R.array.conditions);

        final EditText conditionEdit = (EditText) conditionView.findViewById(R.id.custom_condition);

        conditionEdit.setText(customCondition);

        ListView conditionList = (ListView) conditionView.findViewById(R.id.condition_list);
        conditionList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, conditions));
        // With items not focusable, the ListView itself takes the row taps and delivers them to
        // the item click listener set below.
        conditionList.setItemsCanFocus(false);
        conditionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        builder.setInverseBackgroundForced(true);
        builder.setView(conditionView);
        builder.setTitle(R.string.condition);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onTextSubmitted(conditionEdit.getText().toString());
                }

                dialog.dismiss();
            }
        });

        // The dialog is created and shown before the item click listener is attached, because that
        // listener needs the created AlertDialog instance to dismiss.
        final AlertDialog conditionDialog = builder.create();
        conditionDialog.show();

        conditionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The preset is written into the field first, so the value submitted goes through
                // the same getText path as typed text.
                conditionEdit.setText(conditions[position]);

                if (listener != null) {
                    listener.onTextSubmitted(conditionEdit.getText().toString());
                }

                conditionDialog.dismiss();
            }
        });
    }

    /**
     * Measures how wide a popup row must be for a given label. It inflates a detached row (null
     * parent) with the label and a left icon. measure(0, 0) passes UNSPECIFIED in both directions,
     * so the row reports its natural width. Four times the tab_button_icon_padding dimension is
     * then added. For example, a measured width of 180 px with 6 px padding gives 204. The float
     * result is truncated to an int.
     */
    private static int measureItemWidth(Context context, String label, int iconResource) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row layout's root must be a TextView for the cast and for
        // setCompoundDrawablesWithIntrinsicBounds to apply.
        TextView textView = (TextView) inflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, null, false);

        textView.setText(label);

        Drawable drawable = context.getResources().getDrawable(iconResource);
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        textView.measure(0, 0);
        return (int) (textView.getMeasuredWidth()
                + (4 * context.getResources().getDimension(R.dimen.tab_button_icon_padding)));
    }
    /**
     * Popup list of countries sorted by Country.getSortedCountries, with Country.ANY first when
     * showAny is true. A tap reports the Country and closes the popup. The width is measured from
     * the adapter's widest label with a fixed icon, so long names are not clipped. After showing,
     * the selected country is brought into view.
     */
    public static void showCountryListDialog(final Context context, Country selectedCountry, boolean showAny, final CountryDropDownListener listener) {
        final PopupMenuView popup = new PopupMenuView(context);
        LinearLayout layout = (LinearLayout) popup.inflateContent(R.layout.drop_down_menu_add_title_countries, null);

        final ListView list = (ListView) layout.findViewById(R.id.countries_list);
        final CountryAdapter adapter = new CountryAdapter(context, selectedCountry, showAny, listener, popup);
        list.setAdapter(adapter);

        popup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // widestLabel is chosen by character count, not by measured pixels, so the label measured
        // here may not be the widest on screen.
        popup.setPopupWidth(measureItemWidth(context, adapter.widestLabel(), 2131231481));

        // Show drop down
        popup.showAtLocation(Gravity.CENTER, 0, 0);

        // Country.UNDEFINED never has a row, so the positioning is skipped. For other countries it
        // waits until after layout, when setSelection has rows to act on.
        if (selectedCountry != Country.UNDEFINED) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    int index = adapter.indexOfItem(selectedCountry);

                    if (index != -1) {
                        // Focus is taken from touch for the setSelection call and cleared
                        // immediately after, so the list does not stay focused once the row has
                        // been positioned.
                        list.requestFocusFromTouch();
                        list.setSelection(index);
                        list.clearFocus();
                    }
                }
            });
        }
    }

    /**
     * Header-titled list of currencies. A row tap stores the choice as the last selected currency,
     * then notifies and closes. Not assigned sends Currency.UNDEFINED without touching the stored
     * value. Cancel only dismisses, while back or an outside touch calls onCancel. Passing
     * UNDEFINED opens the list at the last stored currency and highlights it.
     */
    public static void showCurrencyDialog(Activity activity, Currency selectedCurrency,
                                          final CurrencyDialogListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View titleView = inflater.inflate(R.layout.dialog_header_layout, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.dialog_title_view);
        titleText.setText(R.string.currency);

        alert.setCustomTitle(titleView);
        alert.setInverseBackgroundForced(true);
        alert.setOnCancelListener((dialog) -> onCurrencyCancel(listener, dialog));
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onCurrencySelected(Currency.UNDEFINED);
                }

                dialog.dismiss();
            }
        });

        // Create list
        ArrayList<Currency> currencies = new ArrayList<Currency>(Arrays.asList(Currency.values()));
        final AlertDialog dlg = alert.create();

        // Set selection to last selected currency if undefined is passed
        if (selectedCurrency == Currency.UNDEFINED) {
            SharedPreferences sharedPreferences = AppSettings.getInstance().getPreferences();
            String lastCurrencyCode = sharedPreferences.getString(PreferenceKey.LAST_SELECTED_CURRENCY.name(), Currency.UNDEFINED.name());
            // Currency.valueOf throws IllegalArgumentException if the stored text names no
            // constant. The stored text is written with currency.name() in onCurrencySelected, so
            // the two must stay matched.
            selectedCurrency = Currency.valueOf(lastCurrencyCode);
        }
        // indexOf returns -1 when the currency is not in the list. That value is passed to the
        // posted scroll unchanged.
        final int selectedIndex = currencies.indexOf(selectedCurrency);

        // The lambda captures dlg, which is why the dialog has to be created before the adapter.
        final CurrencyAdapter adapter = new CurrencyAdapter(activity, currencies, selectedCurrency,
                (option) -> onCurrencySelected(listener, dlg, option));

        ListView list = new ListView(activity);
        list.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.overflow_menu_backgroundColor));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDividerHeight(0);
        list.setDivider(null);
        // The list is installed on the already created dialog with setView before show, so the
        // dialog lays it out on first display.
        dlg.setView(list);
        dlg.show();

        // Posted so the smooth scroll starts after the shown dialog has measured and laid out the
        // list.
        list.post(() -> scrollToSelectedCurrency(list, selectedIndex));
    }

    /**
     * Runs for every currency row tap. The choice is persisted first, then the caller is notified,
     * then the dialog is closed. commit() writes synchronously and its success flag is not
     * checked. The stored name is later read back with Currency.valueOf.
     */
    private static void onCurrencySelected(CurrencyDialogListener listener, AlertDialog dialog, Currency currency) {
        SharedPreferences sharedPreferences = AppSettings.getInstance().getPreferences();
        sharedPreferences.edit().putString(PreferenceKey.LAST_SELECTED_CURRENCY.name(), currency.name()).commit();

        if (listener != null) {
            listener.onCurrencySelected(currency);
        }

        dialog.dismiss();
    }

    /**
     * Called from the dialog's cancel listener. By then the cancel has already started closing the
     * dialog, so this only tells the caller and does not dismiss.
     */
    private static void onCurrencyCancel(CurrencyDialogListener listener,
                                         DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Smooth scroll rather than a jump. Any index, including -1 from a failed lookup, is passed as
     * given.
     */
    private static void scrollToSelectedCurrency(ListView listView, int scrollTo) {
        listView.smoothScrollToPosition(scrollTo);
    }

    /**
     * date must not be null, because getTime() is called on it. The value is split in the device's
     * default time zone into year, zero-based month and day, which is what DatePickerDialog
     * expects. The positive button goes through onDatePicked. When showNotAssigned is true, the
     * default negative (cancel) button is replaced. Back still cancels, with no callback.
     */
    public static void showDatePickerDialog(Context context, Date date, boolean showNotAssigned, boolean showCurrentDate, final DateSelectListener listener) {
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(date.getTime());

        DatePickerDialog.OnDateSetListener dateChangedListener = (picker, year, month, dayOfMonth) -> onDatePicked(listener, picker, year, month, dayOfMonth);

        // Show date picker dialog
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), the same convention as DatePickerDialog, so
        // no adjustment is needed.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(context, dateChangedListener, year, month, day);

        // Add not assigned button only when requested
        if (showNotAssigned) {
            // Setting BUTTON_NEGATIVE replaces the dialog's own cancel button, so with this flag
            // there is no plain cancel button left.
            dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, context.getString(R.string.not_assigned), (d, which) -> onNotAssignedClick(listener, d, which));
        }

        if (showCurrentDate) {
            // The neutral slot is empty by default, so this adds a third button rather than
            // replacing one.
            dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, context.getString(R.string.current_date), (d, which) -> onCurrentDateClick(listener, d, which));
        }

        dialog.show();
    }

    /**
     * Popup list of media formats keyed by their labels. When trailers is true,
     * MediaFormat.UNDEFINED is included and shown as the localized "all" text; when false, it is
     * left out. trailers is a Boolean unboxed in the adapter, so null throws NullPointerException.
     * The current choice is matched by selectedContentFilter.getLabel().
     */
    public static void showContentFilterDialog(Context context, MediaFormat selectedContentFilter, Boolean trailers, final ContentFilterListener listener) {
        final PopupMenuView popup = new PopupMenuView(context);
        LinearLayout layout = (LinearLayout) popup.inflateContent(R.layout.drop_down_menu_add_title_countries, null);

        final ListView list = (ListView) layout.findViewById(R.id.countries_list);
        final ContentFilterAdapter adapter = new ContentFilterAdapter(context, selectedContentFilter.getLabel(), trailers, listener, popup);
        list.setAdapter(adapter);

        popup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // maxLabel includes UNDEFINED's raw label even though that row shows the "all" text, so
        // the measured width follows the raw labels.
        popup.setPopupWidth(measureItemWidth(context, adapter.maxLabel(), 2131231481));

        // Show drop down
        popup.showAtLocation(Gravity.CENTER, 0, 0);
    }
    /**
     * Popup list of languages sorted by Language.getSortedLanguages, with Language.NEUTRAL first
     * when showNeutral is true. The width is measured from the widest label. The selected language
     * is matched with equals, then brought into view after layout.
     */
    public static void showLanguageDialog(final Context context, final Language selectedLanguage, boolean showNeutral, final LanguageDropDownListener listener) {
        final PopupMenuView popup = new PopupMenuView(context);
        LinearLayout layout = (LinearLayout) popup.inflateContent(R.layout.drop_down_menu_add_title_languages, null);

        final ListView languagesList = (ListView) layout.findViewById(R.id.languages_list);
        final LanguageDropDownAdapter adapter = new LanguageDropDownAdapter(context, selectedLanguage, showNeutral, listener, popup);
        languagesList.setAdapter(adapter);

        popup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setPopupWidth(measureItemWidth(context, adapter.widestLabel(), 2131231481));

        // Show drop down
        popup.showAtLocation(Gravity.CENTER, 0, 0);

        // Language.UNDEFINED has no row in this list, so no positioning is attempted for it.
        if (selectedLanguage != Language.UNDEFINED) {
            languagesList.post(new Runnable() {
                @Override
                public void run() {
                    int selectedIndex = adapter.indexOfItem(selectedLanguage);

                    if (selectedIndex != -1) {
                        languagesList.requestFocusFromTouch();
                        languagesList.setSelection(selectedIndex);
                        languagesList.clearFocus();
                    }
                }
            });
        }
    }

    /**
     * value is what the listener receives and what selection is matched against. label is only
     * displayed.
     */
    public static class StringPair {
        public String value;
        public String label;

        public StringPair(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    /**
     * Shows the pairs in the dialog_select_localized_string_item layout, which must hold a
     * ListView with id android.R.id.list. The row whose value equals selectedItem is coloured as
     * selected. A tap reports that row's value and closes the dialog. Cancel, back and an outside
     * touch close it with no callback.
     */
    public static void showStringListDialog(Context context,
                                            String title,
                                            String selectedItem,
                                            StringPair[] items,
                                            final StringSelectListener listener) {
        final View view = View.inflate(context, R.layout.dialog_select_localized_string_item, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(title);
        alert.setView(view);
        alert.setNegativeButton(R.string.cancel, (dialog, whichButton)
                -> dismissDialog(dialog, whichButton));

        // Created before the adapter, which keeps the dialog so its rows can dismiss it.
        final AlertDialog dlg = alert.create();

        final ListView list = (ListView) view.findViewById(android.R.id.list);
        final StringListAdapter adapter = new StringListAdapter(context,
                selectedItem,
                items,
                listener,
                dlg);
        list.setAdapter(adapter);
        dlg.show();
    }

    /**
     * Shared negative-button handler. It only closes the dialog and reports nothing.
     */
    private static void dismissDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    /**
     * Binds StringPair rows. The click listener is attached only when a row view is first
     * inflated. A recycled view keeps that listener and reads the value from the view's tag, which
     * getView refreshes on every bind, so the tag must be updated each time or taps would report
     * an earlier item.
     */
    private static class StringListAdapter extends BaseAdapter {
        private Context context;
        private StringPair[] items;
        private StringSelectListener listener;
        private AlertDialog dialog;
        private String selectedValue;

        public StringListAdapter(Context context, String selectedValue, StringPair[] items,
                                 StringSelectListener listener, AlertDialog dialog) {
            this.context = context;
            this.selectedValue = selectedValue;
            this.listener = listener;
            this.dialog = dialog;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.string_list_item, parent, false);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // v is the row root, so the value comes from the root's tag set at the end
                        // of getView, not from the tag on the child text view.
                        String item = (String) v.getTag();

                        if (listener != null) {
                            listener.onStringSelected(item);
                        }

                        dialog.dismiss();
                    }
                });
            }

            ((TextView) convertView.findViewById(R.id.string_item)).setText(items[position].label);
            convertView.findViewById(R.id.string_item).setTag(items[position].value);

            // items[position].value must not be null, because equals is called on it. A null
            // selectedValue simply matches no row.
            if (items[position].value.equals(selectedValue)) {
                ((TextView) convertView.findViewById(R.id.string_item)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
            } else {
                ((TextView) convertView.findViewById(R.id.string_item)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
            }

            convertView.setTag(items[position].value);

            return convertView;
        }

        /**
         * Returning false stops the ListView from treating rows as enabled items, so it fires no
         * onItemClick and draws no selector. Taps are handled only by each row's own click
         * listener.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Country rows with flag icons. The optional ANY entry is inserted first, and the longest
     * label by character count is tracked for sizing the popup. Selection is matched by identity
     * with the given Country.
     */
    private static class CountryAdapter extends BaseAdapter {
        private String widestLabel = "";
        private Context context;
        private ArrayList<Country> countries;
        private CountryDropDownListener listener;
        private PopupMenuView popup;
        private Country selected;

        public CountryAdapter(Context context, Country selected, boolean showAny,
                              CountryDropDownListener listener, PopupMenuView popup) {
            this.context = context;
            this.selected = selected;
            this.listener = listener;
            this.popup = popup;

            // The list returned by getSortedCountries is kept and changed here when ANY is
            // inserted.
            countries = Country.getSortedCountries(context);

            // Insert ANY at the beginning of the list
            if (showAny) {
                // With showAny, ANY is at position 0 and every country shifts down by one, which
                // indexOfItem reflects because it searches this same list.
                countries.add(0, Country.ANY);
            }

            // The seed is ANY's name even when ANY is not listed, so the reported widest label is
            // at least as long as ANY's.
            widestLabel = context.getString(Country.ANY.nameResId);

            for (Country c : countries) {
                String label = context.getString(c.nameResId);

                if (label.length() > widestLabel.length()) {
                    widestLabel = label;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            View listItem;

            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                textView = (TextView) layoutInflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the Country bound in getView, so recycled rows report
                        // their current country.
                        Country selectedCountry = (Country) v.getTag();

                        if (listener != null) {
                            listener.onSelected(selectedCountry);
                        }

                        popup.dismiss();
                    }
                });

                listItem = textView;
            } else {
                // Recycled rows are the TextView inflated above, because that layout's root is the
                // row itself.
                textView = (TextView) convertView;
                listItem = convertView;
            }

            Country country = countries.get(position);
            String label = context.getString(country.nameResId);

            Drawable drawable = context.getResources().getDrawable(country.flagResId);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            textView.setText(label);
            textView.setTag(country);

            // Enum constants are singletons, so identity comparison matches the selected country.
            if (country == selected) {
                textView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
            } else {
                textView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
            }

            return listItem;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * indexOf returns -1 for a country not in the list, such as ANY when showAny was false.
         */
        public int indexOfItem(Country country) {
            return countries.indexOf(country);
        }

        public String widestLabel() {
            return widestLabel;
        }

        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public Object getItem(int position) {
            return countries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Subtitle language rows: first an "other" row pairing Subtitle.Kind.OTHER with
     * Language.UNDEFINED, then one LANGUAGE row per sorted language. A tap reports the row's kind
     * and language and closes the dialog.
     */
    private static class LanguageAdapter extends BaseAdapter {
        private final LanguageSelectListener listener;
        private final AlertDialog dialog;
        private final Context context;
        private ArrayList<LanguageItem> items;
        private final Subtitle.Kind selectedKind;
        private final Language selectedLanguage;
        private String unused = "";

        public LanguageAdapter(Context context, Subtitle.Kind selectedKind,
                               Language lang,
                               LanguageSelectListener listener, AlertDialog dialog) {
            this.context = context;
            this.selectedKind = selectedKind;
            this.selectedLanguage = lang;
            this.listener = listener;
            this.dialog = dialog;

            ArrayList<Language> languages = Language.getSortedLanguages(context);
            this.items = new ArrayList<LanguageItem>(languages.size());

            // Insert OTHER at the beginning of the list
            items.add(new LanguageItem(Subtitle.Kind.OTHER, Language.UNDEFINED));

            for (Language l : languages) {
                items.add(new LanguageItem(Subtitle.Kind.LANGUAGE, l));
            }
        }

        /**
         * An immutable pairing of kind and language, so the "other" row and language rows can
         * share one list and one click path.
         */
        private class LanguageItem {
            public final Subtitle.Kind kind;
            public final Language language;

            public LanguageItem(Subtitle.Kind kind, Language language) {
                this.kind = kind;
                this.language = language;
            }
        }

        /**
         * Linear scan that needs both kind and language to match. For example, (OTHER, UNDEFINED)
         * returns 0, and any pair not in the list returns -1.
         */
        public int indexOfItem(Subtitle.Kind kind, Language language) {
            for (int i = 0; i < items.size(); ++i) {
                LanguageItem item = items.get(i);

                if (item.kind == kind && item.language == language) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.language_list_item, parent, false);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item comes from the row's tag, which getView resets on each bind, so
                        // recycled rows report the right pair.
                        LanguageItem item = (LanguageItem) v.getTag();

                        if (listener != null) {
                            listener.onSelected(item.kind, item.language);
                        }

                        dialog.dismiss();
                    }
                });
            }

            LanguageItem item = items.get(position);

            // Language rows show the display name and are highlighted only when the selected kind
            // is LANGUAGE and the language is the same. The "other" row shows its kind's title and
            // is highlighted whenever the selected kind equals OTHER, whatever language was
            // passed.
            if (item.kind == Subtitle.Kind.LANGUAGE) {
                ((TextView) convertView.findViewById(R.id.language_name)).setText(Language.getDisplayName(context, item.language));
                ((ImageView) convertView.findViewById(R.id.language_flag)).setImageResource(item.language.flagResId);

                if (selectedKind == Subtitle.Kind.LANGUAGE && selectedLanguage == item.language) {
                    ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
                } else {
                    ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));

                }
            } else {
                ((TextView) convertView.findViewById(R.id.language_name)).setText(context.getString(item.kind.getTitleRes()));
                ((ImageView) convertView.findViewById(R.id.language_flag)).setImageResource(2131230985);

                if (selectedKind == item.kind) {
                    ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
                } else {
                    ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
                }
            }

            // Whatever image was set above, the flag view of each row ends up hidden.
            convertView.findViewById(R.id.language_flag).setVisibility(View.GONE);
            convertView.setTag(item);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Audio track rows: commentary, music and other first, each paired with Language.UNDEFINED,
     * then one LANGUAGE row per sorted language. So the first language sits at position 3. A tap
     * reports kind and language and closes the dialog.
     */
    private static class AudioTrackLanguageAdapter extends BaseAdapter {
        private final AudioTrackListener listener;
        private final AlertDialog dialog;
        private final Context context;
        private ArrayList<AudioTrackItem> items;
        private final AudioTrack.AudioKind selectedKind;
        private final Language selectedLanguage;
        private String unused = "";

        public AudioTrackLanguageAdapter(Context context, AudioTrack.AudioKind selectedKind,
                               Language lang,
                               AudioTrackListener listener, AlertDialog dialog) {
            this.context = context;
            this.selectedKind = selectedKind;
            this.selectedLanguage = lang;
            this.listener = listener;
            this.dialog = dialog;

            ArrayList<Language> languages = Language.getSortedLanguages(context);
            this.items = new ArrayList<AudioTrackItem>(languages.size());

            items.add(new AudioTrackItem(AudioTrack.AudioKind.COMMENTARY, Language.UNDEFINED));
            items.add(new AudioTrackItem(AudioTrack.AudioKind.MUSIC, Language.UNDEFINED));
            items.add(new AudioTrackItem(AudioTrack.AudioKind.OTHER, Language.UNDEFINED));

            for (Language l : languages) {
                items.add(new AudioTrackItem(AudioTrack.AudioKind.LANGUAGE, l));
            }
        }

        private class AudioTrackItem {
            public final AudioTrack.AudioKind kind;
            public final Language language;

            public AudioTrackItem(AudioTrack.AudioKind kind, Language language) {
                this.kind = kind;
                this.language = language;
            }
        }

        /**
         * Linear scan matching both fields. For example, (MUSIC, UNDEFINED) returns 1, and a kind
         * paired with a language not in the list returns -1.
         */
        public int indexOfItem(AudioTrack.AudioKind kind, Language language) {
            for (int i = 0; i < items.size(); ++i) {
                AudioTrackItem item = items.get(i);

                if (item.kind == kind && item.language == language) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.language_list_item, parent, false);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioTrackItem item = (AudioTrackItem) v.getTag();

                        if (listener != null) {
                            listener.onSelected(item.kind, item.language);
                        }

                        dialog.dismiss();
                    }
                });
            }

            AudioTrackItem item = items.get(position);

            // Language rows are highlighted only when the selected kind is LANGUAGE and the
            // language matches. Fixed-kind rows take their text from getNameResId and are
            // highlighted when the selected kind matches, ignoring the language.
            if (item.kind == AudioTrack.AudioKind.LANGUAGE) {
                ((TextView) convertView.findViewById(R.id.language_name)).setText(Language.getDisplayName(context, item.language));
                ((ImageView) convertView.findViewById(R.id.language_flag)).setImageResource(item.language.flagResId);

                if (selectedKind == AudioTrack.AudioKind.LANGUAGE && selectedLanguage == item.language) {
                    ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
                } else {
                    ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));

                }
            } else {
                ((TextView) convertView.findViewById(R.id.language_name)).setText(context.getString(item.kind.getNameResId()));
                ((ImageView) convertView.findViewById(R.id.language_flag)).setImageResource(2131230985);

                if (selectedKind == item.kind) {
                    ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
                } else {
                    ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
                }
            }

            convertView.findViewById(R.id.language_flag).setVisibility(View.GONE);
            convertView.setTag(item);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Text-only language rows for a popup, optionally led by Language.NEUTRAL. It tracks the
     * longest display name by character count for sizing and highlights the row equal to the given
     * selection.
     */
    private static class LanguageDropDownAdapter extends BaseAdapter {
        private Context context;
        private String widestLabel = "";
        private ArrayList<Language> languages;
        private LanguageDropDownListener listener;
        private PopupMenuView popup;
        private Language selected;

        public LanguageDropDownAdapter(Context context, Language selectedLanguage,
                                       boolean showNeutral, LanguageDropDownListener listener,
                                       PopupMenuView popup) {
            this.context = context;
            this.selected = selectedLanguage;
            this.listener = listener;
            this.popup = popup;

            languages = Language.getSortedLanguages(context);

            if (showNeutral) {
                // NEUTRAL at position 0 shifts every language down by one, and indexOfItem follows
                // that because it searches this same list.
                this.languages.add(0, Language.NEUTRAL);
            }

            // The seed uses NEUTRAL's plain name resource, not Language.getDisplayName, and is
            // used even when NEUTRAL is not listed.
            this.widestLabel = context.getString(Language.NEUTRAL.nameResId);

            for (Language l : languages) {
                String label = Language.getDisplayName(context, l);

                if (label.length() > widestLabel.length()) {
                    widestLabel = label;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            View listItem;

            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                textView = (TextView) layoutInflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Language selectedLanguage = (Language) v.getTag();

                        if (listener != null) {
                            listener.onSelected(selectedLanguage);
                        }

                        popup.dismiss();
                    }
                });

                listItem = textView;
            } else {
                textView = (TextView) convertView;
                listItem = convertView;
            }

            Language language = languages.get(position);
            textView.setText(Language.getDisplayName(context, language));
            textView.setTag(language);

            // equals is called on the row's language, so a null selection simply highlights
            // nothing.
            if (language.equals(selected)) {
                textView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
            } else {
                textView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));

            }

            return listItem;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        public int indexOfItem(Language language) {
            return languages.indexOf(language);
        }

        public String widestLabel() {
            return widestLabel;
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Rows of media format labels. labels holds the text shown per row. values maps a row text to
     * the label that is reported and matched. maxLabel keeps the longest raw label by character
     * count for sizing the popup.
     */
    private static class ContentFilterAdapter extends BaseAdapter {
        private HashMap<String, String> values = null;
        private ArrayList<String> labels = null;
        private Context context;
        private String maxLabel = "";
        private ContentFilterListener listener;
        private PopupMenuView popup;
        private String selectedValue;

        public ContentFilterAdapter(Context context, String selectedValue, Boolean trailers, final ContentFilterListener listener, PopupMenuView popup) {
            this.context = context;
            this.selectedValue = selectedValue;
            this.listener = listener;
            this.popup = popup;
            this.values = new HashMap<String, String>(MediaFormat.values().length);
            this.labels = new ArrayList<String>(MediaFormat.values().length);

            for (MediaFormat contentFilterType : MediaFormat.values()) {
                // trailers is unboxed on each pass, so a null Boolean throws NullPointerException
                // here.
                if (trailers) {
                    values.put((contentFilterType.getLabel()), contentFilterType.getLabel());

                    if (contentFilterType == MediaFormat.UNDEFINED) {
                        // UNDEFINED's row shows the localized "all" text while its map entry is
                        // keyed by UNDEFINED's own label. The two differ unless the texts happen
                        // to be equal.
                        labels.add(context.getString(R.string.all));
                    } else {
                        labels.add(contentFilterType.getLabel());
                    }

                    // Store max label
                    if ((contentFilterType.getLabel()).length() > maxLabel.length()) {
                        maxLabel = contentFilterType.getLabel();
                    }
                } else {
                    if (contentFilterType != MediaFormat.UNDEFINED) {
                        values.put((contentFilterType.getLabel()), contentFilterType.getLabel());
                        labels.add(contentFilterType.getLabel());

                        // Store max label
                        if ((contentFilterType.getLabel()).length() > maxLabel.length()) {
                            maxLabel = contentFilterType.getLabel();
                        }
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            View listItem;

            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                textView = (TextView) layoutInflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String valueName = (String)v.getTag();

                        if (listener != null) {
                            // The tag text is turned back into a MediaFormat through
                            // LOOKUP.fromLabel. A null tag from the "all" row is passed as is.
                            listener.onSelected(MediaFormat.LOOKUP.fromLabel(valueName));
                        }

                        popup.dismiss();
                    }
                });

                listItem = textView;
            } else {
                textView = (TextView) convertView;
                listItem = convertView;
            }

            String labelEntry = labels.get(position);
            // The lookup is by shown text. Ordinary rows find their own label. The "all" row finds
            // an entry only when the localized text equals a stored key, and otherwise gets null.
            String value = values.get(labelEntry);

            textView.setText(labelEntry);
            textView.setTag(value);

            // A row with a null or empty value is highlighted when the selected value is also null
            // or empty. Any other row needs an exact match. For example, selectedValue "" with a
            // null row value highlights the "all" row.
            if ((TextUtils.isEmpty(value) && TextUtils.isEmpty(selectedValue)) ||
                    (!TextUtils.isEmpty(value) && value.equals(selectedValue))) {
                textView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
            } else {
                textView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
            }

            return listItem;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        public String maxLabel() {
            return maxLabel;
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Rows for every BackdropContentType except UNDEFINED. Each shown label maps to the type's
     * getValue() string, which is used both for the highlight and to rebuild the type on a tap.
     */
    private static class DropDownAdapter extends BaseAdapter {
        private HashMap<String, String> values = null;
        private ArrayList<String> labels = null;
        private Context context;
        private DropDownListener listener;
        private PopupMenuView popup;
        private String selectedValue;

        public DropDownAdapter(Context context, String selectedValue, final DropDownListener listener, PopupMenuView popup) {
            this.context = context;
            this.selectedValue = selectedValue;
            this.listener = listener;
            this.popup = popup;
            this.values = new HashMap<String, String>(BackdropContentType.values().length);
            this.labels = new ArrayList<String>(BackdropContentType.values().length);

            for (BackdropContentType contentFilterType : BackdropContentType.values()) {
                if (contentFilterType != BackdropContentType.UNDEFINED) {
                    // Keyed by localized label, so two types sharing a label in one locale would
                    // share one value. The click converts the value back with fromLabel.
                    values.put(context.getString(contentFilterType.getLabelResId()), contentFilterType.getValue());
                    labels.add(context.getString(contentFilterType.getLabelResId()));
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            View listItem;

            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                textView = (TextView) layoutInflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String valueName = (String)v.getTag();

                        if (listener != null) {
                            // The tag carries the getValue() string, so fromValue rebuilds the
                            // BackdropContentType that the row was made from.
                            listener.onSelected(BackdropContentType.fromValue(valueName));
                        }

                        popup.dismiss();
                    }
                });

                listItem = textView;
            } else {
                textView = (TextView) convertView;
                listItem = convertView;
            }

            String labelEntry = labels.get(position);
            String value = values.get(labelEntry);

            textView.setText(labelEntry);
            textView.setTag(value);

            // Every row's text was stored as a key, so value is not null here. A null
            // selectedValue highlights nothing.
            if (value.equals(selectedValue)) {
                textView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
            } else {
                textView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
            }

            return listItem;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Rows for every BackdropAlignment except UNDEFINED. Each shown label maps to the alignment's
     * getLabel() string, which is compared with the caller's selected label and rebuilt into an
     * alignment on a tap.
     */
    private static class CountryDropDownAdapter extends BaseAdapter {
        private HashMap<String, String> values = null;
        private ArrayList<String> labels = null;
        private Context context;
        private CountryListener listener;
        private PopupMenuView popup;
        private String selectedValue;

        public CountryDropDownAdapter(Context context, String selectedValue, final CountryListener listener, PopupMenuView popup) {
            this.context = context;
            this.selectedValue = selectedValue;
            this.listener = listener;
            this.popup = popup;
            this.values = new HashMap<String, String>(BackdropAlignment.values().length);
            this.labels = new ArrayList<String>(BackdropAlignment.values().length);

            for (BackdropAlignment alignment : BackdropAlignment.values()) {
                if (alignment != BackdropAlignment.UNDEFINED) {
                    // Keyed by localized label, so two alignments sharing a label in one locale
                    // would share one value. The click converts the value back with fromLabel.
                    values.put(context.getString(alignment.getLabelResId()), alignment.getLabel());
                    labels.add(context.getString(alignment.getLabelResId()));
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            View listItem;

            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                textView = (TextView) layoutInflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String valueName = (String)v.getTag();

                        if (listener != null) {
                            // The tag holds getLabel() text, and Companion.fromLabel turns it back
                            // into a BackdropAlignment.
                            listener.onSelected(BackdropAlignment.Companion.fromLabel(valueName));
                        }

                        popup.dismiss();
                    }
                });

                listItem = textView;
            } else {
                textView = (TextView) convertView;
                listItem = convertView;
            }

            String labelEntry = labels.get(position);
            String value = values.get(labelEntry);

            textView.setText(labelEntry);
            textView.setTag(value);

            // value is not null because every shown label was stored. The match is against the
            // selected alignment's getLabel() text passed by showCountryDialog.
            if (value.equals(selectedValue)) {
                textView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
            } else {
                textView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
            }

            return listItem;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * One row per VideoStandard except UNDEFINED, labelled with getValue(). A tap reports the
     * standard and closes the dialog, and the caller's standard is highlighted by identity.
     */
    private static class RegionListAdapter extends BaseAdapter {
        private String unused = "";
        private Context context;
        private ArrayList<RegionItem> items;
        private RegionSelectListener listener;
        private AlertDialog dialog;
        private VideoStandard selected;

        public RegionListAdapter(Context context, VideoStandard selected, RegionSelectListener listener, AlertDialog dialog) {
            this.context = context;
            this.selected = selected;
            this.listener = listener;
            this.dialog = dialog;
            items = new ArrayList<>(VideoStandard.values().length);

            for (VideoStandard videoStandard : VideoStandard.values()) {
                if (videoStandard != VideoStandard.UNDEFINED) {
                    items.add(new RegionItem(videoStandard));
                }
            }
        }

        /**
         * Linear scan by identity. It returns -1 for UNDEFINED, which is never listed.
         */
        public int indexOfItem(VideoStandard videoStandard) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).region == videoStandard) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.language_list_item, parent, false);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The RegionItem comes from the row tag refreshed in each getView.
                        RegionItem item = (RegionItem) v.getTag();

                        if (listener != null) {
                            listener.onSelected(item.region);
                        }

                        dialog.dismiss();
                    }
                });
            }

            RegionItem item = items.get(position);

            ((TextView) convertView.findViewById(R.id.language_name)).setText(item.region.getValue());
            ((ImageView) convertView.findViewById(R.id.language_flag)).setImageResource(2131230985);

            if (selected == item.region) {
                ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
            } else {
                ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
            }

            convertView.findViewById(R.id.language_flag).setVisibility(View.GONE);
            convertView.setTag(item);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class RegionItem {
            public final VideoStandard region;

            public RegionItem(VideoStandard region) {
                this.region = region;
            }
        }
    }

    /**
     * Builds the parental rating levels for one country from string resources whose names are
     * built at run time. Levels without a country-specific string fall back to the United States
     * strings. Duplicate labels are dropped. Each row keeps its 1-based level with its label.
     */
    private static class ParentRatingAdapter extends BaseAdapter {
        private String unused = "";
        private Context context;
        private ArrayList<ParentRatingItem> items;
        private ParentRatingListener listener;
        private AlertDialog dialog;
        private int selectedRating;

        public ParentRatingAdapter(Context context, Country country, int selectedRating,
                                   ParentRatingListener listener, AlertDialog dialog) {
            this.context = context;
            this.selectedRating = selectedRating;
            this.listener = listener;
            this.dialog = dialog;

            ArrayList<String> usedRatings = new ArrayList<String>(8);

            items = new ArrayList<ParentRatingItem>(8);

            // Levels 1 to 8 inclusive, one resource lookup per level.
            for (int i = 1; i < 9; i++) {
                // The resource name is the prefix, the country's normalized name and the level
                // digit joined with nothing between them.
                String stringIdName = "parent_rating_" + country.getNormalizedName() + i;
                // getIdentifier returns 0 when no string resource has that name.
                int stringId = context.getResources().getIdentifier(stringIdName, "string", context.getPackageName());

                // Fall back to the United States ratings
                if (stringId == 0) {
                    stringId = context.getResources().getIdentifier("parent_rating_" + Country.UNITED_STATES.getNormalizedName() + i, "string", context.getPackageName());
                }

                // If neither the country's string nor the United States fallback exists,
                // getString(0) throws Resources.NotFoundException.
                String label = context.getString(stringId);

                // Only the first level with a given label is kept. If levels 3 and 4 share a
                // label, only level 3 is listed, a tap on it reports 3, and indexOfItem(4) returns
                // -1.
                if (!usedRatings.contains(label)) {
                    usedRatings.add(label);
                    items.add(new ParentRatingItem(label, i));
                }
            }
        }

        /**
         * Linear scan by level. It returns -1 for -1 (not assigned) and for levels dropped as
         * duplicates.
         */
        public int indexOfItem(int rating) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).rating == rating) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.language_list_item, parent, false);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item, level and label together, comes from the row tag refreshed in
                        // getView.
                        ParentRatingItem item = (ParentRatingItem) v.getTag();

                        if (listener != null) {
                            listener.onSelected(item.rating, item.label);
                        }

                        dialog.dismiss();
                    }
                });
            }

            ParentRatingItem item = items.get(position);

            ((TextView) convertView.findViewById(R.id.language_name)).setText(item.label);
            ((ImageView) convertView.findViewById(R.id.language_flag)).setImageResource(2131230985);

            if (selectedRating == item.rating) {
                ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
            } else {
                ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
            }

            convertView.findViewById(R.id.language_flag).setVisibility(View.GONE);
            convertView.setTag(item);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ParentRatingItem {
            public final int rating;
            public final String label;

            public ParentRatingItem(String label, int rating) {
                this.rating = rating;
                this.label = label;
            }
        }
    }

    /**
     * One row per AspectRatio except UNDEFINED, labelled with getRatio(). A tap reports the ratio
     * and closes the dialog, and the caller's ratio is highlighted by identity.
     */
    private static class AspectRatioAdapter extends BaseAdapter {
        private String unused = "";
        private Context context;
        private ArrayList<AspectRatioItem> items;
        private AspectRatioListener listener;
        private AlertDialog dialog;
        private AspectRatio selected;

        public AspectRatioAdapter(Context context, AspectRatio selected, AspectRatioListener listener, AlertDialog dialog) {
            this.context = context;
            this.selected = selected;
            this.listener = listener;
            this.dialog = dialog;
            items = new ArrayList<AspectRatioItem>(AspectRatio.values().length);

            for (AspectRatio aspectRatio : AspectRatio.values()) {
                if (aspectRatio != AspectRatio.UNDEFINED) {
                    items.add(new AspectRatioItem(aspectRatio));
                }
            }
        }

        /**
         * Linear scan by identity. It returns -1 for UNDEFINED, which is not listed.
         */
        public int indexOfItem(AspectRatio aspectRatio) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).ratio == aspectRatio) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.language_list_item, parent, false);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AspectRatioItem item = (AspectRatioItem) v.getTag();

                        if (listener != null) {
                            listener.onSelected(item.ratio);
                        }

                        dialog.dismiss();
                    }
                });
            }

            AspectRatioItem item = items.get(position);

            ((TextView) convertView.findViewById(R.id.language_name)).setText(item.ratio.getRatio());
            ((ImageView) convertView.findViewById(R.id.language_flag)).setImageResource(2131230985);

            if (selected == item.ratio) {
                ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor));
            } else {
                ((TextView) convertView.findViewById(R.id.language_name)).setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
            }

            convertView.findViewById(R.id.language_flag).setVisibility(View.GONE);
            convertView.setTag(item);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class AspectRatioItem {
            public final AspectRatio ratio;

            public AspectRatioItem(AspectRatio ratio) {
                this.ratio = ratio;
            }
        }
    }

    /**
     * Row state for the sort-direction list. selected is set once at construction and only drives
     * the background and text colour.
     */
    public static class SortOption {
        public SortOrder order = SortOrder.UNDEFINED;
        public boolean selected = false;

        public SortOption(SortOrder order, boolean selected) {
            this.order = order;
            this.selected = selected;
        }
    }

    /**
     * Row state for the sort-field list. selected is fixed when the adapter is built.
     */
    public static class SortItem {
        public SortField field = SortField.UNDEFINED;
        public boolean selected = false;

        public SortItem(SortField field, boolean selected) {
            this.field = field;
            this.selected = selected;
        }
    }
    /**
     * Rows for sort directions. The adapter never closes its dialog: a tap only calls its
     * listener, and the listener built in showSortDirectionDialog does the dismiss.
     */
    private static class SortDirectionAdapter extends BaseAdapter {
        private ArrayList<SortOption> options = new ArrayList<>();
        private SortDirectionAdapter.SortDirectionListener listener;
        private Context context = null;

        public interface SortDirectionListener {
            void onSelected(SortOrder option);
        }

        public SortDirectionAdapter(Context context, List<SortOrder> options, SortOrder selectedOrder,
                                    SortDirectionListener listener) {
            this.context = context;
            this.listener = listener;

            for (SortOrder option : options) {
                // Identity against selectedOrder marks at most one option per distinct order.
                this.options.add(new SortOption(option, option == selectedOrder));
            }
        }

        /**
         * Unlike the list adapters above, the click listener and tag are set again on every bind,
         * so a recycled row picks up the new item directly.
         */
        private void bindView(View view, final SortOption item) {
            // Set background and click listener
            LinearLayout sortView = ((LinearLayout) view.findViewById(R.id.sort_item_view));
            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        SortOption sortOption = (SortOption)v.getTag();
                        listener.onSelected(sortOption.order);
                    }
                }
            });
            sortView.setSelected(item.selected);

            if (item.selected) {
                sortView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.overflow_menu_item_background_selected_drawable));
            } else {
                sortView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.overflow_menu_backgroundColor));
            }
            sortView.setTag(item);

            // Set sort label
            TextView valueTextView = (TextView) view.findViewById(R.id.sort_item_value);

            // Look up string, falling back to the first entry
            if (context.getResources().getStringArray(R.array.settings_sort_direction).length > item.order.getSortDirection()) {
                valueTextView.setText(context.getResources().getStringArray(R.array.settings_sort_direction)[item.order.getSortDirection()]);
            } else {
                valueTextView.setText(context.getResources().getStringArray(R.array.settings_sort_direction)[0]);
            }

            // Select correct text color based on selected state
            valueTextView.setTextColor(item.selected
                    ? ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor)
                    : ThemeUtils.getThemeColor(context, R.attr.text_1Color));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.sort_list_row, null);
            }

            SortOption item = getItem(position);
            bindView(convertView, item);
            return convertView;
        }

        @Override
        public SortOption getItem(int position) {
            return options.get(position);
        }

        @Override
        public int getCount() {
            return (options != null ? options.size() : 0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Rows for sort fields, labelled from each field's label resource. Taps go to the listener
     * supplied by showSortDialog, which forwards the field and closes the dialog.
     */
    private static class SortAdapter extends BaseAdapter {
        private ArrayList<SortItem> options = new ArrayList<>();
        private SortAdapter.SortListener listener;
        private Context context = null;

        public interface SortListener {
            void onSelected(SortField option);
        }

        public SortAdapter(Context context, List<SortField> options, SortField selectedValue,
                       SortListener listener) {
            this.context = context;
            this.listener = listener;

            for (SortField option : options) {
                // The selected flag is set by identity with selectedValue, so only that field's
                // row is drawn as selected.
                this.options.add(new SortItem(option, option == selectedValue));
            }
        }

        private void bindView(View view, final SortItem item) {
            // Set background and click listener
            LinearLayout sortView = ((LinearLayout) view.findViewById(R.id.sort_item_view));
            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        SortItem sortItem = (SortItem)v.getTag();
                        listener.onSelected(sortItem.field);
                    }
                }
            });
            sortView.setSelected(item.selected);

            if (item.selected) {
                sortView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.overflow_menu_item_background_selected_drawable));
            } else {
                sortView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.overflow_menu_backgroundColor));
            }
            sortView.setTag(item);

            // Set sort label
            TextView valueTextView = (TextView) view.findViewById(R.id.sort_item_value);
            valueTextView.setText(context.getString(item.field.getLabelRes()));

            // Select correct text color based on selected state
            valueTextView.setTextColor(item.selected
                    ? ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor)
                    : ThemeUtils.getThemeColor(context, R.attr.text_1Color));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.sort_list_row, null);
            }

            SortItem item = getItem(position);
            bindView(convertView, item);
            return convertView;
        }

        @Override
        public SortItem getItem(int position) {
            return options.get(position);
        }

        @Override
        public int getCount() {
            return (options != null ? options.size() : 0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    public static class PersonSortOption {
        public SearchFilter.MediaKind kind = SearchFilter.MediaKind.ANY;
        public boolean selected = false;

        public PersonSortOption(SearchFilter.MediaKind kind, boolean selected) {
            this.kind = kind;
            this.selected = selected;
        }

    }

    /**
     * Row state for the currency list. selected marks the currency that opened the dialog.
     */
    public static class CurrencyOption {
        public Currency currency = Currency.UNDEFINED;
        public boolean selected = false;

        public CurrencyOption(Currency currency, boolean selected) {
            this.currency = currency;
            this.selected = selected;
        }
    }
    /**
     * Currency rows except UNDEFINED, labelled with the enum constant's name rather than a
     * localized text. Taps go to the listener from showCurrencyDialog, which stores, notifies and
     * closes.
     */
    private static class CurrencyAdapter extends BaseAdapter {
        private ArrayList<CurrencyOption> options = new ArrayList<>();
        private CurrencyAdapter.CurrencyListener listener;
        private Context context = null;

        public interface CurrencyListener {
            void onSelected(Currency option);
        }

        public CurrencyAdapter(Context context, List<Currency> options, Currency selectedValue,
                       CurrencyListener listener) {
            this.context = context;
            this.listener = listener;

            for (Currency option : options) {
                // Leaving out UNDEFINED means the not-assigned choice is offered only through the
                // neutral button.
                if (option != Currency.UNDEFINED) {
                    this.options.add(new CurrencyOption(option, option == selectedValue));
                }
            }
        }

        private void bindView(View view, final CurrencyOption item) {
            // Set background and click listener
            LinearLayout sortView = ((LinearLayout) view.findViewById(R.id.sort_item_view));
            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        CurrencyOption sortItem = (CurrencyOption)v.getTag();
                        listener.onSelected(sortItem.currency);
                    }
                }
            });
            sortView.setSelected(item.selected);

            if (item.selected) {
                sortView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.overflow_menu_item_background_selected_drawable));
            } else {
                sortView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.overflow_menu_backgroundColor));
            }
            sortView.setTag(item);

            // Set sort label
            TextView valueTextView = (TextView) view.findViewById(R.id.sort_item_value);
            // name() shows the constant name, the same text that onCurrencySelected stores.
            valueTextView.setText(item.currency.name());

            // Select correct text color based on selected state
            valueTextView.setTextColor(item.selected
                    ? ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor)
                    : ThemeUtils.getThemeColor(context, R.attr.text_1Color));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.sort_list_row, null);
            }

            CurrencyOption item = getItem(position);
            bindView(convertView, item);
            return convertView;
        }

        @Override
        public CurrencyOption getItem(int position) {
            return options.get(position);
        }

        @Override
        public int getCount() {
            return (options != null ? options.size() : 0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
    /**
     * Row state for the person-role list. selected is fixed at construction.
     */
    public static class PersonRoleOption {
        public SearchFilter.PersonRole role = SearchFilter.PersonRole.ANY;
        public boolean selected = false;

        public PersonRoleOption(SearchFilter.PersonRole role, boolean selected) {
            this.role = role;
            this.selected = selected;
        }
    }

    /**
     * Rows for person roles, labelled from getLabelResId. A tap goes to the listener from
     * showPersonRoleDialog, which forwards and closes.
     */
    private static class PersonRoleAdapter extends BaseAdapter {
        private ArrayList<PersonRoleOption> options = new ArrayList<>();
        private PersonRoleAdapter.PersonRoleListener listener;
        private Context context = null;

        public interface PersonRoleListener {
            void onSelected(SearchFilter.PersonRole option);
        }

        public PersonRoleAdapter(Context context, List<SearchFilter.PersonRole> options, SearchFilter.PersonRole selectedValue,
                       PersonRoleListener listener) {
            this.context = context;
            this.listener = listener;

            for (SearchFilter.PersonRole option : options) {
                this.options.add(new PersonRoleOption(option, option == selectedValue));
            }
        }

        private void bindView(View view, final PersonRoleOption item) {
            // Set background and click listener
            LinearLayout sortView = ((LinearLayout) view.findViewById(R.id.sort_item_view));
            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        PersonRoleOption sortItem = (PersonRoleOption)v.getTag();
                        listener.onSelected(sortItem.role);
                    }
                }
            });
            sortView.setSelected(item.selected);

            if (item.selected) {
                sortView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.overflow_menu_item_background_selected_drawable));
            } else {
                sortView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.overflow_menu_backgroundColor));
            }
            sortView.setTag(item);

            // Set sort label
            TextView valueTextView = (TextView) view.findViewById(R.id.sort_item_value);
            valueTextView.setText(context.getString(item.role.getLabelResId()));

            // Select correct text color based on selected state
            valueTextView.setTextColor(item.selected
                    ? ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor)
                    : ThemeUtils.getThemeColor(context, R.attr.text_1Color));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.sort_list_row, null);
            }

            PersonRoleOption item = getItem(position);
            bindView(convertView, item);
            return convertView;
        }

        @Override
        public PersonRoleOption getItem(int position) {
            return options.get(position);
        }

        @Override
        public int getCount() {
            return (options != null ? options.size() : 0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Rows for the media kinds a person can be credited in, labelled from getLabelResId. A tap
     * goes to the listener from showPersonCreditDialog, which forwards and closes.
     */
    private static class PersonSortAdapter extends BaseAdapter {
        private ArrayList<PersonSortOption> options = new ArrayList<>();
        private PersonSortAdapter.PersonSortListener listener;
        private Context context = null;

        public interface PersonSortListener {
            void onSelected(SearchFilter.MediaKind option);
        }

        public PersonSortAdapter(Context context, List<SearchFilter.MediaKind> options, SearchFilter.MediaKind selectedValue,
                       PersonSortListener listener) {
            this.context = context;
            this.listener = listener;

            for (SearchFilter.MediaKind option : options) {
                this.options.add(new PersonSortOption(option, option == selectedValue));
            }
        }

        private void bindView(View view, final PersonSortOption item) {
            // Set background and click listener
            LinearLayout sortView = ((LinearLayout) view.findViewById(R.id.sort_item_view));
            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        PersonSortOption sortItem = (PersonSortOption)v.getTag();
                        listener.onSelected(sortItem.kind);
                    }
                }
            });
            sortView.setSelected(item.selected);

            if (item.selected) {
                sortView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.overflow_menu_item_background_selected_drawable));
            } else {
                sortView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.overflow_menu_backgroundColor));
            }
            sortView.setTag(item);

            // Set sort label
            TextView valueTextView = (TextView) view.findViewById(R.id.sort_item_value);
            valueTextView.setText(context.getString(item.kind.getLabelResId()));

            // Select correct text color based on selected state
            valueTextView.setTextColor(item.selected
                    ? ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor)
                    : ThemeUtils.getThemeColor(context, R.attr.text_1Color));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.sort_list_row, null);
            }

            PersonSortOption item = getItem(position);
            bindView(convertView, item);
            return convertView;
        }

        @Override
        public PersonSortOption getItem(int position) {
            return options.get(position);
        }

        @Override
        public int getCount() {
            return (options != null ? options.size() : 0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Scrolls smoothly to the given index. -1 from a failed indexOf is passed through unchanged.
     */
    private static void scrollToPosition(ListView listView, int scrollTo) {
        listView.smoothScrollToPosition(scrollTo);
    }

    /**
     * Header-titled list of the caller's media kinds, in the caller's order. A tap forwards the
     * kind and closes. Back or an outside touch calls onCancel. The list then scrolls to the
     * selected kind after layout.
     */
    public static void showPersonCreditDialog(Activity activity, ArrayList<SearchFilter.MediaKind> options, SearchFilter.MediaKind selectedMediaKind,
                                              final PersonCreditListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View titleView = inflater.inflate(R.layout.dialog_header_layout, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.dialog_title_view);
        titleText.setText(R.string.persons_credited_in);

        alert.setCustomTitle(titleView);
        alert.setInverseBackgroundForced(true);
        alert.setOnCancelListener((dialog) -> onPersonCreditCancel(listener, dialog));

        final AlertDialog dlg = alert.create();

        // The adapter keeps every option in the same order, so an index in the caller's list is
        // also the row position. It is -1 if the selected kind is not in the list.
        final int selectedIndex = options.indexOf(selectedMediaKind);

        final PersonSortAdapter adapter = new PersonSortAdapter(activity, options, selectedMediaKind,
                (option) -> onPersonCreditSelected(listener, dlg, option));

        ListView list = new ListView(activity);
        list.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.overflow_menu_backgroundColor));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDividerHeight(0);
        list.setDivider(null);
        // setView is applied to the created dialog before show, so the list is part of the first
        // layout.
        dlg.setView(list);
        dlg.show();

        list.post(() -> scrollToPosition(list, selectedIndex));
    }

    /**
     * Reached only through the cancel path. The dialog is already closing, so this only notifies.
     */
    private static void onPersonCreditCancel(PersonCreditListener listener,
                                             DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    private static void scrollToSelectedRole(ListView listView, int scrollTo) {
        listView.smoothScrollToPosition(scrollTo);
    }
    /**
     * Header-titled list of the caller's person roles. A tap forwards the role and closes. Back or
     * an outside touch calls onCancel. After layout, the list scrolls to the selected role.
     */
    public static void showPersonRoleDialog(Activity activity, ArrayList<SearchFilter.PersonRole> options, SearchFilter.PersonRole selectedRole,
                                              final PersonRoleDialogListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View titleView = inflater.inflate(R.layout.dialog_header_layout, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.dialog_title_view);
        titleText.setText(R.string.persons_credited_as);

        alert.setCustomTitle(titleView);
        alert.setInverseBackgroundForced(true);
        alert.setOnCancelListener((dialog) -> onPersonRoleCancel(listener, dialog));

        final AlertDialog dlg = alert.create();

        // The row position equals this index because PersonRoleAdapter keeps all options in order.
        final int selectedIndex = options.indexOf(selectedRole);

        final PersonRoleAdapter adapter = new PersonRoleAdapter(activity, options, selectedRole,
                (option) -> onPersonRoleSelected(listener, dlg, option));

        ListView list = new ListView(activity);
        list.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.overflow_menu_backgroundColor));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDividerHeight(0);
        list.setDivider(null);
        dlg.setView(list);
        dlg.show();

        list.post(() -> scrollToSelectedRole(list, selectedIndex));
    }

    private static void onPersonRoleCancel(PersonRoleDialogListener listener,
                                             DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }
    private static void scrollToSelectedSort(ListView listView, int scrollTo) {
        listView.smoothScrollToPosition(scrollTo);
    }

    /**
     * Header-titled list of the caller's sort fields. A tap forwards the field and closes. Back or
     * an outside touch calls onCancel. After layout, the list scrolls to the current field.
     */
    public static void showSortDialog(Activity activity, ArrayList<SortField> options, SortField selectedSort, final SortDialogListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View titleView = inflater.inflate(R.layout.dialog_header_layout, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.dialog_title_view);
        titleText.setText(R.string.menu_Sort);

        alert.setCustomTitle(titleView);
        alert.setInverseBackgroundForced(true);
        alert.setOnCancelListener((dialog) -> onSortCancel(listener, dialog));

        final AlertDialog dlg = alert.create();

        // SortAdapter keeps every field in order, so this index is also the row position, or -1
        // when absent.
        final int selectedIndex = options.indexOf(selectedSort);

        final SortAdapter adapter = new SortAdapter(activity, options, selectedSort,
                (option) -> onSortSelected(listener, dlg, option));

        ListView list = new ListView(activity);
        list.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.overflow_menu_backgroundColor));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDividerHeight(0);
        list.setDivider(null);
        dlg.setView(list);
        dlg.show();

        list.post(() -> scrollToSelectedSort(list, selectedIndex));
    }

    private static void onSortCancel(SortDialogListener listener, DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }
    /**
     * Header-titled list with exactly two rows, ascending then descending. A tap forwards the
     * order and closes the dialog. Back or an outside touch calls onCancel. Unlike the other list
     * dialogs, the initial position is set directly, before show, rather than posted.
     */
    public static void showSortDirectionDialog(Activity activity, SortOrder selectedSortDirection, final SortDirectionDialogListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View titleView = inflater.inflate(R.layout.dialog_header_layout, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.dialog_title_view);
        titleText.setText(R.string.settings_sort_direction);

        alert.setCustomTitle(titleView);
        alert.setInverseBackgroundForced(true);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        final AlertDialog dlg = alert.create();

        // Create list
        ArrayList<SortOrder> options = new ArrayList<>();
        options.add(SortOrder.ASCENDING);
        options.add(SortOrder.DESCENDING);
        // Ascending gives 0, descending gives 1, and anything else, such as UNDEFINED, gives -1.
        final int selectedIndex = options.indexOf(selectedSortDirection);

        SortDirectionAdapter.SortDirectionListener sortDirectionListener = new SortDirectionAdapter.SortDirectionListener() {
            @Override
            public void onSelected(SortOrder option) {
                if (listener != null) {
                    // Mapping null to UNDEFINED keeps onSelected free of null values.
                    listener.onSelected(option == null ? SortOrder.UNDEFINED : option);
                }

                dlg.dismiss();
            }
        };

        SortDirectionAdapter adapter = new SortDirectionAdapter(activity, options, selectedSortDirection, sortDirectionListener);

        ListView list = new ListView(activity);
        list.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.overflow_menu_backgroundColor));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setSelection(selectedIndex);
        list.setDividerHeight(0);
        list.setDivider(null);
        dlg.setView(list);
        dlg.show();
    }
    /**
     * Subtitle language list: an "other" row then the sorted languages. A tap reports kind and
     * language and closes. Cancel, back and an outside touch close it with no callback. When the
     * kind is defined, the matching row is brought into view after layout.
     */
    public static void showSubtitleLanguageDialog(Context context, Subtitle.Kind selectedKind,
                                      Language selectedLanguage, final LanguageSelectListener listener) {
        final View view = View.inflate(context, R.layout.dialog_select_language, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.subtitle_language);
        alert.setView(view);
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        final AlertDialog dlg = alert.create();

        final ListView list = (ListView) view.findViewById(android.R.id.list);
        final LanguageAdapter adapter = new LanguageAdapter(context, selectedKind, selectedLanguage, listener, dlg);
        list.setAdapter(adapter);
        dlg.show();

        // An UNDEFINED kind matches no row, so the lookup is skipped.
        if (selectedKind != Subtitle.Kind.UNDEFINED) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    // Needs both kind and language to match. OTHER is listed only with
                    // Language.UNDEFINED.
                    int index = adapter.indexOfItem(selectedKind, selectedLanguage);

                    if (index != -1) {
                        list.setSelection(index);
                    }
                }
            });
        }
    }
    /**
     * Lists every VideoStandard except UNDEFINED. A tap reports the standard and closes. Not
     * assigned sends VideoStandard.UNDEFINED. After layout, the current standard is brought into
     * view.
     */
    public static void showRegionDialog(Context context, VideoStandard region, final RegionSelectListener listener) {
        final View view = View.inflate(context, R.layout.dialog_select_language, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.details_aspect_ratio);
        alert.setView(view);
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.onSelected(VideoStandard.UNDEFINED);
                dialog.dismiss();
            }
        });

        final AlertDialog dlg = alert.create();

        final ListView list = (ListView) view.findViewById(android.R.id.list);
        final RegionListAdapter adapter = new RegionListAdapter(context, region, listener, dlg);
        list.setAdapter(adapter);
        dlg.show();

        // UNDEFINED is not listed, so there is no row to position for it.
        if (region != VideoStandard.UNDEFINED) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    int index = adapter.indexOfItem(region);

                    if (index != -1) {
                        list.setSelection(index);
                    }
                }
            });
        }
    }
    /**
     * Outcomes: a preset row gives its VideoFormat with an empty custom type. Done gives
     * VideoFormat.UNDEFINED with the typed text. Not assigned calls onCleared. Cancel, back or
     * an outside touch call onCancel.
     */
    public static void showCustomConditionDialog(final Activity activity, String customType, final CustomConditionListener listener) {
        final View conditionView = View.inflate(activity, R.layout.condition, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Preset rows are VideoFormat's label texts, and a tapped label is turned back with
        // VideoFormat.Companion.fromLabel.
        final ArrayList<String> conditions = VideoFormat.Companion.getLabels();
        final EditText customConditionEdit = (EditText) conditionView.findViewById(R.id.custom_condition);
        customConditionEdit.setText(customType);
        customConditionEdit.setHint(R.string.custom_type);
        // The same condition layout as showConditionDialog, so it must hold both the
        // condition_list ListView and the custom_condition EditText.
        ListView conditionList = (ListView) conditionView.findViewById(R.id.condition_list);

        conditionList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, conditions));
        conditionList.setItemsCanFocus(false);
        conditionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        builder.setInverseBackgroundForced(true);
        builder.setView(conditionView);
        builder.setTitle(R.string.type);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onConditionSelected(VideoFormat.UNDEFINED, customConditionEdit.getText().toString());
                }

                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onCleared();
                }

                dialog.dismiss();
            }
        });
        // The cancel listener also dismisses. The cancel path already closes the dialog, so this
        // dismiss has no further effect.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onCancel();
                }

                dialog.dismiss();
            }
        });

        final AlertDialog conditionDialog = builder.create();


        // A preset tap reports an empty custom type and dismisses. dismiss does not trigger the
        // cancel listener, so onCancel is not also called.
        conditionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onConditionSelected(VideoFormat.Companion.fromLabel(conditions.get(position)), "");
                }

                conditionDialog.dismiss();
            }
        });
        // Shown only after the item listener is in place, so a preset tap is handled from the
        // first display.
        conditionDialog.show();
    }

    /**
     * Lists the parental rating levels built for the given country. A tap reports the level and
     * its label and closes. Not assigned sends -1 with an empty label. After layout, the current
     * level is brought into view.
     */
    public static void showParentRatingDialog(final Context context, Country country, int selectedRatingLevel,
                                      final ParentRatingListener listener) {
        final View view = View.inflate(context, R.layout.dialog_select_language, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.details_parental_rating);
        alert.setView(view);
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setNeutralButton(R.string.not_assigned, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.onSelected(-1, "");
                dialog.dismiss();
            }
        });

        final AlertDialog dlg = alert.create();

        final ListView list = (ListView) view.findViewById(android.R.id.list);
        final ParentRatingAdapter adapter = new ParentRatingAdapter(context, country, selectedRatingLevel, listener, dlg);
        list.setAdapter(adapter);
        dlg.show();

        // -1 is the not-assigned level and has no row, so positioning is skipped.
        if (selectedRatingLevel != -1) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    // Returns -1 when the level was dropped as a duplicate label, and the list is
                    // then left at the top.
                    int index = adapter.indexOfItem(selectedRatingLevel);

                    if (index != -1) {
                        list.setSelection(index);
                    }
                }
            });
        }
    }

    /**
     * Edits a collection number in one of two modes. With allowNone, the number field, OK and a
     * neutral not-specified button are shown. Without it, the field is hidden, and next-number and
     * not-specified buttons from the layout take over. The do-not-assign button appears only with
     * allowNotAssigned. The activity must be a MainBaseActivity for the error message path.
     */
    public static void showCollectionNumberDialog(final Activity activity, boolean allowNone, ChangedFieldsCodec.IntPersonalDataValue personalDataValue, boolean allowNotAssigned,
                                                  final CollectionNumberListener listener) {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_edit_collection_number, null);
        final EditText editText = (EditText) view.findViewById(R.id.value);

        if (allowNone) {
            // The field is pre-filled from the value's state. NOT_SET and VARIES leave it empty
            // with an explanatory hint, NEXT_NUMBER fills in the database's next collection
            // number, and any other state shows the stored value as both text and hint.
            if (personalDataValue.getState() == ChangedFieldsCodec.ValueState.NOT_SET) {
                editText.setText("");
                editText.setHint(activity.getString(R.string.not_set_value_placeholder));
            } else if (personalDataValue.getState() == ChangedFieldsCodec.ValueState.NEXT_NUMBER) {
                editText.setText(String.valueOf(MovieDatabase.instance.getNextCollectionNumber()));
            } else if (personalDataValue.getState() == ChangedFieldsCodec.ValueState.VARIES) {
                editText.setText("");
                editText.setHint(activity.getString(R.string.varies_value_placeholder));
            } else {
                editText.setText(String.valueOf(personalDataValue.getValue()));
                editText.setHint(String.valueOf(personalDataValue.getValue()));
            }
        } else {
            editText.setVisibility(View.GONE);
        }

        // Show dialog
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(activity.getString(R.string.collection_number));
        alert.setView(view);
        alert.setCancelable(true);
        // A null listener still closes the dialog when Cancel is pressed, because AlertDialog
        // dismisses after its own buttons.
        alert.setNegativeButton(R.string.cancel, null);

        if (allowNone) {
            // OK is created with no listener so the button exists. Its real handler is attached
            // after show, so a bad entry can keep the dialog open.
            alert.setPositiveButton(R.string.ok, null);
            alert.setNeutralButton(R.string.not_specified,
                    (dialog, which) -> onNotSpecifiedClick(listener, dialog, which));
        }

        // alert.show() creates and shows the dialog and returns it. Its buttons exist only after
        // this, which is why getButton comes next.
        final AlertDialog dialog = alert.show();

        if (allowNone) {
            final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            // A View click listener set on the button replaces AlertDialog's own handling,
            // including the automatic dismiss. So the dialog closes only when dismiss is reached
            // after a good parse.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Integer.parseInt throws on an empty field (as the NOT_SET and VARIES
                        // pre-fills leave it), on non-digits and on values outside the int range,
                        // such as 3000000000. A leading minus is accepted, so "-5" reports -5.
                        int collectionNumber = Integer.parseInt(editText.getText().toString());

                        if (listener != null) {
                            listener.onNumberEntered(collectionNumber);
                        }

                        dialog.dismiss();
                    } catch (Exception ex) {
                        ((MainBaseActivity) activity).showErrorMessage(activity.getString(R.string.fill_all_fields));
                    }
                }
            });
        }

        // The layout's own buttons are not AlertDialog buttons, so each of their handlers
        // dismisses the dialog explicitly.
        Button notAssignButton = (Button) view.findViewById(R.id.do_not_assign);

        if (allowNotAssigned) {
            notAssignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNotAssigned();
                    }

                    dialog.dismiss();
                }
            });
        } else {
            // Hidden rather than removed, so the layout keeps the view but it takes no space.
            notAssignButton.setVisibility(View.GONE);
        }

        Button nextNumberButton = (Button) view.findViewById(R.id.next_number);

        // With allowNone, the next number is already offered through the NEXT_NUMBER pre-fill, so
        // the button is hidden. Without allowNone, a tap asks the listener to assign the next
        // number and closes.
        if (allowNone) {
            nextNumberButton.setVisibility(View.GONE);
        } else {
            nextNumberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (allowNone) {
                        int nextNumber = MovieDatabase.instance.getNextCollectionNumber();
                        editText.setText(String.valueOf(nextNumber));
                    } else {
                        if (listener != null) {
                            listener.onNextNumber();
                        }

                        dialog.dismiss();
                    }
                }
            });
        }

        Button notSpecifiedButton = (Button) view.findViewById(R.id.not_specified);

        // With allowNone, not-specified is the dialog's neutral button instead, so the layout's
        // button and its separators are hidden.
        if (allowNone) {
            notSpecifiedButton.setVisibility(View.GONE);
            view.findViewById(R.id.separator_1).setVisibility(View.GONE);
            view.findViewById(R.id.separator_2).setVisibility(View.GONE);
            view.findViewById(R.id.separator_3).setVisibility(View.GONE);
        } else {
            notSpecifiedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNotSpecified();
                    }

                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Neutral-button handler for the allowNone mode. AlertDialog dismisses after its own buttons,
     * so this only notifies.
     */
    private static void onNotSpecifiedClick(CollectionNumberListener listener,
                                            DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onNotSpecified();
        }
    }

    /**
     * message and buttonText are string resource ids. setCancelable(false) stops back and outside
     * touches from closing the dialog, so the button is the only way out, and it closes the dialog
     * through cancel().
     */
    public static void showMessageDialog(Context context, int message, int buttonText) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message).setCancelable(false).setPositiveButton(context.getString(buttonText), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = builder.create();

        // and, finally, show it
        alertDialog.show();
    }

    /**
     * Cancel handler of showTextEditDialog. It only closes and sends no callback.
     */
    private static void onConditionCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Cancel-button handler of showTextEditDialog. It only closes the dialog, matching the cancel
     * path.
     */
    private static void onNegativeClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
