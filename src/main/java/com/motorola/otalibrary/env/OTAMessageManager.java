/*
 * Queues OTA requests and events and delivers them one at a time to per-device state-machine
 * targets. Callers use the static helpers, which wrap their arguments in an OTAMessageItem.
 * sendMessage submits that item to a single-thread pool, and the pool thread runs it; running it
 * calls handleMessage, which looks up the target by id and calls the matching method. All state is
 * static, so init must run before any message is sent, and shutdown ends delivery. Radio and
 * roaming events go out to every registered target id.
 */
package com.motorola.otalibrary.env;

import com.motorola.otalibrary.StateMachineHandler;
import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.shared.ContentUpdateStatus;
import com.motorola.otalibrary.shared.DownloadPreference;
import com.motorola.otalibrary.shared.UpdateFailureInfo;
import com.motorola.otalibrary.utils.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OTAMessageManager {

    /**
     * Keep-alive applies only to threads above the core size. With core and max both 1 there are
     * none, so this value has no effect.
     */
    private static final long THREAD_TIMEOUT = 0;
    /**
     * With one worker thread, messages run strictly in submission order and never at the same
     * time, so targets get no overlapping calls from here.
     */
    private static final int THREAD_MAX = 1;
    private static ThreadPoolExecutor mThreadPool;
    /**
     * Read on the pool thread by handleMessage and on callers' threads by the broadcast helpers.
     */
    static OTATargetManager mOtaTargetManager;

    /**
     * Messages
     */
    static final int REGISTER_DEVICE = 0;
    /**
     * Each code pairs with one queueing helper at the bottom of the class and one case in
     * handleMessage.
     */
    static final int UNREGISTER_DEVICE = 1;
    static final int CHECK_NEW_CONTENT = 2;
    static final int DOWNLOAD_CONTENT = 3;
    static final int CANCEL_OTA = 4;
    static final int DEFER_CONTENT_UPDATE = 5;
    static final int START_CONTENT_INSTALL = 6;
    static final int SET_CONTENT_UPDATE_STATUS = 7;
    static final int INTERNAL_NOTIFICATION = 8;
    static final int RADIO_UP = 9;
    static final int RADIO_DOWN = 10;
    static final int ROAMING = 11;
    static final int NOT_ROAMING = 12;
    static final int DOWNLOAD_NOTIFICATION = 13;
    static final int GET_DESCRIPTOR = 14;
    static final int POLL_EXPIRED = 15;

    public static void init(OTATargetManager targetManager) {
        // The LinkedBlockingQueue is unbounded, so execute never rejects a message for lack of
        // room; messages wait until the single thread is free.
        mThreadPool = new ThreadPoolExecutor(THREAD_MAX,
                THREAD_MAX,
                THREAD_TIMEOUT,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        mOtaTargetManager = targetManager;
    }

    /**
     * Stops the pool from accepting new work and clears the target manager once the tasks already
     * queued have run. Tasks already queued are not removed by shutdown().
     */
    public static void shutdown() {
        if (mThreadPool != null) {
            // If the pool is already shut down, no clearing task is queued and the manager
            // reference is left in place.
            if (!mThreadPool.isShutdown()) {
                // Captured so the clearing task nulls only the manager it was queued for. If init
                // installs a new manager before the task runs, the new one is kept.
                final OTATargetManager retired = mOtaTargetManager;
                // Queued behind every pending message. With one first-in-first-out worker, it runs
                // only after all of them are handled with the manager still set.
                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mOtaTargetManager == retired) {
                            mOtaTargetManager = null;
                        }
                    }
                });
            }
            // shutdown lets queued tasks finish, including the clearing task, but refuses new
            // ones.
            mThreadPool.shutdown();
        } else {
            // No pool was ever created, so nothing is queued and the manager can be cleared at
            // once.
            mOtaTargetManager = null;
        }
    }

    public static void sendMessage(OTAMessageItem messageItem) {
        // After shutdown, messages are dropped silently instead of execute throwing
        // RejectedExecutionException. The pool must exist here, so init must have run.
        if (!mThreadPool.isShutdown()) {
            mThreadPool.execute(messageItem);
        }
    }

    /**
     * Runs on the pool thread. Each active case looks up the target by id and does nothing when
     * getTarget returns null. REGISTER_DEVICE, UNREGISTER_DEVICE and DEFER_CONTENT_UPDATE take no
     * action, and a code with no case is ignored.
     */
    public static void handleMessage(OTAMessageItem message) {
        StateMachineHandler target;

        switch (message.message) {
            case REGISTER_DEVICE:
                break;

            case UNREGISTER_DEVICE:
                // no action, like REGISTER_DEVICE
                break;

            case CHECK_NEW_CONTENT:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - CHECK_NEW_CONTENT");
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null)
                    target.checkForUpdate(message.checkReason);
                break;

            case DOWNLOAD_CONTENT:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - DOWNLOAD_CONTENT");
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null)
                    target.onStartContentDownload(message.downloadPreference);
                break;

            case CANCEL_OTA:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - CANCEL_OTA");
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null) {
                    // This path always reports the user-cancelled failure code. Only the reason,
                    // carried in the version field, and the reporting flag come from the message.
                    target.cancelOTA(UpdateFailureInfo.FailureCode.UPDATE_CANCELLED_BY_USER,
                            message.version, message.reportStatus);
                }
                break;

            case DEFER_CONTENT_UPDATE:
                break;

            case START_CONTENT_INSTALL:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - START_CONTENT_INSTALL");
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null)
                    target.onStartInstall();
                break;

            case SET_CONTENT_UPDATE_STATUS:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - SET_CONTENT_UPDATE_STATUS");
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null)
                    target.onUpdateResult(message.contentUpdateStatus);
                break;

            case INTERNAL_NOTIFICATION:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - INTERNAL_NOTIFICATION");
                target = mOtaTargetManager.getTarget(message.id);
                // type and result reach the target only through this path, which starts at
                // internalNotification.
                if (target != null)
                    target.onContentDownloadResult(message.version, message.type, message.result);
                break;

            case RADIO_UP:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - RADIO_UP");
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null) {
                    target.onRadioUp();
                }
                break;

            case RADIO_DOWN:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - RADIO_DOWN");
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null) {
                    target.onRadioDown();
                }
                break;

            case ROAMING:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - ROAMING");
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null) {
                    target.onRoaming();
                }
                break;

            case NOT_ROAMING:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - NOT_ROAMING");
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null) {
                    target.onNotRoaming();
                }
                break;

            case DOWNLOAD_NOTIFICATION:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - DOWNLOAD_NOTIFICATION, device id=" + message.id);
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null) {
                    // Passes on the version that startDownloadNotification queued.
                    target.downloadContent(message.version);
                }
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - DOWNLOAD_NOTIFICATION break");
                break;

            case GET_DESCRIPTOR:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - GET_DESCRIPTOR");
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null) {
                    // reportStatus is passed through, and a fixed reason text is supplied because
                    // this message carries no reason of its own.
                    target.onGetDescriptor(message.version, message.reportStatus,
                            "Previous descriptor url expired/invalid, getting a fresh one");
                }
                break;

            case POLL_EXPIRED:
                Logger.info("OtaLibrary", "OTAMessageManager.handleMessage - POLL_EXPIRED, id=" + message.id);
                target = mOtaTargetManager.getTarget(message.id);
                if (target != null)
                    target.onPollingExpiryNotification();
                break;
        }
    }

    /**
     * Queue Messages
     */

    static void registerDevice(String id) {
        // Queued like any other message but handled as a no-op.
        sendMessage(new OTAMessageItem(id, REGISTER_DEVICE));
    }

    static void unregisterDevice(String id) {
        sendMessage(new OTAMessageItem(id, UNREGISTER_DEVICE));
    }

    static void checkForNewContent(String id, CheckReason checkReason) {
        sendMessage(new OTAMessageItem(id, CHECK_NEW_CONTENT, checkReason));
    }

    static void downloadContent(String id, DownloadPreference downloadPreference) {
        sendMessage(new OTAMessageItem(id, DOWNLOAD_CONTENT, downloadPreference));
    }

    static void cancelOTA(String id, String reason, boolean reportingStatus) {
        // Goes through the same queue as every message, so the cancel reaches the target only
        // after all earlier messages have run.
        sendMessage(new OTAMessageItem(id, CANCEL_OTA, reason, reportingStatus));
    }

    static void deferContentUpdate(String id) {
        sendMessage(new OTAMessageItem(id, DEFER_CONTENT_UPDATE));
    }

    static void startContentInstall(String id) {
        sendMessage(new OTAMessageItem(id, START_CONTENT_INSTALL));
    }

    static void setContentUpdateStatus(String id, ContentUpdateStatus contentUpdateStatus) {
        sendMessage(new OTAMessageItem(id, SET_CONTENT_UPDATE_STATUS, contentUpdateStatus));
    }

    static void radioUp() {
        // Queues one message per target id, in the order getTargets returns them. Each id is
        // looked up again when its message runs, and a null result then skips it.
        for (String id : mOtaTargetManager.getTargets()) {
            sendMessage(new OTAMessageItem(id, RADIO_UP));
        }
    }

    static void radioDown() {
        for (String id : mOtaTargetManager.getTargets()) {
            sendMessage(new OTAMessageItem(id, RADIO_DOWN));
        }
    }

    static void roaming() {
        for (String id : mOtaTargetManager.getTargets()) {
            sendMessage(new OTAMessageItem(id, ROAMING));
        }
    }

    static void notRoaming() {
        for (String id : mOtaTargetManager.getTargets()) {
            sendMessage(new OTAMessageItem(id, NOT_ROAMING));
        }
    }

    static void startDownloadNotification(String id, String version) {
        sendMessage(new OTAMessageItem(id, DOWNLOAD_NOTIFICATION, version));
    }

    static void internalNotification(String id, String version, String type, String result) {
        sendMessage(new OTAMessageItem(id, INTERNAL_NOTIFICATION, version, type, result));
    }

    static void actionGetDescriptor(String id, String version, boolean reportingStatus) {
        // version and reportingStatus are passed on to the target's onGetDescriptor call.
        sendMessage(new OTAMessageItem(id, GET_DESCRIPTOR, version, reportingStatus));
    }

    static void pollExpiredNotification(String id) {
        sendMessage(new OTAMessageItem(id, POLL_EXPIRED));
    }
}
