/*
 * Decides whether an attached mod may be used and sends the answer back to the caller's
 * RemoteCallback. Binder requests are queued onto one background handler thread. There, the
 * manifest signature is checked against release and then debug certificate assets, and the stored
 * consent row in the mod content provider is read. When stored consent is not enough, the request
 * goes to ordered-broadcast consent receivers if any exist, or else to a system alert dialog.
 * Answers from the receiver, the dialog or a later change to the mod table all return as
 * MSG_AUTH_RESULT messages. Requests waiting on such an answer sit in pendingRequests, guarded by
 * the service's own monitor because the broadcast receiver reaches them from another thread.
 */
package com.motorola.modservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.motorola.mod.IModAuthenticator;
import com.motorola.mod.ModAuthRequest;
import com.motorola.mod.ModContract;
import com.motorola.mod.ModProtocol;
import com.motorola.mod.RemoteCallback;
import com.motorola.mod.Utils;
import com.motorola.modservice.CurrentUserHandle;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModAuthenticator extends Service {

    private static final String TAG = "ModAuthenticator";
    /**
     * Mirrors ModManagerService.adbInsecure; in this class it only gates extra logging.
     */
    private static final boolean DEBUG = ModManagerService.adbInsecure;
    private static final int MSG_AUTH_REQUEST = 0;
    /**
     * For this message arg1 is the certified flag and arg2 the authorized flag, each 1 or 0, and
     * obj is the ModAuthRequest.
     */
    private static final int MSG_AUTH_RESULT = 1;
    private static final int MSG_INITIALIZE = 2;
    private AuthBinder binder;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Holds requests waiting for a consent receiver or a provider change to answer them; it is
     * only touched through the synchronized helpers below.
     */
    private List<ModAuthRequest> pendingRequests;
    private ContentObserver contentObserver;
    /**
     * Asset file names from resource arrays; each name is opened as an X.509 certificate by
     * verifySignature.
     */
    private String[] debugCertificates;
    private String[] releaseCertificates;

    @Override
    public void onCreate() {
        binder = new AuthBinder();
        handlerThread = new HandlerThread("authenticator");
        handlerThread.start();
        handler = new AuthHandler(handlerThread.getLooper());
        // This message is queued before onCreate returns, and no binder call can arrive before
        // then, so the white-list parsing always runs ahead of the first request on the same
        // thread.
        handler.sendEmptyMessage(MSG_INITIALIZE);
        pendingRequests = new ArrayList<>();
        // Built with the handler, so onChange callbacks run on the authenticator thread, in order
        // with request messages; notifyForDescendants is true, so changes to URIs below the mod
        // URI are delivered too.
        contentObserver = new ModChangeObserver(handler);
        getContentResolver().registerContentObserver(ModContract.CONTENT_URI_MOD, true, contentObserver);
        Resources res = getResources();
        releaseCertificates = res.getStringArray(R.array.mod_cert_release);
        debugCertificates = res.getStringArray(R.array.mod_cert_debug);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(contentObserver);
        // quitSafely still runs messages that are already due, so requests queued just before
        // destruction are still handled.
        handlerThread.quitSafely();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder.asBinder();
    }

    private class AuthBinder extends IModAuthenticator.Stub {

        @Override
        public void requestAuth(ModAuthRequest request) {
            // Only enqueues the request and returns to the binder caller at once; the answer comes
            // later through the request's RemoteCallback.
            handler.obtainMessage(MSG_AUTH_REQUEST, 0, 0, request).sendToTarget();
        }
    }

    private class AuthHandler extends Handler {

        AuthHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTH_REQUEST:
                    ModAuthRequest request = (ModAuthRequest) msg.obj;
                    handleAuthRequest(request);
                    break;
                case MSG_AUTH_RESULT:
                    request = (ModAuthRequest) msg.obj;
                    // Converts the message ints back to booleans; any value other than 1 counts as
                    // false.
                    sendAuthResult(request.getResultReceiver(), msg.arg1 == 1, msg.arg2 == 1,
                            request);
                    break;
                case MSG_INITIALIZE:
                    runInitialization();
                    break;
            }
        }
    }

    /**
     * Records the final outcome first, with consent 1 or 0 matching authed, and then replies with
     * "result" and the request's private data under "private", which carries the "type" set in
     * handleAuthRequest. A RemoteException is only logged, so the recorded outcome stands even if
     * the caller never hears it.
     */
    private void sendAuthResult(RemoteCallback rc, boolean certified, boolean authed,
            ModAuthRequest request) {
        try {
            reportAuthResult(request.getVid(), request.getPid(), request.getUid(), certified,
                    authed ? 1 : 0, authed);
            Bundle b = request.getPrivateData();
            Bundle result = new Bundle();
            result.putBoolean("result", authed);
            result.putBundle("private", b);
            rc.sendResult(result);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to send result to receiver " + rc, e);
        }
    }

    /**
     * The metadata holds the signed bytes followed by the signature: the manifest "size" gives the
     * signed length. For example, 300 bytes of metadata with size 44 verify bytes 0 to 43 against
     * a 256-byte signature in bytes 44 to 299.
     */
    private void handleAuthRequest(ModAuthRequest request) {
        byte[] metadata = request.getModMetaData();
        Bundle bundle = request.getManifest();
        if (bundle != null) {
            int sigSize = bundle.getInt("size");
            String vendor = bundle.getString("vendor");
            String product = bundle.getString("product");
            boolean certified = false;
            String type = "eng";
            // Keeps the offsets inside the array; a size of 400 with 300 bytes of metadata skips
            // both loops and leaves the mod uncertified.
            boolean sizeValid = metadata != null && sigSize >= 0 && sigSize <= metadata.length;
            if (sizeValid) {
                // Verify with all release certs
                for (String certName : releaseCertificates) {
                    certified = verifySignature(metadata, 0, sigSize, metadata, sigSize,
                            metadata.length - sigSize, certName);
                    if (certified) {
                        // Only a release certificate match marks the type "user"; a debug match
                        // still certifies the mod but keeps "eng".
                        type = "user";
                        break;
                    }
                }
            }

            if (!certified && sizeValid) {
                // Verify with debug certs
                for (String certName : debugCertificates) {
                    certified = verifySignature(metadata, 0, sigSize, metadata, sigSize,
                            metadata.length - sigSize, certName);
                    if (certified) {
                        break;
                    }
                }
            }

            // Written before authorization so that the type travels back in the result bundle's
            // "private" entry whichever path answers.
            request.getPrivateData().putString("type", type);
            authorizeRequest(vendor, product, request, certified);
        } else {
            // Without a manifest there is no vendor, product or signature, so the request is
            // always treated as uncertified.
            authorizeRequest(null, null, request, false);
        }
    }

    /**
     * Loads one certificate from the app assets and checks the signature bytes with SHA256withRSA.
     * Every failure, thrown or not, is logged and ends in false, so the callers simply move on to
     * the next certificate name. The asset stream is closed in the finally block on every path.
     */
    private boolean verifySignature(byte[] metadata, int mOff, int mLen, byte[] signature, int sOff,
            int sLen, String certName) {
        Resources res = getResources();
        InputStream in = null;
        try {
            AssetManager am = res.getAssets();
            in = am.open(certName);
            if (in != null) {
                // certificate
                CertificateFactory cf = CertificateFactory
                        .getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
                // signature
                Signature sig = Signature.getInstance("SHA256withRSA");
                if (sig != null) {
                    sig.initVerify(cert);
                    sig.update(metadata, mOff, mLen);
                    boolean verifyOK = sig.verify(signature, sOff, sLen);
                    if (verifyOK) {
                        return true;
                    }
                    // A mismatch is not fatal; the caller's loop tries the remaining certificates.
                    Log.e(TAG, "Failed to verify signatures, might retry");
                } else {
                    Log.e(TAG, "Can't load SHA256withRSA");
                }
            } else {
                if (DEBUG) {
                    Log.e(TAG, "Unable to read certificate ");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to read certs", e);
        } catch (SignatureException e) {
            Log.e(TAG, "Signature Exception", e);
        } catch (CertificateException e) {
            Log.e(TAG, "Certificate Exception", e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "InvalidKey Exception", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgo Exception", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * A mod that checkAuthorized accepts is answered at once as authorized. Otherwise the attach
     * is recorded with consent -1 while the answer is outstanding. The request then goes to the
     * consent broadcast, and the dialog is shown only when no receiver for that broadcast exists.
     */
    private void authorizeRequest(String vendor, String product, ModAuthRequest request,
            boolean certified) {
        int vid = request.getVid();
        int pid = request.getPid();
        UUID uid = request.getUid();
        boolean authorized = checkAuthorized(vid, pid, uid, request.getManifest(),
                certified);
        if (authorized) {
            handler.obtainMessage(MSG_AUTH_RESULT, certified ? 1 : 0, 1,
                    request).sendToTarget();
        } else {
            reportAuthResult(vid, pid, uid, certified, -1, false);
            if (!requestUserConsent(request, certified)) {
                // Ask user consent with a dialog
                Resources res = getResources();
                // A null or empty vendor or product falls back to the "unknown" string.
                String vendorName = TextUtils.isEmpty(vendor) ? res
                        .getString(R.string.unknown) : vendor;
                String productName = TextUtils.isEmpty(product) ? res
                        .getString(R.string.unknown) : product;
                // The details string is formatted with the product name first and the vendor
                // second, and then parsed as HTML.
                Spanned message = Html.fromHtml(
                        res.getString(R.string.unauth_details, productName, vendorName));
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.unauth_confirmation_dialog, null);
                // The listener keeps the certified flag and the handler, so the user's choice
                // comes back through the same MSG_AUTH_RESULT path as every other answer.
                ConsentDialogListener dialogListener = new ConsentDialogListener(request,
                        (TextView) view.findViewById(R.id.auth_confirm_undo_instruction), certified,
                        handler);
                ViewGroup detailLayout = view.findViewById(R.id.auth_confirm_detail_layout);
                TextView details = detailLayout.findViewById(R.id.auth_confirm_detail_message);
                details.setText(message);
                CheckBox checkbox = view.findViewById(R.id.auth_confirm_checkbox);
                checkbox.setOnCheckedChangeListener(dialogListener);
                // Create an alert dialog
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setView(view)
                        .setPositiveButton(res.getString(R.string.ok), dialogListener)
                        .setOnCancelListener(dialogListener)
                        .create();
                final Window window = dialog.getWindow();
                // The system alert window type lets a service, which has no activity window, show
                // the dialog.
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                // The dialog has only a positive button; dismissing it by cancel reaches onCancel,
                // which reports the mod as not authorized.
                dialog.show();
            }
        }
    }

    /**
     * Returns true only when at least one receiver is registered for the pre-attach consent
     * action; only then is the request handed off. Receivers must hold the MOD_INTERNAL
     * permission. The broadcast is ordered and starts with RESULT_OK and the request's private
     * data as its result extras, and AuthResultReceiver runs last to read the final code.
     */
    private boolean requestUserConsent(ModAuthRequest request, boolean certified) {
        boolean res = false;
        Bundle bundle = request.getManifest();
        int vid = request.getVid();
        int pid = request.getPid();
        UUID uid = request.getUid();
        Bundle paramBundle = request.getPrivateData();
        PackageManager pm = getPackageManager();
        Intent intent = new Intent("com.motorola.mod.action.MOD_PRE_ATTACH_USER_CONSENT");
        List<ResolveInfo> resList = pm.queryBroadcastReceivers(intent, 0);
        if (resList != null && resList.size() != 0) {
            intent.putExtra("vendor", (bundle == null) ? null : bundle
                    .getString("vendor"));
            intent.putExtra("product", (bundle == null) ? null : bundle
                    .getString("product"));
            intent.putExtra("vid", vid);
            intent.putExtra("pid", pid);
            intent.putExtra("uid", new ParcelUuid(request.getUid()));
            intent.putExtra("minSDK", (bundle == null) ? null : bundle
                    .getString("minSDK"));
            intent.putExtra("certified", certified);
            intent.putExtra("minSDK", (bundle == null) ? null : bundle.getString("minSDK"));
            intent.putIntegerArrayListExtra("protocols", (bundle == null) ? null :
                    bundle.getIntegerArrayList("protocols"));
            res = true;
            // Added before the broadcast is sent so that the final receiver or the provider
            // observer can always find it.
            addRequest(request);
            sendOrderedBroadcastAsUser(intent, CurrentUserHandle.getUserHandle(),
                    "com.motorola.mod.permission.MOD_INTERNAL", new AuthResultReceiver(certified),
                    null, Activity.RESULT_OK, null, paramBundle);
        }
        return res;
    }

    /**
     * Matches on vid, pid and uid and returns the first match only, so a duplicate entry stays in
     * the list until a later lookup reaches it.
     */
    private ModAuthRequest findRequest(int vid, int pid, UUID uid) {
        synchronized (this) {
            for (ModAuthRequest request : pendingRequests) {
                if (request.getVid() == vid && request.getPid() == pid && Utils
                        .equals(uid, request.getUid())) {
                    return request;
                }
            }
            return null;
        }
    }

    private void removeRequest(ModAuthRequest request) {
        synchronized (this) {
            pendingRequests.remove(request);
        }
    }

    private void addRequest(ModAuthRequest request) {
        synchronized (this) {
            pendingRequests.add(request);
        }
    }

    /**
     * Lets the observer skip the provider query when nothing is waiting.
     */
    private boolean hasPendingRequests() {
        synchronized (this) {
            return pendingRequests.size() > 0;
        }
    }

    /**
     * Runs once on the handler thread from MSG_INITIALIZE.
     */
    private void runInitialization() {
        AuthWhiteListParser parser = new AuthWhiteListParser();
        parser.parseWhiteList(this, null);
    }

    /**
     * When mod table rows change while requests wait, this reads vid, pid, uid, is_certified and
     * has_user_consent for the changed URI. The stored is_certified and has_user_consent values
     * become arg1 and arg2 of the result message, so a stored consent of 1 authorizes and 0
     * denies.
     */
    private class ModChangeObserver extends ContentObserver {

        public ModChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (!selfChange && hasPendingRequests()) {
                Cursor c = getContentResolver().query(uri,
                        new String[]{
                                "vid",
                                "pid",
                                "uid",
                                "is_certified",
                                "has_user_consent"
                        }, null, null, null);
                while (c != null && c.moveToNext()) {
                    int vid = c.getInt(0);
                    int pid = c.getInt(1);
                    // A uid string that fails to parse leaves ModManagerService.nullUuid, so such
                    // a row only matches a request that carries that uid.
                    UUID uid = ModManagerService.nullUuid;
                    try {
                        uid = UUID.fromString(c.getString(2));
                    } catch (Exception e) {
                    }
                    ModAuthRequest request = findRequest(vid, pid, uid);
                    int consent = c.getInt(4);
                    // A consent of -1, the value authorizeRequest records while an answer is
                    // outstanding, leaves the request waiting.
                    if (request != null && consent != -1) {
                        // Consent is removed or being given
                        removeRequest(request);
                        if (DEBUG) {
                            Log.i(TAG, "auth result: " + c.getInt(3) + "," + c.getInt(4) + "," +
                                    uid);
                        }
                        handler.obtainMessage(MSG_AUTH_RESULT, c.getInt(3), c.getInt(4),
                                request).sendToTarget();
                        // Only one request is resolved per change notification; others wait for a
                        // later change.
                        break;
                    }
                }
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Authorized only when a mod row with the same vid, pid and uid has has_user_consent 1, and
     * that row was not stored as certified, or this attach is certified, or the manifest lists the
     * FIRMWARE protocol. For example, a row stored as certified now attaching unsigned without
     * FIRMWARE gives false and sends the request to consent. A mod that lists RAW must also have a
     * RAW row in the protocols table.
     */
    private boolean checkAuthorized(int vid, int pid, UUID uid, Bundle bundle, boolean certified) {
        boolean authorized = false;
        int mod_id = -1;
        String vidStr = "" + vid;
        String pidStr = "" + pid;
        // The uid is compared as its string form; a null uid matches only rows whose uid is an
        // empty string.
        String uidStr = uid == null ? "" : uid.toString();
        String[] selectionArgs = new String[]{vidStr, pidStr, uidStr};
        String selection = "vid = ? AND pid = ? AND uid = ? ";
        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(ModContract.CONTENT_URI_MOD,
                new String[]{
                        "_id",
                        "has_user_consent",
                        "is_certified"},
                selection, selectionArgs, null);
        if (c != null && c.getCount() > 0) {
            // Only the first row counts when several match.
            c.moveToFirst();
            mod_id = c.getInt(c.getColumnIndex("_id"));
            boolean storedCertified = c.getInt(c.getColumnIndex("is_certified"))
                    == 1;
            boolean firmware = false;
            ArrayList<Integer> protocols = bundle != null
                    ? bundle.getIntegerArrayList("protocols") : null;
            if (protocols != null) {
                firmware = protocols.contains(ModProtocol.Protocol.FIRMWARE.getValue());
            }
            authorized = c.getInt(c.getColumnIndex("has_user_consent"))
                    == 1 && (!storedCertified || certified || firmware);
        }
        if (c != null) {
            c.close();
        }
        // mod_id is the _id from the first query; this branch only runs when that query found a
        // row, because authorized is false otherwise.
        if (authorized && bundle != null) {
            boolean rawProtocol = false;
            ArrayList<Integer> protocols = bundle.getIntegerArrayList("protocols");
            if (protocols != null) {
                rawProtocol = protocols.contains(ModProtocol.Protocol.RAW.getValue());
            }
            if (rawProtocol) {
                // if there's no raw profile, not authorized
                String[] projection = new String[]{
                        "_id"
                };
                selection = "mod = ? AND protocol = ?";
                String idStr = Integer.toString(mod_id);
                String rawProtocolStr = Integer.toString(ModProtocol.Protocol.RAW.getValue());
                c = cr.query(ModContract.CONTENT_URI_PROTOCOLS, projection, selection,
                        new String[]{idStr, rawProtocolStr}, null);
                if (c != null) {
                    // No RAW protocol row for this mod withdraws the authorization; a null cursor
                    // leaves the earlier result unchanged.
                    authorized = c.getCount() != 0;
                    c.close();
                }
            }
        }
        return authorized;
    }

    /**
     * consent is -1 while an answer is still outstanding, otherwise 1 or 0.
     */
    private void reportAuthResult(int vid, int pid, UUID uid, boolean certified, int consent,
            boolean authed) {
        ModDbManager.getInstance().recordAttach(this, vid, pid, uid, certified, consent, authed);
    }

    /**
     * Turns the dialog into an answer. The OK button reports authorized only if the checkbox is
     * ticked, and cancelling always reports not authorized. checked starts false, so pressing OK
     * without ticking denies use.
     */
    private final class ConsentDialogListener implements DialogInterface.OnCancelListener,
            DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

        private final ModAuthRequest request;
        private final TextView undoText;
        private final Handler h;
        private boolean certified;
        private boolean checked;

        ConsentDialogListener(ModAuthRequest request, TextView undoText, boolean certified,
                Handler h) {
            this.request = request;
            this.undoText = undoText;
            this.h = h;
            this.certified = certified;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i == DialogInterface.BUTTON_POSITIVE) {
                if (checked) {
                    if (DEBUG) {
                        Log.i(TAG, "Allow to use the MOD");
                    }
                } else {
                    if (DEBUG) {
                        Log.i(TAG, "Disallow to use the MOD");
                    }
                }
                // Only the positive button is handled, matching the single button the dialog is
                // built with.
                h.obtainMessage(MSG_AUTH_RESULT, certified ? 1 : 0, checked ? 1 : 0,
                        request).sendToTarget();
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (DEBUG) {
                Log.i(TAG, "Disallow to use the MOD");
            }
            h.obtainMessage(MSG_AUTH_RESULT, certified ? 1 : 0, 0,
                    request).sendToTarget();
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            this.checked = isChecked;
            // Ticking shows the undo instruction with 32 pixels of bottom padding; unticking
            // clears the text and padding.
            if (isChecked) {
                if (undoText != null) {
                    undoText.setText(R.string.unauth_undo_instruction);
                    undoText.setPadding(0, 0, 0, 32);
                }
            } else {
                if (undoText != null) {
                    undoText.setText("");
                    undoText.setPadding(0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Final receiver of the consent broadcast. The field named consent holds the certified flag
     * from the constructor and is sent as arg1.
     */
    private class AuthResultReceiver extends BroadcastReceiver {

        private boolean consent;

        AuthResultReceiver(boolean certified) {
            consent = certified;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int code = getResultCode();
            // If the code is still the initial RESULT_OK, the request stays pending until a
            // provider change resolves it through the observer. Any other code ends it as not
            // authorized, using the vid, pid and uid extras to find it.
            if (code != Activity.RESULT_OK) {
                int vid = intent.getIntExtra("vid", -1);
                int pid = intent.getIntExtra("pid", -1);
                ParcelUuid puid = intent.getParcelableExtra("uid");
                ModAuthRequest request = findRequest(vid, pid, puid == null ? null : puid
                        .getUuid());
                if (request == null) {
                    // The request is already gone when the observer has answered it first, so the
                    // result is not sent twice.
                    return;
                }
                removeRequest(request);
                handler.obtainMessage(MSG_AUTH_RESULT, consent ? 1 : 0, 0, request)
                        .sendToTarget();
            }
        }
    }
}
