// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): not served, and
// Google's servers cannot be reached from here. subscribeToTopic records the topic and answers with
// a completed gms Task (play-services-tasks); no message ever arrives from a server.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseMessaging
{
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final List<String> subscribedTopics = new ArrayList<>();

    private FirebaseMessaging()
    {
    }

    public static synchronized FirebaseMessaging getInstance()
    {
        return instance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic)
    {
        if (!subscribedTopics.contains(topic))
            subscribedTopics.add(topic);
        return Tasks.forResult(null);
    }

    /**
     * The topics subscribed so far (stand-in only, for callers that check the subscription).
     */
    public synchronized List<String> getSubscribedTopics()
    {
        return Collections.unmodifiableList(new ArrayList<>(subscribedTopics));
    }
}
