package app.content;

import android.content.ContentValues;
import android.database.Cursor;

import app.database.DeferredResult;
import chat.profile.ParticipantTypes;
import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

    private static File root() {
        return new File(AppContext.instance.getContext().getFilesDir(), FILES_ROOT);
    }
}
