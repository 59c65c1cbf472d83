/*
 * Looks up product metadata and intro screens for a mod from its vendor ID and product ID. Every
 * lookup first turns the pair into a string key through smashKey, which shortens the product ID
 * with getBasePid and joins both numbers as "vid;pid". That key then indexes the static tables
 * built at class load. Only findProduct falls back to a key holding just the vendor ID.
 * getIntroFragments combines the generic IntroFragment with fresh copies of any extra fragments
 * registered for the key, and a skip set can drop the generic page.
 */
package com.motorola.modservice.ui.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IntroProducts {
    private static final String TAG = "MODS-" + IntroProducts.class.getSimpleName();

    /**
     * Keys are plain strings of the form "vendor;product" in decimal, the same shape smashKey
     * produces; a table entry is found only when smashKey's output equals one of these strings
     * character for character.
     */
    private static final String KEY_ESPRESSO = Integer.toString(296)
            + ";" + Integer.toString(768);
    private static final String KEY_CONCERT = Integer.toString(296)
            + ";" + Integer.toString(1024);
    private static final String KEY_PROJECTOR = Integer.toString(296)
            + ";" + Integer.toString(1280);
    private static final String KEY_296_1536 = Integer.toString(296)
            + ";" + Integer.toString(1536);
    private static final String KEY_INCIPIO_BATTERY_EXTRA = Integer.toString(1768842089)
            + ";" + Integer.toString(1064449);
    private static final String KEY_INCIPIO_BATTERY = Integer.toString(1768842089)
            + ";" + Integer.toString(1);
    private static final String KEY_INCIPIO_BATTERY_KS = Integer.toString(1768842089)
            + ";" + Integer.toString(2);
    private static final String KEY_INCIPIO_BATTERY_TUMI = Integer.toString(1768842089)
            + ";" + Integer.toString(3);
    private static final String KEY_INCIPIO_BATTERY_WIRELESS = Integer.toString(1768842089)
            + ";" + Integer.toString(257);
    private static final String KEY_INCIPIO_BATTERY_KS_WIRELESS = Integer.toString(1768842089)
            + ";" + Integer.toString(258);
    private static final String KEY_INCIPIO_BATTERY_TUMI_WIRELESS = Integer.toString(1768842089)
            + ";" + Integer.toString(259);
    private static final String KEY_INCIPIO_STYLE = Integer.toString(1768842089)
            + ";" + Integer.toString(513);
    private static final String KEY_INCIPIO_STYLE_KS = Integer.toString(1768842089)
            + ";" + Integer.toString(514);
    private static final String KEY_INCIPIO_STYLE_TUMI = Integer.toString(1768842089)
            + ";" + Integer.toString(515);
    private static final String KEY_CAR_DOCK = Integer.toString(1768842089)
            + ";" + Integer.toString(769);
    private static final String KEY_JBL_CONCERT = Integer.toString(541737548)
            + ";" + Integer.toString(4158465);
    private static final String KEY_JBL_CONCERT_ALT = Integer.toString(541737548)
            + ";" + Integer.toString(1);
    private static final String KEY_MOPHIE_BATTERY = Integer.toString(1297043528)
            + ";" + Integer.toString(1);
    private static final String KEY_UPDATE = Integer.toString(-1)
            + ";" + Integer.toString(1);
    private static final String KEY_DISCONNECT_TIPS = Integer.toString(-1)
            + ";" + Integer.toString(2);
    /**
     * This key has no semicolon, so smashKey never produces it; only the vendor-only fallback in
     * findProduct reaches it, so any product ID from vendor 786 without an exact entry resolves to
     * this entry.
     */
    private static final String KEY_MDK = Integer.toString(786);

    /**
     * These lists hold single fragment instances. Every call to getIntroFragments for a mapped key
     * returns new instances of the same Fragment classes rather than these objects.
     */
    private static ArrayList<Fragment> WIRELESS_FRAGMENTS;
    private static ArrayList<Fragment> DISCONNECT_FRAGMENTS;
    static {
        // This block must stay above the next one: Java runs static initializers in source order,
        // and FRAGMENTS_BY_KEY stores these list objects, so they have to exist first.
        WIRELESS_FRAGMENTS = new ArrayList<>();
        WIRELESS_FRAGMENTS.add(new WirelessChargingFragment());
        DISCONNECT_FRAGMENTS = new ArrayList<>();
        DISCONNECT_FRAGMENTS.add(new DisconnectTipsFragment());
    }

    /**
     * Product metadata indexed by smashKey output, or by a bare vendor ID string for the
     * findProduct fallback.
     */
    private static final Map<String, ProductInfo> PRODUCTS;
    /**
     * Extra fragments shown after the intro; several keys share one list object, so changing that
     * list affects every one of them.
     */
    private static final Map<String, ArrayList<Fragment>> FRAGMENTS_BY_KEY;
    /**
     * Keys whose extra fragments replace the generic intro page; getIntroFragments consults this
     * set only when the key also has an entry in FRAGMENTS_BY_KEY.
     */
    private static final Set<String> SKIP_INTRO_KEYS;
    private static final Set<String> CONCERT_KEYS;
    private static final Map<String, String[]> PACKAGE_EXTRAS;
    static {
        PRODUCTS = new HashMap<>();
        PRODUCTS.put(KEY_ESPRESSO,
                new ProductInfo(R.string.product_espresso, R.drawable.graphic_battery, R.string.intro_description_battery));
        PRODUCTS.put(KEY_INCIPIO_BATTERY_EXTRA,
                new ProductInfo(R.string.product_incipio_battery, R.drawable.graphic_battery, R.string.intro_description_battery));
        PRODUCTS.put(KEY_INCIPIO_BATTERY,
                new ProductInfo(R.string.product_incipio_battery, R.drawable.graphic_battery, R.string.intro_description_battery));
        PRODUCTS.put(KEY_INCIPIO_BATTERY_KS,
                new ProductInfo(R.string.product_incipio_battery_ks, R.drawable.graphic_battery, R.string.intro_description_battery));
        PRODUCTS.put(KEY_INCIPIO_BATTERY_TUMI,
                new ProductInfo(R.string.product_incipio_battery_tumi, R.drawable.graphic_battery, R.string.intro_description_battery));
        PRODUCTS.put(KEY_INCIPIO_BATTERY_WIRELESS,
                new ProductInfo(R.string.product_incipio_battery, R.drawable.graphic_battery, R.string.intro_description_batt_wireless));
        PRODUCTS.put(KEY_INCIPIO_BATTERY_KS_WIRELESS,
                new ProductInfo(R.string.product_incipio_battery_ks, R.drawable.graphic_generic, R.string.intro_description_batt_wireless));
        PRODUCTS.put(KEY_INCIPIO_BATTERY_TUMI_WIRELESS,
                new ProductInfo(R.string.product_incipio_battery_tumi, R.drawable.graphic_battery, R.string.intro_description_batt_wireless));
        PRODUCTS.put(KEY_INCIPIO_STYLE,
                new ProductInfo(R.string.product_incipio_style, R.drawable.graphic_battery, R.string.intro_description_style));
        PRODUCTS.put(KEY_INCIPIO_STYLE_KS,
                new ProductInfo(R.string.product_incipio_style_ks, R.drawable.graphic_generic,
                                R.string.intro_description_style_ks, "com.incipio.fashionlivewallpaper"));
        PRODUCTS.put(KEY_INCIPIO_STYLE_TUMI,
                new ProductInfo(R.string.product_incipio_style_tumi, R.drawable.graphic_battery,
                                R.string.intro_description_style_tumi, "com.incipio.tumitravelwidget"));
        // A title of -1 makes getProductNameResId return the same -1 it uses for an unmapped key,
        // so callers cannot tell the two cases apart.
        PRODUCTS.put(KEY_CAR_DOCK,
                new ProductInfo(-1, R.drawable.img_intro_car_dock, R.string.intro_description_cardock));
        PRODUCTS.put(KEY_CONCERT,
                new ProductInfo(R.string.product_concert, R.drawable.graphic_speaker, R.string.intro_description_concert));
        PRODUCTS.put(KEY_JBL_CONCERT,
                new ProductInfo(R.string.product_jbl_concert, R.drawable.graphic_speaker, R.string.intro_description_concert));
        PRODUCTS.put(KEY_JBL_CONCERT_ALT,
                new ProductInfo(R.string.product_jbl_concert, R.drawable.graphic_speaker, R.string.intro_description_concert));
        PRODUCTS.put(KEY_MOPHIE_BATTERY,
                new ProductInfo(R.string.product_mophie_battery, R.drawable.graphic_battery, R.string.intro_description_battery));
        PRODUCTS.put(KEY_UPDATE,
                new ProductInfo(R.string.mr_update_default_title, R.drawable.graphic_update, R.string.mr_update_default_desc));
        PRODUCTS.put(KEY_MDK,
                new ProductInfo(R.string.product_mdk, R.drawable.graphic_mdk, R.string.intro_description_mdk));
        PRODUCTS.put(KEY_PROJECTOR,
                new ProductInfo(R.string.product_projector));

        FRAGMENTS_BY_KEY = new HashMap<>();
        FRAGMENTS_BY_KEY.put(KEY_INCIPIO_BATTERY_WIRELESS, WIRELESS_FRAGMENTS);
        FRAGMENTS_BY_KEY.put(KEY_INCIPIO_BATTERY_KS_WIRELESS, WIRELESS_FRAGMENTS);
        FRAGMENTS_BY_KEY.put(KEY_INCIPIO_BATTERY_TUMI_WIRELESS, WIRELESS_FRAGMENTS);
        FRAGMENTS_BY_KEY.put(KEY_DISCONNECT_TIPS, DISCONNECT_FRAGMENTS);

        SKIP_INTRO_KEYS = new HashSet<>();
        SKIP_INTRO_KEYS.add("0;4");
        SKIP_INTRO_KEYS.add(KEY_DISCONNECT_TIPS);

        CONCERT_KEYS = new HashSet<>();
        CONCERT_KEYS.add(KEY_CONCERT);
        CONCERT_KEYS.add(KEY_JBL_CONCERT);
        CONCERT_KEYS.add(KEY_JBL_CONCERT_ALT);
        CONCERT_KEYS.add(KEY_CAR_DOCK);

        PACKAGE_EXTRAS = new HashMap<>();

    }

    /**
     * Tries the exact vendor-and-product key, then the vendor ID alone, and returns null when
     * neither is mapped. For example vendor 786 with product 5 builds "786;5", finds nothing, then
     * matches "786".
     */
    public static ProductInfo findProduct(int vendorId, int productId) {
        String key = smashKey(vendorId, productId);
        if (PRODUCTS.get(key) != null) {
            return PRODUCTS.get(key);
        }
        return PRODUCTS.get(Integer.toString(vendorId));
    }

    /**
     * There is no vendor-only fallback here, so an entry such as the 786 one is not found; -1 is
     * returned when nothing matches.
     */
    public static int getProductNameResId(int vendorId, int productId) {
        String key = smashKey(vendorId, productId);
        ProductInfo product = PRODUCTS.get(key);
        if (product != null) {
            return product.getTitleResId();
        }
        return -1;
    }

    public static String getProductPackage(int vendorId, int productId) {
        String key = smashKey(vendorId, productId);
        ProductInfo product = PRODUCTS.get(key);
        // Null for an unmapped key, otherwise the entry's subtitle value.
        return (product != null) ? product.getSubtitle() : null;
    }


    // Drops the lowest byte of the product ID when it has more than one byte
    private static int getBasePid(int productId) {
        Logger2.debug(TAG, "getBasePid pid is " + productId);
        // Worked example: 4660 is "1234" in hex, which has four digits, so the last two are cut to
        // "12" and the result is 18. A value from 0 to 255 has at most two hex digits and comes
        // back unchanged.
        String pidHexStr = Integer.toHexString(productId);
        // Negative IDs print as eight hex digits in two's complement, so -1 becomes "ffffff" after
        // the cut and parses to 16777215 rather than staying negative.
        if (pidHexStr.length() > 2) {
            pidHexStr = pidHexStr.substring(0, pidHexStr.length() - 2);
            productId = Integer.parseInt(pidHexStr, 16);
            Logger2.debug(TAG, "getBasePid returns " + productId);
        }
        return productId;
    }

    private static String smashKey(int vid, int pid) {
        pid = getBasePid(pid);
        // Only the product ID is shortened; the vendor ID is used as given. Vendor -1 with product
        // 2 gives "-1;2".
        String key = vid + ";" + pid;
        Logger2.debug(TAG, "smashKey returns " + key);
        return key;
    }

    public static ArrayList<Fragment> getIntroFragments(Bundle args) {
        // Bundle.getInt yields 0 for a missing "vid" or "pid", so a bundle without them is looked
        // up as key "0;0".
        int vid = args.getInt("vid");
        int pid = args.getInt("pid");
        String key = smashKey(vid, pid);
        ArrayList<Fragment> arr = new ArrayList<>();

        ArrayList<Fragment> extras = FRAGMENTS_BY_KEY.get(key);
        if (extras != null) {
            // Not all extra fragments want a generic mod info fragment.
            if (!SKIP_INTRO_KEYS.contains(key) || extras.size() <= 0) {
                Fragment introFragment = IntroFragment.newInstance(args);
                if (introFragment != null) {
                    arr.add(introFragment);
                }
            }
            // Each extra is a freshly constructed instance of the stored fragment's class, so the
            // shared static objects are never handed to a FragmentManager.
            for (Fragment frag : extras) {
                arr.add(newFragmentLike(frag));
            }
        } else {
            // Keys without extras get just the generic intro fragment.
            arr.add(IntroFragment.newInstance(args));
        }

        return arr;
    }

    /**
     * Reflection needs a public no-argument constructor on the fragment class; if instantiation
     * fails the checked exception is rethrown unchecked, so getIntroFragments throws instead of
     * returning a partial list.
     */
    private static Fragment newFragmentLike(Fragment frag) {
        try {
            return frag.getClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The product ID passes through getBasePid before the set check, like every other lookup here.
     */
    public static boolean isConcertProduct(int vendorId, int productId) {
        String key = smashKey(vendorId, productId);
        return CONCERT_KEYS.contains(key);
    }

    public static String[] getExtraPackages(int vendorId, int productId) {
        String key = smashKey(vendorId, productId);
        return PACKAGE_EXTRAS.get(key);
    }

    /**
     * Compares the raw IDs without smashKey; the pair -1 and 1 is the one behind KEY_UPDATE.
     */
    public static boolean isUnknownDevice(int vendorId, int productId) {
        return (vendorId == -1 && productId == 1);
    }


    /**
     * These three values are the parts of KEY_UPDATE ("-1;1") and KEY_DISCONNECT_TIPS ("-1;2");
     * products 1 and 2 pass getBasePid unchanged, so IDs built from them land on those entries.
     */
    public static int getInternalVendorId() {
        return -1;
    }

    public static int getUpdateProductId() {
        return 1;
    }

    public static int getDisconnectTipsProductId() {
        return 2;
    }
}
