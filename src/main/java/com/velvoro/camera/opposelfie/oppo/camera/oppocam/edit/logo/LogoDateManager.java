/*
 * Keeps one app-wide store of timestamp stamps. It builds eleven date formats, several shaped by
 * the system locale, turns a picture's EXIF shot time into one text drawable per format, and
 * exposes that list to LogoAdapter. The list starts empty, and readShotDate must run before
 * applyDate for the picture's own time to be used; otherwise the current time is shown. The stamp
 * choice is kept in one SharedPreferences file and mirrored in CameraSettings.lastIndex, while
 * checkSaveInfo fills LogoSaveInfo from the last saved picture's EXIF comment.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.os.Build;
import android.text.format.DateFormat;

import com.elvaren.base.ui.TextDrawableFactory;
import com.elvaren.base.ui.drawable.EditableDrawable;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogoDateManager {
    /**
     * Guards lazy creation so that concurrent first calls build only one instance.
     */
    private static final Object lock = new Object();
    private static LogoDateManager instance;
    private LogoSaveInfo saveInfo;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ArrayList<HistoryItem> history;
    private final String signDataKey = "sign_data";
    /**
     * Holds exactly eleven entries once initDateFormats has run, and each slot in dateDrawables
     * matches the format at the same position.
     */
    private ArrayList<SimpleDateFormat> dateFormats;
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place and
     * never replaced.
     */
    private ArrayList<TextDrawableFactory.TextDrawable> dateDrawables;
    private TextDrawableFactory drawableFactory;
    private String lastPath = null;
    private String shotDate;


    private LogoDateManager(Context context) {
        prefs = context.getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        drawableFactory = new TextDrawableFactory(context);

        // Restores the choice saved by persistSettings. A value of -1, which is also the default
        // when nothing is stored, means no stamp.
        CameraSettings.lastIndex = prefs.getInt("isTimestampIndex", -1);
        if (CameraSettings.lastIndex > -1)
            CameraSettings.isFlashEnabled = true;
        dateDrawables = new ArrayList<>();

        initDateFormats(context);
        saveInfo = new LogoSaveInfo();
    }

    /**
     * The instance keeps the application context rather than whichever context the first caller
     * passed.
     */
    public static LogoDateManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new LogoDateManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Resets every slot to null rather than emptying the list. This keeps the list's size equal to
     * the number of formats, so adapter row counts and index lookups stay valid.
     */
    private void clearDateDrawables() {
        if (dateFormats == null || dateDrawables == null) return;
        dateDrawables.clear();
        for (int i = 0; i < dateFormats.size(); i++) {
            dateDrawables.add(null);
        }
    }

    public void saveHistory(){
        saveSignData();
    }

    /**
     * Each branch adds exactly one format, so the order stays fixed whatever the API level. From
     * API 18, getBestPattern orders the fields for the system locale, but formatting still uses
     * Locale.US, so month and day names come out in US English. Older devices get the fixed
     * skeleton, and some entries append a time line after a newline.
     */
    private void initDateFormats(Context context){
        if (dateFormats == null) {
            dateFormats = new ArrayList<>();
        }
        dateFormats.clear();
        Locale locale = Locale.US;
        Locale systemLocale = null;
        if (context != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                systemLocale = context.getResources().getConfiguration().getLocales().get(0);
            } else{
                //noinspection deprecation
                systemLocale = context.getResources().getConfiguration().locale;
            }
        }

        if (systemLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(systemLocale, "yyyy MM dd"), locale));
        } else {
            dateFormats.add(new SimpleDateFormat("yyyy MM dd", locale));
        }

        if (systemLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(systemLocale, "yy/MM/dd"), locale));
        } else {
            dateFormats.add(new SimpleDateFormat("yy/MM/dd", locale));
        }
        dateFormats.add(new SimpleDateFormat("MMM d ‘yy", locale));
        dateFormats.add(new SimpleDateFormat("EEE, MMM d", locale));
        dateFormats.add(new SimpleDateFormat("EEE, d\nMMM yyyy", locale));

        if (systemLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(systemLocale, "hh:mm aaa"), locale));
        } else {
            dateFormats.add(new SimpleDateFormat("hh:mm aaa", locale));
        }

        if (systemLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(systemLocale, "yy-MM-dd") + "\nhh:mm", locale));
        } else {
            dateFormats.add(new SimpleDateFormat("yy-MM-dd\nhh:mm", locale));
        }
        dateFormats.add(new SimpleDateFormat("MMM d ‘yy\nhh:mm aaa", locale));
        if (systemLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(systemLocale, "yyyy.MM.dd") + "\nHH:mm z", locale));
        } else {
            dateFormats.add(new SimpleDateFormat("yyyy.MM.dd\nHH:mm z", locale));
        }
        dateFormats.add(new SimpleDateFormat("EEE, MMM d\nh 'o''clock' a", locale));
        dateFormats.add(new SimpleDateFormat("h 'o''clock' a,\nzzzz", locale));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private String getBestPattern(Locale locale, String skeleton) {
        return DateFormat.getBestDateTimePattern(locale, skeleton);
    }

    /**
     * Keeps the EXIF DateTime string for applyDate. A null path or a read error leaves the
     * previous value in place, while a picture without that tag sets it to null.
     */
    public void readShotDate(String path) {
        if (path == null) return;
        try {
            ExifInterface exif = new ExifInterface(path);
            shotDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every slot is nulled first, so after a call with isDateChanged false only the slot at index
     * holds a drawable. The shot time is parsed with dashes first, then in the colon-separated
     * form EXIF normally stores. It falls back to the current time if both fail or no time was
     * read.
     */
    public void applyDate(int index, boolean isDateChanged) {
        if (dateDrawables == null) return;
        clearDateDrawables();

        if (shotDate != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = format.parse(shotDate);
                fillDates(date, index, isDateChanged);
            } catch (Exception e) {
                Logger.error("Failed parse method1 " + e.getLocalizedMessage());
                try {
                    SimpleDateFormat f2 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    Date date = f2.parse(shotDate);
                    fillDates(date, index, isDateChanged);
                } catch (Exception e2) {
                    Logger.error("Failed parse method2. Use default " + e2.getLocalizedMessage());
                    fillDates(new Date(), index, isDateChanged);
                }
            }
        } else {
            Logger.error("ShotDate is null. Use default");
            fillDates(new Date(), index, isDateChanged);
        }
    }

    /**
     * The index is ignored here because isDateChanged is true, so all eleven slots are rebuilt.
     */
    public void refreshAllDates() {
        applyDate(0, true);
    }

    /**
     * With isDateChanged, every format is rendered from the same date; otherwise only the format
     * at index is, and a negative index leaves every slot null.
     */
    private void fillDates(Date date, int index, boolean isDateChanged) {
        if (isDateChanged) {
            for (int i = 0; i < dateFormats.size(); i++) {
                String dateString = dateFormats.get(i).format(date);
                dateDrawables.set(i, drawableFactory.createDrawable(dateString, TextDrawableFactory.TextType.DATE, 0.3f));
            }
        } else {
            if (index > -1) {
                String dateString = dateFormats.get(index).format(date);
                dateDrawables.set(index, drawableFactory.createDrawable(dateString, TextDrawableFactory.TextType.DATE, 0.3f));
            }
        }
    }

    public ArrayList<TextDrawableFactory.TextDrawable> getDateDrawables() {
        return dateDrawables;
    }

    public void clearSaveInfo() {
        saveInfo.clear();
    }

    /**
     * Writes the index together with a flag derived from it, so isTimestamp is true exactly when
     * an index of 0 or more is stored. apply() commits asynchronously.
     */
    public void persistSettings() {
        if (prefsEditor != null) {
            if (CameraSettings.lastIndex > -1) {
                prefsEditor.putBoolean("isTimestamp", true);
            } else {
                prefsEditor.putBoolean("isTimestamp", false);
            }
            prefsEditor.putInt("isTimestampIndex", CameraSettings.lastIndex);
            prefsEditor.putBoolean("isWaterMarkChange", true);
            prefsEditor.apply();
        }
    }

    /**
     * Stores the history names under sign_data as a JSON array of objects, each with a single
     * "name" key. Nothing is written while history is null, and a JSON or preference error is only
     * logged.
     */
    private void saveSignData() {
        if (history == null) return;
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < history.size(); i++) {
                JSONObject item = new JSONObject();
                item.put("name", history.get(i).name);
                array.put(item);
            }
            if (prefsEditor != null) {
                prefsEditor.putString(signDataKey, array.toString());
                prefsEditor.apply();
            }
        } catch (Exception e) {
            Logger.errorWithArgs("HJ", "History Save Failed : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads EXIF from CameraSettings.lastImagePath, or from the photo URI's path when that is
     * null. The listener is called only when the read succeeds; on any exception the stack trace
     * is printed and onSaved is skipped. The old save info is cleared before tagging, so any
     * earlier drawable, date or changed flag is dropped.
     */
    public void checkSaveInfo(OnSaveListener listener) {
        try {
            ExifInterface exif = null;
            if (CameraSettings.lastImagePath != null) {
                exif = new ExifInterface(CameraSettings.lastImagePath);
            } else {
                exif = new ExifInterface(CameraSettings.photoUri.getPath());
            }
            if (saveInfo != null) {
                clearSaveInfo();
                String userComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                // A user comment containing an L anywhere marks the picture as tagged; no comment
                // means untagged.
                if (userComment != null)
                    saveInfo.setTagged(userComment.contains("L"));
                else
                    saveInfo.setTagged(false);
            }
            if (listener != null) {
                listener.onSaved();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSaveTagged() {
        return (saveInfo != null) ? saveInfo.isTagged() : false;
    }

    public LogoSaveInfo getSaveInfo() {
        return saveInfo;
    }

    public interface OnSaveListener {
        void onSaved();
    }

    /**
     * Carries the stamp state of the picture being edited. clear() resets all four fields, and
     * toString leaves out the drawable.
     */
    public static class LogoSaveInfo {
        private TextDrawableFactory.TextDrawable date;
        private EditableDrawable drawable;
        private boolean isTagged;
        private boolean isChanged;

        /** The stamp drawable as placed on the edited picture. */
        public void setDrawable(EditableDrawable drawable) {
            this.drawable = drawable;
        }

        public EditableDrawable getDrawable() {
            return drawable;
        }

        /** Marks that the stamp was changed (hidden) after the picture was loaded. */
        public void setChanged(boolean isChanged) {
            this.isChanged = isChanged;
        }

        public boolean isChanged() {
            return isChanged;
        }

        public void setDate(TextDrawableFactory.TextDrawable date) {
            this.date = date;
        }

        public void setTagged(boolean isTagged) {
            this.isTagged = isTagged;
        }

        public TextDrawableFactory.TextDrawable getDate() {
            return date;
        }

        public boolean isTagged() {
            return isTagged;
        }

        public void clear() {
            this.date = null;
            this.drawable = null;
            this.isTagged = false;
            this.isChanged = false;
        }

        @Override
        public String toString() {
            return "LogoSaveInfo " +
                    "date : " + date +
                    ", isTag : " + isTagged +
                    ", isChanged : " + isChanged;
        }
    }

    /**
     * Two items are equal when their names match.
     */
    private class HistoryItem {
        private String name;

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof HistoryItem) {
                HistoryItem tag = (HistoryItem) obj;
                return tag.name.equals(this.name);
            }
            return false;
        }
    }


}
