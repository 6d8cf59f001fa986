// Stand-in for SimpleCropView's view (com.isseiaoki.simplecropview.CropImageView), written from this
// project's callers; not the maker's code. Loads, rotates, crops and scales the picture synchronously on
// the calling thread; it draws no crop frame (the frame is the initial frame rect, else the whole picture).
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {
    private static final String TAG = "sl-CropImageView";

    public enum CropMode { FREE }

    public enum RotateDegrees { ROTATE_90D, ROTATE_M90D }

    private Bitmap mBitmap;
    /** The crop frame in the shown bitmap's pixels, or null for the whole picture. */
    private RectF mFrameRect;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDebug(boolean debug) {
    }

    public void setCropMode(CropMode mode) {
    }

    public void rotateImage(RotateDegrees degrees) {
        if (mBitmap == null) return;
        Matrix m = new Matrix();
        m.postRotate(degrees == RotateDegrees.ROTATE_90D ? 90 : -90);
        RectF bounds = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        m.mapRect(bounds);
        if (mFrameRect != null) {
            m.mapRect(mFrameRect);
            mFrameRect.offset(-bounds.left, -bounds.top);
        }
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
        setImageBitmap(mBitmap);
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    public CropRequest crop(Uri uri) {
        return new CropRequest();
    }

    public class LoadRequest {
        private final Uri uri;
        private RectF frameRect;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        public LoadRequest initialFrameRect(RectF rect) {
            frameRect = rect;
            return this;
        }

        /** The full picture is always decoded. */
        public LoadRequest useThumbnail(boolean useThumbnail) {
            return this;
        }

        public void execute(LoadCallback callback) {
            Bitmap bitmap;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) throw new IOException("cannot decode " + uri);
            } catch (Exception e) {
                Log.w(TAG, "load " + uri + ": " + e);
                callback.onError(e);
                return;
            }
            mBitmap = bitmap;
            mFrameRect = frameRect == null ? null : new RectF(frameRect);
            setImageBitmap(bitmap);
            callback.onSuccess();
        }
    }

    public class CropRequest {
        private int maxWidth;
        private int maxHeight;

        public CropRequest outputMaxWidth(int width) {
            maxWidth = width;
            return this;
        }

        public CropRequest outputMaxHeight(int height) {
            maxHeight = height;
            return this;
        }

        public void execute(CropCallback callback) {
            Rect r = new Rect(0, 0, mBitmap == null ? 0 : mBitmap.getWidth(), mBitmap == null ? 0 : mBitmap.getHeight());
            if (mFrameRect != null) {
                Rect frame = new Rect();
                mFrameRect.round(frame);
                if (!r.intersect(frame)) r.setEmpty();
            }
            if (r.isEmpty()) {
                callback.onError(new IllegalStateException("no picture to crop"));
                return;
            }
            Bitmap out = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
            float scale = 1f;
            if (maxWidth > 0) scale = Math.min(scale, (float) maxWidth / r.width());
            if (maxHeight > 0) scale = Math.min(scale, (float) maxHeight / r.height());
            if (scale < 1f) {
                out = Bitmap.createScaledBitmap(out, Math.max(1, Math.round(r.width() * scale)),
                        Math.max(1, Math.round(r.height() * scale)), true);
            }
            callback.onSuccess(out);
        }
    }
}
