/*
 * Four policies; allValues returns a new array holding them in declaration order.
 */
package unnamed;

import androidx.annotation.NonNull;

public enum ExistingWorkPolicy {
  REPLACE,

  KEEP,

  UPDATE,

  CANCEL_AND_REENQUEUE;

  @NonNull
  public static final ExistingWorkPolicy[] allValues() {
    return new ExistingWorkPolicy[]{REPLACE, KEEP, UPDATE, CANCEL_AND_REENQUEUE};
  }
}
