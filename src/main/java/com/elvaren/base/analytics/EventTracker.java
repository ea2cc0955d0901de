/*
 * Keeps one shared tracker that holds the application context, and assembles event fields into a
 * Bundle. Both logging methods copy optional fields and an alternating key/value varargs list into
 * the payload, skipping empty keys and missing values.
 */
package com.elvaren.base.analytics;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class EventTracker {

    public enum EventType {
        ACTION, IMPRESSION
    }

    private static EventTracker instance;

    /**
     * The instance is created on the first call and reused afterwards, so the context given to
     * later calls is ignored.
     */
    public static EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker(context);
        }
        return instance;
    }

    private Context appContext;

    public EventTracker(Context context) {
        // Only the application context is kept, so the shared instance does not hold on to an
        // activity.
        appContext = context.getApplicationContext();
    }

    /**
     * 특정 이벤트 카테고리, 이벤트명 등등.
     *
     * @param event
     * @param contentType
     * @param itemCategory
     * @param itemName
     * @param params       키와 값이 번갈아 나오는 목록. 값이 없는 키는 무시된다.
     */
    public void logEvent(String event, String contentType, String itemCategory, String itemName, String... params) {
        Bundle payload = new Bundle();

        if ( contentType != null && !contentType.isEmpty() ){
            payload.putString( "content_type", contentType);
        }

        if (itemCategory != null && !itemCategory.isEmpty()) {
            payload.putString("item_category", itemCategory);
        }
        if (itemName != null && !itemName.isEmpty()) {
            payload.putString("item_name", itemName);
        }

        // Keys sit at even indexes, with each value right after its key. For example,
        // ("a","1","","2","b") stores only a=1: the empty key is dropped, and so is the trailing
        // key that has no value.
        if (params != null) {
            for (int i = 0; i < params.length; i += 2) {
                if (params[i] != null && !params[i].isEmpty()) {
                    if (params.length > i + 1 && params[i + 1] != null) {
                        payload.putString(params[i], params[i + 1]);
                    }
                }
            }
        }
    }

    public void logTypedEvent(
            @NonNull String event,
            @NonNull EventType type,
            String... params
    ) {
        Bundle payload = new Bundle();
        // The enum name is lower-cased, so ACTION is stored as "action".
        payload.putString("content_type", type.toString().toLowerCase());

        if (params != null) {
            for (int i = 0; i < params.length; i += 2) {
                if (params[i] != null && !params[i].isEmpty()) {
                    if (params.length > i + 1 && params[i + 1] != null) {
                        payload.putString(params[i], params[i + 1]);
                    }
                }
            }
        }
    }

    public void flush() {
    }

    public void close() {
    }
}
