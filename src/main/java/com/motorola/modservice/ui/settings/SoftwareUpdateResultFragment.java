/*
 * Builds the update-result screen from its fragment arguments. onCreateView copies the arguments
 * into an UpdateStatus and picks a layout. When "code" is 0 and the release notes contain a URL, a
 * WebView loads that URL with a locale parameter; when code is 0 without one, the version and
 * release notes are shown as text; any other code shows the unavailable layout. If the layout has
 * an ok button, code 0 makes it broadcast USER_SELECT_DOWNLOAD with all the arguments, and either
 * way it finishes the activity. The close button shows only when opened from a notification.
 */
package com.motorola.modservice.ui.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.modservice.CurrentUserHandle;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoftwareUpdateResultFragment extends Fragment {

    private static final String logTag = "MODS-" + SoftwareUpdateResultFragment.class.getSimpleName();

    private WebView webView;

    boolean updateAvailable;

    /**
     * Holds the arguments read in onCreateView; status is fixed at 1 there, and toString only
     * feeds the log line.
     */
    public static class UpdateStatus {

        int status;

        long size;

        String releaseNotes;

        String version;

        String uri;

        int resultCode;

        boolean mandatory;

        @Override
        public String toString() {
            return "status=" + status + ", size=" + size + ", version=" + version +
                    ",releaseNotes=" + releaseNotes + ",resultCode=" + resultCode + ", uri=" + uri + ", manDatory" + mandatory;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Arguments are assumed non-null; the hosting activity adds this fragment only after
        // setting non-null extras as its arguments.
        Bundle args = getArguments();
        updateAvailable = args.getBoolean("update_available", false);
        UpdateStatus status = new UpdateStatus();
        // A missing "code" defaults to 0 and so takes the update-available path.
        status.resultCode = args.getInt("code", 0);
        status.releaseNotes = args.getString("release_notes");
        status.size = args.getLong("size", 0);
        status.status = 1;
        status.version = args.getString("version");
        status.mandatory = args.getBoolean("isMandatory", false);

        Logger2.error(logTag, "updateStatus:" + status);
        View view;
        if (status.resultCode == 0) {
            String ota_link = pullOtaLink(status.releaseNotes);
            if (ota_link != null) {
                view = inflater.inflate(R.layout.software_update_available_web, container, false);
                webView = (WebView) view.findViewById(R.id.webView_id);
                webView.setVisibility(View.VISIBLE);
                webView.setWebViewClient(new OtaWebViewClient());
                webView.loadUrl(ota_link);
            } else {
                view = inflater.inflate(R.layout.software_update_available, container, false);
                populateDetails(view, status);
            }
        } else {
            view = inflater.inflate(R.layout.software_update_unavailable, container, false);

        }

        // The three layouts differ, so the ok and close buttons may be absent and are
        // null-checked.
        Button button = (Button) view.findViewById(R.id.ok);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = getArguments();
                    // Re-reads the code from the arguments at click time; it is the same value as
                    // status.resultCode.
                    int resultCode = args.getInt("code", 0);
                    if (resultCode == 0) {
                        Intent intent = new Intent("com.motorola.modservice.ui.USER_SELECT_DOWNLOAD");
                        intent.putExtras(args);
                        // Sent to the current user with the internal permission, so only holders
                        // of that permission receive the download request.
                        getContext().sendBroadcastAsUser(intent, CurrentUserHandle.get(),
                                "com.motorola.mod.permission.MOD_INTERNAL");

                        getActivity().finish();
                    } else {
                        getActivity().finish();
                    }
                }
            });
        }

        Button closeButton = (Button) view.findViewById(R.id.close);
        if (closeButton != null) {
            // show close button if its from notifications

            boolean fromNotification = args.getBoolean("from_notification", false);
            if (fromNotification) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private void populateDetails(View view, UpdateStatus status) {
        TextView versionText = (TextView) view.findViewById(R.id.software_version);
        if (versionText != null) {
            versionText.setText(status.version);
        }

        TextView releaseNotesText = (TextView) view.findViewById(R.id.software_release_note);
        if (releaseNotesText != null) {
            releaseNotesText.setText(status.releaseNotes);
        }
    }

    /**
     * Returning true after loading keeps links in the OTA page inside this WebView.
     */
    private class OtaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    private String pullOtaLink(String releaseNotes) {
        String url = null;
        Logger2.debug(logTag, "pullOtaLink : " + releaseNotes);
        if (releaseNotes != null) {
            final String URL_REGEX = "\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";
            final Pattern p = Pattern.compile(URL_REGEX);
            final Matcher m = p.matcher(releaseNotes);
            if (m.find()) {
                url = m.group(); // the matched url string
                if (url.startsWith("(") && url.endsWith(")")) {
                    url = url.substring(1, url.length() - 1);
                }
                // The URL's own query decides the separator: "&" if it already has a "?",
                // otherwise "?" starts the query.
                url += (url.contains("?") ? "&" : "?") + "hl" + "=" + ModUtils.getLocaleString(getContext());
                Logger2.debug(logTag, "OTA url is " + url);
            }
        }
        return url;
    }

}
