package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class DiscSideTitle implements Serializable {
    private int minYear = -1;
    private int maxYear = -1;
    private int minRating = -1;
    private int maxRating = -1;
    private boolean favorite;
    private boolean watched;
    private int minRuntime = -1;
    private int maxRuntime = -1;
    private int minSize = -1;
    private int maxSize = -1;
    @NotNull
    private final ArrayList<Chapter> filterRules = new ArrayList<>();

    @NotNull
    public final ArrayList<Chapter> getFilterRules() {
        return this.filterRules;
    }

    public final void setWatched(boolean watched) {
        this.watched = watched;
    }

    public final void setMaxRuntime(int maxRuntime) {
        this.maxRuntime = maxRuntime;
    }

    public final void setMinRuntime(int minRuntime) {
        this.minRuntime = minRuntime;
    }

    public final void setMaxYear(int maxYear) {
        this.maxYear = maxYear;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final void setMinRating(int minRating) {
        this.minRating = minRating;
    }

    public final void setMinYear(int minYear) {
        this.minYear = minYear;
    }

    public final void setMaxRating(int maxRating) {
        this.maxRating = maxRating;
    }

    public final void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public final void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public final int getMinYear() {
        return this.minYear;
    }

    public final int getMaxYear() {
        return this.maxYear;
    }

    public final int getMinRating() {
        return this.minRating;
    }

    public final int getMaxRating() {
        return this.maxRating;
    }

    public final boolean isFavorite() {
        return this.favorite;
    }

    public final boolean isWatched() {
        return this.watched;
    }

    public final int getMinRuntime() {
        return this.minRuntime;
    }

    public final int getMaxRuntime() {
        return this.maxRuntime;
    }

    public final int getMinSize() {
        return this.minSize;
    }

    public final int getMaxSize() {
        return this.maxSize;
    }
}
