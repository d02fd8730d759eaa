/*
 * A preference category header with an optional text button. The button's text, click listener and
 * visibility are kept in fields and applied to the bound button view on each bind, so they survive
 * rebinding.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import dk.alvelor.mymovies3forandroidfree.R;

public class PreferenceCategoryWithButton extends PreferenceCategory {

    /**
     * By default the button has empty text and stays hidden until setButtonVisibility changes it.
     */
    private String buttonText = "";
    private View.OnClickListener buttonListener = null;
    private TextView buttonView = null;
    private int buttonVisibility = View.GONE;

    public PreferenceCategoryWithButton(Context context) {
        super(context);
    }

    public PreferenceCategoryWithButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategoryWithButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        buttonView = (TextView) holder.itemView.findViewById(R.id.button);
        buttonView.setText(buttonText);
        buttonView.setVisibility(buttonVisibility);
        // The listener goes on the button view only, not the whole header row. A null listener
        // clears any earlier one.
        buttonView.setOnClickListener(buttonListener);
    }

    /**
     * Only stores the values; they reach the screen on the next bind, because buttonView is not
     * touched here.
     */
    void setButton(String text, View.OnClickListener listener) {
        this.buttonListener = listener;
        this.buttonText = text;
    }

    /**
     * Applied at once when a view is bound, and also stored so that later binds keep it.
     */
    void setButtonVisibility(int visibility) {
        if (buttonView != null) {
            buttonView.setVisibility(visibility);
        }
        this.buttonVisibility = visibility;
    }
}
