/*
 * Feeds push messages from a text file through the push handling path, then prints what came out
 * of it. Each line is split on whitespace into key=value pairs, and the resulting map goes to
 * PushSupportTest.receive. receive waits for the notification task to finish before the next line
 * is read. Afterwards the test prints every active notification's id, channel, title and text, and
 * then every broadcast intent with its message bundle extra. The output therefore shows both what
 * was posted and what was passed to the app.
 */
package app.push.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of push support: each input line is one message's fields ("key=value ..."), run
 * through PushNotificationTask; then what the notification manager holds and what was handed to
 * the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The input path comes from the input system property and falls back to the bundled
        // example file.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input",
                "src/test/resources/examples/push.txt")))) {
            Map<String, String> fields = new HashMap<>();
            for (String pair : line.trim().split("\\s+")) {
                // Only the first = splits the pair, so a value may itself contain =; each pair
                // must contain at least one = to have a value.
                String[] keyValue = pair.split("=", 2);
                fields.put(keyValue[0], keyValue[1]);
            }
            // Lines run in order and each one finishes first, so a later message with the same id
            // replaces an earlier notification.
            PushSupportTest.receive(context, fields);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("notification: id=" + posted.getId() + " channel=" + notification.getChannelId()
                    + " title=" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " text=" + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Robolectric records every broadcast sent, so messages handed to the app without a
        // notification show up here.
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            System.out.println("handed to the app: " + intent.getAction() + " "
                    + intent.getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE"));
        }
    }
}
