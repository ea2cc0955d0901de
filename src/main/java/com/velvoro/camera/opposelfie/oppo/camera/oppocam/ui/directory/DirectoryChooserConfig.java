/*
 * Immutable set of folder chooser options that is built only through the nested Builder. The
 * builder holds the values until build(), and the chooser fragment then reads them through the
 * getters.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.directory;

/**
 * Options of the in-app folder chooser: the name offered for a new folder, whether read-only
 * folders may be picked, and whether the new folder's name may be edited.
 */
public class DirectoryChooserConfig {

    private final String newDirectoryName;
    private final boolean allowReadOnlyDirectory;
    private final boolean allowNewDirectoryNameModification;

    /**
     * The values are copied when build() runs, so later calls on the same builder do not change a
     * config that is already built.
     */
    private DirectoryChooserConfig(Builder builder) {
        newDirectoryName = builder.newDirectoryName;
        allowReadOnlyDirectory = builder.allowReadOnlyDirectory;
        allowNewDirectoryNameModification = builder.allowNewDirectoryNameModification;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getNewDirectoryName() {
        return newDirectoryName;
    }

    public boolean isAllowReadOnlyDirectory() {
        return allowReadOnlyDirectory;
    }

    public boolean isAllowNewDirectoryNameModification() {
        return allowNewDirectoryNameModification;
    }

    public static class Builder {
        /**
         * Defaults are an empty name and both flags off, so builder().build() makes a config that
         * refuses read-only folders and locks the name field. The fragment falls back to this
         * config when it gets none.
         */
        private String newDirectoryName = "";
        private boolean allowReadOnlyDirectory = false;
        private boolean allowNewDirectoryNameModification = false;

        /**
         * The name is stored as given, null included; nothing checks it here.
         */
        public Builder newDirectoryName(String name) {
            newDirectoryName = name;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allow) {
            allowReadOnlyDirectory = allow;
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean allow) {
            allowNewDirectoryNameModification = allow;
            return this;
        }

        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(this);
        }
    }
}
