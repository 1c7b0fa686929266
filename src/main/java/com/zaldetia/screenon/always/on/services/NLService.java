/*
 * Mirrors the system notification list into broadcasts limited to this app's own package. For each
 * posted notification, the small icon is loaded from the posting app's resources, drawn into a 64
 * by 64 bitmap and sent inside a NotiObject with the SHOW action. Each removal sends only the id
 * and package name with the REMOVE action. A receiver registered in onCreate and unregistered in
 * onDestroy answers the GET action by replaying every active notification the same way, so a
 * screen opened later can fill its list. The two overloads of each callback carry identical code.
 */
package com.zaldetia.screenon.always.on.services;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.zaldetia.screenon.always.on.object.NotiObject;

public class NLService extends NotificationListenerService {

    /**
     * Lives from onCreate to onDestroy, and hears only senders holding the permission passed at
     * registration.
     */
    private NLServiceReceiver nlServiceReceiver;
    private String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        nlServiceReceiver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ACTION_GET_NOTIFICATION");
        registerReceiver(nlServiceReceiver, filter, com.zaldetia.screenon.always.on.Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(nlServiceReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        Log.e(TAG, sbn.getPackageName());
        String pkgName = sbn.getPackageName();
        int id = sbn.getId();
        // The icon id comes from the EXTRA_SMALL_ICON extra, falling back to the notification's
        // icon field when the extra is absent.
        int iconID = sbn.getNotification().extras.getInt(Notification.EXTRA_SMALL_ICON, sbn.getNotification().icon);
        try {
            // The id belongs to the posting app, so it is resolved against that app's resources.
            // An unknown package or id lands in the catch, and that notification is not forwarded.
            Drawable notiIcon = getPackageManager().getResourcesForApplication(pkgName).getDrawable(iconID);
            Bitmap smallIcon = convertToBitmap(notiIcon, 64, 64);
            NotiObject obj = new NotiObject("", id, pkgName, smallIcon);

            Intent i = new Intent("com.ACTION_SHOW_NOTIFICATION");
            // Limits delivery to receivers in this app.
            i.setPackage(getPackageName());
            i.putExtra("object", obj);
            sendBroadcast(i);

        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        Log.e(TAG, sbn.getPackageName());
        String pkgName = sbn.getPackageName();
        int id = sbn.getId();
        int iconID = sbn.getNotification().extras.getInt(Notification.EXTRA_SMALL_ICON, sbn.getNotification().icon);
        try {
            Drawable notiIcon = getPackageManager().getResourcesForApplication(pkgName).getDrawable(iconID);
            Bitmap smallIcon = convertToBitmap(notiIcon, 64, 64);
            NotiObject obj = new NotiObject("", id, pkgName, smallIcon);

            Intent i = new Intent("com.ACTION_SHOW_NOTIFICATION");
            i.setPackage(getPackageName());
            i.putExtra("object", obj);
            sendBroadcast(i);

        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
        String pkgName = sbn.getPackageName();
        int id = sbn.getId();

        // Removal carries no icon, only the id and package that LockActivity matches against its
        // list.
        Intent i = new Intent("com.ACTION_REMOVE_NOTIFICATION");
        i.setPackage(getPackageName());
        i.putExtra("id", id);
        i.putExtra("pkgName", pkgName);
        sendBroadcast(i);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        String pkgName = sbn.getPackageName();
        int id = sbn.getId();

        Intent i = new Intent("com.ACTION_REMOVE_NOTIFICATION");
        i.setPackage(getPackageName());
        i.putExtra("id", id);
        i.putExtra("pkgName", pkgName);
        sendBroadcast(i);
    }

    /**
     * Draws the drawable stretched to fill the given size, so an icon of any size or aspect ends
     * up exactly widthPixels by heightPixels, which is 64 by 64 at every call here.
     */
    public Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        Bitmap bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);
        return bitmap;
    }

    class NLServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getActiveNotifications may return null, which the next line checks before looping.
            StatusBarNotification[] active = NLService.this.getActiveNotifications();
            if (intent.getAction().equals("com.ACTION_GET_NOTIFICATION") && active != null) {
                // Each active notification is sent as its own SHOW broadcast, and a failing icon
                // lookup skips just that one.
                for (StatusBarNotification sbn : active) {
                    String pkgName = sbn.getPackageName();
                    int id = sbn.getId();
                    int iconID = sbn.getNotification().extras.getInt(Notification.EXTRA_SMALL_ICON, sbn.getNotification().icon);
                    try {
                        Drawable notiIcon = getPackageManager().getResourcesForApplication(pkgName).getDrawable(iconID);
                        Bitmap smallIcon = convertToBitmap(notiIcon, 64, 64);
                        NotiObject obj = new NotiObject("", id, pkgName, smallIcon);

                        Intent i = new Intent("com.ACTION_SHOW_NOTIFICATION");
                        i.setPackage(getPackageName());
                        i.putExtra("object", obj);
                        sendBroadcast(i);

                    } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
