/*
 * Keeps a shared set of user names whose friend request is in flight, and starts one background
 * thread per newly sent name to call the service's add-friend command. Listeners hear about each
 * request twice, always on the main thread: a change when it starts, then sent or failed once the
 * call returns. The pending set and the listener list are guarded by the instance lock.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.api.SocialRequest;

/**
 * Sends friend requests (the service's AddFriend) in the background and tells listeners how each
 * one went. A request counts as pending from the moment it is sent until the service answers.
 */
public class FriendsManager {

    public interface FriendsListener {
        void onFriendRequestChanged(String userName);

        void onFriendRequestSent(String userName);

        void onFriendRequestFailed(String userName, String message);
    }

    /**
     * A single shared instance, so every screen sees the same pending set and the same listeners.
     */
    private static final FriendsManager INSTANCE = new FriendsManager();

    private final Set<String> pending = new HashSet<>();
    private final List<FriendsListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FriendsManager getInstance() {
        return INSTANCE;
    }

    /**
     * True from sendFriendRequests until the service call for that name has returned, whether it
     * succeeded or failed.
     */
    public synchronized boolean isRequestPending(String userName) {
        return pending.contains(userName);
    }

    public synchronized void addListener(FriendsListener listener) {
        // A listener that is already registered is ignored, so it is not called twice for each
        // event.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(FriendsListener listener) {
        listeners.remove(listener);
    }

    public void sendFriendRequests(final List<String> userNames) {
        for (final String userName : userNames) {
            synchronized (this) {
                // Set.add returns false for a name already pending, so a repeated name or a second
                // tap sends only one request.
                if (!pending.add(userName)) continue;
            }
            notifyListeners(userName, null, false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("user", userName);
                    StringBuffer error = new StringBuffer();
                    // A null result counts as failure, and the reason is the text left in error.
                    HashMap<String, String> result = new SocialRequest().fetchAttributes(
                            SocialRequest.SocialCommand.CommandAddFriend, params, error, 30000);
                    synchronized (FriendsManager.this) {
                        // Removed before notifying, so a listener that checks isRequestPending in
                        // its sent or failed callback gets false.
                        pending.remove(userName);
                    }
                    notifyListeners(userName, result == null ? error.toString() : null, true);
                }
            }, "sendFriendRequest").start();
        }
    }

    /** On the main thread: changed while sending, then sent or failed once the service answered. */
    private void notifyListeners(final String userName, final String error, final boolean done) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<FriendsListener> copy;
                synchronized (FriendsManager.this) {
                    // Iterating a copy lets a callback add or remove listeners without a
                    // ConcurrentModificationException, and the lock is not held while callbacks
                    // run.
                    copy = new ArrayList<>(listeners);
                }
                for (FriendsListener l : copy) {
                    if (!done) l.onFriendRequestChanged(userName);
                    else if (error == null) l.onFriendRequestSent(userName);
                    else l.onFriendRequestFailed(userName, error);
                }
            }
        });
    }
}
