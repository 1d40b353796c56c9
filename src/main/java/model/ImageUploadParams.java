package model;

import upload.MediaUploadBuilder;

/**
 * Upload settings of an image: the brand and target it is sent to, whether the Uri is a plain file (not a content Uri) and whether
 * its thumbnail is blurred.
 */
public class ImageUploadParams extends MediaUploadBuilder {
    private final String brandId;
    private final String targetId;
    private final boolean fileBased;
    private final boolean blurred;

    public ImageUploadParams(String brandId, String targetId, boolean fileBased, boolean blurred) {
        this.brandId = brandId;
        this.targetId = targetId;
        this.fileBased = fileBased;
        this.blurred = blurred;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getTargetId() {
        return targetId;
    }

    public boolean isFileBased() {
        return fileBased;
    }

    public boolean isBlurred() {
        return blurred;
    }
}
