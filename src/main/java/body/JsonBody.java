/*
 * Base for JSON bodies, fixing isJson to true for every subclass.
 */
package body;

public abstract class JsonBody implements Body {
    @Override
    public boolean isJson() {
        return true;
    }
}
