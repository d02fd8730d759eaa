/*
 * Image button that holds logos under string keys and shows the one whose key is current. Setting
 * a logo redraws the current key, so updating the logo on display refreshes it.
 */
package app.logo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageButton;

import java.util.HashMap;

import geometry.LogoListener;

@SuppressLint({"ViewConstructor", "AppCompatCustomView"})
public class LogoButton extends ImageButton {
    private HashMap<String, LogoImage> logos;
    public final String fallbackKey = "unknown";
    // Starts as "unknown", so nothing shows until a logo is stored under that key or showLogo
    // picks a stored key.
    private String currentKey = "unknown";
    protected LogoListener callback;

    public LogoButton(Context context, LogoListener callback) {
        super(context);
        this.callback = callback;
        this.logos = new HashMap<>();
    }

    // Replaces the bitmap of an existing entry in place instead of adding a new entry.
    public void setLogo(String key, Bitmap bitmap) {
        LogoImage logo = logos.get(key);
        if (logo == null) {
            logo = new LogoImage(bitmap);
            logos.put(key, logo);
        } else {
            logo.setBitmap(bitmap);
        }
        showLogo(currentKey);
    }

    public void setLogoResId(String key, int resId) {
        LogoImage logo = logos.get(key);
        if (logo == null) {
            logo = new LogoImage(resId);
            logos.put(key, logo);
        } else {
            logo.setResId(resId);
        }
        showLogo(currentKey);
    }

    public void showLogo(String key) {
        LogoImage logo = logos.get(key);

        // An unknown key is ignored, and the current key and image stay as they were.
        if (logo != null) {
            currentKey = key;
            setImageBitmap(logo.getBitmap(getContext()));
        }
    }

    public String getCurrentKey() {
        return currentKey;
    }

    public void setCallback(LogoListener callback) {
        this.callback = callback;
    }

}
