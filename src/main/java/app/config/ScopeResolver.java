/*
 * Declares a lookup from a user ID to a Scope, an enum whose four constants carry the ints 0 to 3.
 */
package app.config;

public interface ScopeResolver {

    enum Scope {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int value;

        Scope(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    Scope resolveScope(String userId);
}
