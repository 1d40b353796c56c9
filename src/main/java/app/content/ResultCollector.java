/*
 * Gathers one result per issued ticket and passes the whole list to the callback once every
 * outstanding ticket has completed; after that, all further results are ignored.
 */
package app.content;

import java.util.ArrayList;

import core.AppContext;

public class ResultCollector<T> {

    private ArrayList<T> results;
    private final Callback2<T> callback;
    private int pending = 0;
    private boolean closed;

    public ResultCollector(Callback2<T> callback) {
        this.callback = callback;
        results = new ArrayList<>();
        closed = false;
    }

    public Ticket newTicket() {
        pending++;
        return new Ticket();
    }

    public interface Callback2<T> {
        void onCollected(ArrayList<T> results);
    }

    public class Ticket {

        private boolean done = false;

        private void deliver(Object o) {
            add((T) o, true);
        }

        private void add(T result, boolean force) {
            if (closed) return;
            if (done) return;
            // The last pending result is delivered with a short delay
            if (pending == 1 && !force) {
                // The reposted call enters through deliver with force set, so it skips this
                // branch; a ticket issued during the 100 ms wait raises pending, and the delayed
                // result then adds without closing.
                AppContext.instance.getHandler().postDelayed(() -> deliver(result), 100);
                return;
            }
            // Marking the ticket done makes a second complete on it a no-op, so pending drops only
            // once per ticket.
            done = true;
            results.add(result);
            pending--;
            if (pending == 0) {
                closed = true;
                callback.onCollected(results);
            }
        }

        public void complete(T result) {
            add(result, false);
        }

        private Ticket() {}
    }
}
