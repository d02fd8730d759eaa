/*
 * Picks an image resource for an item's icon and sets it on the given view. The choice depends on
 * the media type and then, by type, on the video format or on the disc format, preview state and
 * ownership. The single static method is a stateless nested switch.
 */
package app.util;

import android.view.View;
import android.widget.ImageView;

import app.model.MediaType2;
import app.model.MediaFormat;
import app.model.VideoFormat;

public class MediaIconHelper {


    // Sets the icon for the given media type and format on an ImageView
    public static void setMediaIcon(final View v, MediaType2 mediaType, boolean owned, boolean preview, VideoFormat videoFormat, MediaFormat type) {
        // The view must be an ImageView, or the cast throws ClassCastException.
        ImageView imageView = (ImageView) v;

        // A null mediaType throws NullPointerException from the enum switch. Any type other than
        // movie, TV series or disc clears the image.
        switch (mediaType) {
            case MOVIE:
                // videoFormat is read only for movies and must then be non-null. Formats not
                // listed fall to the default resource.
                switch (videoFormat) {
                    case AMAZON_INSTANT_VIDEO:
                        imageView.setImageResource(2131230882);
                        break;
                    case ITUNES:
                        imageView.setImageResource(2131230893);
                        break;
                    case MOVIES_ANYWHERE:
                        imageView.setImageResource(2131230896);
                        break;
                    case NETFLIX:
                        imageView.setImageResource(2131230897);
                        break;
                    case ULTRA_VIOLET:
                        imageView.setImageResource(2131230899);
                        break;
                    case UMD:
                        imageView.setImageResource(2131230900);
                        break;
                    case VIDEO_CD:
                        imageView.setImageResource(2131230901);
                        break;
                    case VHS:
                        imageView.setImageResource(2131230902);
                        break;
                    case LASER_DISC:
                        imageView.setImageResource(2131230894);
                        break;
                    case VUDU:
                        imageView.setImageResource(2131230903);
                        break;
                    case DIGITAL_COPY:
                        imageView.setImageResource(2131230887);
                        break;
                    case GOOGLE_PLAY:
                        imageView.setImageResource(2131230890);
                        break;
                    default:
                        imageView.setImageResource(2131230895);
                }
                break;
            case TV_SERIES:
                // TV series use one resource regardless of format, preview or ownership.
                imageView.setImageResource(2131230898);
                break;
            case DISC:
                // type is read only for discs and must then be non-null. For each format, preview
                // picks between a pair of resources.
                switch (type) {
                    case _4K_ULTRA_HD:
                        if (preview)
                            imageView.setImageResource(2131230881);
                        else
                            imageView.setImageResource(2131230880);
                        break;
                    case DVD:
                        if (preview)
                            imageView.setImageResource(2131230889);
                        else
                            imageView.setImageResource(2131230888);
                        break;
                    case BLU_RAY:
                        // Ownership changes the icon only for Blu-ray, giving four combinations of
                        // owned and preview.
                        if (owned) {
                            if (preview)
                                imageView.setImageResource(2131230885);
                            else
                                imageView.setImageResource(2131230884);
                        } else {
                            if (preview)
                                imageView.setImageResource(2131230886);
                            else
                                imageView.setImageResource(2131230883);
                        }
                        break;
                    case HD_DVD:
                        if (preview)
                            imageView.setImageResource(2131230892);
                        else
                            imageView.setImageResource(2131230891);
                        break;
                    case LASER_DISC:
                        if (preview)
                            imageView.setImageResource(2131230894);
                        else
                            imageView.setImageResource(2131230894);
                        break;
                    default:
                        // Unlisted disc formats reuse the DVD pair of resources.
                        if (preview)
                            imageView.setImageResource(2131230889);
                        else
                            imageView.setImageResource(2131230888);
                }
                break;
            default:
                // Passing null to setImageBitmap leaves the view with no image.
                imageView.setImageBitmap(null);
                break;
        }
    }
}
