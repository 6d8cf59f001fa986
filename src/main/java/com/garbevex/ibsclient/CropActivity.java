/*
 * Lets the user pick a photo from the gallery or take one with the camera, crop it freely in a
 * CropImageView, and hands the crop back to the caller as a Base64 string. Callers build the
 * launch intent with getJumpIntent and pass a File for the camera to write into. onCreate turns
 * that File into a Uri, selectPhoto starts the picker or the camera, and onActivityResult loads
 * the chosen image into the view. The Done button crops to fit 100 by 100 pixels, and
 * mCropCallback sets the result and finishes; a cancelled pick ends with RESULT_CANCELED.
 */
package com.garbevex.ibsclient;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.garbevex.ibsclient.utils.Utils;

import java.io.File;

import timber.log.Timber;

public class CropActivity extends AppCompatActivity {
    public static final String TAG = "sl-CropActivity";

    /**
     * Request codes for the picker and camera results. 300 is also the result code of a finished
     * crop, so callers compare resultCode against REQUEST_CODE_TAKE_LOGO, not RESULT_OK.
     */
    private static final int REQUEST_CODE_SELECT_ALBUM = 200;
    private static final int REQUEST_CODE_TAKE_PHOTO = 100;
    public static final int REQUEST_CODE_TAKE_LOGO = 300;
    public static final int REQUEST_CODE_UPLOAD_FILE = 400;

    private static final String KEY_SOURCE_URI = "SourceUri";
    private static final String KEY_FRAME_RECT = "FrameRect";
    /**
     * Extra names shared by getJumpIntent and onCreate, so both must change together.
     */
    private static final String EXTRA_FROM_ALBUM = "extra_from_album";
    private static final String EXTRA_CROPPED_FILE = "extra_cropped_file";

    CropImageView ivCrop;

    boolean mFromAlbum;
    /**
     * Uri the image is loaded and cropped from. It starts as the camera's output target built from
     * the passed File, and an album pick replaces it with the gallery's Uri.
     */
    Uri mSourceUri;

    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private RectF mFrameRect = null;

    /**
     * If the extra is absent, onCreate treats fromAlbum as true. onCreate converts cropFile to a
     * Uri whichever source is chosen, so it must be a non-null File.
     */
    public static Intent getJumpIntent(Context context, boolean fromAlbum, File cropFile) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra(EXTRA_FROM_ALBUM, fromAlbum);
        intent.putExtra(EXTRA_CROPPED_FILE, cropFile);
        return intent;
    }

    public static Uri getUriFromDrawableResId(Context context, int drawableResId) {
        StringBuilder builder = new StringBuilder();
        builder.append(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .append("://").append(context.getResources().getResourcePackageName(drawableResId))
                .append("/").append(context.getResources().getResourceTypeName(drawableResId))
                .append("/").append(context.getResources().getResourceEntryName(drawableResId));
        return Uri.parse(builder.toString());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the source Uri survives recreation. After an album pick this keeps the gallery Uri,
        // which would otherwise be replaced by the file Uri that onCreate builds again.
        outState.putParcelable(KEY_SOURCE_URI, mSourceUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        setContentView(R.layout.activity_crop);
        ivCrop = findViewById(R.id.iv_crop);
        ivCrop.setDebug(false);
        ivCrop.setCropMode(CropImageView.CropMode.FREE);

        mFromAlbum = getIntent().getBooleanExtra(EXTRA_FROM_ALBUM, true);
        File cropFile = (File) getIntent().getSerializableExtra(EXTRA_CROPPED_FILE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mSourceUri = FileProvider.getUriForFile(this, "com.garbevex.dvs.xuanen.fileprovider", cropFile);
        }
        else {
            mSourceUri = Uri.fromFile(cropFile);
        }
        // After recreation the source is the one picked or taken before, shown again.
        if (savedInstanceState != null) mSourceUri = savedInstanceState.getParcelable(KEY_SOURCE_URI);
        // Reachable only through a restored null Uri, because both branches above always produce a
        // Uri from the File.
        if (mSourceUri == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        bindView();
        // A fresh start asks for a photo; a recreated activity skips the picker and reloads the
        // saved Uri into the view.
        if (savedInstanceState == null) selectPhoto();
        else ivCrop.load(mSourceUri).initialFrameRect(mFrameRect).useThumbnail(true).execute(mLoadCallback);
    }

    private void bindView() {
        findViewById(R.id.buttonDone).setOnClickListener(btnListener);
        findViewById(R.id.buttonRotateLeft).setOnClickListener(btnListener);
        findViewById(R.id.buttonRotateRight).setOnClickListener(btnListener);
    }

    /**
     * Asks MainActivity to check permissions, then starts the gallery or the camera. If no app
     * resolves the intent, nothing is started and no result is set. Exceptions are only printed.
     */
    private void selectPhoto() {
        try {
            Timber.d("selectPhoto");
            MainActivity.instance().initPermission();
            if (mFromAlbum) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_CODE_SELECT_ALBUM);
                }
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full-size photo to mSourceUri instead of returning a
                // thumbnail, so the later load reads from that same Uri.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mSourceUri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Timber.d("onActivityResult: " + resultCode);
        // Any cancelled or failed pick or capture ends the whole activity with RESULT_CANCELED.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The camera result carries no data because the photo is already at mSourceUri.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            ivCrop.load(mSourceUri)
                    .initialFrameRect(mFrameRect)
                    .useThumbnail(true)
                    .execute(mLoadCallback);
        } else if (requestCode == REQUEST_CODE_SELECT_ALBUM) {
            // The gallery returns the chosen image's Uri. It replaces mSourceUri, so both the load
            // and the later crop read from it.
            if (intent != null && intent.getData() != null) {
                mSourceUri = intent.getData();
                ivCrop.load(mSourceUri)
                        .initialFrameRect(mFrameRect)
                        .useThumbnail(true)
                        .execute(mLoadCallback);
            }
        }
    }

    /**
     * The rotate buttons turn the shown image by 90 degrees, counter-clockwise or clockwise.
     */
    private final View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonRotateLeft:
                    ivCrop.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
                    break;
                case R.id.buttonRotateRight:
                    ivCrop.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                    break;
                case R.id.buttonDone: {
                    // Crops the shown image from mSourceUri, scaled down to fit 100 by 100 pixels,
                    // and hands the bitmap to mCropCallback instead of saving a file.
                    ivCrop.crop(mSourceUri)
                            .outputMaxHeight(100)
                            .outputMaxWidth(100)
                            .execute(mCropCallback);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Load results are ignored; nothing reacts to a load's success or failure.
     */
    private final LoadCallback mLoadCallback = new LoadCallback() {
        @Override public void onSuccess() {
        }
        @Override public void onError(Throwable e) {
        }
    };

    private final CropCallback mCropCallback = new CropCallback() {
        @Override public void onSuccess(Bitmap cropped) {
            Intent intent = new Intent();
            // Returns the crop as a Base64 string in the logo extra, with 300 as the result code.
            intent.putExtra("logo", Utils.bitmapToBase64(cropped));
            setResult(REQUEST_CODE_TAKE_LOGO, intent);
            finish();
        }

        // A failed crop finishes without setting a result, so the caller receives the default
        // RESULT_CANCELED.
        @Override public void onError(Throwable e) {
            e.printStackTrace();
            finish();
        }
    };

    private final SaveCallback mSaveCallback = new SaveCallback() {
        @Override public void onSuccess(Uri outputUri) {
            setResult(REQUEST_CODE_TAKE_LOGO);
        }

        @Override public void onError(Throwable e) {
            finish();
        }
    };

}
