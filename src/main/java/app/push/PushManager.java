/*
 * Singleton entry point for push messages. onMessageReceived only writes the message to the debug
 * log. processMessage wraps the message in an intent for this app's package and broadcasts it. If
 * the broadcast throws, the optional listener is told.
 */
package app.push;

import android.content.Context;
import android.content.Intent;

import com.eltenix.core.utils.log.DevLog;
import com.eltenix.push.data.PushMessage;

/**
 * Receives push messages; one handled without a notification is handed to the app as a broadcast
 * with the action "com.eltenix.android.push.RECEIVED".
 */
public final class PushManager {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares this
     * object.
     */
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void onMessageReceived(PushMessage message) {
        DevLog.debug("ElteNix", "Push message received: " + message);
    }

    /**
     * The listener, when given, hears of a message that could not be handed on.
     */
    public void processMessage(Context context, PushMessage message, PushListener listener) {
        try {
            Intent intent = new Intent("com.eltenix.android.push.RECEIVED");
            // Naming the package limits delivery to receivers inside this app.
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", message);
            context.sendBroadcast(intent);
        } catch (RuntimeException e) {
            if (listener != null) {
                // The exception's message may be null, so a listener has to accept a null error.
                listener.onFailure(e.getMessage());
            }
        }
    }
}
