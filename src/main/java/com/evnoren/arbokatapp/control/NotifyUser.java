package com.evnoren.arbokatapp.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.snackbar.Snackbar;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;

/**
 * Hilfsklasse, die den Benutzer auf x-Weise benachrichtigt
 */
public class NotifyUser {

    /**
     * Shows the dialog with the default title.
     */
    public static void showMessage(String message) {
        showMessage(null, message);
    }


    /**
     * Zeigt einen Dialog mit übermitteltem Text an
     *
     * @param title   Titel des Dialogs
     * @param message Inhalt des Dialogs
     */
    public static void showMessage(String title, String message) {
        // A null title falls back to the generic hint title.
        final String dialogTitle = title == null ? RP.string(R.string.hinweis)
                : title;
        // Posted to the UI thread so it can be called from background work. Any progress dialog is
        // hidden first, so the message is not left behind it.
        CContext.getActivity().runOnUiThread(() -> {
            Progress.hideDialog();
            AlertDialog.Builder orderDialogBuilder = new AlertDialog.Builder(CContext.getContext());
            // Not cancelable: only the OK button closes the dialog.
            orderDialogBuilder.setCancelable(false);
            orderDialogBuilder.setPositiveButton(RP.string(R.string.ok), null);
            AlertDialog alertOrderDialog = orderDialogBuilder.create();
            alertOrderDialog.setTitle(dialogTitle);
            alertOrderDialog.setMessage(message);
            alertOrderDialog.show();
        });

    }

    /**
     * Zeigt Snackbar an, die benutzerinteraktiv ist. Dieser muss ein anderes Ansichtselement benötigen,
     * was normale Snackbar nicht können
     *
     * @param message Text des Hinweises
     */
    public static void showSnackbarMapController(String message) {
        CContext.getActivity().runOnUiThread(() -> {
            // The current activity must be MainActivity and show main_layout, or the cast fails.
            // The action opens the basemap progress for the offline layer item.
            Snackbar mSnackbar = Snackbar.make((RelativeLayout) ((MainActivity) CContext.getActivity()).findViewById(R.id.main_layout), message, Snackbar.LENGTH_SHORT);
            mSnackbar.setAction(RP.string(R.string.loading_1), v->( (MainActivity) CContext.getActivity()).showBasemapProgress(R.id.menu_item_offline_layer));
            mSnackbar.show();
        });

    }

    /**
     * Erzeugt und updatet eine Notification
     *
     * @param activity      Aufrufende Activity
     * @param channelID     ChannelId für die Notification
     * @param title         Text für den Titel
     * @param text          Text für Inhalt der Notification
     * @param notificationId Id der Notification
     * @param max           Maximum der Progressbar in Prozenten
     * @param progress      Aktueller Fortschritt der Progressbar in Prozent
     * @param completed     true zeigt einen laufenden Fortschritt mit Abbrechen-Aktion an
     */
    @SuppressWarnings("SameParameterValue")
    public static void showNotification(Activity activity, String channelID, String title, String text, int notificationId, int max, int progress, boolean completed) {
        // completed = true shows an ongoing, indeterminate bar with a cancel action, so max and
        // progress do not move the bar. With false, a dismissible notification without a progress
        // bar is shown.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, channelID);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(activity, ActionReceiver.class);
        intent.putExtra("action", "cancel_notification");
        intent.putExtra("channelId", channelID);
        // The "id" extra carries channelID, not notificationId.
        intent.putExtra("id", channelID);
        // Request code 1 with FLAG_UPDATE_CURRENT makes every cancel action share one
        // PendingIntent, whose extras are replaced by the latest call.
        PendingIntent cancelPendingIntent = PendingIntent
                .getBroadcast(activity, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_baseline_image_72)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setColor(RP.color(R.color.colorPrimaryDark))
                .setSound(alarmSound)
                .setOngoing(false)
                .setOnlyAlertOnce(true);

        if (completed) {
            notificationBuilder.setOngoing(true);
            notificationBuilder.setProgress(max, progress, true);
            notificationBuilder.addAction(R.drawable.ic_baseline_clear_72, RP.string(R.string.btn_abbrechen), cancelPendingIntent);
        }
        // From Android O a notification shows only on an existing channel, so the channel is
        // created before notify. Repeating this for an existing ID does not change its importance.
        // The channel name equals its ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager channelManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel =  new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_DEFAULT);
            if ( channelManager != null){
                channelManager.createNotificationChannel(notificationChannel);
            }
         }
        notificationManager.notify(notificationId, notificationBuilder.build());

    }

    /**
     * Updatet eine aktive Notification
     *
     * @param activity       Aufrufende Activity
     * @param channelID      ChannelId für die Notification
     * @param text           Text für den Inhalt der Notification
     * @param notificationId Id der Notification
     * @param progress       Aktueller Fortschritt der Progressbar in Prozent
     * @param max            Maximum der Progressbar in Prozenten
     */
    public static void updateNotification(Activity activity, String channelID, String text, int notificationId, int progress, int max) {
        // Creates no channel. On Android O and later the channel must already exist, for example
        // from showNotification.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(activity, ActionReceiver.class);
        intent.putExtra("action", "cancel_notification");
        intent.putExtra("channelId", channelID);
        intent.putExtra("id", channelID);
        PendingIntent cancelPendingIntent = PendingIntent
                .getBroadcast(activity, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, channelID);
        notificationBuilder.setSmallIcon(R.drawable.ic_baseline_image_72)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setColor(RP.color(R.color.colorPrimaryDark))
                .setSound(alarmSound)
                .setOngoing(true)
                .setContentTitle(text)
                .setOnlyAlertOnce(true);
        // Progress 0 shows an indeterminate bar without a cancel action. Any other value shows a
        // determinate bar with one.
        if (progress == 0) {
            notificationBuilder.setProgress(max, 0, true);
        } else {
            notificationBuilder.setProgress(max, progress, false);
            notificationBuilder.addAction(R.drawable.ic_baseline_clear_72, RP.string(R.string.btn_abbrechen), cancelPendingIntent);
        }
        // Fertig?
        if (progress == max || max == 0) {

            // Done when progress reaches max or max is 0, for example max 100 and progress 100.
            // The bar is removed and the notification becomes dismissible. A cancel action added
            // above stays.
            notificationBuilder.setOngoing(false);
            notificationBuilder.setProgress(0, 0, false);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Removes all of the app's notifications and sets igService.cancelAction to true.
     */
    public static void cancelAllNotifications(Activity activity) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        notificationManager.cancelAll();
        igService.cancelAction = true;
    }
}
