/*
 * Loads images for Picasso from the app's packaged assets. canHandleRequest accepts file URIs
 * whose first path segment is android_asset. getFilePath strips that prefix to get the asset path,
 * and load opens that asset as an Okio source marked as loaded from disk.
 */
package com.squareup.picasso;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

import static android.content.ContentResolver.SCHEME_FILE;
import static com.squareup.picasso.Picasso.LoadedFrom.DISK;

class AssetRequestHandler extends RequestHandler {
  /** Length of the prefix of URIs that point to assets. */
  private static final int ASSET_PREFIX_LENGTH =
      (ContentResolver.SCHEME_FILE + ":///android_asset/").length();

  private final Context context;

  private final Object lock = new Object();
  private AssetManager assetManager;

  AssetRequestHandler(Context context) {
    this.context = context;
  }

  static String getFilePath(Request request) {
    return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
  }

  @Override public boolean canHandleRequest(Request data) {
    final Uri uri = data.uri;
    return (SCHEME_FILE.equals(uri.getScheme())
        && !uri.getPathSegments().isEmpty()
        && "android_asset".equals(uri.getPathSegments().get(0)));
  }

  @Override public Result load(Request request, int networkPolicy) throws IOException {
    // Double-checked lazy initialization under lock, so the AssetManager is fetched once, on the
    // first load.
    if (assetManager == null) {
      synchronized (lock) {
        if (assetManager == null) {
          assetManager = context.getAssets();
        }
      }
    }
    // The opened asset stream goes into the Result unclosed; the Result's consumer reads and owns
    // it.
    Source source = Okio.source(assetManager.open(getFilePath(request)));
    return new Result(source, DISK);
  }
}
