/*
 * Drives the friends screens of a running MainActivity against ServiceStub, which the tests reach
 * through App.service() both to create users and to read friendship records. launchAs stores a
 * user's credentials and then launches, so each launch acts as that user; sendRequest performs the
 * search and the add-friend click on screen. The tests wait with App.waitFor on the confirmed,
 * blocked and ignored flags of the record returned by friendship(). befriend and own set up state
 * by calling the service directly, without the screens. Each test uses its own user-name prefix,
 * so records from one test never match another test's lookups.
 */
package app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;


import api.request.ApiRequest;
import api.request.ServiceCommand;
import app.api.SocialRequest;
import app.core.AppSettings;
import app.core.FriendsManager;
import app.util.FragmentRouter;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.EditTextWithClearButton;
import harness.App;
import servicestub.ServiceStub;

/**
 * The friends jobs from the app's start against the service's stand-in, with users made
 * through the service's CreateUser command: search and request, approve, ignore or block, unblock,
 * and the empty search.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    private static void createUser(String user) {
        // Called for its effect before the request is built; its result is not used here.
        App.service();
        ApiRequest create = new ApiRequest(ServiceCommand.CreateUser);
        create.addParam("username", user);
        create.addParam("password", "pw");
        create.addParam("name", "Name " + user);
        // The e-mail is built from the user name, so each created user gets a different address.
        create.addParam("email", user + "@mail.example");
        create.get();
        // Fails at once if the service did not record the user, before any screen work depends on
        // it.
        assertNotNull(App.service().user(user));
    }

    private static MainActivity launchAs(String user) {
        // The credentials are stored before App.launch, so the new activity runs as this user;
        // every call launches a fresh activity.
        AppSettings.getInstance().setCredentials(user, "pw");
        return App.launch();
    }

    /**
     * A linear scan that matches direction: friendship("a", "b") does not find a record from b to
     * a. Returns null when there is no match.
     */
    private static ServiceStub.Friendship friendship(String from, String to) {
        for (ServiceStub.Friendship f : App.service().friendships())
            if (from.equals(f.from) && to.equals(f.to)) return f;
        return null;
    }

    /**
     * Shows the search screen, waits for its fragment, then rebuilds the options menu and looks
     * for the search field in the whole window rather than in the fragment's view. If the field
     * never appears within 5 s, the result is whatever firstOf returns, and callers check it.
     */
    private static EditTextWithClearButton openSearch(MainActivity activity) {
        activity.showFragment(FragmentRouter.Screen.SEARCH_FRIENDS);
        App.waitFor(() -> activity.getCurrentFragment() instanceof SearchFriendsFragment, 5000);
        activity.invalidateOptionsMenu();
        App.waitFor(() -> App.firstOf(activity.getWindow().getDecorView(), EditTextWithClearButton.class) != null, 5000);
        return App.firstOf(activity.getWindow().getDecorView(), EditTextWithClearButton.class);
    }

    /** from finds to by the friend search and sends a request from the result row. */
    private static void sendRequest(String from, String to) {
        MainActivity activity = launchAs(from);
        EditTextWithClearButton field = openSearch(activity);
        assertNotNull("search field in the action bar", field);
        field.getEditText().setText(to);
        // Acts as the keyboard's search key, which starts the search for the text set just before.
        field.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View root = activity.getCurrentFragment().getView();
        ListView list = root.findViewById(R.id.search_friends_list);
        // The service's reply arrives asynchronously, so the test waits up to 20 s for the adapter
        // to hold at least one result.
        assertTrue(App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000));
        // Builds row 0 straight from the adapter with no recycled view, so the check does not
        // depend on the list having laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(to, String.valueOf(((TextView) row.findViewById(R.id.username)).getText()));
        row.findViewById(R.id.add_friend_button).performClick();
        // Waits for both sides: the service holds the from-to record, and FriendsManager no longer
        // counts the request as pending.
        assertTrue(App.waitFor(() -> friendship(from, to) != null && !FriendsManager.getInstance().isRequestPending(to), 20000));
    }

    /**
     * Returns row 0 of the friends list; each test has only one friendship for the viewing user,
     * so row 0 is that one.
     */
    private static View requestRow(MainActivity activity) {
        activity.showFragment(FragmentRouter.Screen.FRIENDS);
        App.waitFor(() -> activity.getCurrentFragment() instanceof FriendsFragment, 5000);
        ListView list = activity.getCurrentFragment().getView().findViewById(R.id.friends_list);
        assertTrue(App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000));
        return list.getAdapter().getView(0, null, list);
    }

    /** The request row's ignore/block button, then the dialog's block button. */
    private static void blockFirstRequest(MainActivity activity) {
        requestRow(activity).findViewById(R.id.ignore_block_friendship_button).performClick();
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is block; the positive button, used in the request-states test, is
        // ignore.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    @Test
    public void searchAFriendAndSendARequestThenTheOtherUserApprovesIt() {
        createUser("soc-ann");
        createUser("soc-ben");
        sendRequest("soc-ann", "soc-ben");
        ServiceStub.Friendship f = friendship("soc-ann", "soc-ben");
        // A request that was just sent is not yet confirmed.
        assertFalse(f.confirmed);

        MainActivity ben = launchAs("soc-ben");
        View row = requestRow(ben);
        // The receiving user's row shows the approve and ignore or block buttons.
        assertEquals(View.VISIBLE, row.findViewById(R.id.request_buttons_container).getVisibility());
        row.findViewById(R.id.confirm_friendship_button).performClick();
        // f is the record object fetched above, so the wait sees the change only if the service
        // updates that same object.
        assertTrue(App.waitFor(() -> f.confirmed, 20000));
    }

    @Test
    public void theOtherUserIgnoresOrBlocksARequest() {
        createUser("ign-ann");
        createUser("ign-ben");
        sendRequest("ign-ann", "ign-ben");
        ServiceStub.Friendship f = friendship("ign-ann", "ign-ben");

        blockFirstRequest(launchAs("ign-ben"));
        assertTrue(App.waitFor(() -> f.blocked, 20000));
        // Blocking a request does not confirm it.
        assertFalse(f.confirmed);
    }

    @Test
    public void anEmptyFriendSearchShowsThePrompt() {
        createUser("empty-ann");
        MainActivity activity = launchAs("empty-ann");
        EditTextWithClearButton field = openSearch(activity);
        field.getEditText().setText("");
        field.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A condition that is never true turns the wait into a fixed 300 ms pause, letting the
        // empty search be handled.
        App.waitFor(() -> false, 300);
        View root = activity.getCurrentFragment().getView();
        TextView prompt = root.findViewById(R.id.search_friends_list_prompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(activity.getString(R.string.search_friends_prompt), String.valueOf(prompt.getText()));
    }

    @Test
    public void aBlockedUserIsUnblockedFromTheBlackList() {
        createUser("blk-ann");
        createUser("blk-ben");
        sendRequest("blk-ann", "blk-ben");
        ServiceStub.Friendship f = friendship("blk-ann", "blk-ben");
        blockFirstRequest(launchAs("blk-ben"));
        assertTrue(App.waitFor(() -> f.blocked, 20000));

        // A fresh launch as the blocked request's receiver opens the black list with a newly
        // loaded state.
        MainActivity ben = launchAs("blk-ben");
        ben.showFragment(FragmentRouter.Screen.FRIENDS_BLACK_LIST);
        App.waitFor(() -> ben.getCurrentFragment() instanceof BlockedFriendsFragment, 5000);
        ListView list = ben.getCurrentFragment().getView().findViewById(R.id.blocked_and_ignored_friends_list);
        assertTrue(App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000));
        list.getAdapter().getView(0, null, list).findViewById(R.id.friend_unblock_button).performClick();
        // Unblocking from the black list clears the block and also leaves the friendship
        // confirmed.
        assertTrue(App.waitFor(() -> !f.blocked && f.confirmed, 20000));
    }

    @Test
    public void requestStates_senderSeesNotConfirmed_anIgnoredRequestLeavesTheListForTheBlackList() {
        createUser("st-ann");
        createUser("st-ben");
        sendRequest("st-ann", "st-ben");
        ServiceStub.Friendship f = friendship("st-ann", "st-ben");

        MainActivity ann = launchAs("st-ann");
        // For the sender, row 0 is the outgoing request, which shows the receiver's name.
        View sent = requestRow(ann);
        assertEquals("st-ben", String.valueOf(((TextView) sent.findViewById(R.id.username)).getText()));
        assertEquals(ann.getString(R.string.not_confirmed), String.valueOf(((TextView) sent.findViewById(R.id.friend_status)).getText()));
        // The sender gets no approve or ignore buttons; the container is GONE rather than only
        // hidden.
        assertEquals(View.GONE, sent.findViewById(R.id.request_buttons_container).getVisibility());

        MainActivity ben = launchAs("st-ben");
        requestRow(ben).findViewById(R.id.ignore_block_friendship_button).performClick();
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        // The positive button ignores the request instead of blocking it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(App.waitFor(() -> f.ignored, 20000));
        assertFalse(f.blocked || f.confirmed);

        // Relaunched so that both lists are loaded after the ignore has been recorded.
        MainActivity again = launchAs("st-ben");
        again.showFragment(FragmentRouter.Screen.FRIENDS);
        ListView friends = again.getCurrentFragment().getView().findViewById(R.id.friends_list);
        assertTrue(App.waitFor(() -> friends.getAdapter() != null, 20000));
        // The ignored request no longer counts toward the friends list, which is now empty.
        assertEquals(0, friends.getAdapter().getCount());
        again.showFragment(FragmentRouter.Screen.FRIENDS_BLACK_LIST);
        ListView hidden = again.getCurrentFragment().getView().findViewById(R.id.blocked_and_ignored_friends_list);
        // The black list holds exactly one entry for ignored as well as blocked users, and it is
        // the sender.
        assertTrue(App.waitFor(() -> hidden.getAdapter() != null && hidden.getAdapter().getCount() == 1, 20000));
        assertEquals("st-ann", String.valueOf(((TextView) hidden.getAdapter().getView(0, null, hidden).findViewById(R.id.username)).getText()));
    }

    /** from asks and to approves through the service, as the request jobs above do on screen. */
    private static void befriend(String from, String to) {
        AppSettings.getInstance().setCredentials(from, "pw");
        HashMap<String, String> args = new HashMap<>();
        args.put("user", to);
        new SocialRequest().fetchAttributes(SocialRequest.SocialCommand.CommandAddFriend, args, new StringBuffer(), 30000);
        AppSettings.getInstance().setCredentials(to, "pw");
        args.clear();
        args.put("key", friendship(from, to).key);
        new SocialRequest().fetchAttributes(SocialRequest.SocialCommand.CommandApproveFriend, args, new StringBuffer(), 30000);
        assertTrue(friendship(from, to).confirmed);
    }

    /**
     * Adds the title to the collection of whichever user the credentials name, with addmovies set
     * to "false".
     */
    private static void own(String user, String titleId) {
        AppSettings.getInstance().setCredentials(user, "pw");
        ApiRequest add = new ApiRequest(ServiceCommand.PostAddTitleToCollectionExtended);
        add.addParam("titleid", titleId);
        add.addParam("addmovies", "false");
        add.get();
    }

    @Test
    public void seeAFriendsCollectionFromTheFriendsList() {
        createUser("col-ann");
        createUser("col-ben");
        befriend("col-ann", "col-ben");
        // The test later looks for two titles by name, so the service must hold those names for
        // these two ids.
        own("col-ben", "9c4d5e60-0003-4000-8000-000000000003");
        own("col-ben", "9c4d5e60-0004-4000-8000-000000000004");

        MainActivity ann = launchAs("col-ann");
        ann.findViewById(R.id.drawer_item_friends).performClick();
        assertTrue(App.waitFor(() -> ann.getCurrentFragment() instanceof FriendsFragment, 5000));
        ListView friends = ann.getCurrentFragment().getView().findViewById(R.id.friends_list);
        // The viewer has exactly one confirmed friend here, so a count of 1 means the list has
        // loaded.
        assertTrue(App.waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1, 20000));
        // Clicks row 0 with a freshly built view, which opens that friend's collection.
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        assertTrue(App.waitFor(() -> ann.getCurrentFragment() instanceof FriendCollectionFragment, 5000));
        // the list is short on this screen: its rows are read as the list binds them when scrolled
        ListView collection = ann.getCurrentFragment().getView().findViewById(R.id.collection_list);
        // Each poll rebuilds every row from the adapter and joins their texts, then passes only
        // when both titles appear in them.
        assertTrue(App.waitFor(() -> {
            if (collection.getAdapter() == null) return false;
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < collection.getAdapter().getCount(); i++)
                rows.append(App.texts(collection.getAdapter().getView(i, null, collection)));
            return rows.toString().contains("Harbour Lights") && rows.toString().contains("Seven Bridges");
        }, 20000));
    }

    @Test
    public void aTitlesDetailsShowWhichFriendsOwnIt() {
        createUser("own-ann");
        createUser("own-ben");
        befriend("own-ann", "own-ben");
        own("own-ben", "9c4d5e60-0003-4000-8000-000000000003");
        // The list view type is stored before launch, so the collection screen opens as a list.
        AppSettings.getInstance().setCollectionViewType(app.collection.CollectionFragment.CollectionViewType.LIST);
        MainActivity ann = launchAs("own-ann");
        // Waits until the database listener exists and no lookup provider is set, before a title
        // is saved locally.
        App.waitFor(() -> app.database.MovieDatabase.INSTANCE.dbListener != null && !app.database.MovieDatabase.INSTANCE.hasLookupProvider(), 5000);
        app.model.Disc disc = new app.model.Disc("9c4d5e60-0003-4000-8000-000000000003");
        disc.setTitle("Harbour Lights");
        disc.setMediaType("DVD");
        disc.getPeople().setGroup(app.model.OwnershipStatus.OWNED_FOR_KEEPS);
        // The title is saved to the viewer's local database as owned, using the same id ben owns
        // on the service.
        disc.saveToDatabase();
        app.database.MovieDatabase.INSTANCE.loadDatabase(ann, "");
        // After the reload, exactly one title means the saved disc is the one that will be opened.
        App.waitFor(() -> app.database.MovieDatabase.INSTANCE.dbListener != null && app.database.MovieDatabase.INSTANCE.dbListener.getTitles().size() == 1, 5000);
        App.waitFor(() -> ann.getCurrentFragment() instanceof app.collection.CollectionFragment, 3000);
        ((app.collection.CollectionFragment) ann.getCurrentFragment()).onItemClicked(app.database.MovieDatabase.INSTANCE.dbListener.getTitles().get(0));
        androidx.appcompat.widget.Toolbar toolbar = ann.findViewById(R.id.toolbar);
        // Waits up to 20 s until the toolbar action both exists and is enabled before it is
        // performed.
        assertTrue(App.waitFor(() -> toolbar.getMenu().findItem(R.id.action_bar_btn_in_friends_collection) != null
                && toolbar.getMenu().findItem(R.id.action_bar_btn_in_friends_collection).isEnabled(), 20000));
        toolbar.getMenu().performIdentifierAction(R.id.action_bar_btn_in_friends_collection, 0);
        // The friends-collections screen must show ben by the display name given at creation,
        // "Name " followed by the user name.
        assertTrue(App.waitFor(() -> ann.getCurrentFragment() instanceof app.friends.ui.FriendsCollectionsFragment
                && app.persons.SideJobs.screenText(ann).contains("Name own-ben"), 5000));
    }
}
