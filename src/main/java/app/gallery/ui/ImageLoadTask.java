/*
 * Loads one image into an ImageView off the UI thread. It tries the shared app image cache first,
 * then a gzip-compressed Base64 copy bundled in the assets under "cache/", then a download with an
 * optional fallback URL. onPreExecute runs first on the UI thread, records the activity's current
 * page and image index, and shows the placeholder; doInBackground then finds the bitmap and
 * onPostExecute shows it. Each stage calls isStale, which compares those recorded indices with the
 * activity's current ones, so work for an image the user has left is dropped. When
 * backgroundLayout is set, the result is also cropped to the screen and painted behind that layout
 * instead of being scaled to the view.
 */
package app.gallery.ui;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import com.zalvonex.collection.CollectionGalleryActivity;
import com.zalvonex.lovepro.R;
import com.zalvonex.main.MainApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Held weakly so a pending task does not keep a discarded view alive; each use checks get()
     * for null.
     */
    public final WeakReference<ImageView> imageViewRef;
    public Bitmap placeholder;
    public boolean showProgress;
    public boolean cacheEnabled;
    public String imagePath;
    public CollectionGalleryActivity activity;
    /**
     * Set in onPostExecute to the delivered bitmap, which is null when loading failed or went
     * stale.
     */
    public Bitmap result;
    /**
     * page and imageIndex are snapshots taken in onPreExecute and compared by isStale with the
     * activity's live values.
     */
    public int page;
    /**
     * Tried only when the main URL gives no data or fewer than 100 bytes.
     */
    public String fallbackUrl;
    /**
     * When non-null, scaleToView leaves bitmaps unscaled and applyBackground paints each shown
     * bitmap behind this layout.
     */
    public TableLayout backgroundLayout;
    public int imageIndex;
    public AssetManager assets;
    public MainApplication app;

    /**
     * Asset caching is on only when the config value "CACHE.ImageAssets" is exactly 1.
     */
    public ImageLoadTask(ImageView imageViewParam, MainApplication appParam, CollectionGalleryActivity activityParam, Bitmap placeholderImage, boolean _showProgress) {
        this.app = appParam;
        this.activity = activityParam;
        assets = activity.getAssets();
        cacheEnabled = app.getConfigInt("CACHE.ImageAssets") == 1;
        showProgress = _showProgress;

        imageViewRef = new WeakReference<ImageView>(imageViewParam);
        if(imageViewParam == null) {
            throw new RuntimeException("no imageView passed to ImageLoad() constructor");
        }
        if(appParam == null) {
            throw new RuntimeException("no appParam passed to ImageLoad() constructor");
        }
        if(activityParam == null) {
            throw new RuntimeException("no activityParam passed to ImageLoad() constructor");
        }

        placeholder = placeholderImage;
    }

    /**
     * Runs on the shared thread pool so several loads can proceed at once. An AsyncTask can
     * execute only once, so the exception from a second call is printed and ignored.
     */
    @SuppressLint("NewApi")
    public void load(String url){
        try {
            executeOnExecutor(THREAD_POOL_EXECUTOR, url);
        } catch(Exception ex) {
            ex.printStackTrace();
        };
    }

    /**
     * Returns the whole response body, read in 4 KB chunks, or null when the request fails or the
     * image went stale after connecting. The stream and the connection are closed in the finally
     * block.
     */
    public byte[] downloadBytes(String imageURL) {
        HttpURLConnection c = null;
        InputStream stream = null;
        try {
            c = (HttpURLConnection) new URL(imageURL).openConnection();
            if(isStale()) return null;
            stream = c.getInputStream();
            byte[] buffer = new byte[4096];
            int n = 0;

            ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length);
            while ((n = stream.read(buffer))!= -1){
                if(n > 0) baos.write(buffer, 0, n);
            }
            return baos.toByteArray();

        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {

                }
            }
            if(c != null) c.disconnect();
        }
        return null;
    }

    @Override
    public Bitmap doInBackground(String... params) {
        imagePath = params[0];
        if(isStale()) return null;
        Bitmap bitmap = null;
        try {
            Bitmap cachedBitmap = app.imageCache.get(imagePath);
            // read from cache or asset package
            if(cachedBitmap == null && assets != null && cacheEnabled) {
                try {
                    // Example: "a/b/photo.jpg" becomes "photo", so the asset "cache/photo.skj" is
                    // opened. A missing asset leaves stream null and falls through to the
                    // download.
                    String assetFileName = imagePath.replaceAll("^.*/", "").replaceAll(".jpg$", "");
                    InputStream stream = null;
                    try {
                        stream = assets.open("cache/" + assetFileName + ".skj");
                    } catch(Exception ex) {

                    }
                    if(stream != null){
                        BufferedInputStream buf = new BufferedInputStream(stream);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The asset is gzip-compressed Base64 text of the encoded image. Both
                        // streams are closed once it is read, or when reading fails.
                        try (InputStream assetStream = stream; GZIPInputStream gzin = new GZIPInputStream(buf)) {
                            byte [] in = new byte[1024];
                            int l;
                            while ((l = gzin.read(in))!= -1){
                                baos.write(in, 0, l);
                            }
                        }

                        byte[] imageData = Base64.decode(baos.toByteArray(), Base64.DEFAULT);
                        Bitmap result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        // A decoded asset is scaled first and cached at that reduced size, whereas
                        // downloads are cached before scaleToView.
                        if(result != null && result.getWidth() > 0) {
                            // reduce to display size
                            Bitmap scaledBitmap = scaleToView(result);
                            // cache it
                            app.imageCache.put(imagePath, scaledBitmap);
                            return scaledBitmap;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // display cached bitmap
            if (cachedBitmap != null) {
                return scaleToView(cachedBitmap);
            }

            if(cachedBitmap == null){
                // In wallpaper mode, names that match this digit pattern also start a
                // GarbageCollectRunnable on its own thread. The download below continues in parallel.
                if(activity.wallpaperMode && imagePath.matches("^.*([0-9][0-9]|[89])[0-9][0-9].jpg$")){
                    try {
                        new Thread(new GarbageCollectRunnable(this))
                        .start();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                options.inPurgeable = true;
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            byte[] data = null;

            try {
                if(isStale()) return null;
                data = downloadBytes(imagePath);
                if(isStale()) return null;
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            // A missing or short primary response (under 100 bytes) is retried from fallbackUrl,
            // and that result is used even if it is also short or null.
            if(fallbackUrl != null && (data == null || data.length < 100)) {
                data = downloadBytes(fallbackUrl);
            }
            if(data == null) return null;

            if(isStale()) return null;

            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            if(bitmap == null) return null;

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // Example: 4096x3000 gives factor 2 and 2048x1500; 1000x4096 uses the height, factor
            // 2, giving 500x2048; 3000x2500 uses only the width, factor about 1.465, giving
            // 2048x1706.
            if(w > 2048 || h > 2048){
                float shrinkFactor = 1.0f;
                if(w > 2048) shrinkFactor = w / 2048.0f;
                if(h > 2048 && h > w) shrinkFactor = h / 2048.0f;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(w / shrinkFactor), (int)(h / shrinkFactor), false);
            }

            // w and h hold the size before shrinking, so a 4096x3000 original (about 12.3 million
            // pixels) is not cached even after reduction, while a 1000x1000 one is.
            if(bitmap != null && (w * h) < 1200000){
                app.imageCache.put(imagePath, bitmap);
            }
            bitmap = scaleToView(bitmap);
            return bitmap;
        } catch(Exception ex) {
            ex.printStackTrace();
            // Returns whatever bitmap had been decoded before the failure, which may be null or
            // not yet scaled.
            return bitmap;
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        result = bitmap;
        String message = "result: " + result;
        app.log(message);
        if(isStale()) return;

        if (this.imageViewRef != null) {
            ImageView imageView = null;
            if (imageViewRef != null) {
                imageView = imageViewRef.get();
            }
            if(this.activity != null) {
                if(this.activity.popupProgress != null && this.showProgress){
                        this.activity.popupProgress.setVisibility(View.INVISIBLE);
                }
            }

            // A failed load still hides the progress above, and keeps what the view shows.
            if (imageView != null && result != null) {
                imageView.setImageBitmap(result);
                applyBackground(result);
            }
        }
    }


    /**
     * With the image popup open only the image index matters, otherwise the page index does;
     * without an activity nothing counts as stale. Example: a task started on page 3 becomes stale
     * once the activity reports page 4.
     */
    public boolean isStale() {
        if(activity == null) return false;
        if(activity.imagePopup != null){
            if(imageIndex != activity.imageIndex){
                String message = "oops we have already moved images in viewer, don't load image! old image: " + imageIndex + "current image " + activity.imageIndex;
                app.log(message);
                return true;
            }
        } else {
            if(page != activity.pageIndex){
                String message = "oops we have already moved pages, don't load image! old page: " + page + "current page " + activity.pageIndex;
                app.log(message);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPreExecute() {
        if(activity != null){
            page = activity.pageIndex;
            imageIndex = activity.imageIndex;
        }
        if(this.imageViewRef != null) {
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                if(placeholder != null){
                    imageView.setImageBitmap(scaleToView(placeholder));
                    applyBackground(placeholder);
                } else {
                    imageView.setImageResource(R.drawable.trans);
                }
            }
        }
    }

    /**
     * Scales the bitmap to screen height, center-crops it to screen width and cuts the top bar
     * height off the bottom. Example: screen 1080x1920, bitmap 1000x800, top bar 100: scale 2.4
     * gives 2400x1920, x = 660, so a 1080x1820 crop taken from (660, 0).
     */
    public final void applyBackground(Bitmap bitmap){
        if(backgroundLayout == null || bitmap == null) return;

        int bitmapWidth = bitmap.getHeight();
        int bitmapHeight = bitmap.getWidth();

        float scale = 1.0f;
        float screenHeight = 1.0f * app.screenHeight;

        if(bitmap != null && bitmap.getHeight() > 0) {
            scale = screenHeight / bitmap.getHeight();

            if(screenHeight != bitmap.getHeight()) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
            }
        }
        // The values read above are replaced here by the size after scaling.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        int targetImageViewWidth = bitmapWidth;
        int x = 0, y = 0;
        if(bitmapWidth > app.screenWidth) {
            x = (bitmapWidth - app.screenWidth) / 2;
            targetImageViewWidth = app.screenWidth;
        }
        int targetImageViewHeight = bitmapHeight;
        if(bitmapHeight > app.screenHeight){
            y = (bitmapHeight - app.screenHeight) / 2;
            targetImageViewHeight = app.screenHeight;
        }
        // Relies on activity being non-null, which the constructor requires.
        targetImageViewHeight -= activity.getTopBarHeight();
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, x,y, targetImageViewWidth, targetImageViewHeight);

        Drawable drawable = new BitmapDrawable(activity.getResources(), resizedBitmap);
        backgroundLayout.setBackgroundDrawable(drawable);
    }

    /**
     * Only shrinks, never enlarges, keeping the aspect ratio by using the smaller per-axis ratio.
     * Returns the input unchanged when a background layout is set, the view is gone or not yet
     * laid out, or on any error. Example: 2000x1000 into 500x800 gives scaleX 0.25 and scaleY 1,
     * so 500x250.
     */
    public Bitmap scaleToView(Bitmap bitmap){
        try {
            if(backgroundLayout != null) return bitmap;
            if(this.imageViewRef == null) return bitmap;

            ImageView imageView = imageViewRef.get();

            if(imageView == null) return bitmap;

            int containerW = imageView.getWidth();
            int containerH = imageView.getHeight();

            if(containerW == 0 || containerH == 0) return bitmap;

            float scaleY = 1.0f;
            float scaleX = 1.0f;

            if(bitmap.getHeight() > containerH) scaleY = ((containerH * 1.0f) / bitmap.getHeight()) * 1.0f;
            if(bitmap.getWidth() > containerW) scaleX = ((containerW * 1.0f) / bitmap.getWidth()) * 1.0f;
            float scale = scaleX;
            if(scaleY < scaleX) scale = scaleY;

            // A scale at or below 0.01 is not applied, so a very small container leaves the bitmap
            // at full size.
            if(scale < 1.0f && scale > 0.01f){
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return bitmap;
    }
}
