package com.elvaren.base.config;

/**
 * Layout values shared by the base library's screens, in pixels; set by the app's layout helper.
 */
public class BaseSettings {

    /**
     * Height of the menu strip above the bottom area.
     */
    public static int menuHeight;

    /**
     * Height of the area under the preview that holds the shutter and menus.
     */
    public static int bottomAreaHeight;
}
