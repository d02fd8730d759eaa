/*
 * Contract that lets FragmentRouter read a fragment's screen, title resource and navigation flags.
 */
package app.util;

import android.os.Bundle;

public interface TitledScreen {

    public boolean isPersistent();

    public Bundle getExtraArgs();

    public FragmentRouter.Screen getScreen();

    public int getTitleResId();

    public boolean isNavigationSkipped();

}
