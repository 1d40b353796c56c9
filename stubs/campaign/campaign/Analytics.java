/*
 * Stand-in for the Adobe Campaign (Neolane) SDK's entry, which no registry reachable here serves:
 * it keeps the push opens the app reports (message id and delivery id), in order.
 */
package campaign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    private final List<String> opens = new ArrayList<>();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    synchronized String recordOpen(int messageId, String deliveryId) {
        String entry = messageId + ":" + deliveryId;
        opens.add(entry);
        return entry;
    }

    public synchronized List<String> getOpens() {
        return Collections.unmodifiableList(new ArrayList<>(opens));
    }
}
