/*
 * Maps an integer state code to the label the Dart side sees. It is a pure switch with no state of
 * its own, and its codes are the ones the rest of the code reports, such as 7 from the GATT
 * timeout.
 */
package state;

/** The names of the connection states, as the Dart side receives them. */
public final class StateNames {
    public static String label(int state) {
        switch (state) {
            case 1:
                return "found";
            case 4:
                return "connecting";
            case 5:
                return "connected";
            case 6:
                return "disconnected";
            case 7:
                return "failed";
            case 8:
                return "closed";
            case 9:
                return "busy";
            case 10:
                return "complete";
            case 12:
                return "acknowledged";
            case 13:
                return "answered";
            case 16:
                return "missing";
            // Any code without a case, such as 0, 2, 11, a negative or 17, gives unknown.
            default:
                return "unknown";
        }
    }
}
