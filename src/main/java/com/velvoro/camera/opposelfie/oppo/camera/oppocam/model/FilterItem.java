/*
 * Holds a filter entry's title, description and level behind getters and setters, plus a public
 * position that starts at 0; every value is stored as given, without checks.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.model;

public class FilterItem {

    public int position = 0;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    private String title;
    private String description;
    private int level;
}
