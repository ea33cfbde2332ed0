/*
 * Handles incoming push intents on the IntentService worker thread: onHandleIntent sorts them by
 * GoogleCloudMessaging message type, logs send errors and server deletions, and passes regular
 * messages to sendNotification. sendNotification copies the extras into an HBNotification and
 * picks the screen to open based on whether App reports a current activity. It then builds a
 * status-bar notification whose text, sound and vibration follow the default shared preferences.
 * The wake lock held by GcmBroadcastReceiver is released at the end of onHandleIntent, whichever
 * branch ran.
 */
package com.talsavo.talsavo.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talsavo.talsavo.App;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.DialogActivity;
import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.models.Inbox;
import com.talsavo.libs.Util;

public class GcmIntentService extends IntentService {

    public static final String TAG = "GCM";
    public static final String DISPLAY_MESSAGE_ACTION  = "com.talsavo.talsavo.gcm.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Length in milliseconds of the single vibration started in sendNotification.
     */
    static final long VIBRATE_LENGTH = 1500;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * TYPE_INVITE_MEMBER is the only type that reads "inviter" and uses the invitation text. Every other
     * type reads "sender" and also shows the type name.
     */
    public class HBNotification {
        public String collapse_key;
        public String from;
        public String message;
        /**
         * Parsed from the "types" extra and compared with Inbox.TYPE_INVITE_MEMBER to decide
         * whether sender or inviter is filled and shown.
         */
        public int types;
        public String sender;
        public String inviter;
        public String team;

        /**
         * Gives the same text as toString; used as the expanded text when previews are on.
         */
        public String previewMessage() {
            String ty = Inbox.typeToString(this.types);
            if(types != Inbox.TYPE_INVITE_MEMBER) {
                return Util.format(getResources().getString(R.string.notification_normal), this.sender, this.team, ty);
            } else {
                return Util.format(getResources().getString(R.string.notification_invitation), this.inviter, this.team);
            }
        }

        @Override
        public String toString() {
            String ty = Inbox.typeToString(this.types);
            if(types != Inbox.TYPE_INVITE_MEMBER) {
                return Util.format(getResources().getString(R.string.notification_normal), this.sender, this.team, ty);
            } else {
                return Util.format(getResources().getString(R.string.notification_invitation), this.inviter, this.team);
            }
        }

        /**
         * Fixed text shown in place of the preview when previews are off, so sender and team are
         * not displayed.
         */
        public String simpleMessage() {
            return "You received a message.";
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent with empty extras falls straight through to the wake-lock release without a
        // notification.
        if (!extras.isEmpty()) {
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Log.i(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.i(TAG, "Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Looked up again on each sendNotification call.
     */
    private NotificationManager mNotificationManager;


    private void sendNotification(Bundle msg) {
        HBNotification notification = new HBNotification();
        notification.collapse_key = msg.getString("collapse_key");
        notification.from = msg.getString("from");
        // A missing "types" extra defaults to "0"; Integer.valueOf throws NumberFormatException
        // when the value is not a decimal integer.
        String types = msg.getString("types", "0");
        notification.types = Integer.valueOf(types);
        notification.message = msg.getString("message");
        notification.team = msg.getString("team");
        // Fills only the one name field that HBNotification's text will later read.
        if(notification.types != Inbox.TYPE_INVITE_MEMBER) {
            notification.sender = msg.getString("sender");
        } else {
            notification.inviter = msg.getString("inviter");
        }
        mNotificationManager = (NotificationManager)this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = null;
        // When App reports no current activity, MainActivity is started with DIALOG_ACTION;
        // otherwise DialogActivity is opened directly.
        if ( ((App)getApplicationContext()).getCurrentActivity() == null ) {
            intent = new Intent(this, MainActivity.class);
            intent.setAction(DialogActivity.DIALOG_ACTION);
        } else {
            intent = new Intent(this, DialogActivity.class);
        }
        // With flags 0, an existing matching PendingIntent is reused as it is.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        // setAutoCancel removes the notification once the user taps it.
        mBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(notification.toString())
                .setAutoCancel(true);

        Resources resource = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The notifications switch defaults to on. When it is off, the method returns before any
        // sound, vibration or notify call, so nothing is shown.
        boolean notifications = prefs.getBoolean(resource.getString(R.string.key_notifications), true);
        if(!notifications) {
            return;
        }
        // Previews default to on, which shows sender, team and type; off shows only the fixed
        // simpleMessage text.
        boolean notificationsPreview = prefs.getBoolean(resource.getString(R.string.notifications_preview), true);
        if(notificationsPreview) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification.previewMessage()));
        } else {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification.simpleMessage()));
        }

        // An empty or missing ringtone preference selects the system default notification sound;
        // any other value is parsed as a URI.
        String ringtone = prefs.getString(resource.getString(R.string.notifications_ringtone), "");
        if (TextUtils.isEmpty(ringtone))
        {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
        }
        else
        {
            mBuilder.setSound(Uri.parse(ringtone));
        }
        boolean vibrate = prefs.getBoolean(resource.getString(R.string.notifications_vibrate), true);
        if(vibrate) {

            // Vibration goes straight through the Vibrator service rather than the builder, so it
            // starts at once for VIBRATE_LENGTH.
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if( vibrator != null ) {
                vibrator.vibrate(VIBRATE_LENGTH);
            }

        }

        mBuilder.setContentIntent(contentIntent);
        // Every notification uses id 1, so a new message replaces the previous one in the status
        // bar instead of adding another.
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Broadcasts the notification text under DISPLAY_MESSAGE_ACTION with the EXTRA_MESSAGE key,
     * for any receiver registered for that action.
     */
    void showNotification(Context context, HBNotification notification) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, notification.toString());
        context.sendBroadcast(intent);
    }
}
