/*
 * Handles a broadcast that carries an "action" extra. For "cancel_notification" it sets the shared
 * igService.cancelAction flag, removes all notifications and posts one notice naming the channel
 * that was aborted, reusing the channel and id extras of the same intent.
 */
package com.evnoren.arbokatapp.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");

        // Broadcasts without an action are ignored; any action other than "cancel_notification"
        // also does nothing.
        if (TextUtils.isEmpty(action))
            return;

        String channel_name = intent.getStringExtra("channelId");
        // A missing "id" extra falls back to notification id 0.
        int notificationId = intent.getIntExtra("id", 0);

        if ("cancel_notification".equals(action)) {
            igService.cancelAction = true;
            NotifyUser.cancelAllNotifications(CContext.getActivity());
            NotifyUser.showNotification(CContext.getActivity(),
                    action, channel_name, "Der " + channel_name + " wurde abgebrochen",
                    notificationId, 0, 0, false);
        }
    }
}
