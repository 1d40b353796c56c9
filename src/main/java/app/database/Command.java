package app.database;

import android.content.ContentValues;

/**
 * One write of a {@link Database#applyBatch} batch. Types: 0 create, 1 update, 2 insert-or-update.
 */
public abstract class Command {

    public interface OnInsertListener {
        /** rowId is the inserted row, or -1 when the command updated a row instead. */
        void onInsert(long rowId);
    }

    private OnInsertListener onInsertListener;

    public abstract int getType();

    /** The values of the row the command writes (the insert values for insert-or-update). */
    public abstract ContentValues getValues();

    public void setOnInsertListener(OnInsertListener onInsertListener) {
        this.onInsertListener = onInsertListener;
    }

    OnInsertListener getOnInsertListener() {
        return onInsertListener;
    }
}
