/*
 * Serializable box around one nullable String, with copy for a separate holder.
 */
package app.model;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringHolder implements Serializable {
    @Nullable
    private String value;

    /**
     * The new holder refers to the same String. Strings are immutable and setValue only replaces
     * the reference, so changing one holder afterwards leaves the other unchanged.
     */
    @NotNull
    public final StringHolder copy() {
        StringHolder holder = new StringHolder();
        holder.value = this.value;
        return holder;
    }

    @Nullable
    public final String getValue() {
        return this.value;
    }

    public final void setValue(@Nullable String value) {
        this.value = value;
    }
}
