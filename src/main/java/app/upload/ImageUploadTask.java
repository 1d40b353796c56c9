/*
 * Prepares an image for upload entirely inside the constructor. It reads the EXIF orientation,
 * builds a thumbnail bitmap and a resized full-size bitmap, compresses and stores both, and then
 * creates a SendImageCommand carrying the stored full-image path and the thumbnail as Base64. Two
 * fields carry state between these steps: writeThumbnail sets thumbnailBase64 and
 * compressFullImage sets fullImageBytes, which the overrides at the end return. The protected
 * methods let subclasses replace bitmap creation, compression, saving and command creation.
 */
package app.upload;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.evdedex.messaging.exception.FileSharingException;

import app.content.FileStorage;
import app.call.SendImageCommand;
import core.AppContext;
import errors.codes.ErrorCode;
import config.Config;
import androidx.exifinterface.media.ExifInterface;
import messaging.ServiceHolder;
import logging.Logger;
import com.dalribex.R;
import model.ImageUploadParams;
import upload.BaseUploadTask;
import upload.MediaUploadBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageUploadTask extends BaseUploadTask {

    /**
     * Set by writeThumbnail and read by startUpload and getCaption.
     */
    protected String thumbnailBase64 = null;
    protected ImageUploadParams params;
    /**
     * Set by compressFullImage and returned by getFileBytes.
     */
    private byte[] fullImageBytes = null;

    public ImageUploadTask(ImageUploadParams uploadParams, Integer timeoutInMillis) throws FileSharingException {
        super(timeoutInMillis);

        // Every later step reads params, so a missing value is rejected before anything else runs.
        if (uploadParams == null) {
            throw new FileSharingException("Params is null");
        }

        this.params = uploadParams;

        Logger.INSTANCE.d("UploadImageTask" + Thread.currentThread(), "imageTypeExtension = " + params.getExtension() +
                ", imageContentType = " + params.getMimeType());

        try {
            int exifOrientation;
            // A missing Orientation tag gives 1, but an unreadable file gives 0. Other
            // IOExceptions from ExifInterface are not caught here and reach the outer catch.
            try {
                ExifInterface exif = new ExifInterface(params.getPath());
                exifOrientation = exif.getAttributeInt("Orientation", 1);
            } catch (FileNotFoundException e) {
                Logger.INSTANCE.warnWithThrowable("UploadImageTask", "UploadImageTask: cannot get orientation from exif. Using default (0)", e);
                exifOrientation = 0;
            }
            Bitmap thumbnailBitmap = createThumbnailBitmap(exifOrientation, uploadParams.isFileBased(), uploadParams.isBlurred());
            Bitmap fullImageBitmap = createFullSizeBitmap(exifOrientation, uploadParams.isFileBased());

            // saveThumbnail must run before startUpload, because it sets the thumbnailBase64 that
            // the command captures.
            String thumbnailPath = saveThumbnail(thumbnailBitmap);
            String imagePath = saveFullImage(fullImageBitmap);
            Logger.INSTANCE.d("UploadImageTask", "UploadImageTask: Image and thumbnail created. Continue to send image to server");
            startUpload(thumbnailPath, imagePath);
        } catch (IOException e) {
            Logger.INSTANCE.errorWithThrowable("UploadImageTask" + Thread.currentThread(), ErrorCode.ERR_000000B0, "error resizing or saving image", e);
            onUploadFailed(e);
            throw new FileSharingException("error resizing or saving image");
        } catch (NumberFormatException e) {
            Logger.INSTANCE.errorWithThrowable("UploadImageTask" + Thread.currentThread(), ErrorCode.ERR_000000B0, "Picasso: failed to parse name", e);
            onUploadFailed(e);
            throw new FileSharingException("Picasso: failed to parse name");
        }
    }

    /**
     * Returns null when compression yields no bytes or the result is over the limit. The limit is
     * in units of 1000 bytes: with max_image_size_kb set to 3000, a 3,100,000-byte result is
     * rejected.
     */
    private String writeFullImage(Bitmap fullImageBitmap, String path, boolean isFileBased, String imageTypeExtension) {
        compressFullImage(fullImageBitmap, imageTypeExtension);
        if (fullImageBytes == null) {
            return null;
        }

        Logger.INSTANCE.d("UploadImageTask", "convertAndSaveFullImage: size of full image file (after compression): " + fullImageBytes.length);

        int maxSize = Config.getInt(R.integer.max_image_size_kb);
        if (fullImageBytes.length > maxSize * 1000) {
            return null;
        } else {
            // A file-based image is written back to params.getPath(), the same path the EXIF data
            // was read from. Any other image goes to app storage under the upload id as a FULL
            // image.
            if (isFileBased) {
                return FileStorage.saveBytesToFile(fullImageBytes, new File(path));
            } else {
                return FileStorage.saveImage(AppContext.instance.getContext(), fullImageBytes, params.getUploadId(), FileStorage.ImageKind.FULL, imageTypeExtension);
            }
        }
    }

    private String writeThumbnail(Bitmap thumbnailBitmap, String imageTypeExtension) {
        // Thumbnails are only encoded as jpg or png.
        if (!imageTypeExtension.equals("jpg") && !imageTypeExtension.equals("png")) {
            imageTypeExtension = "jpg";
        }
        byte[] thumbnailBytes = FileStorage.compressBitmap(thumbnailBitmap, 100, imageTypeExtension);
        if (thumbnailBytes == null) {
            return null;
        }
        // The Base64 text is kept in a field because it is sent inside the command and also
        // returned as the caption.
        thumbnailBase64 = FileStorage.encodeBase64(thumbnailBytes);
        Logger.INSTANCE.d("UploadImageTask" + Thread.currentThread(), "run: Thumbnail Base64: " + thumbnailBase64);

        return FileStorage.saveImage(AppContext.instance.getContext(), thumbnailBytes,
                params.getUploadId(), FileStorage.ImageKind.PREVIEW, imageTypeExtension);
    }

    /**
     * The result is stored in a field rather than returned, so that getFileBytes can hand the same
     * bytes to the base class later.
     */
    protected void compressFullImage(Bitmap fullImageBitmap, String imageTypeExtension) {
        int compressionRate = Config.getInt(R.integer.full_image_compression_rate);
        Logger.INSTANCE.d("UploadImageTask", "convertAndSaveFullImage: compression rate for full image: " + compressionRate);

        fullImageBytes = FileStorage.compressBitmap(fullImageBitmap, compressionRate, imageTypeExtension);
    }

    protected void startUpload(String thumbnailPath, String imagePath) {
        // This assigns the inherited request field, and attachProgressListener runs only after the
        // field is set.
        request = new SendImageCommand(ServiceHolder.getInstance().getService(),
                params.getTargetId(), params.getBrandId(), imagePath,
                params.getFileName(), thumbnailBase64, params.getUploadId(), params.getOptions());

        attachProgressListener();
    }

    @NonNull
    protected Bitmap createFullSizeBitmap(int exifOrientation, boolean isFileBased) throws IOException {
        int maxImageSideSize = Config.getInt(R.integer.full_image_longer_dimension_resize);
        // The configured limit is passed to loadScaledBitmap along with the orientation, so the
        // full image comes back already scaled.
        Bitmap fullImageBitmap = FileStorage.loadScaledBitmap(AppContext.instance.getContext(), params.getUri(), maxImageSideSize, exifOrientation, isFileBased);
        Logger.INSTANCE.d("UploadImageTask" + Thread.currentThread(), "originalBitmap size (w, h): " + fullImageBitmap.getWidth() + ", " + fullImageBitmap.getHeight());
        return fullImageBitmap;
    }

    @NonNull
    protected Bitmap createThumbnailBitmap(int exifOrientation, boolean isFileBased, boolean isBlurImage) throws IOException {
        int blurImageRadius = Config.getInt(R.integer.lp_image_thumbnail_blur_radius);
        // A fixed 100 is passed in the argument where the full image passes its configured longest
        // side.
        Bitmap thumbnailBitmap = FileStorage.loadScaledBitmap(AppContext.instance.getContext(), params.getUri(), 100, exifOrientation, isFileBased);

        if (isBlurImage) {
            // A failed blur is only logged, and the thumbnail stays unblurred rather than failing
            // the upload.
            try {
                thumbnailBitmap = FileStorage.blurBitmap(blurImageRadius, thumbnailBitmap);
            } catch (Exception e) {
                Logger.INSTANCE.w("UploadImageTask", "Failed to add blur effect to an image. Radius: " + blurImageRadius + " Error: " + e);
            }
        }

        Logger.INSTANCE.d("UploadImageTask" + Thread.currentThread(), "thumbnailBitmap size: " + thumbnailBitmap.getWidth() + ", " + thumbnailBitmap.getHeight());
        return thumbnailBitmap;
    }

    @NonNull
    protected String saveFullImage(Bitmap fullImageBitmap) throws FileSharingException {
        String imagePath = writeFullImage(fullImageBitmap, params.getPath(), params.isFileBased(), params.getExtension());
        // A null path covers both failed compression and an over-size result, and both are
        // reported as too large.
        if (imagePath == null) {
            Logger.INSTANCE.d("UploadImageTask", "UploadImageTask: file is too large after compression");
            throw new FileSharingException("File is too large after compression");
        }

        return imagePath;
    }

    @NonNull
    protected String saveThumbnail(Bitmap thumbnailBitmap) throws FileSharingException {
        String thumbnailPath = writeThumbnail(thumbnailBitmap, params.getExtension());
        if (thumbnailPath == null) {
            Logger.INSTANCE.e("UploadImageTask" + Thread.currentThread(), ErrorCode.ERR_000000B1, "run: Could not save image thumbnail to disk");
            throw new FileSharingException("Could not save thumbnailBitmap image to disk");

        }

        return thumbnailPath;
    }

    @Override
    protected byte[] getFileBytes() {
        return fullImageBytes;
    }

    @Override
    public int getFileTypeCode() {
        return params.getDisplayType();
    }

    @Override
    public String getCaption() {
        return thumbnailBase64;
    }

    @Override
    protected MediaUploadBuilder getUploadParams() {
        // The params object itself serves as the MediaUploadBuilder.
        return params;
    }
}
