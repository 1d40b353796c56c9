/*
 * Fills a MainActivity's dependencies through one inject call per instance.
 */
package di;

import com.dalribex.ui.MainActivity;

public interface MainActivityInjector {
  void inject(MainActivity mainActivity);
}
