package unnamed;

/**
 * Six distinct singleton instances with no fields or methods, so they are told apart only by
 * identity.
 */
public interface StateConstants {
    StateConstants FIRST = new StateConstants.FirstState();
    StateConstants SECOND = new StateConstants.SecondState();
    StateConstants THIRD = new StateConstants.ThirdState();
    StateConstants FOURTH = new StateConstants.FourthState();
    StateConstants FIFTH = new StateConstants.FifthState();
    StateConstants SIXTH = new StateConstants.SixthState();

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
