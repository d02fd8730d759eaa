/*
 * Serializable holder for movie details, all kept as nullable strings with paired getters and
 * setters. No method validates or converts a value.
 */
package app.model;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public final class MovieInfo implements Serializable {
    /**
     * Every field stays null until its setter is called, and each setter stores its argument
     * unchanged, null included.
     */
    @Nullable
    private String title;

    @Nullable
    private String description;

    @Nullable
    private String director;

    /**
     * Kept as free text; nothing here parses it or enforces a date format.
     */
    @Nullable
    private String releaseDate;

    @Nullable
    private String originalTitle;

    /**
     * Stored as given; nothing here checks that it forms a valid address.
     */
    @Nullable
    private String imageUrl;

    @Nullable
    public final String getImageUrl() {
        return this.imageUrl;
    }

    @Nullable
    public final String getOriginalTitle() {
        return this.originalTitle;
    }

    public final void setImageUrl(@Nullable String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final void setOriginalTitle(@Nullable String originalTitle) {
        this.originalTitle = originalTitle;
    }

    public final void setReleaseDate(@Nullable String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public final void setDirector(@Nullable String director) {
        this.director = director;
    }

    public final void setDescription(@Nullable String description) {
        this.description = description;
    }

    public final void setTitle(@Nullable String title) {
        this.title = title;
    }

    @Nullable
    public final String getTitle() {
        return this.title;
    }

    @Nullable
    public final String getDescription() {
        return this.description;
    }

    @Nullable
    public final String getDirector() {
        return this.director;
    }

    @Nullable
    public final String getReleaseDate() {
        return this.releaseDate;
    }
}
