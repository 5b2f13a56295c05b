/*
 * Six singleton marker objects, each an instance of its own empty final class, meant to be told
 * apart by reference. Four of them are given names for map gestures.
 */
package unnamed;

public interface StateConstants {
    StateConstants FIRST = new StateConstants.FirstState();
    StateConstants SECOND = new StateConstants.SecondState();
    StateConstants THIRD = new StateConstants.ThirdState();
    StateConstants FOURTH = new StateConstants.FourthState();
    /**
     * FIFTH and SIXTH get no gesture alias here.
     */
    StateConstants FIFTH = new StateConstants.FifthState();
    StateConstants SIXTH = new StateConstants.SixthState();

    // The map gestures, in this order: press, long press, tap, double tap
    StateConstants PRESS = FIRST;
    StateConstants LONG_PRESS = SECOND;
    StateConstants TAP = THIRD;
    StateConstants DOUBLE_TAP = FOURTH;

    /**
     * Each class has no members, so its constant carries nothing but its identity and type.
     */
    final class FirstState implements StateConstants {
    }

    final class SecondState implements StateConstants {
    }

    final class ThirdState implements StateConstants {
    }

    final class FourthState implements StateConstants {
    }

    final class FifthState implements StateConstants {
    }

    final class SixthState implements StateConstants {
    }
}
