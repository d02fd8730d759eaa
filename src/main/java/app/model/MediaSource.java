/*
 * Base type for media sources, holding a name, an enabled flag and a SourceType.
 */
package app.model;

public abstract class MediaSource {

    protected String name = "";
    /**
     * A new source starts with an empty name, disabled, and with type UNDEFINED.
     */
    protected boolean enabled = false;
    protected SourceType type = SourceType.UNDEFINED;

    public enum SourceType {
        UNDEFINED,
        WMC,
        DUNE,
        XBMC
    }

    public String getName() {
        return name;
    }

    public SourceType getType() {
        return type;
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(SourceType type) {
        this.type = type;
    }
}
