// Stand-in for Google's push service client (com.google.android.gms.gcm.GoogleCloudMessaging), a service that is not
// rebuilt here; not Google's code. register makes a new registration id for the sender and keeps it in registrations.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class GoogleCloudMessaging
{
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    // every registration id handed out, as "senderId: registrationId"
    public static final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());

    private final Context mContext;

    private GoogleCloudMessaging(Context context)
    {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String senderId) throws IOException
    {
        // Unlike the real register, which throws IOException on the main thread, any thread works
        // here.
        if (senderId == null || senderId.isEmpty())
            throw new IOException("INVALID_SENDER");

        String id = mContext.getPackageName() + ":" + senderId + ":" + UUID.randomUUID();
        System.out.println("GoogleCloudMessaging.register(" + senderId + ") = " + id);
        registrations.add(senderId + ": " + id);
        return id;
    }

    public String getMessageType(Intent intent)
    {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
