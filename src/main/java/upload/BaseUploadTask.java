/*
 * Drives one file upload through its stages, each recorded by setStatus: onConnectionAvailable
 * starts the executor, whose onReady triggers a request for an upload URL, and that URL's callback
 * starts the byte upload that ends in COMPLETED and listener.onUploaded. publishImage afterwards
 * sends the stored URL, extension and caption through the same executor. Any failure goes through
 * onUploadFailed, which sets FAILED; callbacks that arrive later check isFailed and return.
 * Subclasses must assign request before onConnectionAvailable or attachProgressListener, both of
 * which dereference it.
 */
package upload;

import app.call.SendMessageCommand;
import app.call.UploadExecutor;

import app.request.UploadFileRequest;

import app.upload.UploadListener;

import core.Callback2;

import chat.profile.QueryParams;

import logging.Logger;

import messaging.ServiceHolder;

import network.UrlRequest;

import remote.RelativeUrl;
import remote.UrlCallback;

import scheduler.TaskScheduler;

import storage.UploadState;

import threading.TaskRunner;

public abstract class BaseUploadTask {

  protected UploadExecutor request;
  protected byte[] data = null;
  protected long fileRowId = -1;
  private String url;
  private UploadListener listener;
  private long messageRowId = -1;
  private UploadState.Status status = UploadState.Status.NOT_STARTED;
  /**
   * Used for the byte upload; it stays 30000 unless the constructor gets a non-null value.
   */
  private int timeout = 30 * 1000;

  public BaseUploadTask(Integer timeout) {
    if (timeout != null) this.timeout = timeout;
  }

  private void uploadToSwift(QueryParams params) {
    Logger.INSTANCE.debug("BaseUploadTask" + Thread.currentThread(), "uploading to swift..");
    setStatus(UploadState.Status.UPLOADING);
    new UploadFileRequest(
        getUploadParams().getKey(),
        url,
        params,
        getUploadParams().getCallback().uploadConfig,
        new Callback2<Object, Throwable>() {
          @Override
          public void onSuccess(Object result) {
            // Once the task has failed, a late success is dropped so the status stays FAILED and
            // the listener is not told of an upload.
            if (isFailed()) return;
            Logger.INSTANCE.debug("BaseUploadTask" + Thread.currentThread(), "uploading to swift succeeded!");

            setStatus(UploadState.Status.COMPLETED);
            if (listener != null) listener.onUploaded(BaseUploadTask.this);
          }

          @Override
          public void onError(Throwable e) {
            if (isFailed()) return;
            onUploadFailed(new Exception("failed to upload to swift " + e.getMessage()));
          }
        },
        getFileBytes(),
        timeout
    ).execute();
  }

  private void requestUploadUrl() {
    setStatus(UploadState.Status.REQUESTING_URL);
    Logger.INSTANCE.debug("BaseUploadTask" + Thread.currentThread(), "generateUrlRunnable");

    TaskScheduler.getInstance().schedule(new UrlRequest(ServiceHolder
        .getInstance()
        .getService(),
        getUploadParams().getUploadId(),
        getFileBytes().length,
        getUploadParams().getExtension(),
        new UrlCallback() {
          @Override
          public void onSuccess(RelativeUrl relativeUrl) {

            Logger.INSTANCE.debug("BaseUploadTask" + Thread.currentThread(), "URL ready!!" + relativeUrl.relativePath);
            // The URL is stored and persisted under fileRowId before the failure check, so it is
            // recorded even when the task has already failed.
            url = relativeUrl.relativePath;
            ServiceHolder.getInstance().getService().serviceState.updateUrl(fileRowId, url);
            if (isFailed()) return;
            uploadToSwift(relativeUrl.queryParams);
          }

          @Override
          public void onError(String message) {
            if (isFailed()) return;
            onUploadFailed(new Exception("failed to generate url." + message));
          }
        }));
  }

  private boolean isFailed() {
    return status == UploadState.Status.FAILED;
  }

  /**
   * Callback for the persisted status change; it then refreshes the message row for messageRowId
   * and fileRowId.
   */
  private void onStatusUpdated(Void[] x) {
    saveRecord();
  }

  private void stopTask() {
    request.cancel();
  }

  private void saveRecord() {
    ServiceHolder.getInstance().getService().formManager.updateFileMessageByRowIdAsync(
        messageRowId,
        fileRowId).execute();

  }

  /**
   * Must run after request is assigned; onReady is what moves the task from PROCESSING to
   * REQUESTING_URL.
   */
  protected void attachProgressListener() {
    request.setProgressListener(new UploadExecutor.ProgressListener() {
      @Override
      public void onProgress(long mMessageRowId, long mFileRowId, boolean isUploading) {
        // The row ids are only kept in fields here; the rows are updated on the next status change.
        fileRowId = mFileRowId;
        messageRowId = mMessageRowId;
        if (listener != null) listener.onProgressChanged(isUploading);
      }

      @Override
      public void onReady() {
        requestUploadUrl();
      }
    });
  }

  protected abstract byte[] getFileBytes();

  public abstract int getFileTypeCode();

  public abstract String getCaption();

  public void setStatus(UploadState.Status status) {
    this.status = status;
    Logger.INSTANCE.debug("BaseUploadTask" + Thread.currentThread(), "set file status: " + status + " mFileRowId = " + fileRowId);
    // Before the executor stored the message and its file row there is nothing to update. Then the
    // status is written under fileRowId and the message is refreshed afterwards.
    if (fileRowId != -1) {
      ServiceHolder.getInstance().getService().serviceState.updateStatus(fileRowId, this.status, this::onStatusUpdated);
    }
  }

  public void cancelUploadAsync() {
    // Does nothing when no executor was assigned; otherwise cancel runs via TaskRunner rather than
    // on the caller.
    if (request != null) TaskRunner.execute(this::stopTask);
  }

  public String getRemoteId() {
    // UploadExecutor is assignable to SendMessageCommand, so the executor's event id serves as the
    // remote id, or null with no executor.
    SendMessageCommand sendMessageCommand = request;
    return sendMessageCommand != null ? sendMessageCommand.getEventId() : null;
  }

  public long getMessageRowId() {
    return messageRowId;
  }

  public boolean isCompleted() {
    return status == UploadState.Status.COMPLETED;
  }

  public void onConnectionAvailable() {
    Logger.INSTANCE.debug("BaseUploadTask" + Thread.currentThread(), "onConnectionAvailable");
    // Only a task that has not started is started; a repeated call, or one after failure, leaves
    // it alone.
    if (status == UploadState.Status.NOT_STARTED) {
      setStatus(UploadState.Status.PROCESSING);
      request.start();
    }
  }

  public void onConnectionUnavailable() {
    // Fails the task whatever its current status.
    onUploadFailed(new Exception("Failed to upload. connection unavailable"));
  }

  protected void onUploadFailed(Throwable e) {
    Logger.INSTANCE.error("BaseUploadTask", "onUploadFailed. ", e);
    if (request != null) request.markFailed();
    setStatus(UploadState.Status.FAILED);
    // listener.onFailed gets the task itself and the cause; without a listener the failure is only
    // logged and persisted.
    if (listener != null) listener.onFailed(this, e);
  }

  protected abstract MediaUploadBuilder getUploadParams();

  public void publishImage(boolean showJson) {
    Logger.INSTANCE.debug("BaseUploadTask" + Thread.currentThread(), "sending PublishImage request..");
    // Uses the url stored by the URL callback; if called before that callback runs, url is still
    // null.
    request.setPublishParams(url, getUploadParams().getExtension(), getCaption());
    request.setPublishOptions(showJson, getUploadParams().getCallback());
    request.execute();
  }

  public void setListener(UploadListener listener) {
    this.listener = listener;
  }

}
