/*
 * Consists only of a static initializer calling Logger.tagWithPrefix.
 */
package work.update;

import androidx.work.Logger;

public final class WorkProgressUpdater {

  static {
    Logger.tagWithPrefix("WorkProgressUpdater");
  }

}
