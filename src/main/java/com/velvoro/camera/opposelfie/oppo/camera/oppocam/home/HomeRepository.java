/*
 * Builds home-screen feature items by reading a JSON list of ids and matching each id against two
 * XML resources, one for the section and one for the items. The id list comes from preferences,
 * with a bundled asset as fallback. Ad entries are read the same way, with the stored value
 * overriding the asset. Two boolean flags are written to preferences passed in by the caller, and
 * a mailto intent is built for an inquiry. The inner AttributeReader turns XML attribute values
 * into resource text, drawable ids and booleans, returning null, -1 or false on any failure. The
 * prefs field is opened once in the constructor and is read only by the feature and ad loads.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import com.elvaren.base.util.AssetUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdInfo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.item.FeatureItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.item.FeatureSection;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.item.SectionFeatureItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads home-screen data from preferences, assets and XML resources; each public call works on the
 * io scheduler and delivers on the main thread.
 */
public class HomeRepository {
    /**
     * Preferences holding the stored feature id list and ad JSON; the two flag writers do not use
     * it and take their preferences from the caller instead.
     */
    private SharedPreferences prefs;

    public HomeRepository(Context c) {

        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = c.getSharedPreferences(CameraSettings.prefsName, 0);

    }

    /**
     * Emits items in the order their ids appear in the JSON list. Any exception thrown inside
     * fillFeatures, from JSON parsing or XML reading, reaches the subscriber as onError, because
     * Observable.create catches it.
     */
    public Observable<FeatureItem> loadFeatures(final Context context) {
        return Observable.create((ObservableEmitter<FeatureItem> e) -> fillFeatures(context, e)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void fillFeatures(Context context, ObservableEmitter<FeatureItem> e) throws Exception {
        AttributeReader reader = new AttributeReader(context);
        // The section is looked up once and shared by every item built in this load.
        FeatureSection section = findFeatureSection(context, reader, "SECTION_FEATURE");
        // A stored list takes priority over the bundled asset; the empty default sends a missing
        // key to the asset.
        String json = prefs.getString("pref_home_feature", "");
        if (json == null || json.isEmpty()) {
            json = AssetUtil.readAsset(context, "feature.json");
        }
        if (json == null || json.isEmpty()) return;

        // The expected shape is an object with an "items" array of id strings. For example,
        // {"items":["A","B"]} emits at most two items, A before B.
        JSONObject jsonObj = new JSONObject(json);
        FeatureItem item;
        // isNull is true both for a missing key and for a JSON null, so either case emits nothing
        // but still completes.
        if (!jsonObj.isNull("items")) {
            JSONArray itemArr = jsonObj.getJSONArray("items");
            for (int i = 0; i < itemArr.length(); i++) {
                String id = itemArr.getString(i);
                if (id == null || id.isEmpty()) continue;
                item = findFeatureItem(context, section, reader, id);
                // A null item, from an unmatched id or a null section, is skipped: RxJava does
                // not take null, and the error would leave the whole list empty.
                if (item != null) {
                    e.onNext(item);
                }
            }
        }
        e.onComplete();
    }

    /**
     * Walks the start tags of home_section and returns a section built from the first "section"
     * tag whose id attribute equals id. It returns null if the document ends without a match.
     */
    private FeatureSection findFeatureSection(Context context, AttributeReader reader, String id) throws IOException, XmlPullParserException {
        XmlResourceParser parser = context.getResources().getXml(R.xml.home_section);

        int eventType = parser.next();
        String type;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Text, end-tag and other events are stepped over; only start tags are inspected.
            if (eventType != XmlPullParser.START_TAG) {
                eventType = parser.next();
                continue;
            }
            type = parser.getName();
            switch (type) {
                case "section":
                    String id2 = reader.getAttr(parser, "id");
                    if (id2.equals(id)) {
                        // Title, subtitle and more are attribute values naming string resources,
                        // not literal text; clickable is parsed as a boolean.
                        String title = reader.getStringAttr(parser, "title");
                        String subtitle = reader.getStringAttr(parser, "subtitle");
                        String more = reader.getStringAttr(parser, "more");
                        boolean clickable = reader.getBooleanAttr(parser, "clickable");
                        return new FeatureSection(id2, title, subtitle, more, clickable);
                    }

                    break;
                default:
            }
            eventType = parser.next();
        }
        return null;
    }

    /**
     * Opens a fresh parser on every call, so a load with n ids scans home_feature n times from the
     * top. It returns the first "item" tag with a matching id that yields an item, or null at the
     * end of the document.
     */
    private FeatureItem findFeatureItem(Context context, FeatureSection section, AttributeReader reader, String id) throws IOException, XmlPullParserException {
        XmlResourceParser parser = context.getResources().getXml(R.xml.home_feature);

        int eventType = parser.next();
        FeatureItem item;
        String type;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType != XmlPullParser.START_TAG) {
                eventType = parser.next();
                continue;
            }

            // Cleared for each tag so the null check below only sees an item built for this tag.
            item = null;
            type = parser.getName();
            switch (type) {
                case "item":
                    String id2 = reader.getAttr(parser, "id");
                    if (!id2.equals(id)) break;
                    // Only the SECTION_FEATURE section produces an item. For any other section id,
                    // item stays null, the loop moves on to later tags, and the method ends up
                    // returning null.
                    switch (section.getId()) {
                        case "SECTION_FEATURE":
                            item = new SectionFeatureItem(section, id2);
                            break;
                        default:
                            break;
                    }

                    if (item == null) break;

                    String title = reader.getStringAttr(parser, "title");
                    String subtitle = reader.getStringAttr(parser, "subtitle");
                    // The result is -1 when the image attribute is absent or the lookup throws,
                    // and 0 when the name matches no drawable.
                    int res = reader.getDrawableAttr(parser, "image");

                    item.setTitle(title);
                    item.setSubtitle(subtitle);
                    item.setIconRes(res);

                    return item;
                default:
            }
            eventType = parser.next();
        }
        return null;
    }

    /**
     * Stores the inverse of the value given and emits the stored value. For example, flagValue
     * true stores false under "isPreviewPicture2" and emits false.
     */
    public Single<Boolean> savePreviewFlag(final boolean flagValue, final SharedPreferences pref) {
        return Single.create((SingleEmitter<Boolean> e) -> writePreviewFlag(flagValue, pref, e)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private static void writePreviewFlag(boolean flagValue, SharedPreferences pref, SingleEmitter<Boolean> e) throws Exception {
        boolean value = !flagValue;
        // With null preferences nothing is stored, but the inverted value is still emitted.
        if (pref != null) {
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            pref.edit().putBoolean("isPreviewPicture2", value).apply();
        }
        e.onSuccess(value);
    }

    /**
     * Unlike the preview flag, this stores and emits flagValue unchanged.
     */
    public Single<Boolean> saveStartAtCameraFlag(final boolean flagValue, final SharedPreferences pref) {
        return Single.create((SingleEmitter<Boolean> e) -> writeStartAtCameraFlag(pref, flagValue, e)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private static void writeStartAtCameraFlag(SharedPreferences pref, boolean flagValue, SingleEmitter<Boolean> e) throws Exception {
        if (pref != null) {
            pref.edit().putBoolean("isStartAtCamera", flagValue).apply();
        }
        e.onSuccess(flagValue);
    }

    /**
     * Emits one AdInfo for each requested id that is present in the JSON, in argument order; an id
     * passed twice is emitted twice.
     */
    public Observable<AdInfo> loadAdData(final Context context, final String... idArr) {
        return Observable.create((ObservableEmitter<AdInfo> e) -> fillAdData(context, idArr, e)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void fillAdData(Context context, String[] idArr, ObservableEmitter<AdInfo> e) throws Exception {
        // The asset is always read and then used as the default, so a stored "ad_data" string
        // replaces it entirely.
        String json = AssetUtil.readAsset(context, "default_ad.json");
        json = prefs.getString("ad_data", json);
        // Top-level keys are ad ids, each mapping to an object with an int "type" and a string
        // "id". For example, {"X":{"type":1,"id":"abc"}} with ids X and Y emits only AdInfo("X",
        // 1, "abc"). A missing field throws a JSONException, which reaches the subscriber as
        // onError.
        JSONObject jsonObj = new JSONObject(json);

        for (String id : idArr) {
            if (!jsonObj.has(id)) continue;

            JSONObject item = jsonObj.getJSONObject(id);
            if (item != null) {
                int type = item.getInt("type");
                String content = item.getString("id");
                e.onNext(new AdInfo(id, type, content));
            }
        }

        e.onComplete();
    }

    /**
     * Emits an ACTION_SENDTO intent with a mailto: URI, a one-element recipient array holding an
     * empty string, a fixed subject and a form-like body template. Launching the intent is left to
     * the subscriber.
     */
    public Single<Intent> loadInquiryIntent() {
        return Single.create((SingleEmitter<Intent> e) -> emitInquiryIntent(e)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private static void emitInquiryIntent(SingleEmitter<Intent> e) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Candy Camera Advertising Inquiry");
        intent.putExtra(Intent.EXTRA_TEXT, "Name : \nEmail Address : \nCompany Name : \nSubject : \nMessage : ");
        e.onSuccess(intent);
    }

    /**
     * An inner class, so it can reach the repository; it keeps its own context for resource
     * lookups. Every getter swallows exceptions and falls back to null, -1 or false.
     */
    private class AttributeReader {
        private Context context;

        AttributeReader(Context context) {
            this.context = context;
        }

        /**
         * Returns the raw attribute value, or null when the tag has no such attribute.
         */
        private String getAttr(XmlPullParser parser, String name) {
            try {
                return parser.getAttributeValue(null, name);
            } catch (Exception ignore) {
            }

            return null;
        }

        /**
         * Treats the value as the name of a string resource. For example, title="foo" returns the
         * text of R.string.foo, and an empty or missing attribute returns null.
         */
        private String getStringAttr(XmlPullParser parser, String name) {
            try {
                String value = parser.getAttributeValue(null, name);
                if (value == null || value.isEmpty()) return null;
                return resolveStringRes(value);
            } catch (Exception ignore) {
            }

            return null;
        }

        private int getDrawableAttr(XmlPullParser parser, String name) {
            try {
                String value = parser.getAttributeValue(null, name);
                if (value == null || value.isEmpty()) return -1;
                return resolveDrawableRes(value);
            } catch (Exception ignore) {
            }

            return -1;
        }

        /**
         * parseBoolean is true only for "true" in any letter case; any other text gives false.
         */
        private boolean getBooleanAttr(XmlPullParser parser, String name) {
            try {
                String value = parser.getAttributeValue(null, name);
                if (value == null || value.isEmpty()) return false;
                return Boolean.parseBoolean(parser.getAttributeValue(null, name));
            } catch (Exception ignore) {
            }

            return false;
        }

        /**
         * getIdentifier returns 0 for an unknown name, and getString(0) then throws
         * Resources.NotFoundException, which is caught here, so an unknown name yields null.
         */
        private String resolveStringRes(String name) {
            if (name == null) return null;
            try {
                int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                return context.getString(id);
            } catch (Exception ignore) {
            }

            return null;
        }

        /**
         * An unknown name returns 0 from getIdentifier; -1 appears only for a null name or a
         * thrown exception.
         */
        private int resolveDrawableRes(String name) {
            if (name == null) return -1;
            try {
                return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            } catch (Exception ignore) {
            }

            return -1;
        }
    }
}
