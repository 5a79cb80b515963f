import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the pay-per-use service behind the revive in battle, which is outside code that
 * can't be had. It always answers unpaid: ask returns false and pay charges nothing.
 */
public final class ConfirmDialog {

    /** How many times the service was asked. */
    public static int asks;

    public static boolean ask(MIDlet midlet, Object owner, String prompt, String serviceCode,
            String amount, String count, int timeout) {
        asks++;
        return false;
    }

    public static boolean pay(String amount, int times) {
        return false;
    }
}
