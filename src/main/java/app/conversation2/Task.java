package app.conversation2;

import core.Command;

public abstract class Task implements Command {
    /**
     * Set through setBrandId before execute; subclasses read it without a null check.
     */
    protected String brandId;

    /* package */

    Task() {
    }

    /**
     * Set brand id to execute the task.
     *
     * @param id Brand ID
     */
    public void setBrandId(String id) {
        brandId = id;
    }

    /**
     * The implementation of this call do nothing, but it can be override from subclass
     * which may require a reference to the given {@link BaseTask}.
     *
     * @param task the bound task
     */
    public void onAttached(BaseTask task) {
    }

}
