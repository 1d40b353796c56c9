package app.conversation2;

import app.conversation.MessageListener;
import messaging.ServiceHolder;

/**
 * This class removes older images.
 */
public class RemoveOlderImagesTask extends BaseTask {

    private String conversationId;

    /**
     * Creates {@link RemoveOlderImagesTask} object.
     *
     * @param conversationId Conversation id.
     */
    public RemoveOlderImagesTask(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Executes remove older images task.
     */
    @Override
    public void execute() {
        MessageListener.onRemoveOlderImagesStarted();
        // The call is made directly; success is reported as soon as removeOlderFiles returns.
        ServiceHolder.getInstance().getService().removeOlderFiles(conversationId);
        MessageListener.onRemoveOlderImagesFinished();
        listener.onSuccess();
    }

    @Override
    public String getTaskName() {
        return "RemoveOlderImagesTask";
    }

}
