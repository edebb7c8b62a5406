package quavedor.printer.util;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.List;

/**
 * Reads file:///android_asset/... URIs, the form the app's built-in wheel images are given in.
 */
public class AssetUriParser {
    private static final String ASSET_SEGMENT = "android_asset";

    public static boolean isAssetUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                && segments.size() > 1 && ASSET_SEGMENT.equals(segments.get(0));
    }

    /**
     * The path inside the assets: file:///android_asset/wheels/a.png gives wheels/a.png.
     */
    public static String toAssetPath(Uri uri) {
        return uri.getPath().substring(ASSET_SEGMENT.length() + 2);
    }
}
