/*
 * Parses and compares eight-part dotted version strings: a flavour; numeric major, minor and
 * build; then hardware, carrier, language and geography, which together form a family. fromString
 * is the only path that fills every field, including the original text that equals and hashCode
 * use, so setters change toString but not equality. Ordering compares the numbers only within one
 * family and otherwise compares the family parts.
 */
package com.motorola.otalibrary.utils;

import java.io.IOException;
import java.util.regex.PatternSyntaxException;

public final class Version implements Comparable<Version> {
    public static final String EMULATOR_CARRIER = "Blurdev";

    public static final String DEFAULT_FLAVOUR = "Blur_Version";
    private static final String REG_EXP = "\\.";
    private String mTotal;
    private int mMajor;
    private int mMinor;
    private int mBuild;
    private String mHardware;
    private String mCarrier;
    private String mLanguage;
    private String mGeography;
    // Version Flavour
    private String mflavour;

    // Parts of the version string, in the order they appear
    private enum sec_t {
        /**
         * The ordinals index the split array in fromString, and the number of constants sets the
         * required part count to eight, so adding or reordering constants changes what parses.
         */
        flavour, major, minor, build, hardware, carrier, language, geography
    }

    /**
     * Splits on literal dots and requires exactly eight parts; for example
     * "Flav.1.2.30.hw.car.en.us" gives major 1, minor 2 and build 30. split drops trailing empty
     * parts, so a string ending in a dot fails the count. A non-numeric major, minor or build
     * raises IOException.
     */
    public static Version fromString(String strver) throws IOException {
        String[] ss;
        try {
            ss = strver.split(REG_EXP);
        } catch (PatternSyntaxException e) {
            throw new IOException(e.toString());
        }
        if (ss.length != sec_t.values().length)
            throw new IOException(String.format("not enough parts in version %s: %s", strver,
                    ss.length));
        Version vers = new Version();
        vers.mflavour = ss[sec_t.flavour.ordinal()];
        try {
            vers.mMajor = Integer.parseInt(ss[sec_t.major.ordinal()]);
            vers.mMinor = Integer.parseInt(ss[sec_t.minor.ordinal()]);
            vers.mBuild = Integer.parseInt(ss[sec_t.build.ordinal()]);
        } catch (Exception e) {
            throw new IOException(String.format(
                    "failed to parse %s %s %s major minor build number is wrong",
                    ss[sec_t.major.ordinal()], ss[sec_t.minor.ordinal()],
                    ss[sec_t.build.ordinal()]
            ));
        }
        vers.mHardware = ss[sec_t.hardware.ordinal()];
        vers.mCarrier = ss[sec_t.carrier.ordinal()];
        vers.mLanguage = ss[sec_t.language.ordinal()];
        vers.mGeography = ss[sec_t.geography.ordinal()];
        // The input is kept verbatim, so minor "02" and minor "2" give unequal versions even
        // though both print as 2.
        vers.mTotal = strver;
        return vers;
    }

    @Override
    public String toString() {
        // Rebuilt from the fields, with DEFAULT_FLAVOUR used when the flavour is null or empty.
        return String.format("%s.%d.%d.%d.%s.%s.%s.%s",
                mflavour != null && mflavour.length() > 0 ? mflavour : DEFAULT_FLAVOUR,
                mMajor,
                mMinor,
                mBuild,
                mHardware, mCarrier, mLanguage, mGeography);
    }

    public String getNumber() {
        return String.format("%s.%s.%s", mMajor, mMinor, mBuild);
    }

    public int getMajorNumber() {
        return mMajor;
    }

    public int getMinorNumber() {
        return mMinor;
    }

    public int getBuildNumber() {
        return mBuild;
    }

    public String getHardware() {
        return mHardware;
    }

    public void setHardware(String hw) {
        mHardware = hw;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public void setCarrier(String carrier) {
        mCarrier = carrier;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String lang) {
        mLanguage = lang;
    }

    public String getGeography() {
        return mGeography;
    }

    public void setGeography(String geo) {
        mGeography = geo;
    }

    public String getFlavour() {
        return mflavour;
    }

    public void setMajorMinorVersion(int maj, int min, int build) {
        mMajor = maj;
        mMinor = min;
        mBuild = build;
    }


    /**
     * True only when the argument is strictly higher by major, then minor, then build; family
     * parts are ignored. For this 1.2.3, argument 1.3.0 gives true and 1.2.3 gives false.
     */
    public boolean lessThan(Version version) {
        return version.getMajorNumber() > mMajor
        || (version.getMajorNumber() == mMajor && version.getMinorNumber() > mMinor)
        || (version.getMajorNumber() == mMajor && version.getMinorNumber() == mMinor
        && version.getBuildNumber() > mBuild);
    }

    /**
     * Treats the first three dot parts of the string as major.minor.build and returns true when
     * this version is at or below them. For this 1.2.3, both "1.2.3" and "1.3.0" give true.
     */
    public boolean lessThanOrEqual(String version) throws IOException {
        try {
            String[] ss = version.split(REG_EXP);
            return Integer.parseInt(ss[0]) > mMajor ||
            (Integer.parseInt(ss[0]) == mMajor && Integer.parseInt(ss[1]) > mMinor) ||
            (Integer.parseInt(ss[0]) == mMajor && Integer.parseInt(ss[1]) == mMinor
            && (Integer.parseInt(ss[2]) > mBuild || Integer.parseInt(ss[2]) == mBuild));
        } catch (PatternSyntaxException e) {
            throw new IOException(e.toString());
        } catch (NumberFormatException e) {
            throw new IOException(e.toString());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Version && mTotal.equals(((Version) o).mTotal);
    }

    /**
     * A family means equal hardware, carrier, language and geography; the flavour and the numbers
     * play no part.
     */
    public boolean equalsFamily(Version obj) {
        return mHardware.equals(obj.getHardware()) && mCarrier.equals(obj.getCarrier()) &&
                mLanguage.equals(obj.getLanguage()) && mGeography.equals(obj.getGeography());
    }

    @Override
    public int hashCode() {
        return mTotal.hashCode();
    }

    public String getDefault() {
        return String.format("Blur_Version.0.0.0.%s.%s.%s.%s", mHardware, mCarrier, mLanguage,
                mGeography);
    }

    /**
     * Treats both 0.0.0 and 0.0.1 as default.
     */
    public boolean isDefault() {
        return (mMajor == 0 && mMinor == 0 && mBuild <= 1);
    }

    @Override
    public int compareTo(Version another) {
        int ret = 0;

        if (this.equalsFamily(another)) {
            //Compare major version
            if ((mMajor - another.mMajor) != 0)
                ret = mMajor - another.mMajor;
            else {
                //Compare minor version
                if ((mMinor - another.mMinor) != 0)
                    ret = mMinor - another.mMinor;
                else {
                    //Compare Build number
                    if ((mBuild - another.mBuild) != 0)
                        ret = mBuild - another.mBuild;
                    else
                        ret = 0;
                }
            }
        }
        //The build number for two versions is to be compared only when they belong to the same family
        else {
            ret = mHardware.compareTo(another.mHardware);
            if (ret == 0) {
                ret = mCarrier.compareTo(another.mCarrier);
                if (ret == 0) {
                    ret = mLanguage.compareTo(another.mLanguage);
                    if (ret == 0)
                        ret = mGeography.compareTo(another.mGeography);
                }
            }
        }
        return ret;
    }
}
