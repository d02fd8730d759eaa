/*
 * Holds one title of a disc side: its number, its running time split into hours, minutes and
 * seconds, its frame count and rate, main-movie and episode flags, a TV season and episode, and
 * its chapters. Every member only reads or writes a field, and nothing derives one value from
 * another.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class DiscSideTitle implements Serializable {
    /**
     * Every int field starts at -1, so its getter returns -1 until a setter writes a value. The
     * two booleans start false.
     */
    private int number = -1;
    private int hours = -1;
    private int minutes = -1;
    private int seconds = -1;
    private boolean mainMovie;
    private boolean containsEpisode;
    private int frames = -1;
    private int fps = -1;
    private int tvSeason = -1;
    private int tvEpisode = -1;
    @NotNull
    private final ArrayList<Chapter> chapters = new ArrayList<>();

    @NotNull
    public final ArrayList<Chapter> getChapters() {
        return this.chapters;
    }

    public final void setContainsEpisode(boolean containsEpisode) {
        this.containsEpisode = containsEpisode;
    }

    public final void setFps(int fps) {
        this.fps = fps;
    }

    public final void setFrames(int frames) {
        this.frames = frames;
    }

    public final void setHours(int hours) {
        this.hours = hours;
    }

    public final void setMainMovie(boolean mainMovie) {
        this.mainMovie = mainMovie;
    }

    public final void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public final void setNumber(int number) {
        this.number = number;
    }

    public final void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public final void setTvEpisode(int tvEpisode) {
        this.tvEpisode = tvEpisode;
    }

    public final void setTvSeason(int tvSeason) {
        this.tvSeason = tvSeason;
    }

    public final int getNumber() {
        return this.number;
    }

    public final int getHours() {
        return this.hours;
    }

    public final int getMinutes() {
        return this.minutes;
    }

    public final int getSeconds() {
        return this.seconds;
    }

    public final boolean isMainMovie() {
        return this.mainMovie;
    }

    public final boolean isContainsEpisode() {
        return this.containsEpisode;
    }

    public final int getFrames() {
        return this.frames;
    }

    public final int getFps() {
        return this.fps;
    }

    public final int getTvSeason() {
        return this.tvSeason;
    }

    public final int getTvEpisode() {
        return this.tvEpisode;
    }
}
