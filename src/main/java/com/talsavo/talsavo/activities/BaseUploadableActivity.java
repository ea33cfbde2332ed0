package com.talsavo.talsavo.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.talsavo.talsavo.R;
import com.talsavo.libs.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A screen that lets the user pick an image, crops it to the set size and hands the cropped
 * file to updatePictureView and uploadPicture.
 */
public class BaseUploadableActivity extends BaseActivity {
    static final int REQUEST_PICK_IMAGE = 1301;

    private int mCropWidth = 512;
    private int mCropHeight = 512;
    private boolean mScale = true;

    public void setCropOption(int width, int height, boolean scale) {
        mCropWidth = width;
        mCropHeight = height;
        mScale = scale;
    }

    public void openImageIntent() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(Intent.createChooser(pick, null), REQUEST_PICK_IMAGE);
    }

    /**
     * Shows the cropped picture before it is uploaded.
     */
    protected void updatePictureView(String path) {
    }

    protected void uploadPicture(String path) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = cropImage(data.getData());
            if (path != null) {
                updatePictureView(path);
                uploadPicture(path);
            } else {
                Toast.makeText(this, R.string.title_error, Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cuts the centre of the image to the crop's aspect ratio, scales it to the crop size when
     * asked, and writes it as a JPEG in the cache; null when the image cannot be read.
     */
    private String cropImage(Uri uri) {
        Bitmap source;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
        if (source == null)
            return null;
        int width = source.getWidth();
        int height = source.getHeight();
        if (width * mCropHeight > height * mCropWidth) {
            width = height * mCropWidth / mCropHeight;
        } else {
            height = width * mCropHeight / mCropWidth;
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, Math.max(width, 1), Math.max(height, 1));
        if (mScale) {
            cropped = Bitmap.createScaledBitmap(cropped, mCropWidth, mCropHeight, true);
        }
        File file = new File(getCacheDir(), Util.getUniqueImageFilename());
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }
}
