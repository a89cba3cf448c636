/*
 * Gates client features by platform and app version. Each constant carries its own minimum version
 * per feature, and every check first normalizes the version through getRealVersion before
 * comparing. Some thresholds are shared static constants instead of per-platform values, and
 * builds in the isKitKatBuild range are refused by the Jitsi and Zoom checks whatever their
 * version. Each constant also holds a Gson object mapping MIME types to preferred app ids, built
 * by createJsonObject while the constants are constructed.
 */
package evnedor.core.enums;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import evnedor.core.net.Constants;

public enum OperationSystem {

    /**
     * iOS needs real version 999 for inline forms and gets an empty preferred-apps object, because
     * createJsonObject reads no rows when the MIME list is empty.
     */
    IOS("iOS", 105, 105, 999, 121, 143, 164, 174, createJsonObject(
             new String[]{},
             new String[][]{ {} })),
     ANDROID("Android", 115, 110, 0, 0, 0, 0, 174,
             createJsonObject(new String[]{"application/pdf"},
                     new String[][]{{"com.adobe.reader", "com.google.android.apps.pdfviewer", "com.google.android.apps.docs"}})),
     /**
      * Web thresholds are all 0 and preferredApps is null, so the per-constant checks pass for any
      * non-negative real version, while checkMinVersion still requires 105.
      */
     WEB("Web", 0, 0, 0, 0, 0, 0, 0, null);

    private static final int MIN_VERSION = 105;
    private static final int MIN_ZOOM_SUPPORT = 154;
    public static final int MIN_JITSI_SUPPORT = 145;
    public static final int MIN_JITSI_HANGUP_SUPPORT = 147;
    private static final int MIN_JITSI_CLIPID_SUPPORT = 148;
    private static final int IOS_MIN_FIREBASE_MESSAGING_SUPPORT = 125;
    private static final int MIN_ACADEMIA_EVNEDOR_SUPPORT = 133;

    private final String label;
    private final int minShareText;
    private final int minLogoPersonalizado;
    private final int minInlineForms;
    private final int minInlineClickSign;
    private final int minInlineViewGenial;
    private final int minSupportAccent;
    private final JsonObject preferredApps;
    private final int minChatAgrupamento;

    /**
     * Arguments follow this order, with minSupportAccent before minInlineViewGenial, so for iOS
     * 143 is the accent threshold and 164 the inline-view one.
     */
    OperationSystem(String label,
                    int minShareText,
                    int minLogoPersonalizado,
                    int minInlineForms,
                    int minInlineClickSign,
                    int minSupportAccent,
                    int minInlineViewGenial,
                    int minChatAgrupamento,
                    JsonObject preferredApps) {
        this.label = label;
        this.minShareText = minShareText;
        this.minLogoPersonalizado = minLogoPersonalizado;
        this.minInlineForms = minInlineForms;
        this.minInlineClickSign = minInlineClickSign;
        this.minInlineViewGenial = minInlineViewGenial;
        this.minSupportAccent = minSupportAccent;
        this.preferredApps = preferredApps;
        this.minChatAgrupamento = minChatAgrupamento;
    }

    public String getLabel() {
        return label;
    }

    public boolean checkMinVersion(int version) {
        return getRealVersion(version) >= MIN_VERSION;
    }

    public boolean checkMinShareText(int version) {
        return getRealVersion(version) >= minShareText;
    }

    public boolean checkMinLogoPersonalizado(int version) {
        return getRealVersion(version) >= minLogoPersonalizado;
    }

    public boolean checkMinSupportAccent(int version) {
        return getRealVersion(version) >= minSupportAccent;
    }

    public boolean checkMinInlineViewGenial(int version) {
        return getRealVersion(version) >= minInlineViewGenial;
    }

    public JsonObject getPreferredApps() {
        return preferredApps;
    }

    public boolean checkMinInlineForms(int version) {
        return getRealVersion(version) >= minInlineForms;
    }

    public boolean checkMinInlineClickSign(int version) {
        return getRealVersion(version) >= minInlineClickSign;
    }

    /**
     * True only for Android raw versions from 162 up to, but not including,
     * Constants.ANDROID_VERSION_OFFSET; offset-based versions never count.
     */
    public boolean isKitKatBuild(int version) {
        return this == ANDROID && version >= 162 && version < Constants.ANDROID_VERSION_OFFSET;
    }

    /**
     * Versions at or above the offset are shifted down by it, so offset + 150 becomes 150, while
     * smaller values pass through unchanged.
     */
    public static int getRealVersion(int version) {
        return version < Constants.ANDROID_VERSION_OFFSET ? version : version - Constants.ANDROID_VERSION_OFFSET;
    }

    /**
     * Static, so it applies the threshold of 125 to whatever version the caller passes, without
     * looking at a platform.
     */
    public static boolean checkMinIOsFirebaseMessagingSupport(int version) {
       return getRealVersion(version) >= IOS_MIN_FIREBASE_MESSAGING_SUPPORT;
    }

    public static boolean checkMinAcademiaEvneDorSupport(int version) {
        return getRealVersion(version) >= MIN_ACADEMIA_EVNEDOR_SUPPORT;
    }

    /**
     * Builds in the isKitKatBuild range are refused first; otherwise the shared threshold of 145
     * applies to every platform.
     */
    public boolean checkMinJitsiSupport(int version) {
        if (isKitKatBuild(version)) {
            return false;
        }
        return getRealVersion(version) >= MIN_JITSI_SUPPORT;
    }

    public static boolean checkMinJitsiClipIdSupport(int version) {
        return getRealVersion(version) >= MIN_JITSI_CLIPID_SUPPORT;
    }

    public boolean checkMinZoomSupport(int version) {
        if (isKitKatBuild(version)) {
            return false;
        }
        return getRealVersion(version) >= MIN_ZOOM_SUPPORT;
    }

    public boolean checkMinChatAgrupamento(int version) {
        return getRealVersion(version) >= minChatAgrupamento;
    }

    /**
     * Pairs mimetypes[i] with apps[i], so apps needs at least as many rows as mimetypes or
     * indexing throws; each MIME type becomes a key holding an array of app ids.
     */
    private static JsonObject createJsonObject(String[] mimetypes, String[][] apps) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < mimetypes.length; i++) {
            JsonArray array = new JsonArray();
            for (int j = 0; j < apps[i].length; j++) {
                array.add(apps[i][j]);
            }
            object.add(mimetypes[i], array);
        }
        return object;
    }

    /**
     * Returns the same value for every platform, unlike the per-constant thresholds.
     */
    public int getMinVersion() {
        return MIN_VERSION;
    }

}
