/*
 * Base for non-JSON bodies, fixing isJson to false for subclasses.
 */
package body;

public abstract class PlainBody implements Body {
    @Override
    public boolean isJson() {
        return false;
    }
}
