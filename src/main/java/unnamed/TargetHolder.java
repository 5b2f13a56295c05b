/*
 * Holder for one TargetObject, fixed at construction.
 */
package unnamed;

public final class TargetHolder {

  public final TargetObject target;

  public TargetHolder(TargetObject target) {
    this.target = target;
  }
}
