package app.conversation;

import session.DialogActions;

/**
 * Runs work for a brand only while DialogActions knows the brand, one run at a time per brand.
 */
public class BrandScopedRunner {
    private final DialogActions actions;
    private final String brandId;
    private final Runnable work;

    public BrandScopedRunner(DialogActions actions, String brandId, Runnable work) {
        this.actions = actions;
        this.brandId = brandId;
        this.work = work;
    }

    public void execute() {
        Brand brand = actions.getBrand(brandId);
        if (brand == null) {
            return;
        }
        synchronized (brand) {
            work.run();
        }
    }
}
