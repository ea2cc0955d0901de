package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.directory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.lang.ref.WeakReference;

/**
 * Save folders chosen with the system folder picker (Storage Access Framework): opens the picker,
 * turns its answer into the folder's document URI, and creates files in such a folder.
 */
public class SAFFileWriter {

    /**
     * One writer for the whole process; each getInstance call rebinds it to the caller's context.
     */
    private static SAFFileWriter instance;

    /**
     * The activity is held weakly so the singleton does not keep it alive; the application context
     * is kept for file work after the activity is gone.
     */
    private WeakReference<Context> contextRef;
    private Context appContext;

    private SAFFileWriter(Context context) {
        setContext(context);
    }

    /**
     * The writer, bound to the given context (an activity is needed for show).
     */
    public static synchronized SAFFileWriter getInstance(Context context) {
        if (instance == null) {
            instance = new SAFFileWriter(context);
        } else {
            instance.setContext(context);
        }
        return instance;
    }

    private void setContext(Context context) {
        contextRef = new WeakReference<>(context);
        if (context != null) {
            // A null context clears the activity reference but keeps the previous application
            // context.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * Opens the system folder picker; the answer comes back to the activity's onActivityResult
     * with the given request code.
     */
    public void show(int requestCode) {
        Context context = contextRef != null ? contextRef.get() : null;
        // Does nothing when the bound context is gone or is not an activity; no result arrives
        // then.
        if (!(context instanceof Activity)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * The picked folder as a document URI (usable with DocumentsContract.getDocumentId), or null
     * when the picker was cancelled.
     */
    public Uri handleResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; the caller must pass only the picker's results.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        Uri treeUri = data.getData();
        try {
            // Turns the tree URI into the document URI of the tree's root folder. A URI that is
            // not a tree URI makes getTreeDocumentId throw, and it is then returned as it is.
            return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        } catch (IllegalArgumentException e) {
            return treeUri;
        }
    }

    /**
     * The save folder given by its URI string (as stored by handleResult's caller).
     */
    public DocumentFile getAppDirectory(String savePath) {
        // getInstance must have been called with a non-null context before this, or appContext is
        // null.
        return DocumentFile.fromTreeUri(appContext, Uri.parse(savePath));
    }

    /**
     * Creates a file in the folder; null when the folder is missing or refuses it.
     */
    public DocumentFile createFile(DocumentFile directory, String fileName, String mimeType) {
        if (directory == null) {
            return null;
        }
        // DocumentFile takes the MIME type first and the name second.
        return directory.createFile(mimeType, fileName);
    }
}
