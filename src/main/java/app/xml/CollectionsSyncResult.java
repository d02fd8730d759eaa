package app.xml;

import java.util.HashMap;

import app.model.BaseCollectionItem;

/**
 * The user's online collection as GetElementsInCollectionSimpleV2 returns it: every title, series
 * and movie keyed by its id on the server, and the service's synchronized date.
 */
public class CollectionsSyncResult {
    private final HashMap<String, BaseCollectionItem> items = new HashMap<>();
    private String synchronizedDate;

    public HashMap<String, BaseCollectionItem> getItems() {
        return items;
    }

    public HashMap<String, BaseCollectionItem> getElements() {
        return items;
    }

    public String getSynchronizedDate() {
        return synchronizedDate;
    }

    public void setSynchronizedDate(String synchronizedDate) {
        this.synchronizedDate = synchronizedDate;
    }

    /** What the sync shows as its last message: the synchronized date of this reply. */
    public String getMessage() {
        return synchronizedDate;
    }
}
