/*
 * Thread whose only work is to start an FcmSender with the same token, message and priority.
 */
package app.push;

public class FcmDispatch extends Thread {

    public final String token;
    public final String message;
    public final boolean voip;
    public final boolean normalPriority;

    public FcmDispatch(boolean voip, String token, String message,
                       boolean normalPriority) {
        this.voip = voip;
        this.token = token;
        this.message = message;
        this.normalPriority = normalPriority;
    }

    @Override
    public void run() {
        // Starts a second thread instead of sending inline, so this thread ends at once.
        new FcmSender(token, message, normalPriority).start();
    }
}
