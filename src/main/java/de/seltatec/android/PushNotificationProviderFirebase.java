/*
 * Firebase messaging service that receives pushed messages and token refreshes. Incoming messages
 * are checked for a data payload and a notification payload independently. A new token triggers a
 * subscription to a topic named after the app's package before the token is passed on.
 */
package de.seltatec.android;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationProviderFirebase extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Check if message contains a data payload
        if (remoteMessage.getData().size() > 0)
        {
            this.handleDataMessage();
        }

        // Check if message contains a notification payload
        if (remoteMessage.getNotification() != null)
        {
            // Reached even when the data branch above already ran, since one message can carry
            // both payloads.
            Log.d("SELTATEC", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String refreshedToken)
    {
        Log.d("SELTATEC", "Refreshed token: " + refreshedToken);
        // subscribe to the topic named after the app's package
        final String packageName = getApplication().getPackageName();
        FirebaseMessaging.getInstance().subscribeToTopic(packageName)
                .addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(Task<Void> task)
                    {
                        // This callback runs once the subscription finishes and is not awaited, so
                        // sendTokenToServer below runs without waiting for it. packageName is
                        // final so this anonymous class can capture it.
                        Log.d("SELTATEC", task.isSuccessful() ? "subscribed to app topic: " + packageName : "error subscribing to app topic");
                    }
                });
        this.sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(String refreshedToken)
    {
    }

    private void handleDataMessage()
    {
    }
}
