/*
 * Holds a shot mode's title and flags; enabled has no setter, so it stays false.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

public class ShotModeConfig {
    private String title;
    private boolean enabled;
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
