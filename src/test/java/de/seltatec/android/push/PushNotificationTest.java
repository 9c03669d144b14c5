/*
 * A Robolectric test of the Firebase messaging service. It first checks that the app's manifest
 * routes the messaging event intent to PushNotificationProviderFirebase. It then calls the
 * service's callbacks directly and checks their effects through the topics FirebaseMessaging
 * reports and the messages logged under the tag "SELTATEC".
 */
package de.seltatec.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import de.seltatec.android.PushNotificationProviderFirebase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
    @Test
    public void aNewTokenSubscribesToThePackageTopicAndAMessageLogsItsBody()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolving the event intent against the app's package proves that the manifest declares
        // this class as the messaging service.
        assertEquals(PushNotificationProviderFirebase.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        PushNotificationProviderFirebase service = Robolectric.setupService(PushNotificationProviderFirebase.class);

        service.onNewToken("token-1");
        // Idling lets the subscription, which completes on the main looper, finish before the
        // topics are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The topic is the app's package name, as the log line below also shows.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("de.herder.kindergartenheute"));
        assertTrue(logged().contains("subscribed to app topic: de.herder.kindergartenheute"));

        Bundle message = new Bundle();
        // RemoteMessage builds its notification from keys with the "gcm.notification." prefix, so
        // this bundle carries a notification body. "bookId" is a plain data entry.
        message.putString("gcm.notification.body", "Das neue Heft ist da");
        message.putString("bookId", "kh-2024-02");
        service.onMessageReceived(new RemoteMessage(message));
        assertTrue(logged().contains("Message Notification Body: Das neue Heft ist da"));
    }

    /**
     * ShadowLog keeps the log entries for the tag, and only their message texts are compared.
     */
    private static List<String> logged()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SELTATEC"))
            messages.add(item.msg);
        return messages;
    }
}
