package app.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The covers of a disc: one CoverInfo per CoverSize for the picture itself, plus the flags and
 * sizes that describe the cover as a whole (cover type, slip cover, back cover, the largest
 * sizes the service holds, and the time the covers last changed).
 */
public class CoversInfo implements Serializable {

    private final LinkedHashMap<CoverInfo.CoverSize, CoverInfo> covers = new LinkedHashMap<>();
    /** Time the covers last changed on the service; null when unknown. */
    private Long mediaId;
    private String type;
    private boolean personalized;
    /** Set when the disc has a slip cover. */
    private boolean front;
    private boolean back;
    private int imageWidth = -1;
    private int imageHeight = -1;
    private int dpi = -1;
    private int quality = -1;
    private int maxFrontWidth = -1;
    private int maxFrontHeight = -1;
    private int maxCoverWidthBack = -1;
    private int maxCoverHeightBack = -1;

    public CoversInfo() {
        for (CoverInfo.CoverSize size : CoverInfo.CoverSize.values()) {
            if (size != CoverInfo.CoverSize.UNDEFINED) {
                covers.put(size, new CoverInfo(size));
            }
        }
    }

    public LinkedHashMap<CoverInfo.CoverSize, CoverInfo> getCovers() {
        return covers;
    }

    /**
     * The largest size that has a url or a local path, in CoverSize.descending order; null when
     * no size has either.
     */
    public CoverInfo getBestCover() {
        for (CoverInfo.CoverSize size : CoverInfo.CoverSize.Companion.getDescending()) {
            CoverInfo cover = covers.get(size);
            if (cover != null && (cover.hasUrl() || cover.hasLocalPath())) {
                return cover;
            }
        }
        return null;
    }

    public void copyFrom(CoversInfo other) {
        for (CoverInfo.CoverSize size : other.covers.keySet()) {
            CoverInfo cover = covers.get(size);
            if (cover == null) {
                cover = new CoverInfo(size);
                covers.put(size, cover);
            }
            cover.copyFrom(other.covers.get(size));
        }
        mediaId = other.mediaId;
        type = other.type;
        personalized = other.personalized;
        front = other.front;
        back = other.back;
        imageWidth = other.imageWidth;
        imageHeight = other.imageHeight;
        dpi = other.dpi;
        quality = other.quality;
        maxFrontWidth = other.maxFrontWidth;
        maxFrontHeight = other.maxFrontHeight;
        maxCoverWidthBack = other.maxCoverWidthBack;
        maxCoverHeightBack = other.maxCoverHeightBack;
    }

    /** Takes what a LoadDiscTitleCovers reply holds, as MovieCovers.copyFrom does. */
    public void copyFrom(MovieCovers other) {
        for (CoverInfo.CoverSize size : other.getCovers().keySet()) {
            covers.get(size).copyFrom(other.getCovers().get(size));
        }
        mediaId = other.getMediaId();
        type = other.getType();
        front = other.getFront();
        back = other.getBack();
    }

    public Long getMediaId() { return mediaId; }
    public void setMediaId(Long mediaId) { this.mediaId = mediaId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isPersonalized() { return personalized; }
    public void setPersonalized(boolean personalized) { this.personalized = personalized; }
    public boolean getFront() { return front; }
    public void setFront(boolean front) { this.front = front; }
    public boolean getBack() { return back; }
    public void setBack(boolean back) { this.back = back; }
    public int getImageWidth() { return imageWidth; }
    public void setImageWidth(int imageWidth) { this.imageWidth = imageWidth; }
    public int getImageHeight() { return imageHeight; }
    public void setImageHeight(int imageHeight) { this.imageHeight = imageHeight; }
    public int getDpi() { return dpi; }
    public void setDpi(int dpi) { this.dpi = dpi; }
    public int getQuality() { return quality; }
    public void setQuality(int quality) { this.quality = quality; }
    public int getMaxFrontWidth() { return maxFrontWidth; }
    public void setMaxFrontWidth(int maxFrontWidth) { this.maxFrontWidth = maxFrontWidth; }
    public int getMaxFrontHeight() { return maxFrontHeight; }
    public void setMaxFrontHeight(int maxFrontHeight) { this.maxFrontHeight = maxFrontHeight; }
    public int getMaxCoverWidthBack() { return maxCoverWidthBack; }
    public void setMaxCoverWidthBack(int maxCoverWidthBack) { this.maxCoverWidthBack = maxCoverWidthBack; }
    public int getMaxCoverHeightBack() { return maxCoverHeightBack; }
    public void setMaxCoverHeightBack(int maxCoverHeightBack) { this.maxCoverHeightBack = maxCoverHeightBack; }
}
