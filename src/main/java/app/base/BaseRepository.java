/*
 * Gives each subclass one lazily opened Database bound to the table it names, built from the
 * shared DbHelper on first use.
 */
package app.base;

import app.database.Database;
import app.database.DbHelper;
import core.AppContext;

/** A repository of one table of the messaging database. */
public abstract class BaseRepository {

    private final String table;
    private Database database;

    protected BaseRepository(String table) {
        this.table = table;
    }

    /**
     * Synchronized so two threads asking at once share one instance.
     */
    protected synchronized Database getDatabase() {
        if (database == null) {
            database = new Database(DbHelper.getInstance(AppContext.instance.getContext()), table);
        }
        return database;
    }

    protected Database database() {
        return getDatabase();
    }
}
