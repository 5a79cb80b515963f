import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's service screen, which is outside code that can't be had. It shows
 * nothing; it records that it was called and returns at once, as the real screen does when closed.
 */
public final class ServiceLauncher {

    /** How many times the screen was asked for. */
    public static int launches;

    public static void launch(MIDlet midlet, Displayable back, String serviceCode, String title,
            String amount, int width, int height, int leftKey, int rightKey) {
        launches++;
    }
}
