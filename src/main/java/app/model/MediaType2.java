/*
 * Maps each media kind to its table name.
 */
package app.model;

import org.jetbrains.annotations.Nullable;

public enum MediaType2 {
    /**
     * UNDEFINED has no table, so getTableName returns null for it and callers must check before
     * using the result.
     */
    UNDEFINED((String)null),
    DISC("disc_items"),
    MOVIE("movie_items"),
    TV_SERIES("serie_items"),
    TV_SERIES_EPISODE("episode_items");

    @Nullable
    private final String tableName;

    @Nullable
    public final String getTableName() {
        return this.tableName;
    }

    private MediaType2(String tableName) {
        this.tableName = tableName;
    }
}
