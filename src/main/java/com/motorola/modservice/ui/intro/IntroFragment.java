/*
 * Builds one intro page for a mod from its arguments bundle: vid and pid select a ProductInfo from
 * IntroProducts whose resource ids fill the title, image and description. It then resolves the
 * mod's package and tells the hosting IntroActivity which action button to show. If the app is
 * installed the button opens it; otherwise it offers a store download link, which a background
 * availability check may later withdraw. onStop cancels that check, and onResume hides the system
 * bars and action bar in landscape rotations.
 */
package com.motorola.modservice.ui.intro;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;

public class IntroFragment extends Fragment {

    private static final String logTag = "MODS-" + IntroFragment.class.getSimpleName();

    private AsyncTask loadTask;

    /**
     * The extras become the fragment's arguments, so the framework keeps them when the fragment is
     * recreated.
     */
    public static IntroFragment newInstance(Bundle extras) {
        IntroFragment frag = new IntroFragment();
        frag.setArguments(extras);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Bundle.getInt returns 0 for a missing key, unlike the -1 default the activity uses for
        // the same extras.
        int vid = args.getInt("vid");
        int pid = args.getInt("pid");
        ProductInfo product = IntroProducts.findProduct(vid, pid);
        if (product == null) {
            // A blank ProductInfo holds -1 for every id, so each positive-id check below fails and
            // only the "product" string from the arguments is shown.
            product = new ProductInfo();
        }

        View v = inflater.inflate(R.layout.intro_fragment, container, false);
        String productName = args.getString("product");
        // A title resource overrides the product name from the arguments.
        if (product.getTitleResId() > 0) {
            productName = getResources().getString(product.getTitleResId());
        }
        TextView name = (TextView) v.findViewById(R.id.product_name);
        name.setText(productName);

        if (product.getImageResId() > 0) {
            ImageView image = (ImageView) v.findViewById(R.id.primary_image);
            image.setBackgroundResource(product.getImageResId());
            image.setVisibility(View.VISIBLE);
        }
        if (product.getDescriptionResId() > 0) {
            TextView description = (TextView) v.findViewById(R.id.description);
            description.setText(product.getDescriptionResId());
        }

        // The package is derived from the "package" argument together with vid and pid; a null or
        // empty result means no button action.
        String pkg = ModUtils.getModPackage(args.getString("package"), vid, pid);
        bindPackageAction(args, v, pkg);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        int orientation = wm.getDefaultDisplay().getRotation();
        // In landscape, hide the system bars and the action bar
        switch (orientation) {
            case Surface.ROTATION_90: /* fall through */
            case Surface.ROTATION_270:
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                ActionBar ab = getActivity().getActionBar();
                if (ab != null) {
                    ab.hide();
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadTask != null) {
            // cancel(false) does not interrupt a running check, but a cancelled AsyncTask skips
            // onPostExecute, so no result reaches the activity after stop.
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    /**
     * Decides the action button for packageName and, for car dock mods, the description text. The
     * host must be IntroActivity because each branch that sets the button casts getActivity() to
     * it.
     */
    private void bindPackageAction(Bundle args, View root, String packageName) {
        // With no package the button is left as it was.
        if (packageName == null || packageName.isEmpty()) {
            Logger2.debug(logTag, "package name is emtpy or null");
            return;
        }
        Logger2.debug(logTag, "packageName = " + packageName);
        PackageManager packageManager = getActivity().getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        // The package has a launch intent: the button opens the companion app.
        if (launchIntent != null) {
            Logger2.debug(logTag, "has at least one intent to launch the package");
            ((IntroActivity)getActivity()).setButtonIntents(null, launchIntent);
        } else {
            // spawn an intent to play store
            Intent download = new Intent(Intent.ACTION_VIEW);
            String uriString = "market://details?id=" + packageName;
            // The region property defaults to "US" when unset; only "CN" switches the link to a
            // different app store page.
            if ("CN".equals(ModUtils.getSystemProperty("ro.product.locale.region", "US"))) {
                uriString = "http://www.appstore.example/appdetail/" + packageName + "/" + 0;
            }
            Logger2.debug(logTag, " fullAddress is " + uriString);
            download.setData(Uri.parse(uriString));

            ((IntroActivity)getActivity()).setButtonIntents(download, null);

            // The download button is set before availability is known; car dock mods also get the
            // download wording here, which a failed check replaces later.
            if (ModUtils.isCardock(args)) {
                TextView description = (TextView) root.findViewById(R.id.description);
                description.setText(getActivity().getResources()
                        .getString(R.string.intro_description_cardock_aa_download));
            }

            Logger2.debug(logTag, "no intent to launch the package, trying the playstore.");

            // Check availability in a background task
            loadTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return checkAvailability((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onAvailabilityResult((Boolean) result);
                }

                // Runs on the pool thread with the single package name passed to
                // executeOnExecutor.
                Boolean checkAvailability(String... packageNames) {
                    return ModUtils.isAvailableForDownload(packageNames[0]);
                }

                void onAvailabilityResult(Boolean available) {
                    // The result is unboxed here, so the check must return a non-null Boolean.
                    if (available) {
                        Logger2.debug(logTag, " is available for download.");
                    } else {
                        // Clearing both intents turns the button back to done with no intent.
                        Logger2.warn(logTag, "app unavailable on play store");
                        ((IntroActivity) getActivity()).setButtonIntents(null, null);
                        // Change disclaimer description for cardock if download is unavailable
                        if (ModUtils.isCardock(args)) {
                            TextView description = (TextView) root.findViewById(R.id.description);
                            description.setText(getActivity().getResources()
                                    .getString(R.string.intro_description_cardock_no_download));
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{packageName});
        }
    }

}
