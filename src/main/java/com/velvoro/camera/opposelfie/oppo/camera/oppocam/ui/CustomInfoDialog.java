/*
 * Builds a file-details dialog entirely in code inside onCreate, as a white vertical list of text
 * rows each made by addRow. Name and folder rows appear for any non-null path, while date and size
 * appear only for a file that exists. A photo's resolution comes from decoding just the image
 * bounds; a video's resolution and length come from addVideoRows through MediaMetadataRetriever. A
 * null path leaves only the title row.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Dialog listing a photo's or video's file details: name, folder, date, size, resolution and,
 * for videos, length. A tap anywhere closes it.
 */
public class CustomInfoDialog extends Dialog {

    private final String path;
    private final boolean isVideo;

    public CustomInfoDialog(Activity activity, String path, boolean isVideo) {
        super(activity);
        this.path = path;
        this.isVideo = isVideo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView further down, or the
        // window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        float density = getContext().getResources().getDisplayMetrics().density;
        // Padding is 20 dp turned into pixels, e.g. 40 px at density 2.0.
        int pad = Math.round(20 * density);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(Color.WHITE);

        TextView title = addRow(layout, getContext().getString(R.string.gallery_info_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        File file = path != null ? new File(path) : null;
        if (file != null) {
            addRow(layout, getContext().getString(R.string.gallery_info_name, file.getName()));
            addRow(layout, getContext().getString(R.string.gallery_info_path,
                    file.getParent() != null ? file.getParent() : ""));
            // A missing file would give 0 for both lastModified and length, so date and size rows
            // are only added when it exists.
            if (file.exists()) {
                addRow(layout, getContext().getString(R.string.gallery_info_date,
                        DateFormat.getDateTimeInstance().format(new Date(file.lastModified()))));
                addRow(layout, getContext().getString(R.string.gallery_info_size,
                        Formatter.formatFileSize(getContext(), file.length())));
            }
            if (isVideo) {
                addVideoRows(layout);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the header is read, so no pixel memory is allocated; on a file that can't
                // be decoded outWidth and outHeight stay non-positive and the resolution row is
                // skipped.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    addRow(layout, getContext().getString(R.string.gallery_info_resolution,
                            options.outWidth, options.outHeight));
                }
            }
        }

        // Taps on the content close the dialog, and the cancel-on-outside setting closes it for
        // taps outside.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setCanceledOnTouchOutside(true);
    }

    /**
     * Adds resolution and length rows for a video; metadata values arrive as strings and any key
     * can be missing, so each row is added only when its values exist.
     */
    private void addVideoRows(LinearLayout layout) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (width != null && height != null) {
                addRow(layout, getContext().getString(R.string.gallery_info_resolution,
                        Integer.parseInt(width), Integer.parseInt(height)));
            }
            if (duration != null) {
                // Duration is in milliseconds and rounds to whole seconds, e.g. "125400" gives 125
                // s and shows "02:05"; minutes don't wrap into hours, so 3725 s shows "62:05".
                long seconds = Math.round(Long.parseLong(duration) / 1000.0);
                addRow(layout, getContext().getString(R.string.gallery_info_duration,
                        String.format("%02d:%02d", seconds / 60, seconds % 60)));
            }
        } catch (RuntimeException e) {
            // A file whose metadata can't be read shows the file rows only.
        } finally {
            try {
                // Release runs on every path, including failed reads, and its own failure is
                // swallowed so closing the dialog's setup never throws.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private TextView addRow(LinearLayout layout, String text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(Color.DKGRAY);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Each row gets 4 dp of padding above and below, converted to pixels with the screen
        // density.
        int gap = Math.round(4 * getContext().getResources().getDisplayMetrics().density);
        row.setPadding(0, gap, 0, gap);
        layout.addView(row);
        return row;
    }
}
