// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging):
// not served. Built like the real one from the message Bundle: "gcm.notification.*" keys form the
// notification, "google.*"/"gcm.*" keys are metadata, all other String entries are the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle)
    {
        this.bundle = bundle;
    }

    public Map<String, String> getData()
    {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet())
        {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm."))
                data.put(key, (String) value);
        }
        return data;
    }

    /**
     * Null when the message carries no notification payload.
     */
    public Notification getNotification()
    {
        for (String key : bundle.keySet())
        {
            if (key.startsWith("gcm.notification."))
                return new Notification(bundle);
        }
        return null;
    }

    public static class Notification
    {
        private final Bundle bundle;

        Notification(Bundle bundle)
        {
            this.bundle = bundle;
        }

        public String getBody()
        {
            return bundle.getString("gcm.notification.body");
        }
    }
}
