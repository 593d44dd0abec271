package motivation.reflectly.real4dwallpaper.utils;

import com.bumptech.glide.request.RequestOptions;

/**
 * The RequestOptions type of the app's GlideRequests/GlideRequest set: GlideRequests keeps its
 * default options as a GlideOptions. It adds no option of its own.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
