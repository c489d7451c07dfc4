/*
 * AsyncTask that opens an HTTP connection to the URL on a background thread and decodes the
 * response body into a bitmap. On the UI thread it then sets either that bitmap or the fallback on
 * the view.
 */
package de.norlalin.htd.android.lib.abo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image from a URL into an ImageView; the fallback bitmap is shown when loading fails.
 */
class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private final String url;
    private final ImageView imageView;
    private final Bitmap fallback;

    ImageLoadTask(String url, ImageView imageView, Bitmap fallback) {
        this.url = url;
        this.imageView = imageView;
        this.fallback = fallback;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second limits for connecting and for reading, so a stalled server ends in an
            // IOException and the fallback rather than a task that never finishes.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, and onPostExecute replaces
                // that with the fallback too.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed URL, maps to null and so to the fallback.
            return null;
        } finally {
            if (connection != null) {
                // Runs on both the success and the failure path and releases the connection after
                // the stream has been closed.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the UI thread, where the view may be changed.
        imageView.setImageBitmap(bitmap != null ? bitmap : fallback);
    }
}
