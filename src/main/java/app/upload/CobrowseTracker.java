package app.upload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.conversation.CobrowseDialog;

/** The call invitations shown in the conversation, by agent and dialog, and the brands with a call open. */
public class CobrowseTracker {
    public static final CobrowseTracker instance = new CobrowseTracker();

    private final Map<String, CobrowseDialog> dialogs = new HashMap<>();
    private final Set<String> activeBrands = new HashSet<>();

    public synchronized void putDialog(String agentId, CobrowseDialog dialog) {
        dialogs.put(agentId + "/" + dialog.dialogId, dialog);
    }

    public synchronized CobrowseDialog getDialog(String agentId, String dialogId) {
        return dialogs.get(agentId + "/" + dialogId);
    }

    public synchronized void setCobrowseActive(String brandId, boolean active) {
        if (active) activeBrands.add(brandId); else activeBrands.remove(brandId);
    }
}
