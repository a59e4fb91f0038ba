/*
 * Turns an Alert into a system notification whose tap target depends on the alert.
 * createNotification picks one of three builders, each of which makes a PendingIntent and passes
 * it to sendNotification. sendNotification takes the title from the alert's show and the text from
 * the alert itself, then posts the notification.
 */
package tv.wizzard.podcastapp.Network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailActivity;
import tv.wizzard.podcastapp.Views.WebViewActivity;

/**
 * Generate a notification for the given Alert instance
 *
 */
public class AlertNotificationHelper {

    /**
     * The checks run in order, so an item id wins over a URL. For example, an alert with item id
     * 42 and a URL opens the item, while one with item id -1 and an empty URL opens the alerts
     * page.
     */
    public void createNotification(Alert alert) {
        if (alert.getItemId() != -1) {
            sendItemNotification(alert);
        } else if (!Utils.empty(alert.getUrl())) {
            sendUrlNotification(alert);
        } else {
            sendSimpleNotification(alert);
        }
    }

    private void sendItemNotification(Alert alert) {
        RestoreViewManager restoreViewManager = RestoreViewManager.get();
        // RestoreViewManager builds the task stack for the item. Request code 0 with
        // FLAG_UPDATE_CURRENT means a matching pending intent already held by the system gets its
        // extras replaced instead of a second one being created.
        PendingIntent detailPendingIntent = restoreViewManager.buildBackStackForAlerts(alert.getItemId()).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        sendNotification(detailPendingIntent, alert);
    }

    private void sendUrlNotification(Alert alert) {
        // Create a PendingIntent to start WebViewActivity with the parents of ItemDetailActivity
        Intent detailIntent = new Intent(LibsynApp.getContext(), WebViewActivity.class);
        detailIntent.setData(Uri.parse(alert.getUrl()));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(LibsynApp.getContext());
        // Adding ItemDetailActivity's parent chain below WebViewActivity means pressing Back from
        // the web page walks up those parent screens instead of leaving the app.
        stackBuilder.addParentStack(ItemDetailActivity.class);
        stackBuilder.addNextIntent(detailIntent);
        // Index 0 is the bottom intent of the stack. Giving it an AlertsDescriptor under
        // "pageDescriptor" makes that bottom screen open on the alerts page.
        Intent mainIntent = stackBuilder.editIntentAt(0);
        mainIntent.putExtra("pageDescriptor", new AlertsDescriptor());
        PendingIntent detailPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        sendNotification(detailPendingIntent, alert);
    }

    private void sendSimpleNotification(Alert alert) {
        // Send an intent that will launch the alerts page of main
        Intent alertIntent = new Intent(LibsynApp.getContext(), MainActivity.class);
        Bundle extrasBundle = new Bundle();
        extrasBundle.putParcelable("pageDescriptor", new AlertsDescriptor());
        alertIntent.putExtras(extrasBundle);

        // The extras are put on the intent before getActivity, so the AlertsDescriptor rides
        // inside the pending intent.
        PendingIntent pendAlertIntent = PendingIntent.getActivity(LibsynApp.getContext(), 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        sendNotification(pendAlertIntent, alert);
    }

    private void sendNotification(PendingIntent pendAlertIntent, Alert alert) {

        // The show is found through the alert's dest id, and its title becomes the notification
        // heading.
        Show show = ShowManager.get().getShow(alert.getDestId());

        // use the pending intent that was created in one of the methods above
        // set the pending intent object into the notification object
        // set other info: contentTitle, contentText, and small icon
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(LibsynApp.getContext())
                        .setSmallIcon(R.drawable.ic_icon_inbox_filled)
                        .setContentTitle(show.getTitle())
                        .setContentText(alert.getTitle())
                        .setContentIntent(pendAlertIntent);

        // send notification
        int notificationId = 1;
        // Because the id is always 1, each new alert replaces the notification already shown by
        // this helper rather than adding another.
        NotificationManager notificationManager =
                (NotificationManager) LibsynApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        notificationManager.notify(notificationId, builder.build());
    }
}
