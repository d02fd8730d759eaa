package app.settings;

/**
 * The most actors a title's profile can hold; the actors-count setting at this value keeps them all.
 */
public final class ActorLimit {

    public static final int MAX_ACTORS = 100;

    private ActorLimit() {
    }

    public static int getMaxActors() {
        return MAX_ACTORS;
    }
}
