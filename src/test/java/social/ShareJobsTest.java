/*
 * Robolectric test that saves a disc to the local database, shares it through SocialShare, and
 * checks that the Facebook ShareDialog recorded one new post whose quote names the title.
 */
package social;

import static org.junit.Assert.assertTrue;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.collection.CollectionFragment;
import app.database.MovieDatabase;
import app.itemdetails.ItemDetailsFragment;
import app.model.Disc;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** A title of the collection shared to Facebook, through the Facebook stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    @Test
    public void shareATitleToFacebook() {
        App.createAccount("share-ann");
        MainActivity activity = App.launch();
        // Waits for the database to be ready and for the collection screen with sync idle, so the
        // disc is saved after the startup work has finished.
        App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && !MovieDatabase.INSTANCE.hasLookupProvider(), 5000);
        App.waitFor(() -> activity.getCurrentFragment() instanceof CollectionFragment && !api.request.SyncManager.instance.isBusy(), 5000);
        Disc disc = new Disc("T7001");
        disc.setTitle("Alien");
        disc.setMediaType("DVD");
        disc.saveToDatabase();
        // Counted first, so the check concerns only the new post, whatever earlier tests posted.
        int before = ShareDialog.posts.size();
        // Set only around the share and cleared in finally, so other tests in the same JVM do not
        // see it.
        System.setProperty(com.facebook.login.LoginManager.ACCOUNT_PROPERTY, "4711");
        try {
            // What the title menu's Facebook share (ItemDetailsFragment.onFacebookShare) calls.
            SocialShare.INSTANCE.share(activity, SocialShare.ShareEvent.SHARE_ITEM_FACEBOOK, "T7001");
            assertTrue(App.waitFor(() -> ShareDialog.posts.size() == before + 1, 20000));
        } finally {
            System.clearProperty(com.facebook.login.LoginManager.ACCOUNT_PROPERTY);
        }
        // The new post sits at the index that was the old size.
        ShareLinkContent post = (ShareLinkContent) ShareDialog.posts.get(before);
        assertTrue(String.valueOf(post.getQuote()), String.valueOf(post.getQuote()).contains("Alien"));
    }
}
