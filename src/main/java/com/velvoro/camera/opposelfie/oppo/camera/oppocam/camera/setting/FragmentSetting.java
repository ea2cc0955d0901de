/*
 * Builds and shows a slide-in settings panel. A worker thread walks the `R.xml.setting` resource
 * and turns each start tag into a `SettingItem`. The item reads its attributes and saved
 * `SharedPreferences` values and wraps itself in an adapter row for the `RecyclerView`. When rows
 * are chosen or toggled, `SettingItem` writes the `CameraSettings` static fields and the shared
 * preferences editor. Option rows that share a preference key are grouped in `itemsByKey`, so one
 * choice rebinds all of them. Rows still missing runtime permissions are tracked through
 * `hintedItems` and `pendingItem`, and `onActivityResult` clears them. Parsing reads `prefs`,
 * `itemsByKey` and `hintedItems`, which `initViews` creates, so `loadSettings` must not run before
 * `findViews`; a second logo list slides in over the panel when a logo row is chosen.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting;

import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.engine.base.device.DeviceInfo;
import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoAdapter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterExActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.StorageUtils;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.LocationService;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Settings Class
 * <p>
 * The Setting Items are read from "res/xml/setting.xml".
 */
public class FragmentSetting extends CandyFragment {

    public static final String TAG = "FragmentSetting";

    /**
     * Request code passed with the missing permissions to `PermissionCallback` and matched in
     * `onActivityResult`, where a `RESULT_OK` clears the pending row's permissions.
     */
    public static final int REQUEST_LOCATION = 9;
    /**
     * Folder shown and compared by the two save-path rows; null until the save-path item loads its
     * saved string, then updated by `applyValue` and `setSavePath`.
     */
    private String savePath = null;

    /**
     * Its name is compared, ignoring case, with an item's "notsupport" attribute; an item whose
     * attribute names the current mode is dropped while parsing.
     */
    public enum SettingMode {
        CAMERA, VIDEO
    }

    // UI
    private View rootView;
    /**
     * Main settings list; it stays invisible until `animateIn` starts its slide animation.
     */
    private RecyclerView navigationList;
    private GridLayoutManager navigationLayoutManager;
    /**
     * Backed by `currentItems`; `refreshAdapter` replaces its whole content after each load.
     */
    private FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Dimmed backdrop faded in and out together with the list.
     */
    private View backgroundView;
    /**
     * Width given to both the settings list and the logo list; 0 means not yet computed, so
     * `initViews` computes it only once.
     */
    private int navigationWidth;

    // Settings
    private SettingMode mode = SettingMode.CAMERA;
    /**
     * Receives panel visibility changes and quality changes; every call site checks it for null.
     */
    private SettingListener listener;
    /**
     * List currently shown by the adapter; `loadSettings` clears and replaces it with the freshly
     * parsed items.
     */
    private ArrayList<FlexibleItem> currentItems = null;
    /**
     * Spacer sized to `CameraSettings.topOffset`; the FAQ dialog points this field at its own
     * spacer while laying out.
     */
    private View softKeyView;

    // Options
    private boolean autoSaveAllowed;
    /**
     * Receives permission requests from rows; without it `requestPermission` does nothing.
     */
    private PermissionCallback permissionCallback;

    // Sub Class
    public class SettingItem {
        /**
         * Permissions from the "permission" attribute that were not granted at parse time; null
         * when none are missing, when the attribute is absent, or below Android M. A non-null
         * value makes `getValueText` show the permission hint.
         */
        private String[] permissions = null;
        private Drawable icon;
        private String title = "";
        /**
         * Title run through `toHtml` when "hascolor" is "true"; null otherwise.
         */
        private Spanned htmlText = null;
        private String valueText = "";
        private String key = "";
        /**
         * Permission hint resolved from "setting_" plus the lower-cased key plus "_permission"; it
         * is set only when some permissions are missing.
         */
        private String hint;
        /**
         * Numeric "value" attribute, -1 when absent or not a number; for option rows it is
         * compared with enum ordinals in `isSelected` and `applyValue`.
         */
        private int value = -1;
        /**
         * Row kind: 1 option, 2 toggle, 3 button, 4 logo, 5 version, -1 for an unknown type
         * string; 1 until `parse` sets it.
         */
        private int type = 1;
        /**
         * `boolValue`, `stringValue` and `intValue` stay null unless `loadSavedValue` matches the
         * item's "savetype"; an int item whose key is not "isPicQuality" leaves `intValue` null.
         */
        private Boolean boolValue = null;
        private String stringValue = null;
        private Integer intValue = null;
        /**
         * Row handed to the adapter; it stays null for unsupported tags and for tag names other
         * than "category" and "item", and `parseSettings` skips items whose row is null.
         */
        private FlexibleItem item;

        public SettingItem(XmlPullParser parser) {
            parse(parser);
        }

        /**
         * `title` and `key` are read first because `isUnsupported`, `loadSavedValue`, `parseHint`
         * and `parsePermissions` all branch on the key.
         */
        public void parse(XmlPullParser parser) {
            title = parseTitle(parser);
            key = parseKey(parser);

            if (isUnsupported(parser)) {
                item = null;
                return;
            }

            // Any tag name other than these two leaves `item` null, so the tag produces no row.
            switch (parser.getName()) {
                case "category": {
                    item = new SettingHeaderItem(title);
                    break;
                }
                case "item": {
                    // `value` must be parsed before `parseHint`, which checks for value 2 on
                    // limited devices.
                    value = parseValue(parser);
                    valueText = parseHint(parser);
                    loadSavedValue(parser);
                    // Runs after `key` is set because it builds the permission hint name from the
                    // key.
                    permissions = parsePermissions(parser);
                    icon = parseIcon(parser);
                    type = parseType(parser);
                    htmlText = parseHtmlText(parser);
                    // The row keeps a reference back to this item, so later state changes here
                    // show up when the row is rebound.
                    item = new SettingListItem(SettingItem.this);
                    break;
                }
            }
        }

        /**
         * Example: with `notsupport="video"` and mode `VIDEO`, `mode.toString()` is "VIDEO", the
         * case-insensitive comparison matches, and the item is dropped.
         */
        private boolean isUnsupported(XmlPullParser parser) {
            // The image save path item is hidden on KitKat
            if ("imageSavePathVisible".equals(key) && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                return true;
            }

            String str = parseNotSupported(parser);
            if (str != null) {
                return FragmentSetting.this.mode.toString().equalsIgnoreCase(str);
            }

            return false;
        }

        /**
         * Picks the stored type from "savetype"; an empty type matches no case and nothing is
         * loaded.
         */
        private void loadSavedValue(XmlPullParser parser) {
            // Load saved preferences
            if (key != null) {
                switch (parseSaveType(parser)) {
                    case "boolean":
                        boolValue = prefs.getBoolean(key, parseDefaultBoolean(parser));
                        break;
                    case "int":
                        // Quality falls back in three steps. First comes the value saved under the
                        // key. If that reads -1, a second stored quality key is used. Only when
                        // both read -1 does the item's "defaultvalue" apply. Example: saved -1 and
                        // second key 2 give `intValue` 2.
                        if ("isPicQuality".equals(key)) {
                            if (prefs.getInt(key, -1) == -1) {
                                int originValue = prefs.getInt("isPicQualityFromFirebase", -1);
                                if (originValue == -1) {
                                    intValue = prefs.getInt(key, parseDefaultInt(parser));
                                } else {
                                    intValue = originValue;
                                }
                            } else {
                                intValue = prefs.getInt(key, parseDefaultInt(parser));
                            }
                        }
                        break;
                    case "string":
                        // One-time conversion guarded by "fixSavePath". The flag is written before
                        // the conversion, so it runs once per preferences file. The conversion
                        // turns a Uri stored under "imageSavePath" into a file path and stores it
                        // under this item's key.
                        if ("imageSavePathVisible".equals(key)) {
                            if (!prefs.getBoolean("fixSavePath", false)) {
                                prefsEditor.putBoolean("fixSavePath", true).apply();
                                Uri uri = Uri.parse(prefs.getString("imageSavePath", CameraSettings.imageDirPath));
                                String path = StorageUtils.getPathFromUri(getActivity(), uri);
                                prefsEditor.putString(key, path).apply();
                            }

                            stringValue = prefs.getString(key, CameraSettings.imageDirPath);
                            // Copied into the fragment-wide `savePath`, which `isSelected` and
                            // `getValueText` compare against the default directory.
                            savePath = stringValue;
                        } else {
                            stringValue = prefs.getString(key, parseDefaultString(parser));
                        }
                        break;
                }
            }
        }

        // Check key value
        public boolean isSelected() {
            // Start page and quality rows are selected when their `value` equals the ordinal of
            // the current global enum. The two save-path rows split on whether `savePath` is the
            // default directory. The value-1 row inverts that test. Example: with `savePath` set
            // to a custom folder, the value-0 row gives false and the value-1 row gives true.
            boolean ret = false;
            if (key != null) {
                switch (key) {
                    case "isStartPage":
                        if (CameraSettings.startPage.ordinal() == value) {
                            ret = true;
                        }
                        break;
                    case "isPicQuality":
                        if (CameraSettings.quality.ordinal() == value) {
                            ret = true;
                        }
                        break;
                    case "imageSavePathVisible":
                        if (savePath != null && savePath.equals(CameraSettings.imageDirPath)) {
                            ret = true;
                        }
                        if (value == 1) {
                            ret = !ret;
                        }
                        break;
                }
            }

            return ret;
        }

        /**
         * Only option rows (type 1) with a parsed value are grouped by key. Toggles, buttons and
         * rows without a value return null and are not grouped.
         */
        public String getPreferenceKey() {
            if (value != -1 && type == 1) {
                return key;
            }
            return null;
        }

        /**
         * Used by `isVisible` to hide options 0 and 1 of picture quality on limited devices.
         */
        public boolean isBinaryValue() {
            return (value == 0 || value == 1);
        }

        /**
         * Reads live toggle state rather than the saved boolean. The "startActivity" row reads the
         * "isStartAtCamera" preference, and save-original also needs device support. Unknown keys
         * are logged and read as off.
         */
        public boolean isEnabledState() {

            boolean ret = false;
            switch (key) {
                case "startActivity":
                    ret = getPref().getBoolean("isStartAtCamera", false);
                    break;
                case "isAutoSave":
                    ret = CameraSettings.showResultPage;
                    break;
                case "isSaveOrig":
                    ret = CameraSettings.isSaveOrigSupported && CameraSettings.saveOriginal;
                    break;
                case "isFlipLeft":
                    ret = CameraSettings.isFlipLeft;
                    break;
                case "isGeoTag":
                    ret = CameraSettings.isGeoTag;
                    break;
                default:
                    com.elvaren.base.util.log.Logger.errorWithArgs("MK", "***** Unknown Setting item : " + key);
                    break;
            }
            return ret;
        }

        /**
         * Save-original is locked when the device lacks support. Auto-save is locked whenever
         * `autoSaveAllowed` is true.
         */
        public boolean isLocked() {
            boolean locked = key.equals("isSaveOrig") && !CameraSettings.isSaveOrigSupported;
            if (key.equals("isAutoSave") && autoSaveAllowed) {
                locked = true;
            }
            return locked;
        }

        /**
         * `Integer.parseInt` throws on a missing attribute or non-numeric text, and both cases end
         * in the catch, leaving -1.
         */
        private int parseValue(XmlPullParser parser) {
            int ret = -1;
            try {
                int valueInt = Integer.parseInt(parser.getAttributeValue(null, "value"));
                ret = valueInt;
            } catch (Exception e) {
            }
            return ret;
        }

        /**
         * The "permission" attribute is a semicolon-separated list, and only entries not yet
         * granted are kept. The overlay permission counts as granted when `canDrawOverlays` is
         * true. Example: "A;B" with A granted gives ["B"] and sets the hint. If an exception is
         * thrown, whatever was collected before it is still returned.
         */
        @Nullable
        private String[] parsePermissions(XmlPullParser parser) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> permissionList = new ArrayList<String>();
                String[] permissions = null;
                try {
                    String temp = parser.getAttributeValue(null, "permission");
                    if (temp == null) {
                        return null;
                    }

                    if (temp.equals("android.permission.SYSTEM_ALERT_WINDOW") && Settings.canDrawOverlays(getContext())) {
                        return null;
                    }

                    String[] permission = temp.split(";");

                    for (int i = 0; i < permission.length; i++) {
                        if (getActivity().checkSelfPermission(permission[i]) != PackageManager.PERMISSION_GRANTED) {
                            permissionList.add(permission[i]);
                        }
                    }
                } catch (Exception e) {
                    com.elvaren.base.util.log.Logger.errorWithArgs("MK", "Exception : " + e.toString());
                    e.printStackTrace();
                }

                if (permissionList.size() > 0) {
                    String[] rt_per = new String[permissionList.size()];
                    permissionList.toArray(rt_per);

                    permissions = rt_per;
                }

                if (permissions != null) {
                    hint = resolveString("setting_" + key.toLowerCase() + "_permission");
                }

                return permissions;
            }
            return null;
        }

        /**
         * Rechecks the stored permissions and narrows the array to those still missing. When all
         * have been granted it stores null and returns false, which lets `pruneHintedItems` drop
         * the row and `getValueText` stop showing the hint.
         */
        public boolean needsPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> permissionList = new ArrayList<String>();

                if (permissions == null || permissions.length <= 0) {
                    return false;
                }

                for (int i = 0; i < permissions.length; i++) {
                    if (getActivity().checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(permissions[i]);
                    }
                }

                String[] requested = null;
                if (permissionList.size() > 0) {
                    requested = new String[permissionList.size()];
                    permissionList.toArray(requested);
                }

                boolean rt = false;
                if (requested != null) {
                    hint = resolveString("setting_" + key.toLowerCase() + "_permission");
                    rt = true;
                }
                permissions = requested;
                return rt;
            }
            return false;
        }

        /**
         * A missing "hascolor" attribute makes `.equals` throw on null. The catch turns that into
         * a null result, the same as "false".
         */
        private Spanned parseHtmlText(XmlPullParser parser) {
            Spanned ret = null;
            try {
                boolean newStyle = parser.getAttributeValue(null, "hascolor").equals("true");

                if (newStyle) {
                    ret = toHtml(title);
                }
            } catch (Exception e) {
            }
            return ret;
        }

        /**
         * Resolves the drawable by resource name in the app's own package. With no attribute the
         * icon is null; a failed lookup is logged and also gives null.
         */
        private Drawable parseIcon(XmlPullParser parser) {
            Drawable icon = null;
            try {
                String drawableName = parser.getAttributeValue(null, "drawable");
                String packageName = getContext().getApplicationContext().getPackageName();

                if (drawableName != null) {
                    int resId = getResources().getIdentifier(drawableName, "drawable", packageName);
                    icon = getResources().getDrawable(resId);
                }
            } catch (Exception e) {
                com.elvaren.base.util.log.Logger.errorWithArgs("MK", "Exception : " + e.toString());
                e.printStackTrace();
            }

            return icon;
        }

        public Drawable getIcon() {
            return icon;
        }

        /**
         * Never returns null, because `loadSavedValue` switches on this string and switching on a
         * null String throws.
         */
        private String parseSaveType(XmlPullParser parser) {
            String saveType = "";
            try {
                saveType = parser.getAttributeValue(null, "savetype");
                if (saveType == null)
                    saveType = "";
            } catch (Exception e) {
                com.elvaren.base.util.log.Logger.errorWithArgs("MK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return saveType;
        }

        /**
         * Null when the attribute is absent, which `isUnsupported` treats as supported in every
         * mode.
         */
        private String parseNotSupported(XmlPullParser parser) {
            String notSupported = null;
            try {
                notSupported = parser.getAttributeValue(null, "notsupport");
            } catch (Exception e) {
            }
            return notSupported;
        }

        /**
         * Null when the tag has no key. Some callers guard for that, but `isEnabledState`,
         * `isLocked` and `applyBoolean` switch on or dereference the key directly.
         */
        private String parseKey(XmlPullParser parser) {
            String ret = null;
            try {
                ret = parser.getAttributeValue(null, "key");
            } catch (Exception e) {
                com.elvaren.base.util.log.Logger.errorWithArgs("MK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * The default for the flip item depends on the locale: on when its country is KR,
         * off otherwise. Other keys read "defaultvalue", and anything other than "true", including
         * a missing attribute, gives false.
         */
        private boolean parseDefaultBoolean(XmlPullParser parser) {
            boolean ret = false;
            try {

                if (key.equals("isFlipLeft")) {
                    if (CameraSettings.isKoreaLocale) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                } else {
                    ret = parser.getAttributeValue(null, "defaultvalue").equals("true");
                }
            } catch (Exception e) {
            }
            return ret;
        }

        /**
         * -1 when "defaultvalue" is missing or not a number; the failure is logged.
         */
        private int parseDefaultInt(XmlPullParser parser) {
            int ret = -1;
            try {
                ret = Integer.parseInt(parser.getAttributeValue(null, "defaultvalue"));
            } catch (Exception e) {
                com.elvaren.base.util.log.Logger.errorWithArgs("MK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * Null when absent, so `getString` returns null when nothing was saved under the key.
         */
        private String parseDefaultString(XmlPullParser parser) {
            String ret = null;
            try {
                ret = parser.getAttributeValue(null, "defaultvalue");
            } catch (Exception e) {
                com.elvaren.base.util.log.Logger.errorWithArgs("MK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * On limited devices the value-2 quality option shows the unsupported-device text instead
         * of its own hint. A tag without "hint" gives null through `resolveString`.
         */
        private String parseHint(XmlPullParser parser) {
            if (DeviceInfo.isLimitedDevice()) {
                if (key != null) {
                    if (key.equals("isPicQuality")) {
                        if (value == 2) {
                            return resolveString("setting_unsupported_device");
                        }
                    }
                }
            }
            return resolveString(parser.getAttributeValue(null, "hint"));
        }

        /**
         * Every item tag needs a "type" attribute: switching on a null String throws, and the
         * exception reaches `parseSettings`, which reports it through `emitter.onError`.
         */
        private int parseType(XmlPullParser parser) {
            int type = -1;
            switch (parser.getAttributeValue(null, "type")) {
                case "option":
                    type = 1;
                    break;
                case "toggle":
                    type = 2;
                    break;
                case "button":
                    type = 3;
                    break;
                case "logo":
                    type = 4;
                    break;
                case "version":
                    type = 5;
                    break;
            }
            return type;
        }

        public String[] getPermissions() {
            return permissions;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }

        public Spanned getHtmlText() {
            return htmlText;
        }

        /**
         * `valueText` holds the resolved "hint" attribute, not a value. The checks run in a fixed
         * order, so a selected custom path wins over a permission hint, and the permission hint
         * wins over the plain text.
         */
        public String getValueText() {
            // Show the chosen path for the custom save path option
            if ("imageSavePathVisible".equals(key) && value == 1) {
                if (isSelected()) {
                    return savePath;
                }
            }

            // A row still missing its permissions shows the permission hint
            if (permissions != null && hint != null) {
                return hint;
            }

            return valueText;
        }

        public FlexibleItem getAdapterItem() {
            return item;
        }

        /**
         * The normal-quality title gets " - " and the mute-mode string appended. If that string
         * cannot be resolved, `resolveString` returns null and the suffix is left off.
         */
        private String parseTitle(XmlPullParser parser) {
            String string = parser.getAttributeValue(null, "string");
            if (string != null && string.equals("setting_pic_quality_normal")) {
                String mute = resolveString("setting_mute_mode");
                return resolveString(string) + (mute != null ? " - " + mute : "");
            }

            return resolveString(string);
        }

        /**
         * Looks the name up as a string resource in the app package. An unknown name yields id 0,
         * `getString(0)` throws, and the catch logs the failure and returns null.
         */
        private String resolveString(String res_value) {
            if (res_value == null) {
                return null;
            }
            int res = -1;
            try {
                if (res_value.equalsIgnoreCase("setting_OppoCam")) {
                }

                res = getResources().getIdentifier(res_value, "string", getContext().getApplicationContext().getPackageName());

                return getString(res);
            } catch (Exception e) {
                com.elvaren.base.util.log.Logger.error("Robin : " + res_value + " error");
                com.elvaren.base.util.log.Logger.errorWithArgs("Robin", "Exception : " + e.toString());
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Only button rows (type 3) run an action on tap; every other type ignores it.
         */
        public void performAction() {
            switch (type) {
                case 3:
                    openPrivacyPolicyOrAction();
                    break;
            }
        }

        /**
         * Only logo rows (type 4) react, passing the selection to `showLogo`; option, toggle and
         * other types do nothing.
         */
        public void handleSelection(int selection) {
            switch (type) {
                case 1:
                case 2:
                    return;
                case 4:
                    showLogo(selection);
                    break;
            }
        }

        /**
         * Dispatches button rows by key; a key not listed here does nothing.
         */
        public void openPrivacyPolicyOrAction() {
            switch (key) {
                case "privacy":
                    openPrivacyPolicy();
                    break;
                case "faq":
                    // An anonymous `CandyDialog` builds the FAQ list in `onInitLayout` and sizes
                    // texts in `resizeLayout`. `resizeLayout` also repoints the fragment's
                    // `softKeyView` at the dialog's spacer and gives it the top offset height.
                    CandyDialog faqDialog = new CandyDialog(getContext()) {
                        @Override
                        protected void onInitLayout() {
                            super.onInitLayout();

                            ly_dialog = (RelativeLayout) findViewById(R.id.ly_dialog);

                            RecyclerView faqList = (RecyclerView) findViewById(R.id.lv_faq);
                            faqList.setLayoutManager(new LinearLayoutManager(getContext()));
                            faqList.setAdapter(new FaqAdapter(getContext()));
                        }

                        @Override
                        protected void resizeLayout() {
                            RelativeLayout ly_dialog_buttons = (RelativeLayout) ly_dialog.findViewById(R.id.ly_dialog_buttons);
                            TextView posiBtn = (TextView) ly_dialog_buttons.findViewById(R.id.btn_posi);
                            TextView negaBtn = (TextView) ly_dialog_buttons.findViewById(R.id.btn_nega);
                            FragmentSetting.this.softKeyView = ly_dialog.findViewById(R.id.dummy_softkey);
                            if (FragmentSetting.this.softKeyView != null) {
                                FragmentSetting.this.softKeyView.getLayoutParams().height = CameraSettings.topOffset;
                            }
                            mDisHelper.applyTextSize(ContextUtil.getTextScale(getContext()), R.dimen.faq_title_text_size, new TextView[]{
                                    (TextView) ly_dialog.findViewById(R.id.tv_faq_title)
                            });
                            mDisHelper.applyTextSize(ContextUtil.getTextScale(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{
                                    negaBtn, posiBtn
                            });
                        }
                    };
                    // Layout, dialog type and button labels are set before `show`, so the dialog
                    // inflates the FAQ layout with both buttons.
                    faqDialog.setLayoutView(R.layout.custom_dialog_faq);
                    faqDialog.setDialogType(DialogBase.DialogType.CUSTOM);
                    faqDialog.setAlertButtonPosi(getString(R.string.setting_faq_question)).setAlertButtonNega(getString(R.string.setting_cancel));
                    faqDialog.setOnDialogResult(new DialogBase.DialogResultListener() {

                        @Override
                        public void onResultPositive(DialogBase customDialog) {
                            // The positive button opens the feedback mail chooser before
                            // dismissing the dialog.
                            sendFeedbackEmail();
                            customDialog.dismiss();
                        }

                        @Override
                        public void onResultNegative(DialogBase customDialog) {
                            customDialog.dismiss();
                        }
                    });
                    faqDialog.show();
                    break;
                case "agreement":
                    openAgreement();
                    break;
                case "opensource":
                    openOpenSource();
                    break;
                case "email_to":
                    sendFeedbackEmail();
                    break;
                case "give":
                    openStoreRating();
                    break;
                case "tell":
                    shareApp();
                    break;
                case "OPPOCAM":
                    openWebsite();
                    break;
                case "experience":
                    openFilterActivity();
                    break;
            }
        }

        public void openPrivacyPolicy() {
            Uri uri = Uri.parse("");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        public void openAgreement() {
            Uri uri = Uri.parse("");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        public void openOpenSource() {
            Uri uri = Uri.parse("");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        // Handlers
        public void requestPermission() {
            // Hands the missing permissions to the callback with `REQUEST_LOCATION`, then records
            // this row as `pendingItem` so `onActivityResult` can clear it. Without a callback
            // nothing is requested or recorded.
            if (permissionCallback != null) {
                permissionCallback.onCheckPermission(permissions, REQUEST_LOCATION);
                FragmentSetting.this.pendingItem = this;
            }
        }

        /**
         * Rebinds only this row, found by the adapter position of its own row object.
         */
        public void refreshView() {
            if (adapter != null) {
                int index = adapter.getPosition(item);
                adapter.notifyItemChanged(index);
            }
        }

        /**
         * With permissions null, `getValueText` falls back to the normal hint text and
         * `applyBoolean` stops requesting permissions for this row.
         */
        public void clearPermissionsAndRefresh() {
            permissions = null;
            refreshView();
        }

        /**
         * The mail body starts with a bracketed device line: model, app version name, brand, SDK
         * level and "Android". Example: "[ModelX / 2.0 / BrandY / 30 / Android]". If the package
         * lookup fails, the body extra is null.
         */
        private void sendFeedbackEmail() {
            String deviceInfo = null;
            try {
                deviceInfo = "[" + Build.MODEL + " / "
                        + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName
                        + " / " + Build.BRAND + " / "
                        + Build.VERSION.SDK_INT + " / Android] \n";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            String[] toEmailStrings = new String[1];
            toEmailStrings[0] = "";
            sendIntent.putExtra(Intent.EXTRA_EMAIL, toEmailStrings);
            sendIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
            if (!"".equals("")) {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            }
            // The "message/rfc822" type limits the chooser to apps that handle mail messages.
            sendIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.plese_select_mailback)));
        }

        /**
         * With `isTStore` set, launches a specific store app. It changes the launch intent's
         * action and adds a product URI as bytes plus a requester id, and returns silently when
         * that app is not installed. Otherwise it opens a market details link for this package.
         */
        private void openStoreRating() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // SKT store
            if (CameraSettings.isTStore) {
                String CT = "PRODUCT_VIEW";
                String PCID = "PRODUCT_ID";
                String STID = "0";

                intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                if (intent == null) {
                    return;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction("COLLAB_ACTION");
                intent.putExtra("com.skt.skaf.COL.URI", (CT + "/" + PCID + "/" + STID).getBytes());
                intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
            } else {
                intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
            }
            startActivity(intent);
        }

        /**
         * Shares plain text made of the bracketed viral message, a newline and a store link to the
         * app.
         */
        private void shareApp() {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "[" + FragmentSetting.this.getString(R.string.viral_message) + "]"
                    + "\n" + " https://play.google.com/store/apps/details?id=com.velvoro.camera.opposelfie.oppo.camera.oppocam");
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }

        private void openWebsite() {
            Uri uri = Uri.parse("http://www.camera-studio.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        /**
         * The result for request code 1002 goes to the activity's own `onActivityResult`, not this
         * fragment's.
         */
        private void openFilterActivity() {
            if (getActivity() != null) {
                getActivity().startActivityForResult(new Intent(getActivity(), FilterExActivity.class), 1002);
            }
        }

        // Logo Selection
        public void setLogoCallback(LogoAdapter.ItemSelectListener callback) {
            // Stored as well as applied, because the slide-in animation re-attaches it each time
            // the logo panel opens and the slide-out clears it.
            logoCallback = callback;
            if (logoAdapter != null) {
                logoAdapter.setSelectListener(callback);
            }
        }

        /**
         * Ignored while an animation runs, so repeated hide requests during a slide are dropped.
         */
        public void hideLogoPanel() {
            if (watermarkList != null && !animating) {
                animateWatermark(false);
            }
        }

        public LogoDateManager getLogoManager() {
            return logoManager;
        }

        public void notifyPanelVisibility(boolean visible) {
            if (listener != null) {
                listener.onPanelVisibilityChanged(visible);
            }
        }

        /**
         * Only selection 1 opens the panel, and only once the logo adapter exists. `prepareLogo`
         * builds that adapter on a worker thread, so a tap before it finishes does nothing. The
         * list scrolls to and selects `CameraSettings.lastIndex` and refreshes dates before
         * sliding in.
         */
        public void showLogo(int selection) {
            if (watermarkList != null && selection == 1 && logoAdapter != null) {
                watermarkList.setVisibility(View.VISIBLE);
                watermarkList.setAdapter(logoAdapter);
                watermarkList.scrollToPosition(CameraSettings.lastIndex);
                logoAdapter.selectPosition(CameraSettings.lastIndex);
                if (logoManager != null) {
                    logoManager.refreshAllDates();
                }
                animateWatermark(true);
            }
        }

        /**
         * Applies an option row. It maps `value` onto the matching enum, updates the global
         * setting and saves the raw value. When the selection changed, it rebinds every row
         * sharing the key. The return value is `isChecked`, possibly turned true by
         * `updateItemsByKey`.
         */
        public boolean applyValue(boolean isChecked) {
            com.elvaren.base.util.log.Logger.errorWithArgs("MK", title + " : " + value + " / " + isChecked);

            if (key != null && itemsByKey != null) {
                boolean refresh = false;

                switch (key) {
                    case "isStartPage":
                        // A value matching no ordinal keeps `START_PAGE_MAIN`, yet the raw value
                        // is still saved.
                        CameraSettings.StartPage startPage = CameraSettings.StartPage.START_PAGE_MAIN;
                        if (CameraSettings.StartPage.START_PAGE_MAIN.ordinal() == value) {
                            startPage = CameraSettings.StartPage.START_PAGE_MAIN;
                        } else if (CameraSettings.StartPage.BEAUTY_CAMERA_FRONT.ordinal() == value) {
                            startPage = CameraSettings.StartPage.BEAUTY_CAMERA_FRONT;
                        } else if (CameraSettings.StartPage.FILTER_CAMERA_BACK.ordinal() == value) {
                            startPage = CameraSettings.StartPage.FILTER_CAMERA_BACK;
                        }
                        // Computed before the global is overwritten, so it compares the old page
                        // with the new choice.
                        refresh = CameraSettings.startPage.ordinal() != value;
                        CameraSettings.startPage = startPage;
                        prefsEditor.putInt(key, value);
                        prefsEditor.apply();
                        break;
                    case "isPicQuality":
                        CameraSettings.QualityLevel qualityLevel = CameraSettings.QualityLevel.HIGH;
                        if (CameraSettings.QualityLevel.HIGH.ordinal() == value) {
                            qualityLevel = CameraSettings.QualityLevel.HIGH;
                        } else if (CameraSettings.QualityLevel.MEDIUM.ordinal() == value) {
                            qualityLevel = CameraSettings.QualityLevel.MEDIUM;
                        } else if (CameraSettings.QualityLevel.NORMAL.ordinal() == value) {
                            qualityLevel = CameraSettings.QualityLevel.NORMAL;
                        }

                        // Example: quality is HIGH and the tapped row's value equals MEDIUM's
                        // ordinal. `refresh` is true, so the listener hears `onQualityChanged` and
                        // the sibling quality rows are rebound.
                        refresh = CameraSettings.quality != qualityLevel;
                        try {
                            EventTracker.getInstance(getActivity()).logEvent("Pic_Quality", "Option", "Click", qualityLevel + "");
                        } catch (Exception e) {

                        }
                        CameraSettings.quality = qualityLevel;
                        prefsEditor.putInt(key, value);
                        prefsEditor.apply();
                        if (listener != null && refresh) {
                            // Switching to NORMAL changes and saves the setting but does not
                            // notify the listener.
                            if (qualityLevel != CameraSettings.QualityLevel.NORMAL) {
                                listener.onQualityChanged();
                            }
                        }
                        break;
                    case "imageSavePathVisible": // Save path
                        if (getActivity() != null && getActivity() instanceof JPActivity) {

                            // `refresh` is true when the path is currently custom. The value-0 row
                            // resets to the default directory and saves it under both keys. The
                            // value-1 row inverts `refresh` and opens the directory chooser.
                            // Example: on the default path, tapping the value-1 row gives
                            // `refresh` false, then true.
                            refresh = (savePath != null && !savePath.equals(CameraSettings.imageDirPath));

                            if (value == 0) {
                                savePath = CameraSettings.imageDirPath;
                                CameraSettings.defaultDirPath = savePath;
                                prefsEditor.putString("imageSavePath", CameraSettings.imageDirPath);
                                prefsEditor.putString("imageSavePathVisible", savePath);
                                prefsEditor.apply();
                            } else {
                                refresh = !refresh;
                                ((CandyActivity) getActivity()).showDirectoryChooser();
                            }
                        }
                        break;
                }

                if (refresh) {
                    // Rebinds all rows grouped under this key and may turn the returned flag true.
                    isChecked = updateItemsByKey(key, value, isChecked);
                }
            }
            return isChecked;
        }

        /**
         * Applies a toggle and saves `isChecked` under the row's key whenever `refresh` stays
         * true. The return is true on every path except geotag being switched on while the network
         * location provider is off.
         */
        public boolean applyBoolean(boolean isChecked) {
            boolean refresh = true;
            boolean ret = false;
            switch (key) {
                case "startActivity":
                    if (settingController != null) {
                        settingController.onToggle(isChecked);
                    }
                    refresh = true;
                    ret = true;
                    break;
                case "isAutoSave":
                    if (settingController != null) {
                        settingController.onFinish();
                    }
                    refresh = true;
                    ret = true;
                    break;
                case "isSaveOrig":
                    CameraSettings.saveOriginal = isChecked;
                    refresh = true;
                    ret = true;
                    break;
                case "isFlipLeft":
                    CameraSettings.isFlipLeft = isChecked;
                    refresh = true;
                    ret = true;
                    break;
                // The geotag toggle first asks for missing location permissions. With permissions
                // granted, turning it on needs the network location provider. If that provider is
                // off, the row is marked pending and location settings are checked, and the flag
                // stays false and is not saved.
                case "isGeoTag":
                    if (getPermissions() != null) {
                        requestPermission();
                        refresh = true;
                        ret = true;
                    } else {
                        if (isChecked) {
                            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                CameraSettings.isGeoTag = isChecked;
                                refresh = true;
                                ret = true;
                            } else {
                                FragmentSetting.this.pendingItem = this;
                                CameraSettings.isGeoTag = false;
                                refresh = false;
                                // A new `LocationService` is created for each check;
                                // `onDestroyView` releases the one held at that time.
                                locationService = new LocationService(getActivity());
                                locationService.init();
                                locationService.checkLocationSettings();
                            }
                        } else {
                            CameraSettings.isGeoTag = isChecked;
                            refresh = true;
                            ret = true;
                        }
                    }
                    break;
                default:
                    com.elvaren.base.util.log.Logger.errorWithArgs("MK", "***** Unknown Setting item : " + key);
                    refresh = false;
                    ret = true;
                    break;
            }
            if (refresh) {
                prefsEditor.putBoolean(key, isChecked);
                prefsEditor.apply();
            }

            return ret;
        }
    }

    /**
     * Single-column grid in which each item spans one column; auto-measure is turned off for the
     * settings list.
     */
    protected GridLayoutManager createNavigationLayoutManager() {
        SmoothScrollGridLayoutManager layoutManager = new SmoothScrollGridLayoutManager(getActivity(), 1);
        GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                return 1;
            }
        };
        layoutManager.setSpanSizeLookup(lookup);

        layoutManager.setAutoMeasureEnabled(false);
        return layoutManager;
    }

    /**
     * Row waiting for a permission or location-settings result; set by `requestPermission` and by
     * the geotag path, and read in `onActivityResult`.
     */
    private SettingItem pendingItem;
    /**
     * Option rows grouped by preference key, so choosing one option rebinds all its siblings. It
     * is created in `initViews`, filled by `parseSettings` with visible rows only, and nulled in
     * `onDestroyView`.
     */
    private HashMap<String, ArrayList<SettingItem>> itemsByKey;
    /**
     * Non-option rows that had missing permissions at parse time; `pruneHintedItems` removes those
     * whose permissions have since been granted.
     */
    private ArrayList<SettingItem> hintedItems;

    // Animations
    private boolean animating;
    /**
     * Logo panel animations, null until `prepareLogo` builds them; their listeners keep
     * `animating` up to date.
     */
    private Animation slideInAnimation, slideOutAnimation;

    // Logo
    private LogoAdapter logoAdapter;
    /**
     * Shared instance from `LogoDateManager.getInstance`, set in `prepareLogo`; `showLogo`
     * refreshes its dates each time the panel opens.
     */
    private LogoDateManager logoManager;
    /**
     * Logo list shown over the settings list; its visibility tells `handleBack` whether to close
     * the logo panel first.
     */
    private RecyclerView watermarkList;
    private GridLayoutManager watermarkLayoutManager;

    // Location
    private LocationService locationService;
    /**
     * Set in `findViews`; `applyBoolean` uses it to check the network location provider before
     * enabling geotagging.
     */
    private LocationManager locationManager;

    /**
     * Opened in `initViews` from `CameraSettings.prefsName`; a single editor is reused, and each
     * write is followed by `apply`.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * The controller is kept in `settingController` and receives the start-activity toggle and the
     * auto-save finish calls from `applyBoolean`.
     */
    public static FragmentSetting newInstance(SettingCallback controller) {
        FragmentSetting fragment = new FragmentSetting();
        fragment.setSettingController(controller);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        com.elvaren.base.util.log.Logger.logExecute();
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        com.elvaren.base.util.log.Logger.logExecute();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Gets the location service first, then builds every view and collection in `initViews`.
     */
    @Override
    protected void findViews(View rootView) {
        this.rootView = rootView;
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        initViews();
    }

    /**
     * Logo preparation runs on a computation thread and delivers on the main thread, and an error
     * detaches the fragment. `loadSettings` starts right after without waiting, so rows can appear
     * before the logo adapter exists.
     */
    @Override
    protected void init() {
        // Create Logo Adapter
        Completable.create((CompletableEmitter emitter) -> {
            prepareLogo(emitter);

        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        detachFragment();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // Load Settings
        loadSettings();
    }

    /**
     * Runs off the main thread. A detached fragment with no context reports an error instead of
     * building anything. The adapter starts with watermark off, scale 1.2, the last used index
     * selected, and a 7.5 dp item offset.
     */
    private void prepareLogo(CompletableEmitter emitter) throws Exception {
        Context context = getContext();
        if (context == null) {
            emitter.onError(new Throwable("context is null"));
            return;
        }

        logoManager = LogoDateManager.getInstance(context);
        logoManager.applyDate(CameraSettings.lastIndex, false);
        logoAdapter = new LogoAdapter(context, logoManager);
        logoAdapter.setWatermarkOff(true);
        logoAdapter.setLogoScale(1.2f);
        logoAdapter.selectPosition(CameraSettings.lastIndex);

        logoAdapter.setItemOffset((int) ScreenLayoutHelper.getInstance(context).dpToPx(7.5F));

        // Slide Animations
        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_left);
        // The 1000 ms slide-in shows the list and re-attaches `logoCallback` as it starts.
        // `animating` blocks back handling and further logo animations until the slide ends.
        slideInAnimation.setDuration(1000);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (watermarkList != null) {
                    watermarkList.setVisibility(View.VISIBLE);
                }
                if (logoAdapter != null) {
                    logoAdapter.setSelectListener(logoCallback);
                }
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_left);
        // The 500 ms slide-out clears the select listener when it starts, so taps during the exit
        // select nothing. The list becomes invisible only when the slide ends.
        slideOutAnimation.setDuration(500);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                if (logoAdapter != null) {
                    clearLogoCallback();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (watermarkList != null) {
                    watermarkList.setVisibility(View.INVISIBLE);
                }
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Completion signals success to the observer in `init`; on this path it does nothing else.
        emitter.onComplete();
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter enterAnimListener) {
        // Skip the enter animation
        onPreEnterAnim();
        onPostEnterAnim();
    }

    /**
     * Hiding the fragment starts the animated close.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        com.elvaren.base.util.log.Logger.logExecute();
        super.onHiddenChanged(hidden);
        if (hidden) {
            detachFragment();
        }
    }

    /**
     * `onPanelVisibilityChanged` is raised through `notifyPanelVisibility`. `onQualityChanged`
     * fires only on an actual quality change to a level other than NORMAL.
     */
    public interface SettingListener {
        void onPanelVisibilityChanged(boolean opened);

        void onQualityChanged();
    }

    private SettingCallback settingController;

    private void setSettingController(SettingCallback controller) {
        this.settingController = controller;
    }

    public void setListener(SettingListener listener) {
        this.listener = listener;
    }

    /**
     * Read when items are parsed, so it must be set before `loadSettings` for `notsupport`
     * filtering to use it.
     */
    public void setMode(SettingMode mode) {
        this.mode = mode;
    }

    /**
     * Parse buffer. It is created in `onSubscribe` on the subscribing thread before parsing
     * starts, and filled on the worker thread. It is handed to `currentItems` on success and set
     * back to null, and it is also nulled on error.
     */
    private ArrayList<FlexibleItem> items;

    /**
     * Reparses the XML, swaps the result into the adapter on the main thread, then slides the
     * panel in. A buffer left from an earlier load is cleared first.
     */
    public void loadSettings() {
        if (items != null) {
            clearItems();
        }

        Completable.create((CompletableEmitter emitter) -> {
            parseSettings(emitter); // Parse Settings

        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        items = new ArrayList<FlexibleItem>();
                    }

                    @Override
                    public void onComplete() {

                        // Apply to Adapter
                        if (currentItems != null) {
                            currentItems.clear();
                            currentItems = null;
                        }
                        currentItems = items;
                        refreshAdapter();
                        // The list object lives on as `currentItems`; only the buffer reference is
                        // released.
                        items = null;

                        // Show Settings
                        animateIn();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        clearItems();
                    }
                });
    }

    private void parseSettings(CompletableEmitter emitter) throws Exception {
        try {
            XmlResourceParser parser = getResources().getXml(R.xml.setting);
            SettingItem item = null;

            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        item = new SettingItem(parser);
                        // This `continue` applies to the enclosing for loop, so skipped tags
                        // simply move on to the next event.
                        if (item.getAdapterItem() == null) {
                            continue;
                        }

                        // Check visibility
                        if (!isVisible(item)) {
                            continue;
                        }
                        items.add(item.getAdapterItem());

                        // Add Preference Item to List
                        String prefKey = item.getPreferenceKey();
                        if (prefKey != null) {
                            if (!itemsByKey.containsKey(prefKey)) {
                                itemsByKey.put(prefKey, new ArrayList<SettingItem>());
                            }
                            itemsByKey.get(prefKey).add(item);
                        } else {
                            // Add Permission Requests to List
                            if (item.getPermissions() != null) {
                                hintedItems.add(item);
                            }
                        }
                        break;
                }
            }

            items.add(new CopyrightItem("copyright"));

        } catch (Exception e) {
            emitter.onError(e);
        }

        emitter.onComplete();
    }

    /**
     * Empties and drops the parse buffer; calling it with a null buffer is harmless.
     */
    private void clearItems() {
        if (items != null) {
            items.clear();
        }
        items = null;
    }

    /**
     * On limited devices the quality list keeps only values other than 0 and 1, such as the
     * value-2 row, whose text `parseHint` replaces.
     */
    private boolean isVisible(SettingItem item) {
        // Binary picture quality options are hidden on limited devices
        if (DeviceInfo.isLimitedDevice()) {
            if (item.getKey() != null && item.getKey().equals("isPicQuality")) {
                com.elvaren.base.util.log.Logger.error("casey key : " + item.getKey() + " / " + item.isBinaryValue());
                if (item.isBinaryValue()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Replaces the adapter's whole content with `currentItems`; it does nothing before `initViews`
     * has built the adapter.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.removeRange(0, adapter.getItemCount());
            adapter.addItems(0, currentItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Read by `isLocked` each time the auto-save row is checked.
     */
    public void setAutoSaveAllowed(boolean allowed) {
        autoSaveAllowed = allowed;
    }

    /**
     * Creates the preferences, collections and adapter before any parsing starts, then sizes and
     * hides both lists until `animateIn`.
     */
    private void initViews() {
        prefs = getActivity().getSharedPreferences(CameraSettings.prefsName, 0);
        prefsEditor = prefs.edit();

        itemsByKey = new HashMap<String, ArrayList<SettingItem>>();
        hintedItems = new ArrayList<SettingItem>();

        currentItems = new ArrayList<FlexibleItem>();

        // Screen width minus one eighth minus the shadow size. Example: 1080 px wide with a 20 px
        // shadow gives 1080 - 135 - 20 = 925.
        if (navigationWidth == 0) {
            navigationWidth = (int) (CameraSettings.screenSize.x - CameraSettings.screenSize.x / 8
                    - ScreenLayoutHelper.getInstance(getContext()).getDimension(R.dimen.main_page_navigation_shadow_size));
        }
        // Prevent clicks to underlying views
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A lift of any touch that reaches the root view runs `handleBack`, so tapping
                // outside the list closes the panel.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    handleBack();
                }
                return true;
            }
        });

        // Wraps `currentItems` directly; scroll animations are on and start-up animation is off.
        adapter = new FlexibleAdapter<FlexibleItem>(currentItems, getActivity());
        adapter.setScrollAnimationEnabled(true).setReverseScrollAnimationEnabled(false)
                .setEntryAnimationOnly(false).setStartUpAnimationEnabled(false);
        adapter.prepareItems();

        navigationLayoutManager = createNavigationLayoutManager();

        backgroundView = rootView.findViewById(R.id.v_setting_background);
        backgroundView.setVisibility(View.INVISIBLE);

        navigationList = (RecyclerView) rootView.findViewById(R.id.lv_navigation);
        navigationList.setAdapter(adapter);
        navigationList.setLayoutManager(navigationLayoutManager);
        navigationList.setHasFixedSize(true);
        navigationList.setVisibility(View.INVISIBLE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) navigationList.getLayoutParams();
        params.width = navigationWidth;
        navigationList.setLayoutParams(params);

        watermarkList = (RecyclerView) rootView.findViewById(R.id.lv_watermark);
        watermarkLayoutManager = new GridLayoutManager(getContext(), 1);
        watermarkList.getItemAnimator().setChangeDuration(0);
        watermarkList.setLayoutManager(watermarkLayoutManager);

        params = (ConstraintLayout.LayoutParams) watermarkList.getLayoutParams();
        params.width = navigationWidth;
        // Without a top offset, the logo list's bottom is anchored to the parent instead of to the
        // top of another view.
        if (CameraSettings.topOffset == 0) {
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        }
        watermarkList.setLayoutParams(params);

        ScreenLayoutHelper helper = ScreenLayoutHelper.getInstance(getContext());
        // On tablets, the list gets horizontal padding from a dimension; top and bottom padding
        // are kept.
        if (helper.isTablet()) {
            int size = (int) helper.getDimension(R.dimen.main_page_navigation_padding_lr);
            navigationList.setPadding(size, navigationList.getPaddingTop(), size, navigationList.getPaddingBottom());
        }

        // Dummy View Size
        softKeyView = rootView.findViewById(R.id.dummy_softkey);
        DisplayHelper.setViewHeight(CameraSettings.topOffset, softKeyView);
    }

    /**
     * Detaches selection handling from the logo adapter; the stored `logoCallback` stays for the
     * next slide-in.
     */
    public void clearLogoCallback() {
        if (logoAdapter != null) {
            logoAdapter.setSelectListener(null);
        }
    }

    /**
     * Selection listener supplied by the owner through `setLogoCallback` and re-applied each time
     * the logo panel slides in.
     */
    private LogoAdapter.ItemSelectListener logoCallback;

    /**
     * Ignored while any panel animation runs or the list is already animating, so a second request
     * during a slide is dropped, not queued.
     */
    private void animateWatermark(boolean animateIn) {
        if (watermarkList != null && !animating && !watermarkList.isAnimating()) {
            watermarkList.startAnimation(animateIn ? slideInAnimation : slideOutAnimation);
        }
    }

    /**
     * Shows the panel with a 500 ms slide of the list and a 500 ms fade of the background. If the
     * context is gone, the fragment is removed instead. The list is made visible and opaque at
     * slide start.
     */
    private void animateIn() {
        if (getContext() == null) {
            remove();
            return;
        }

        Animation slideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_left);
        slideAnimation.setDuration(500);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                rootView.setVisibility(View.VISIBLE);
                if (navigationList != null) {
                    navigationList.setVisibility(View.VISIBLE);
                    navigationList.setAlpha(1f);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        fadeAnimation.setDuration(500);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                backgroundView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (navigationList != null) {
            navigationList.startAnimation(slideAnimation);
        }

        if (backgroundView != null) {
            backgroundView.startAnimation(fadeAnimation);
        }
    }

    /**
     * Plays a 300 ms slide-out and fade-out. The base `detachFragment` runs from the slide's end
     * callback, so it depends on `navigationList` being present to start that slide.
     */
    @Override
    public void detachFragment() {
        Animation slideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_left);
        slideAnimation.setDuration(300);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                FragmentSetting.super.detachFragment();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeAnimation.setDuration(300);

        if (navigationList != null) {
            navigationList.startAnimation(slideAnimation);
        }

        if (backgroundView != null) {
            backgroundView.startAnimation(fadeAnimation);
        }
    }

    /**
     * Returns true when the back press was consumed, either by an animation in progress or by
     * closing the open logo panel. Otherwise it starts closing the settings panel and returns
     * false.
     */
    public boolean handleBack() {
        if (animating) {
            return true;
        }

        if (watermarkList != null && watermarkList.getVisibility() == View.VISIBLE) {
            animateWatermark(false);
            return true;
        }

        detachFragment();
        return false;
    }

    /**
     * Releases the location service, the parse buffer, both row collections and the adapter
     * reference, then recycles bitmaps under the root view. After this, methods that use
     * `itemsByKey` or `adapter` cannot run.
     */
    @Override
    public void onDestroyView() {
        if (locationService != null) {
            locationService.destory();
            locationService = null;
        }

        if (items != null) {
            clearItems();
        }

        if (hintedItems != null) {
            hintedItems.clear();
            hintedItems = null;
        }

        if (itemsByKey != null) {
            itemsByKey.clear();
            itemsByKey = null;
        }


        if (adapter != null) {
            adapter = null;
        }

        if (rootView != null) {
            BitmapUtil.recycleViews(rootView);
        }

        ResourceRecycler.recycleAll();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        com.elvaren.base.util.log.Logger.logExecute();
        super.onResume();
    }

    @Override
    public void onPause() {
        com.elvaren.base.util.log.Logger.logExecute();
        super.onPause();
    }

    /**
     * Handles only `REQUEST_LOCATION` with `RESULT_OK`. The pending row is preferred; without one,
     * the first geotag row in the adapter has its permissions cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_LOCATION: {
                if (resultCode == Activity.RESULT_OK) {
                    if (pendingItem != null) {
                        pendingItem.clearPermissionsAndRefresh();
                    } else {
                        // No pending item: clear the geotag item's permissions
                        for (int i = 0; i < adapter.getItems().size(); i++) {
                            if (adapter.getItem(i) instanceof SettingListItem) {
                                SettingItem item = ((SettingListItem) adapter.getItem(i)).getSetting();
                                if (item != null && "isGeoTag".equals(item.key)) {
                                    item.clearPermissionsAndRefresh();
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Rebinds only the first row whose item key matches; rows other than `SettingListItem` are
     * skipped.
     */
    public void refreshItemByKey(String key) {
        if (key != null && adapter != null) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                if (adapter.getItem(i) instanceof SettingListItem) {
                    SettingItem item = ((SettingListItem) adapter.getItem(i)).getSetting();
                    if (item != null && key.equals(item.key)) {
                        item.refreshView();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebinds every save-path row. Value 0 matches the default row, and the returned flag is
     * discarded.
     */
    public void refreshSavePath() {
        updateItemsByKey("imageSavePathVisible", 0, false);
    }

    /**
     * A null path means the default directory. The path is saved under the save-path key. Passing
     * -1 to `updateItemsByKey` matches no row's value and only rebinds the rows.
     */
    public void setSavePath(String newPath) {
        if (newPath == null) {
            savePath = CameraSettings.imageDirPath;
        } else {
            savePath = newPath;
        }

        if (prefsEditor != null) {
            prefsEditor.putString("imageSavePathVisible", savePath);
            prefsEditor.apply();
        }

        updateItemsByKey("imageSavePathVisible", -1, false);
    }

    /**
     * Rebinds only the first row keyed "isFlipLeft" and returns; the flag passed in is not read.
     */
    public void refreshFlipItem(boolean usingF) {
        if (adapter != null && adapter.getItems() != null) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                if (adapter.getItem(i) instanceof SettingListItem) {
                    SettingItem item = ((SettingListItem) adapter.getItem(i)).getSetting();
                    if (item != null && "isFlipLeft".equals(item.key)) {
                        adapter.notifyItemChanged(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Expands three markers into HTML: "-=" opens a colored font tag, "==" closes it, and "_="
     * inserts a line break. Example: "A-=B==_=C" becomes "A<font ...>B</font><br />C" before
     * `Html.fromHtml`.
     */
    public Spanned toHtml(String str) {

        if (str == null) {
            return null;
        }

        String fixedStr = str.replace("-=", "<font color='#FF77CDC9'>");
        fixedStr = fixedStr.replace("==", "</font>");
        fixedStr = fixedStr.replace("_=", "<br />");

        Spanned value = Html.fromHtml(fixedStr);
        return value;
    }

    /**
     * Rebinds every row grouped under the key and returns true if any row's value equals `value`
     * or `ret` was already true. Example: quality rows with values 0, 1, 2 and `value` 1 rebind
     * three rows and return true. It needs `itemsByKey` and `adapter`, which exist only between
     * `initViews` and `onDestroyView`.
     */
    public boolean updateItemsByKey(String key, int value, boolean ret) {
        if (itemsByKey.containsKey(key)) {
            ArrayList<SettingItem> list = itemsByKey.get(key);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).value == value && !ret) {
                    ret = true;
                }
                adapter.notifyItemChanged(adapter.getPosition(list.get(i).getAdapterItem()));
            }
        }
        return ret;
    }

    /**
     * `needsPermission` both tests a row and clears its permissions once all are granted, so
     * pruned rows also lose their hint. The whole list is rebound afterwards.
     */
    public void pruneHintedItems() {
        if (hintedItems != null) {
            Iterator<SettingItem> iter = hintedItems.iterator();
            SettingItem item;
            while (iter.hasNext()) {
                item = iter.next();
                if (item != null && !item.needsPermission()) {
                    iter.remove();
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set by the owner before rows can request permissions; `requestPermission` reads it each
     * time.
     */
    public void setPermissionCallback(PermissionCallback callback) {
        permissionCallback = callback;
    }

    private class CopyrightItem extends AbstractFlexibleItem<CopyrightItem.CopyrightViewHolder> {
        private String key = null;

        public CopyrightItem(String key) {
            setSwipeable(false);
            setSelectable(false);
            setDraggable(false);
            this.key = key;
        }

        @Override
        public CopyrightViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new CopyrightViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false), adapter);
        }

        @Override
        public void bindItem(FlexibleAdapter adapter, CopyrightViewHolder holder, int position,
                                   List payloads) {

        }

        @Override
        public boolean equals(Object inObject) {
            if (inObject != null && inObject instanceof CopyrightItem) {
                String targetKey = ((CopyrightItem) inObject).key;

                if (targetKey != null && targetKey.equals(key)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getLayoutId() {
            return R.layout.line_setting_copyright;
        }

        public class CopyrightViewHolder extends FlexibleViewHolder {
            private TextView copyrightText;
            private ImageView instaButton, facebookButton;

            public CopyrightViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter, true);

                // Copyright
                copyrightText = (TextView) view.findViewById(R.id.tv_copyright);

                instaButton = (ImageView) view.findViewById(R.id.btn_insta);
                facebookButton = (ImageView) view.findViewById(R.id.btn_facebook);

                instaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInstagram();
                    }
                });

                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFacebook();
                    }
                });

                ScreenLayoutHelper helper = ScreenLayoutHelper.getInstance(view.getContext());
                RelativeLayout headerLayout = (RelativeLayout) view.findViewById(R.id.ly_navigation_header);

                // Margin Top
                ViewGroup.MarginLayoutParams headerParams = (ViewGroup.MarginLayoutParams) headerLayout.getLayoutParams();
                headerParams.topMargin = (int) helper.getDimension(R.dimen.main_page_navigation_header_margin_top);
                headerParams.height = (int) helper.getDimension(R.dimen.main_page_navigation_copyright_height) + CameraSettings.topOffset;
                headerLayout.setLayoutParams(headerParams);

                helper.applyTextSize(ContextUtil.getTextScale(FragmentSetting.this.getContext()), R.dimen.main_page_navigation_copyright_font_size, new TextView[]{
                        copyrightText
                });

                // Tablets also get a right margin from a dimension, reapplied to the same layout
                // params.
                if (helper.isTablet()) {
                    // Margin Right
                    headerParams = (ViewGroup.MarginLayoutParams) headerLayout.getLayoutParams();
                    headerParams.rightMargin = (int) helper.getDimension(R.dimen.main_page_navigation_copyright_margin_right);
                    headerLayout.setLayoutParams(headerParams);
                }
            }

            /**
             * Picks a deep link form from the installed app's version code. At or above a fixed
             * code it uses the web-modal form, and below it the page form. If the app is missing,
             * `NameNotFoundException` falls back to a plain view intent, and any other exception
             * does the same.
             */
            private void openFacebook() {
                try {
                    try {
                        if (getActivity().getPackageManager().getPackageInfo(
                                "com.facebook.katana", 0).versionCode >= 3002850) {
                            Uri uri = Uri.parse("fb://facewebmodal/f?href=" + "");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);

                        } else {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri
                                    .parse("fb://page/PAGE_ID")));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse("")));
                    }
                } catch (Exception e) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("")));
                }
            }

            /**
             * Restricts the view intent to the app's package first. `ActivityNotFoundException`
             * when that app is absent falls back to an unrestricted view intent, and any other
             * exception does the same.
             */
            private void openInstagram() {
                final Uri uriWeb = Uri.parse("");
                try {
                    final String instaID = "com.instagram.android";
                    final Intent instagram = new Intent(Intent.ACTION_VIEW, uriWeb);
                    instagram.setPackage(instaID);

                    try {
                        startActivity(instagram);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
                    }
                } catch (Exception e) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse("")));
                }
            }
        }
    }

    /**
     * Receives the still-missing permissions and the request code; this fragment's
     * `onActivityResult` handles the `REQUEST_LOCATION` result.
     */
    public interface PermissionCallback {
        public void onCheckPermission(String[] permissions, int request);
    }

    /**
     * Layout inflated for this fragment; it supplies the root, background, both lists and the
     * soft-key spacer.
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_setting;
    }
}
