package app.content;

import android.content.ContentValues;
import android.database.Cursor;

import app.database.DeferredResult;
import chat.profile.ParticipantTypes;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.base.BaseRepository;
import app.conversation.AgentInfo;
import core.AppContext;

/**
 * The SDK's stored data outside the message tables: the consumer id of each brand, the agent
 * profiles (users table) and the files under the app's files directory (previews and downloads,
 * one folder per target).
 */
public class FileStorage extends BaseRepository {
    private static final String FILES_ROOT = "lp_files";

    private final Map<String, String> consumerIds = new ConcurrentHashMap<>();

    public FileStorage() {
        super("users");
    }

    /**
     * Decodes a base64 preview and writes it under the target's folder. Returns its path, or null
     * when the preview is empty or cannot be written.
     */
    public static String savePreviewImage(Context context, String base64Preview, String targetId) {
        if (context == null || base64Preview == null || base64Preview.isEmpty()) {
            return null;
        }
        String data = base64Preview.substring(base64Preview.indexOf(',') + 1);
        File dir = new File(new File(context.getFilesDir(), FILES_ROOT), targetId + "/previews");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(data, Base64.DEFAULT));
            return file.getAbsolutePath();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private String previousConsumerId;

    public void storeConsumerId(String brandId, String consumerId) {
        consumerIds.put(brandId, consumerId);
    }

    /** The consumer that was last replaced by another, such as the one a step-up replaced. */
    public String getConsumerId() {
        return previousConsumerId;
    }

    public String getConsumerId(String brandId) {
        return brandId == null ? null : consumerIds.get(brandId);
    }

    public String readEntry(String key) {
        return getConsumerId(key);
    }

    /** Forgets every brand's record of this consumer. */
    public void removeConsumer(String consumerId) {
        previousConsumerId = consumerId;
        consumerIds.values().removeIf(id -> id.equals(consumerId));
    }

    public void storeAgent(AgentInfo agent) {
        ContentValues values = new ContentValues();
        values.put("originatorId", agent.getAgentId());
        values.put("encryptVer", ProtocolVersion.NONE.ordinal());
        values.put("nickname", agent.getNickname());
        values.put("firstName", agent.getFirstName());
        values.put("lastName", agent.getLastName());
        values.put("description", agent.getDescription());
        values.put("profileImage", agent.getAvatarUrl());
        values.put("email", agent.getPrivateMail());
        getDatabase().insertOrUpdate(values, values, "originatorId = ?", new String[]{agent.getAgentId()});
    }

    /** Reads a stored agent, or null when the users table has none under that id. */
    public DeferredResult<AgentInfo> getUserAsync(String originatorId) {
        return new DeferredResult<>(() -> {
            try (Cursor c = getDatabase().rawQuery("SELECT * FROM users WHERE originatorId = ?", originatorId)) {
                return c.moveToFirst() ? readAgent(c) : null;
            }
        });
    }

    /** The agent of the brand's latest dialog that has one, or null. */
    public DeferredResult<AgentInfo> fetchAgent(String brandId) {
        return new DeferredResult<>(() -> {
            try (Cursor c = getDatabase().rawQuery("SELECT users.* FROM users JOIN dialogs ON users.originatorId = "
                    + "dialogs.assigned_agent_id WHERE dialogs.brand_id = ? ORDER BY dialogs._id DESC LIMIT 1", brandId)) {
                return c.moveToFirst() ? readAgent(c) : null;
            }
        });
    }

    private static AgentInfo readAgent(Cursor c) {
        AgentInfo agent = new AgentInfo(c.getString(c.getColumnIndexOrThrow("firstName")),
                c.getString(c.getColumnIndexOrThrow("lastName")), ParticipantTypes.Role.ASSIGNED_AGENT);
        agent.setAgentId(c.getString(c.getColumnIndexOrThrow("originatorId")));
        agent.setDisplayName(c.getString(c.getColumnIndexOrThrow("nickname")));
        agent.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
        agent.setAvatarUrl(c.getString(c.getColumnIndexOrThrow("profileImage")));
        agent.setPrivateMail(c.getString(c.getColumnIndexOrThrow("email")));
        return agent;
    }

    /** Drops the brand's consumer and its files. */
    public void clearBrandStorage(String brandId) {
        consumerIds.remove(brandId);
        clearAllFiles();
    }

    public void clearTargetFiles(String brandId, String targetId) {
        FileUtils.clearDirectory(new File(root(), targetId));
    }

    public void clearAllFiles() {
        FileUtils.clearDirectory(root());
    }

    /** The two images an image upload keeps: the full image and its small preview. */
    public enum ImageKind {
        FULL, PREVIEW
    }

    /** Writes the bytes to the file; returns its path, or null when it cannot be written. */
    public static String saveBytesToFile(byte[] bytes, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes an upload's image under images/{full|preview}/{uploadId}.{extension}. */
    public static String saveImage(Context context, byte[] bytes, String uploadId, ImageKind kind, String extension) {
        File dir = new File(new File(context.getFilesDir(), FILES_ROOT), "images/" + kind.name().toLowerCase(Locale.ROOT));
        return saveBytesToFile(bytes, new File(dir, uploadId + "." + extension));
    }

    /** PNG for "png", JPEG otherwise; null when the bitmap cannot be encoded. */
    public static byte[] compressBitmap(Bitmap bitmap, int quality, String extension) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.CompressFormat format = "png".equalsIgnoreCase(extension) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        if (!bitmap.compress(format, quality, out)) {
            return null;
        }
        return out.toByteArray();
    }

    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Decodes the image (from its file path when file based, else through the content resolver),
     * halving it until its longer side is at most maxSide, then turns it upright by its EXIF
     * orientation.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri, int maxSide, int exifOrientation, boolean isFileBased)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, isFileBased, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(context, uri, isFileBased, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        if (longer > maxSide) {
            float scale = maxSide / (float) longer;
            matrix.postScale(scale, scale);
        }
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }
        return matrix.isIdentity() ? bitmap : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap decode(Context context, Uri uri, boolean isFileBased, BitmapFactory.Options options) throws IOException {
        if (isFileBased) {
            return BitmapFactory.decodeFile(uri.getPath(), options);
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /** A box blur of the given radius, run across the rows and then down the columns. */
    public static Bitmap blurBitmap(int radius, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pixels, tmp, w, h, radius, 1, w);
        boxBlur(tmp, pixels, h, w, radius, w, 1);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** Averages each line of len pixels (step apart) over 2*radius+1 neighbours; lines are stride apart. */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step, int stride) {
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    private static File root() {
        return new File(AppContext.instance.getContext().getFilesDir(), FILES_ROOT);
    }
}
