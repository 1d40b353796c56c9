/*
 * Carries out uploads, resends and downloads of chat files on the engine's background executor and
 * reports each outcome to the caller's callback. Uploads and resends build ImageUploadParams, pick
 * a task and send command, and go through start. start tracks the task in the uploads map under
 * its upload id until the listener reports an outcome, and getInProgressUploadRowIds reads that
 * map. A download first gets a signed location, either from a socket request or, for a closed
 * conversation, from IncaGetFileUrlRequest. It then fetches the bytes, writes them into the
 * brand's folder and updates the file row, and removeOlderFiles trims that folder.
 */
package com.evdedex.messaging.background;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.evdedex.messaging.exception.FileSharingException;

import app.call.SendImageCommand;
import app.call.SendQueuedImageCommand;
import app.call.SendQueuedVoiceCommand;
import app.call.SendVoiceCommand;
import app.call.UploadExecutor;
import app.content.FileStorage;
import app.content.MaskedMessage;
import app.content.IdGenerator;
import app.conversation.ChatMessage;
import app.conversation.FileMessage;
import app.messaging2.BaseRequest;
import app.conversation.Conversation;
import app.model.ConversationState;
import app.request.DownloadFileRequest;
import app.request.IncaGetFileUrlRequest;
import chat.profile.QueryParams;
import app.upload.ImageUploadTask;
import app.upload.UploadListener;
import core.AppContext;
import core.Callback2;
import messaging.MessagingController;
import model.ImageUploadParams;
import remote.RelativeUrl;
import scheduler.TaskScheduler;
import storage.UploadState;
import upload.BaseUploadTask;
import upload.FileType;
import upload.MediaUploadBuilder;

/**
 * Runs file work in this process: image uploads (ImageUploadTask), voice and document uploads and resends of
 * stored files (StoredFileTask), downloads from the brand's file
 * storage into files/<brandId>/, and trimming of stored files. Files are stored under the brand's
 * storage host ("swift" in CSDS); a download first asks the socket for a signed URL
 * ("GenerateDownloadUrl" {relativePath}), or the history service when the conversation is closed.
 */
public class BackgroundManager {

    /**
     * Outcome of an upload or resend: onDone after the task has uploaded and published the file,
     * onFailed with the cause when preparing, reading or uploading fails.
     */
    public interface UploadCallback {
        void onDone();

        void onFailed(Throwable throwable);
    }

    /**
     * Outcome of a download: onDone once the file is written and its row points to it, onFailed
     * for a refused URL, a failed fetch or a failed write.
     */
    public interface DownloadCallback {
        void onDone();

        void onFailed(Throwable throwable);
    }

    private final MessagingController controller;
    private final Context context;
    /**
     * Running upload tasks keyed by upload id, which is a generated id or, for resends, the event
     * id. Entries are added on executor threads and removed in listener callbacks, hence the
     * concurrent map.
     */
    private final Map<String, BaseUploadTask> uploads = new ConcurrentHashMap<>();

    public BackgroundManager(MessagingController controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    /**
     * Looks up the brand's "swift" setting and prefixes "//", giving an authority with no scheme;
     * a value h becomes "//h".
     */
    private String storageHost(String brandId) {
        return "//" + controller.accountResolver.getString(brandId, "swift");
    }

    public void uploadPhoto(FileType fileType, String brandId, String targetId, String fileUri, String caption,
                            boolean imageFromCamera, UploadCallback callback) {
        AppContext.instance.runAsync(() -> {
            // A fresh id for each upload; it keys the uploads map and is passed to the send
            // commands as the message's id.
            String uploadId = IdGenerator.generate();
            Uri uri = Uri.parse(fileUri);
            // The upload counts as file-based when it came from the camera or the URI has the
            // "file" scheme; a "content" URI not from the camera is not.
            ImageUploadParams params = params(fileType, brandId, targetId, uri, uploadId, caption, imageFromCamera || "file".equals(uri.getScheme()));
            try {
                BaseUploadTask task;
                if (fileType == FileType.VOICE) {
                    // A recording is sent as it is, its bytes being its preview too.
                    byte[] bytes = read(params.getPath());
                    task = new StoredFileTask(params, bytes, null, new SendVoiceCommand(controller, targetId, brandId, params.getPath(),
                            params.getFileName(), FileStorage.encodeBase64(bytes), uploadId, params.getOptions(), params.getMimeType()));
                } else if (fileType.getCategory() == FileType.FileCategory.DOCUMENT) {
                    // A document is sent as it is, with no preview.
                    task = new StoredFileTask(params, read(params.getPath()), null, new SendImageCommand(controller, targetId, brandId,
                            params.getPath(), params.getFileName(), null, uploadId, params.getOptions()) {
                        // The anonymous subclass changes only the message type, so the document
                        // goes through the image send path as CONSUMER_DOCUMENT.
                        @Override
                        protected ChatMessage.MessageType getMessageType(MaskedMessage message) {
                            return ChatMessage.MessageType.CONSUMER_DOCUMENT;
                        }
                    });
                } else {
                    // Every other type goes to ImageUploadTask, which works from the params alone.
                    task = new ImageUploadTask(params, null);
                }
                // A failure before this point reaches the callback through the catch, and no task
                // is tracked.
                start(uploadId, task, callback);
            } catch (FileSharingException | IOException e) {
                callback.onFailed(e);
            }
        });
    }

    /**
     * Sends the stored copy of a file message again: its row is queued again under its event id, and
     * the file is uploaded and published as at first.
     */
    public void resendPhoto(FileType fileType, String brandId, String targetId, String message, String eventId,
                            long originalMessageTime, long fileRowId, UploadCallback callback) {
        AppContext.instance.runAsync(() -> {
            FileMessage file = controller.serviceState.getFileById(fileRowId);
            try {
                // With no row or no local copy there is nothing to upload, so the callback gets a
                // FileSharingException before any task starts.
                if (file == null || file.getLocalUrl() == null) {
                    throw new FileSharingException("No stored file to resend for row " + fileRowId);
                }
                // The event id serves as both upload id and message id, so the map entry and the
                // queued row share the original event's id. The stored copy is a local file, hence
                // fileBased is true.
                ImageUploadParams params = params(fileType, brandId, targetId, Uri.fromFile(new File(file.getLocalUrl())), eventId, message, true);
                byte[] bytes = read(params.getPath());
                UploadExecutor request;
                String thumbnail = null;
                if (fileType == FileType.VOICE) {
                    request = new SendQueuedVoiceCommand(controller, targetId, brandId, params.getPath(), params.getFileName(),
                            FileStorage.encodeBase64(bytes), eventId, params.getOptions(), originalMessageTime, params.getMimeType(), eventId);
                } else {
                    // A stored preview, when there is one, is read and Base64-encoded; without one
                    // the image goes out with a null thumbnail.
                    thumbnail = file.getPreview() == null ? null : FileStorage.encodeBase64(read(file.getPreview()));
                    request = new SendQueuedImageCommand(controller, targetId, brandId, params.getPath(), params.getFileName(), thumbnail,
                            eventId, eventId, params.getOptions(), originalMessageTime);
                }
                start(eventId, new StoredFileTask(params, bytes, thumbnail, request), callback);
            } catch (FileSharingException | IOException e) {
                callback.onFailed(e);
            }
        });
    }

    /**
     * Sets the file name from the URI's last segment, the key to the storage host and the options
     * from the caption, with null becoming "". prepareFile gets the type's ordinal, so reordering
     * the FileType constants changes the value it receives.
     */
    private ImageUploadParams params(FileType fileType, String brandId, String targetId, Uri uri, String uploadId, String caption,
                                     boolean fileBased) {
        ImageUploadParams params = new ImageUploadParams(brandId, targetId, fileBased, controller.isThumbnailBlurEnabled());
        params.setUri(uri).setUploadId(uploadId).setFileName(uri.getLastPathSegment())
                .setKey(storageHost(brandId))
                .setCallback(new app.request.UploadCallback(controller.accountResolver.getTags(brandId)))
                .setOptions(controller.getConsumerEntry(brandId, caption == null ? "" : caption))
                .prepareFile(fileType.ordinal(), context);
        return params;
    }

    private static byte[] read(String path) throws IOException {
        // Reads the whole file into memory; a missing path throws an IOException.
        return Files.readAllBytes(new File(path).toPath());
    }

    private void start(String uploadId, BaseUploadTask task, UploadCallback callback) {
        // The task is registered before it starts, so getInProgressUploadRowIds sees it while it
        // runs; both listener outcomes remove it again.
        uploads.put(uploadId, task);
        task.setListener(new UploadListener() {
            @Override
            public void onUploaded(BaseUploadTask t) {
                uploads.remove(uploadId);
                // The file is published before onDone, so the caller's completion follows the
                // publish call.
                t.publishImage(false);
                callback.onDone();
            }

            @Override
            public void onProgressChanged(boolean isUploading) {
            }

            @Override
            public void onFailed(BaseUploadTask t, Throwable e) {
                uploads.remove(uploadId);
                callback.onFailed(e);
            }
        });
        // Called last, once the listener is attached, so no outcome can arrive before it is in
        // place.
        task.onConnectionAvailable();
    }

    /** Uploads a file kept on this device as it is: a recording, or the stored copy of a file sent again. */
    private static class StoredFileTask extends BaseUploadTask {
        private final MediaUploadBuilder params;
        private final byte[] bytes;
        private final String thumbnail;

        StoredFileTask(MediaUploadBuilder params, byte[] bytes, String thumbnail, UploadExecutor request) {
            // No source object is passed up; bytes, type code and params come from the overrides
            // below, and the send command comes from the request field set here.
            super(null);
            this.params = params;
            this.bytes = bytes;
            this.thumbnail = thumbnail;
            this.request = request;
            attachProgressListener();
        }

        @Override
        protected byte[] getFileBytes() {
            return bytes;
        }

        @Override
        public int getFileTypeCode() {
            return params.getDisplayType();
        }

        @Override
        public String getCaption() {
            // Returns the Base64 preview given at construction, which is null for recordings,
            // documents and resent recordings, rather than any caption text.
            return thumbnail;
        }

        @Override
        protected MediaUploadBuilder getUploadParams() {
            return params;
        }
    }

    public void downloadPhoto(FileType fileType, String brandId, String targetId, String relativePath, long messageRowId,
                              long fileRowId, String conversationId, DownloadCallback callback) {
        // Built before the async step but sent only when the conversation is not closed; the
        // initializer block sets the brand's socket URL.
        BaseRequest urlRequest = new BaseRequest() {
            {
                socketUrl = controller.accountResolver.getSocketUrl(brandId);
            }

            @Override
            public String getEventName() {
                return "GenerateDownloadUrl";
            }

            @Override
            public void populateBody(JSONObject obj) throws JSONException {
                body.put("relativePath", relativePath);
                obj.put("body", body);
            }

            @Override
            public void onResponse(int code, JSONObject response) {
                try {
                    // Any code outside 200–299 counts as refused: 404 gives 4 and fails, while 204
                    // gives 2 and passes.
                    if (code / 100 != 2) {
                        throw new IOException("Download URL refused: " + code);
                    }
                    // The body supplies the relative path and query params that the fetch from the
                    // storage host uses.
                    RelativeUrl url = new RelativeUrl(response.getJSONObject("body"));
                    download(brandId, url.relativePath, url.queryParams, fileType, messageRowId, fileRowId, callback);
                } catch (JSONException | IOException e) {
                    callback.onFailed(e);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onFailed(e);
            }
        };
        AppContext.instance.runAsync(() -> {
            // With no conversation id no lookup is made; otherwise get() waits on this executor
            // thread for the query result.
            Conversation conversation = conversationId == null ? null : controller.conversationsManager.queryConversationByIdTask(conversationId).get();
            // An unknown conversation, or any state other than CLOSE, takes the socket route.
            if (conversation == null || conversation.getState() != ConversationState.CLOSE) {
                TaskScheduler.getInstance().send(urlRequest);
                return;
            }
            // A closed conversation's files are shared through the history service: {urlForDownload}.
            new IncaGetFileUrlRequest(controller, brandId, conversationId, Uri.parse(relativePath).getLastPathSegment(), new Callback2<Uri, Exception>() {
                @Override
                public void onSuccess(Uri uri) {
                    try {
                        // The history URI is split up for the fetch. A URI with path /p/f.jpg,
                        // authority h and query temp_url_sig=s&temp_url_expires=9 gives path
                        // /p/f.jpg with tempUrl s, expireTime 9 and host h.
                        download(brandId, uri.getPath(), new QueryParams(new JSONObject().put("tempUrl", uri.getQueryParameter("temp_url_sig"))
                                .put("expireTime", uri.getQueryParameter("temp_url_expires")).put("host", uri.getEncodedAuthority())), fileType,
                                messageRowId, fileRowId, callback);
                    } catch (JSONException e) {
                        callback.onFailed(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    callback.onFailed(e);
                }
            }).execute();
        });
    }

    /** The downloaded copy becomes the file row's local file, complete; the message's row is shown again. */
    private void download(String brandId, String relativePath, QueryParams queryParams, FileType fileType, long messageRowId,
                          long fileRowId, DownloadCallback callback) {
        new DownloadFileRequest(storageHost(brandId), relativePath, queryParams, controller.accountResolver.getTags(brandId),
                new Callback2<byte[], Exception>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        File dir = new File(context.getFilesDir(), brandId);
                        String name = Uri.parse(relativePath).getLastPathSegment();
                        if (name != null) {
                            // Keeps only the part after the last separator, so a decoded segment
                            // such as "../../x.jpg" becomes "x.jpg" and the file is written
                            // directly in dir.
                            name = new File(name).getName();
                        }
                        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
                            // An empty, "." or ".." name is replaced by a generated one with the
                            // lowercased type name as extension; VOICE gives "<id>.voice".
                            name = IdGenerator.generate() + "." + fileType.name().toLowerCase(Locale.ROOT);
                        }
                        try {
                            // The result is not checked; a folder that could not be made shows up
                            // as the IOException from opening the stream.
                            dir.mkdirs();
                            File file = new File(dir, name);
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                out.write(bytes);
                            }
                            // The local path is stored before the status. The message row is
                            // refreshed only once updateStatus reports back, and onDone below does
                            // not wait for that refresh.
                            controller.serviceState.updateLocalUrl(fileRowId, file.getAbsolutePath());
                            controller.serviceState.updateStatus(fileRowId, UploadState.Status.COMPLETED,
                                    done -> controller.formManager.updateFileMessageByRowIdAsync(messageRowId, fileRowId).execute());
                            callback.onDone();
                        } catch (IOException e) {
                            callback.onFailed(e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onFailed(e);
                    }
                }).execute();
    }

    /**
     * Keeps the newest maxFiles files with one of the extensions in the brand's folder.
     */
    public void removeOlderFiles(String brandId, int maxFiles, List<String> extensions) {
        File[] files = new File(context.getFilesDir(), brandId).listFiles(f -> {
            // Matching uses the lowercased text after the last dot, so "Photo.JPG" matches "jpg"
            // and "a.tar.gz" matches "gz". The extensions list must hold lowercase entries, and
            // names with no dot, as well as directories, never match.
            String name = f.getName().toLowerCase(Locale.ROOT);
            int dot = name.lastIndexOf('.');
            return f.isFile() && dot >= 0 && extensions.contains(name.substring(dot + 1));
        });
        // listFiles gives null when the folder is missing or unreadable; at or under the limit
        // nothing is deleted.
        if (files == null || files.length <= maxFiles) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        // Five files with maxFiles 3 delete the two oldest, at indices 3 and 4; a negative
        // maxFiles starts at 0 and deletes every match.
        for (int i = Math.max(0, maxFiles); i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * The message row ids of the uploads running now, comma-separated.
     */
    public String getInProgressUploadRowIds() {
        // One row id per tracked task, in the map's unordered iteration order; with no uploads the
        // result is an empty string.
        List<Long> rowIds = new ArrayList<>();
        for (BaseUploadTask task : uploads.values()) {
            rowIds.add(task.getMessageRowId());
        }
        return TextUtils.join(",", rowIds);
    }
}
