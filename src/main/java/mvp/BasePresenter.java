package mvp;

/**
 * Holds the view while it is attached. Answers that arrive after the view went away check
 * isViewDetached() and are dropped.
 */
public class BasePresenter<V> {

    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }

    public boolean isViewDetached() {
        return view == null;
    }
}
