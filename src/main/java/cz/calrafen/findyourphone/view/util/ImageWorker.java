package cz.calrafen.findyourphone.view.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Shows a track's embedded cover in an ImageView, read off the main thread; the loading image
 * stays where the track has none.
 */
public class ImageWorker {

    private Context mContext;
    private int mLoadingImage;

    public ImageWorker(Context context) {
        mContext = context;
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void loadBitmap(final String path, final ImageView imageView) {
        imageView.setImageResource(mLoadingImage);
        // A recycled view may be bound to another track before the cover arrives.
        imageView.setTag(path);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return readCover(mContext, path);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && imageView.getTag() == path) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    /**
     * A track's embedded picture, decoded; null for a null path, a file that cannot be opened
     * (setDataSource throws IllegalArgumentException), no picture or one that fails to decode.
     */
    public static Bitmap readCover(Context context, String path) {
        if (path == null) {
            return null;
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(context, Uri.parse(path));
            byte[] rawArt = mmr.getEmbeddedPicture();
            return rawArt != null ? BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length) : null;
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            releaseRetriever(mmr);
        }
    }

    /**
     * Frees the retriever's native resources; its release declares an IOException it has nothing
     * to report here.
     */
    private static void releaseRetriever(MediaMetadataRetriever mmr) {
        try {
            mmr.release();
        } catch (IOException e) {
        }
    }
}
