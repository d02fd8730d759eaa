/*
 * Wraps the platform SearchView so its text field takes plain text with no input suggestions, uses
 * theme colors and icons, and shows a search-icon hint. Both constructors run setup, which finds
 * the inner EditText by walking the child views and restyles the framework search and close
 * buttons it looks up by resource name. When built with a Menu, expanding the action view hides
 * every menu item and collapsing shows them again. Calling setupCloseButton routes close clicks
 * through an internal listener that first calls any listener given to setCloseClickListener, then
 * clears a non-empty query.
 */
package dk.alvelor.mymoviesforandroidcore.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;

import dk.alvelor.mymovies3forandroidfree.R;

import app.util.ThemeUtils;

public class SearchViewWithoutSuggestions extends SearchView {
    /**
     * Set by setup to the first EditText found inside this view, and public so callers can reach
     * the text field directly.
     */
    public EditText searchEditText = null;
    /**
     * Only the Menu constructor sets this; views inflated from XML keep null, which makes both
     * action-view callbacks return early.
     */
    private Menu menu = null;
    /**
     * Read at click time by closeButtonListener, so it may be set before or after
     * setupCloseButton, but it is only called once that method has attached the internal listener.
     */
    private View.OnClickListener userCloseListener = null;

    public SearchViewWithoutSuggestions(Context context, Menu menu) {
        super(context);
        this.setup(context, menu);
    }

    public SearchViewWithoutSuggestions(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup(context, null);
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        userCloseListener = listener;
    }

    private CharSequence buildIconHint(EditText txtField, CharSequence hintText, Drawable icon) {
        // The icon is a square 1.25 times the field's text size in pixels, e.g. 40 px text gives a
        // 50 px icon; the cast drops any fraction.
        int textSize = (int) (1.25 * txtField.getTextSize());
        icon.setBounds(0, 0, textSize, textSize);
        SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
        ssb.append(hintText);
        // The span covers only the middle of the three leading spaces, so the icon is drawn with
        // one space on each side before the hint text.
        ssb.setSpan(new ImageSpan(icon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Depth-first search in child order: the first EditText reached at any depth is returned, or
     * null when the tree has none.
     */
    private EditText findEditText(ViewGroup vg) {
        EditText foundEditText = null;
        int childCount = vg.getChildCount();
        for (int i=0; i < childCount; i++) {
            View child = vg.getChildAt(i);
            if (child instanceof EditText) {
                foundEditText = (EditText)child;
                break;
            } else if (child instanceof ViewGroup) {
                foundEditText = findEditText((ViewGroup)child);
                if (foundEditText != null) {
                    break;
                }
            }
        }
        return foundEditText;
    }

    private void setup(Context context, Menu menu) {
        this.menu = menu;

        searchEditText = findEditText(this);
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchEditText.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));
        searchEditText.setHintTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color));

        searchEditText.setHint(buildIconHint(searchEditText, context.getString(R.string.search), ThemeUtils.getThemeDrawable(context, R.attr.ic_search_drawable)));

        // search button
        ImageView searchImageView = this.findViewById(getResources().getIdentifier("android:id/search_button", null, null));
        searchImageView.setImageDrawable(ThemeUtils.getThemeDrawable(context, R.attr.ic_search_drawable));

        // close button
        ImageView closeImageView = this.findViewById(getResources().getIdentifier("android:id/search_close_btn", null, null));
        closeImageView.setImageDrawable(ThemeUtils.getThemeDrawable(context, R.attr.ic_search_close_drawable));
    }

    public void setupCloseButton() {
        // Relies on a fixed child structure: the first child, its third child, and that group's
        // first child. Any exception along the way, such as a bad cast or a missing child, is
        // caught and skips the remaining steps.
        try {
            ViewGroup viewGroup1 = (ViewGroup)getChildAt(0); //My LinearLayout
            ViewGroup viewGroup2 = (ViewGroup)viewGroup1.getChildAt(2); //The layout with search elements
            viewGroup2.getChildAt(0).setVisibility(View.GONE); //The magnifying glass in the search

            // close button
            ImageView closeImageView = this.findViewById(getResources().getIdentifier("android:id/search_close_btn", null, null));
            closeImageView.setVisibility(VISIBLE);
            // Setting this listener replaces whatever click listener the close button had before.
            closeImageView.setOnClickListener(closeButtonListener);
        }
        catch(Exception e) {
        }
    }

    public void showCloseButton() {
        // close button
        ImageView closeImageView = this.findViewById(getResources().getIdentifier("android:id/search_close_btn", null, null));
        closeImageView.setVisibility(VISIBLE);
    }

    @Override
    public void onActionViewCollapsed() {
        if (menu == null) {
            return;
        }

        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(true);
        }
        super.onActionViewCollapsed();
    }

    @Override
    public void onActionViewExpanded() {
        // With no menu the method returns before the superclass handler runs.
        if (menu == null) {
            return;
        }

        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        super.onActionViewExpanded();
    }

    private View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (userCloseListener != null) {
                userCloseListener.onClick(v);
            }

            CharSequence text = SearchViewWithoutSuggestions.this.getQuery();
            if (!TextUtils.isEmpty(text)) {
                // Passing true submits the now-empty query, so a query listener sees the cleared
                // text; the close button is then forced visible again.
                SearchViewWithoutSuggestions.this.setQuery("", true);
                int searchCloseButtonId = getResources ().getIdentifier ("android:id/search_close_btn", null, null);
                ImageView imageView =  ((ImageView)SearchViewWithoutSuggestions.this.findViewById(searchCloseButtonId));
                imageView.setVisibility(VISIBLE);
            }
        }
    };
}
