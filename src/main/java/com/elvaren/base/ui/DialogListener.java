package com.elvaren.base.ui;

/**
 * Callbacks of the base library's dialogs to their host: the user cancelled, or a loading step
 * finished.
 */
public interface DialogListener {

    void CancelListener();

    /**
     * Takes no arguments, so the host has to know which step finished.
     */
    void LoadingListener();
}
