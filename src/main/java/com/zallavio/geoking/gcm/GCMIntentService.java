/*
 * Receives GCM push messages and turns them into system notifications. The "message" extra holds
 * JSON with a title, a message and an args array. The title and message are each first tried as
 * the name of a string resource and otherwise used as literal text. Up to four args then fill the
 * message's format placeholders. The notification opens RegistrationActivity and plays no sound
 * when the app's sounds are off. Registration and unregistration store or drop the GCM id on the
 * current ZallavioInstallation.
 */
package com.zallavio.geoking.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.zallavio.geoking.R;
import com.zallavio.geoking.activities.RegistrationActivity;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.qiiwidb.ZallavioInstallation;

import org.json.JSONArray;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    private NotificationManager mNotificationManager;

    public GCMIntentService() {
        // The sender id given to the base class is the one the device registers for.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String error) {

    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        try {
            // Stored in the field because createNotification reads it from there, so
            // createNotification must run only after this assignment.
            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            GeoKing geoKing = (GeoKing)getApplicationContext();

            Bundle bundle = intent.getExtras();

            if (bundle.containsKey("message")) {
                String messageJson = bundle.getString("message");
                JSONObject jsonMessage = new JSONObject(messageJson);
                JSONArray args = jsonMessage.getJSONArray("args");

                String title;
                // The title is lowercased before the lookup, but the message key below is not;
                // getIdentifier returns 0 when no string of that name exists, which selects the
                // literal text.
                int titleIdentifier = getResources().getIdentifier(jsonMessage.getString("title").toLowerCase(), "string",
                        getPackageName());

                if (titleIdentifier != 0) {
                    title = getResources().getString(titleIdentifier);
                } else {
                    title = jsonMessage.getString("title");
                }

                String message;
                int messageIdentifier = getResources().getIdentifier(jsonMessage.getString("message"), "string",
                        getPackageName());

                if (messageIdentifier != 0) {
                    message = getResources().getString(messageIdentifier);
                } else {
                    message = jsonMessage.getString("message");
                }


                // Each arg is turned into a String with "" +, so placeholders should be %s; for
                // example the template "%s points" with args [12] gives "12 points". With zero
                // args or more than four, the message is left unformatted.
                if (args.length() == 4) {
                    message = String.format(message, "" + args.get(0), "" + args.get(1), "" + args.get(2), "" + args.get(3));
                } else if (args.length() == 3) {
                    message = String.format(message, "" + args.get(0), "" + args.get(1), "" + args.get(2));
                } else if (args.length() == 2) {
                    message = String.format(message, "" + args.get(0), "" + args.get(1));
                } else if (args.length() == 1) {
                    message = String.format(message, "" + args.get(0));
                }

                // The notification is muted when the app's sound setting is off.
                createNotification(title, message, !geoKing.getSoundsOn());
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        // If there is no current installation yet, the id is not stored anywhere.
        if (ZallavioInstallation.getCurrentInstallation() != null) {
            ZallavioInstallation.getCurrentInstallation().saveGCMId(regId);
        }
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        if (ZallavioInstallation.getCurrentInstallation() != null) {
            ZallavioInstallation.getCurrentInstallation().removeGCMId(regId);
        }
    }

    private void createNotification(String title, String message, boolean mute) {

        Context context = getApplicationContext();
        // Tapping either kind of notification starts RegistrationActivity, using request code 0
        // and no PendingIntent flags.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(
                context, RegistrationActivity.class), 0);

        int flags = 0;
        // Lights are always on; sound and vibration are added only when not muted.
        flags = flags | Notification.DEFAULT_LIGHTS;

        if (!mute) {
            flags = flags | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        }

        // From API 16, a builder with BigTextStyle is used so that long messages can be expanded
        // in full.
        if (Build.VERSION.SDK_INT >= 16) {
            Notification noti = new Notification.Builder(context)
                    .setDefaults(flags)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(contentIntent)
                    .setTicker(message)
                    .setStyle(new Notification.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(message))
                    .build();

            // The id is a random number from 0 to 10000, so posts normally stack rather than
            // replace each other; an id that happens to repeat replaces the earlier notification.
            mNotificationManager.notify((int) Math.round(Math.random() * 10000), noti);

        } else {

            Intent notificationIntent = new Intent(getApplicationContext(),
                    RegistrationActivity.class);

            int icon = R.drawable.ic_launcher;
            CharSequence tickerText = message;
            long when = System.currentTimeMillis();
            Notification notification = new Notification(icon, tickerText, when);

            if (!mute) {
                // Unlike the builder path, this path adds no vibration, and it sets auto-cancel so
                // that tapping the notification removes it.
                notification.defaults |= Notification.DEFAULT_SOUND;
            }

            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            CharSequence contentTitle = title;
            CharSequence contentText = message;

            notification.setLatestEventInfo(context, contentTitle, contentText,
                    contentIntent);
            mNotificationManager.notify((int) Math.round(Math.random() * 10000), notification);
        }


    }
}
