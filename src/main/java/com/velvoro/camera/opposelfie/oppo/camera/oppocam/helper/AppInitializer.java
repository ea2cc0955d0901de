package com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper;

/**
 * Tracks the app's one-time start-up: started by the Application once its config is set, and
 * marked complete once the first work (a save) has finished.
 */
public class AppInitializer {

    private static AppInitializer instance;

    private boolean completed = false;

    private AppInitializer() {
    }

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    /**
     * Starts the start-up tracking; called once from the Application.
     */
    public static void initialize() {
        // Only resets the flag. Calling it again after complete() makes isCompleted false until
        // the next complete().
        getInstance().completed = false;
    }

    /**
     * Marks the start-up as done.
     */
    public void complete() {
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }
}
