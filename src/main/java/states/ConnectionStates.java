package states;

public final class ConnectionStates {
    /** State codes count from 1, so a code's ordinal is one less. */
    public static int ordinal(int state) {
        return state - 1;
    }
}
