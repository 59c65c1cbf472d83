/*
 * Builds, posts and cancels status notifications for attached mods through one shared
 * NotificationManager. The battery-mode, intro, unknown-device and capability-disabled
 * notifications each use a fixed ID, and the battery-mode one is posted only when its content
 * changes. Firmware notifications use a per-device base ID derived from the bundle's vid, pid and
 * uid. That base is multiplied by a state factor: 1 for the update-available notification, 21 for
 * download, install, attach, charge and paused notices, and 24 for done, failed and recovery-done
 * notices. postNotificationByState cancels sibling IDs of the same device before posting, so a new
 * stage replaces earlier ones. Taps, dismissals and actions return as PendingIntents to
 * FirmwareUpdateService, ErrorHandlerService or activities, mostly carrying the caller's bundle as
 * extras.
 */
package com.motorola.modservice.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.motorola.mod.ModManager;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.intro.IntroProducts;
import com.motorola.modservice.ui.ota.FirmwareUpdateService;
import com.motorola.modservice.ui.settings.ErrorHandlerService;
import com.motorola.modservice.ui.settings.ModSettingsActivity;
import com.motorola.modservice.ui.settings.SoftwareUpdateResultActivity;

import java.util.Objects;
import java.util.UUID;

/**
 * The only mutable state is the cached battery-mode content; firmware notifications are tracked
 * only through their computed IDs in the system NotificationManager.
 */
public class ModNotificationManager {

    private static String logTag = "MODS-" + ModNotificationManager.class.getSimpleName();

    /**
     * Fixed ID for the battery-mode notification; each post reuses it, so a new call replaces the
     * previous notification instead of adding another.
     */
    public static final int ID_MAIN_NOTIFICATION = 100;

    /**
     * Fixed ID used by showIntroNotification and cancelIntroNotification.
     */
    public static final int ID_NOTIFICATION_OFFLINE = 101;

    /**
     * Declared out of numeric order; 103 is the ID used by showUnknownDeviceNotification and
     * cancelUnknownDeviceNotification, while 102 belongs to the capability-disabled notification.
     */
    public static final int ID_NOTIFICATION_OFFLINE_UNKNOWN = 103;

    public static final int ID_NOTIFICATION_OFFLINE_DISABLED = 102;

    /**
     * Created by the first getInstance call that passes a non-null context and kept for the life
     * of the process.
     */
    private static ModNotificationManager instance = null;

    /**
     * The context from the first successful getInstance call; contexts passed to later calls are
     * ignored, so this one serves every resource lookup and PendingIntent.
     */
    private final Context mContext;

    private final NotificationManager mNotificationManager;

    /**
     * Last battery-mode content posted; null means nothing has been shown or it was dismissed,
     * which makes the next showBatteryModeNotification post unconditionally.
     */
    private NotificationState mLastState;

    public static ModNotificationManager getInstance(Context context) {
        // A null context returns null instead of throwing, so callers must check the result.
        if (context == null) return null;

        // After the instance exists, the context argument only guards against null.
        if (instance == null) {
            instance = new ModNotificationManager(context);
        }

        return instance;
    }

    private ModNotificationManager(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts or refreshes the ongoing battery-mode notification and skips the post when title,
     * text, icon and showAction all match the last post. icon must name a VectorDrawable resource,
     * because it is cast to VectorDrawable for the large icon.
     */
    public void showBatteryModeNotification(String title, String text, int icon,
            PendingIntent deleteIntent, boolean showAction) {
        NotificationState state = new NotificationState(title, text, icon, showAction);
        // Objects.equals accepts a null mLastState and returns false, so the first call after
        // construction or dismissal always posts.
        if (Objects.equals(mLastState, state)) {
            Logger2.debug(logTag, "no change in the notification, ignored");
            return;
        }
        // Stored before the notification is built, so an identical follow-up call returns at the
        // check above.
        mLastState = state;

        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_mod_settings)
                .setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(icon)))
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_STATUS)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setLocalOnly(true);

        Intent intent = new Intent();
        intent.setClass(mContext, ModSettingsActivity.class);
        // The truncated current time serves as the request code, so this PendingIntent is not
        // matched to one created in a different millisecond.
        PendingIntent pending = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), intent, 0);
        builder.setContentIntent(pending);
        // The caller's deleteIntent fires when the user clears the notification.
        builder.setDeleteIntent(deleteIntent);

        if (showAction) {
            // show quick action
            Intent changeBatteryMode = new Intent("com.motorola.modservice.ui.CHANGE_BATTERY_MODE");
            changeBatteryMode.setClass(mContext, ModSettingsActivity.class);
            Logger2.debug(logTag, "Notification Action intent is " + changeBatteryMode.toUri(0));
            // Reuses the timestamp request code; the CHANGE_BATTERY_MODE action keeps this intent
            // distinct from the content intent even when both are made in the same millisecond.
            pending = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), changeBatteryMode, 0);
            builder.addAction(-1, mContext.getResources().getString(R.string.change_battery_mode), pending);
        }

        // Posting under the same fixed ID replaces any earlier battery-mode notification in place.
        mNotificationManager.notify(ID_MAIN_NOTIFICATION, builder.build());
    }

    /**
     * Resetting mLastState is needed; otherwise a later show with unchanged content would be
     * ignored while nothing is on screen.
     */
    public void dismissMainNotification() {
        mLastState = null;
        mNotificationManager.cancel(ID_MAIN_NOTIFICATION);
    }

    /**
     * Snapshot of battery-mode content, compared with equals to decide whether
     * showBatteryModeNotification must post again.
     */
    private class NotificationState {
        private String title;
        private String text;
        private int icon;
        /**
         * Holds the showAction flag passed by showBatteryModeNotification, not the notification's
         * ongoing setting.
         */
        private boolean ongoing;

        public NotificationState(String title, String text, int icon, boolean ongoing) {
            this.title = title;
            this.text = text;
            this.icon = icon;
            this.ongoing = ongoing;
        }

        @Override
        public boolean equals(Object obj) {
            // States match only when titles and texts are equal (null matching null) and icon and
            // flag are identical; null or any other type is unequal.
            return (obj instanceof NotificationState)
                    && Objects.equals(title, ((NotificationState) obj).title)
                    && Objects.equals(text, ((NotificationState) obj).text)
                    && icon == ((NotificationState) obj).icon
                    && ongoing == ((NotificationState) obj).ongoing;
        }
    }

    /**
     * Cancels the factor-1 update-available and factor-24 result notifications for the bundle's
     * device, leaving any factor-21 in-progress notification in place.
     */
    public void cancelFirmwareNotifications(Bundle bundle) {
        mNotificationManager.cancel(getNotificationId(bundle) * 1);
        mNotificationManager.cancel(getNotificationId(bundle) * 24);
    }

    /**
     * Cancels only the factor-21 notification, building the base ID from explicit values; it
     * matches getNotificationId when vid, pid and uuid equal the bundle's entries.
     */
    public void cancelNotificationForDevice(int vid, int pid, UUID uuid) {
        mNotificationManager.cancel(computeNotificationId(vid, pid, uuid) * 21);
    }

    /**
     * Cancels all three state IDs (1, 24 and 21) for the device; the bundle must hold vid, pid and
     * a ParcelUuid under uid.
     */
    public void cancelAllFirmwareNotifications(Bundle b) {
        mNotificationManager.cancel(getNotificationId(b)
                * 1);
        mNotificationManager.cancel(getNotificationId(b)
                * 24);
        mNotificationManager.cancel(getNotificationId(b)
                * 21);
    }

    /**
     * Posts the update-available notification under factor 1. A non-zero code instead removes the
     * base and factor-21 notifications and returns; a missing code counts as 0 and proceeds.
     */
    public void showFirmwareUpdateNotification(final Bundle bundle) {
        int resultCode = bundle.getInt("code", 0);
        if (resultCode != 0){
            Logger2.debug(logTag, "Firmware update with non zero resultCode, remove notification");
            //remove this notification
            mNotificationManager.cancel(getNotificationId(bundle));
            mNotificationManager.cancel(getNotificationId(bundle) * 21);
            return;
        }
        // isMandatory defaults to false when absent; a mandatory update makes the notification
        // ongoing, so it cannot be swiped away.
        boolean mandetoryUpdate = bundle.getBoolean("isMandatory");

        String text = mContext.getResources().getString(R.string.mod_software_available);

        String title = mContext.getResources().getString(R.string.mod_software_available_title);
        // Only a positive size changes the title; a missing or non-positive size keeps the generic
        // title.
        if (bundle.containsKey("size")) {
            long size = bundle.getLong("size");
            if (size > 0) {
                // Thresholds are strict and division truncates: 5,500,000 bytes gives 5,500,000 /
                // 1,048,576 = 5 MB, while exactly 1,048,576 bytes falls to the KB branch as 1024
                // KB.
                if (size > 1024 * 1024) {
                    size /= 1024 * 1024;
                    title = mContext.getResources().getString(R.string.mod_software_available_title_mb, size);
                } else if (size > 1024) {
                    size /= 1024;
                    title = mContext.getResources().getString(R.string.mod_software_available_title_kb, size);
                } else {
                    // Sizes from 1 to 1024 bytes inclusive are shown in bytes.
                    title = mContext.getResources().getString(R.string.mod_software_available_title_bytes, size);
                }
            }
        }

        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_mod_settings)
                .setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(R.drawable.ic_mod_notif_update_available)))
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(mandetoryUpdate)
                .setLocalOnly(true);

        // Clearing the notification starts FirmwareUpdateService with the dismiss action and the
        // full bundle.
        Intent cancel = new Intent("com.motorola.modservice.ui.DISMISS_FIRMWARE_NOTIF");
        cancel.putExtras(bundle);
        cancel.setClass(mContext, FirmwareUpdateService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses this PendingIntent and
        // replaces its extras with the newest bundle, because extras do not make intents distinct.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, cancel, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(pendingIntent);

        // The download button starts FirmwareUpdateService directly with the bundle, without
        // opening any screen.
        Intent intent = new Intent("com.motorola.modservice.ui.USER_SELECT_DOWNLOAD");
        intent.setClass(mContext, FirmwareUpdateService.class);
        intent.putExtras(bundle);

        Logger2.debug(logTag, "Notification intent is " + intent.toUri(0));
        PendingIntent pending = PendingIntent.getService(mContext, (int) System.currentTimeMillis(),
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent activity = new Intent("com.motorola.mod.action.MOD_FIRMWARE_UPDATE_AVAILABLE");
        activity.setClass(mContext, SoftwareUpdateResultActivity.class);
        activity.putExtras(bundle);
        // from_notification is added on top of the bundle's extras, so the activity receives both.
        activity.putExtra("from_notification", true);
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(mContext, 0, activity, PendingIntent.FLAG_UPDATE_CURRENT));

        // Once the action is added, the notification is posted as state 1, which clears a
        // factor-21 notification but leaves a factor-24 one.
        builder.addAction(R.drawable.ic_mod_notif_small_download,
                mContext.getResources().getString(R.string.button_download_install), pending);

        //Mark notification as a newer upgrade available notification
        postNotificationByState(mNotificationManager,
                    1,
                    bundle, builder.build());
    }

    /**
     * Posts under base ID times state after cancelling other stages of the same device: 24 clears
     * base and 21, 21 clears base and 24, 1 clears only 21. Factor 1 equals the base ID, so
     * cancelling the base removes the update-available notification. Example: vid 1, pid 2 and a
     * uid hash of 100 give base 103, so states 1, 21 and 24 use IDs 103, 2163 and 2472. Int
     * multiplication wraps on overflow but gives the same result for the same bundle.
     */
    private void postNotificationByState(NotificationManager notificationManager, int state, Bundle bundle, Notification notification) {
        // Any other state value cancels nothing and still posts under base times state.
        switch (state) {
            case 24:
                notificationManager.cancel(getNotificationId(bundle));
                notificationManager
                        .cancel(getNotificationId(bundle)
                                * 21);
                break;
            case 21:
                notificationManager.cancel(getNotificationId(bundle));
                notificationManager
                        .cancel(getNotificationId(bundle)
                                * 24);
                break;
            case 1:
                notificationManager
                        .cancel(getNotificationId(bundle)
                                * 21);
                break;
        }
        notificationManager.notify(getNotificationId(bundle) * state, notification);
    }

    /**
     * Posts the ongoing download notification under factor 21, then starts ErrorHandlerService to
     * clear a connection error on each call. value is a percentage; a negative value gives an
     * indeterminate bar with no subtitle.
     */
    public void showDownloadProgress(Bundle b, int value) {
        Logger2.debug(logTag, "Progress Update "+ value + "%");

        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setContentTitle(mContext.getResources().getString(R.string.notify_downloading_title))
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)
                .setLocalOnly(true);

        if (value >= 0) {
            // The indeterminate flag is true, so the bar animates without showing value; progress
            // appears only as the byte counts in the subtitle.
            builder.setProgress(100, value, true);

            long sizeInByte = b.getLong("size", -1);
            Logger2.debug(logTag, "sizeInByte: " + sizeInByte);

            // Downloaded bytes are value * size / 100 in long arithmetic: value 40 with size
            // 5,000,000 gives 2,000,000 of 5,000,000.
            String subText = mContext.getString(
                    R.string.notify_downloading_subtitle,
                    ModUtils.formatSize(mContext, (value * sizeInByte / 100)),
                    ModUtils.formatSize(mContext, sizeInByte));

            Logger2.debug(logTag, "subText: " + subText);

            builder.setContentText(subText);
        } else {
            builder.setProgress(0, 0, true);
        }
        postNotificationByState(mNotificationManager,
                21, b,
                builder.build());

        // Clear any prior connection error
        Intent clearConnectionError = new Intent("com.motorola.modservice.ui.CLEAR_CONNECTION_ERROR_ACTION");
        // The service receives the same device bundle that the notification ID was computed from.
        clearConnectionError.putExtras(b);
        clearConnectionError.setClass(mContext, ErrorHandlerService.class);
        mContext.startService(clearConnectionError);
    }

    /**
     * Posts the max-priority install notification under factor 21. The title is the same in both
     * branches; the description switches to the recovering text only when bRecover is set and vid
     * is not 0x0312 (786 decimal, the value showRecoveryDone tests).
     */
    public void showInstallInProgress(Bundle b, boolean bRecover) {
        // vid defaults to 0 when absent, which counts as different from 0x0312.
        int vid = b.getInt("vid");
        String title, description;
        if (bRecover && vid != 0x0312) {
            title = mContext.getResources().getString(R.string.noti_text_upgrade_install_inprogress);
            description = mContext.getResources().getString(R.string.notify_recovering_desc);
        } else {
            title = mContext.getResources().getString(R.string.noti_text_upgrade_install_inprogress);
            description = mContext.getResources().getString(R.string.notify_installing_desc);
        }
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setContentTitle(title)
                .setContentText(description)
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_MAX)
                .setVibrate(new long[0])
                .setOngoing(true)
                .setLocalOnly(true);
        postNotificationByState(mNotificationManager,
                21, b, builder.build());
    }

    /**
     * Posts a factor-21 notification whose description names the product; the title reuses the
     * download-paused string.
     */
    public void showAttachModNotification(Bundle b) {
        int vid = b.getInt("vid");
        int pid = b.getInt("pid");
        // A resource ID above 0 means IntroProducts recognises the vid/pid pair; otherwise the
        // bundle's product string is used as is, which is null if absent.
        int id = IntroProducts.getProductNameResId(vid, pid);
        String productName = (id > 0) ? mContext.getResources().getString(id) : b.getString("product");
        String description = mContext.getResources().getString(R.string.notify_attach_mod_desc, productName);
        // BigTextStyle lets the product-specific description expand beyond one line.
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_mod_settings)
                .setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(R.drawable.ic_mod_notif_error)))
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setContentTitle(mContext.getString(R.string.notify_download_paused))
                .setStyle(new Notification.BigTextStyle().bigText(description))
                .setContentText(description)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVibrate(new long[0])
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setLocalOnly(true);
        postNotificationByState(mNotificationManager,
                21, b, builder.build());
    }

    /**
     * Posts the dismissable success notification under factor 24, which cancels the base and
     * factor-21 notifications for the device.
     */
    public void showUpdateDone(Bundle b) {
        Notification.Builder builder = new Notification.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setLocalOnly(true);
        builder.setSmallIcon(R.drawable.ic_mod_settings);
        builder.setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(R.drawable.ic_mod_notif_update_installed)));
        builder.setContentTitle(mContext.getResources().getString(R.string.notify_update_done));
        builder.setContentText(mContext.getResources().getString(R.string.notify_update_done_desc));
        postNotificationByState(mNotificationManager, 24, b, builder.build());
    }

    /**
     * Posts the factor-24 failure notification. With smartFailHandle, tapping it starts
     * ErrorHandlerService's retry action and the priority is raised to max; without it the
     * notification has no tap action.
     */
    public void showUpdateFailed(Bundle b, boolean smartFailHandle) {
        Notification.Builder builder = new Notification.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setContentText(mContext.getResources().getString(R.string.notify_update_failed_desc))
                .setLocalOnly(true)
                .setPriority(Notification.PRIORITY_DEFAULT);
        builder.setSmallIcon(R.drawable.ic_mod_settings);
        builder.setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(R.drawable.ic_mod_notif_error)));
        builder.setContentTitle(mContext.getResources().getString(R.string.notify_update_failed));
        if (smartFailHandle) {
            // The flags are written into the caller's bundle before it is copied into the intent,
            // so the caller sees them too; vid, pid and uid stay untouched, so the notification ID
            // does not change.
            b.putBoolean("auto_install", true);
            b.putBoolean("redownload", true);

            Intent activity = new Intent("com.motorola.modservice.ui.MOD_SOFTWARE_RETRY_ACTION");
            activity.setClass(mContext, ErrorHandlerService.class);
            activity.putExtras(b);
            builder.setContentIntent(PendingIntent.getService(mContext, 0, activity, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setPriority(Notification.PRIORITY_MAX).setVibrate(new long[0]);
        }
        postNotificationByState(mNotificationManager,
                24, b, builder.build());
    }

    /**
     * Posts the factor-24 download-failure notification; status selects the title and whether a
     * retry action is added. Statuses other than the three tested, null included, leave the title
     * unset and add no action.
     */
    public void showDownloadFailed(Bundle b, ModManager.FirmwareDownloadStatus status) {
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_mod_settings)
                .setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(R.drawable.ic_mod_notif_error)))
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setCategory(Notification.CATEGORY_STATUS)
                .setLocalOnly(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setVibrate(new long[0]);

        builder.setContentText(mContext.getResources().getString(R.string.notify_download_failed));

        boolean addDownloadAction = false;
        // Calling equals on the constant keeps a null status from throwing.
        if (ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_INSUFFICIENT_SPACE.equals(status)) {
            addDownloadAction = true;
            builder.setContentTitle(mContext.getResources().getString(R.string.notify_download_failed_nospace_title));
        } else if (ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_CANCELLED.equals(status)) {
            addDownloadAction = false;
            builder.setContentTitle(mContext.getResources().getString(R.string.notify_download_failed_cancelled));
        } else if (ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL.equals(status)) {
            addDownloadAction = true;
            builder.setContentTitle(mContext.getResources().getString(R.string.notify_download_failed_title));
        }

        if (addDownloadAction) {
            Intent activity = new Intent("com.motorola.modservice.ui.OTA_CHECK");
            // As in showUpdateFailed, the caller's bundle is changed in place before being copied
            // into the intent.
            b.putBoolean("auto_install", true);
            b.putBoolean("redownload", true);

            activity.setClass(mContext, FirmwareUpdateService.class);
            activity.putExtras(b);

            PendingIntent pending = PendingIntent.getService(mContext, 0, activity,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The retry button starts FirmwareUpdateService with the OTA_CHECK action instead of
            // opening a screen.
            builder.addAction(R.drawable.ic_mod_notif_download,
                    mContext.getResources().getString(R.string.retry_download), pending);
        }
        postNotificationByState(mNotificationManager,
                24, b, builder.build());
    }

    /**
     * Derives the per-device base ID from the bundle. vid and pid default to 0 when absent, but
     * uid must hold a ParcelUuid, or getUuid is called on null and throws NullPointerException.
     */
    public int getNotificationId(Bundle b) {
        int vid = b.getInt("vid");
        int pid = b.getInt("pid");
        return computeNotificationId(vid, pid,((ParcelUuid)b.getParcelable("uid")).getUuid());
    }

    private int computeNotificationId(int vid, int pid, UUID uuid) {
        // Plain int addition that wraps on overflow; vid 1, pid 2 and a UUID hashCode of 100 give
        // 103.
        return (vid + pid) + uuid.hashCode();
    }

    /**
     * Posts the paused-download notification under factor 21. A NO_WIFI status sends the tap to
     * ErrorHandlerService; any other status, null included, sends it to the system settings
     * screen.
     */
    public void showDownloadPausedNotification(Bundle b,
            ModManager.FirmwareDownloadStatus status, boolean fromBG) {
        Logger2.debug(logTag, "status=" + status);
        String title, text;
        // Reference comparison is valid because enum constants are singletons; a null status takes
        // the else branch.
        if (status == ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_NO_WIFI) {
            title = mContext.getResources().getString(R.string.notify_download_paused);
            text = mContext.getResources().getString(R.string.notify_download_paused_for_wifi);
        } else {
            title = mContext.getResources().getString(R.string.notify_download_paused);
            text = mContext.getResources().getString(R.string.notify_download_paused_for_network);
        }

        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_mod_settings)
                .setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(R.drawable.ic_mod_notif_error)))
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_STATUS)
                .setLocalOnly(true)
                .setPriority(Notification.PRIORITY_DEFAULT);

        if (status == ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_NO_WIFI) {
            Intent intent = new Intent("com.motorola.modservice.ui.NO_WIFI_CONNECTION");
            intent.putExtras(b);
            intent.setClass(mContext, ErrorHandlerService.class);

            builder.setContentIntent(PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            // This intent carries no bundle; it only opens the system settings screen.
            builder.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        postNotificationByState(mNotificationManager,
                21, b, builder.build());

        // When fromBG is set, ErrorHandlerService is also started at once with the
        // NO_WIFI_CONNECTION action and the bundle, whatever the status.
        if (fromBG) {
            Intent clearConnectionError = new Intent("com.motorola.modservice.ui.NO_WIFI_CONNECTION");
            clearConnectionError.putExtras(b);
            clearConnectionError.setClass(mContext, ErrorHandlerService.class);
            mContext.startService(clearConnectionError);
        }
    }

    /**
     * Passes recovery to ErrorHandlerService, then cancels the base and factor-21 notifications; a
     * factor-24 result stays visible.
     */
    public void startRecovery(Bundle b) {
        Intent intent = new Intent("com.motorola.modservice.ui.PERFORM_RECOVERY");
        intent.setClass(mContext, ErrorHandlerService.class);
        intent.putExtras(b);
        mContext.startService(intent);
        mNotificationManager.cancel(getNotificationId(b));
        mNotificationManager.cancel(getNotificationId(b) * 21);
    }
    /**
     * Same sequence as startRecovery, but with the RECOVERY_SUCCESS action.
     */
    public void showRecoverySuccess(final Bundle b) {
        Intent intent = new Intent("com.motorola.modservice.ui.RECOVERY_SUCCESS");
        intent.setClass(mContext, ErrorHandlerService.class);
        intent.putExtras(b);
        mContext.startService(intent);
        mNotificationManager.cancel(getNotificationId(b));
        mNotificationManager.cancel(getNotificationId(b) * 21);
    }

    /**
     * Posts the recovery result under factor 24. vid 786 swaps in the update-done title and the
     * mdk_init_flash_success_msg description; the title and large icon are set only when code is
     * 0, so other results show just the description.
     */
    public void showRecoveryDone(Bundle b) {
        int titleStringId = R.string.notify_recovery_done;
        int descriptionStringId = R.string.notify_recovery_done_desc;
        int vid = b.getInt("vid");
        if (vid == 786) {
            descriptionStringId = R.string.mdk_init_flash_success_msg;
            titleStringId = R.string.notify_update_done;
        }
        // "code" defaults to -1, so only an explicit 0 gets the large icon and title.
        int code = b.getInt("code", -1);
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_mod_settings)
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setStyle(new Notification.BigTextStyle().bigText(
                        mContext.getResources().getString(descriptionStringId)))
                .setContentText(mContext.getResources().getString(descriptionStringId))
                .setCategory(Notification.CATEGORY_STATUS)
                .setLocalOnly(true)
                .setPriority(Notification.PRIORITY_DEFAULT);
        mNotificationManager.cancel(getNotificationId(b));
        if (code == 0) {
            builder.setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(R.drawable.ic_mod_notif_update_installed)));
            builder.setContentTitle(mContext.getResources().getString(titleStringId));
        }
        postNotificationByState(mNotificationManager,
                24, b, builder.build());
    }

    /**
     * Posts an ongoing max-priority factor-21 notification built with NotificationCompat; both
     * branches pass the literal 20 as the first format argument.
     */
    public void showChargeBatteryNotification(Bundle b, boolean connected) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(new long[0])
                .setLocalOnly(true)
                .setOngoing(true);

        builder.setSmallIcon(R.drawable.ic_mod_settings);
        builder.setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(R.drawable.ic_mod_notif_error)));

        builder.setContentTitle(mContext.getString(R.string.notify_download_paused));
        // When connected, the text omits the product name; otherwise the name is looked up as in
        // showAttachModNotification and formatted after the 20.
        if (connected) {
            String text = mContext.getResources().getString(R.string.notify_charge_battery, 20);
            builder.setContentText(text);
        } else {
            int vid = b.getInt("vid");
            int pid = b.getInt("pid");
            int id = IntroProducts.getProductNameResId(vid, pid);
            String productName = (id > 0) ? mContext.getResources().getString(id) : b.getString("product");
            // String.format uses the default locale and requires the resource string to take an
            // integer followed by a string.
            String text = String.format(
                    mContext.getResources().getString(R.string.notify_connect_and_charge_battery),
                    20, productName);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentText(text);
        }
        postNotificationByState(mNotificationManager,
                21, b, builder.build());
    }
    /**
     * Cancels only the fixed ID 103, independent of any device bundle.
     */
    public void cancelUnknownDeviceNotification() {
        mNotificationManager.cancel(ID_NOTIFICATION_OFFLINE_UNKNOWN);
    }

    /**
     * Posts under fixed ID 103, so each call replaces the previous unknown-device notification.
     * With learnMore it can be swiped away; without it, it stays ongoing.
     */
    public void showUnknownDeviceNotification(Intent learnMoreIntent, boolean learnMore) {
        Notification.Builder builder = new Notification.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setSmallIcon(R.drawable.ic_mod_settings)
                .setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(R.drawable.ic_mod_notif)))
                .setCategory(Notification.CATEGORY_STATUS)
                .setLocalOnly(true)
                .setContentTitle(mContext.getResources().getString(R.string.unknown_device_title))
                .setPriority(Notification.PRIORITY_MIN);
        if (learnMore) {
            builder.setOngoing(false);
            builder.setContentText(mContext.getResources().getString(R.string.unknown_device_learn_more_des));
        } else {
            builder.setContentText(mContext.getResources().getString(R.string.unknown_device_des));
            builder.setOngoing(true);
        }

        // learnMoreIntent is wrapped as an activity PendingIntent, so it has to target an
        // activity.
        builder.setContentIntent(
                PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), learnMoreIntent, 0));
        mNotificationManager.notify(ID_NOTIFICATION_OFFLINE_UNKNOWN, builder.build());
    }

    /**
     * Posts under fixed ID 102; the tap intent is wrapped with PendingIntent.getService, so
     * offlineDecisionIntent has to target a service.
     */
    public void showCapabilityDisabledNotification(Intent offlineDecisionIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setSmallIcon(R.drawable.ic_mod_settings)
                .setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(R.drawable.ic_mod_notif)))
                .setCategory(Notification.CATEGORY_STATUS)
                .setLocalOnly(true)
                .setContentTitle(mContext.getResources().getString(R.string.capability_disable_device_title))
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentText(mContext.getResources().getString(R.string.capability_disable_device_des));
        builder.setContentIntent(
                PendingIntent.getService(mContext, (int) System.currentTimeMillis(), offlineDecisionIntent, 0));

        mNotificationManager.notify(ID_NOTIFICATION_OFFLINE_DISABLED, builder.build());
    }

    public void cancelCapabilityDisabledNotification() {
        mNotificationManager.cancel(ID_NOTIFICATION_OFFLINE_DISABLED);
    }

    /**
     * Posts under fixed ID 101 and is removed automatically when tapped; the given intent is
     * launched as an activity.
     */
    public void showIntroNotification(Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.mod_background))
                .setContentText(mContext.getResources().getString(R.string.noti_text_intro))
                .setSmallIcon(R.drawable.ic_mod_settings)
                .setLargeIcon(ModUtils.toBitmap((VectorDrawable) mContext.getDrawable(R.drawable.ic_mod_notif)))
                .setContentTitle(mContext.getResources().getString(R.string.noti_title_intro))
                .setCategory(Notification.CATEGORY_STATUS)
                .setLocalOnly(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        builder.setContentIntent(
                PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), intent, 0));

        mNotificationManager.notify(ID_NOTIFICATION_OFFLINE, builder.build());
    }

    /**
     * Removes the intro notification when it was not already cleared by a tap.
     */
    public void cancelIntroNotification() {
        mNotificationManager.cancel(ID_NOTIFICATION_OFFLINE);
    }
}
