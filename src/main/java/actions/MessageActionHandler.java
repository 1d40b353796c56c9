package actions;

import androidx.recyclerview.widget.RecyclerView;

import metadata.MessageMetadata;

/** What a click or long press on a message row does, and how its links open. */
public interface MessageActionHandler {

    /** True when a click on a row has an action of its own. */
    boolean isClickable();

    Action createClickAction(MessageMetadata message, RecyclerView.ViewHolder holder, Object extra);

    Action createLongPressAction(MessageMetadata message, RecyclerView.ViewHolder holder, Object extra);

    LinkOpener getLinkOpener();

    interface Action {
        /** Runs the action; true when it was handled. */
        boolean perform();
    }

    interface LinkOpener {
        void openUrl(String url, boolean fromPreview, MessageMetadata message);
    }
}
