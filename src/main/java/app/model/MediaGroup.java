/*
 * Holds an optional title and a list of TitledState items that callers fill through getItems.
 */
package app.model;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MediaGroup {
    private long id = -1;

    @Nullable
    private String title;

    @NotNull
    private final ArrayList<TitledState> items = new ArrayList<>();

    /**
     * Returns the live list itself, so additions or removals by the caller change this group.
     */
    @NotNull
    public final ArrayList<TitledState> getItems() {
        return this.items;
    }

    @Nullable
    public final String getTitle() {
        return this.title;
    }
}
