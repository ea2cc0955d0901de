/*
 * Small value classes for the camera code, each wrapping one or a few values given to its
 * constructor and read back through getters. None of them declares a setter, so a value is fixed
 * once the object is built, even where the field is not final. Some hold app types (ShotPhase,
 * ModeInfo, FlashMode, PictureRatio, CaptureMode, ImageFilter, CandyFilter, FaceDetectResult), and
 * others hold Android ones (Uri, Bitmap, Message, Intent). The classes near the end have no fields
 * at all, so only their type tells one from another. Several constructors are package-private, so
 * only code in this package can create those objects.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;

import com.elvaren.android.engine.filter.ImageFilter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter;

import java.util.ArrayList;

public class CameraModels {

    /**
     * Carries one int level; the field is not final, but nothing in the class changes it after
     * construction.
     */
    public static class LevelHolder {
        private int level;

        public LevelHolder(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

    }

    public static class CountHolder {
        private final int count;

        public CountHolder(int count) {
            this.count = count;
        }

    }

    public static class IdHolder {
        private final int id;

        public IdHolder(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

    }

    /**
     * The index field is package-private, so code in this package can read it directly as well as
     * through getIndex.
     */
    public static class IndexHolder {
        final int index;

        public IndexHolder(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

    }

    /**
     * Pairs an int id with an on/off flag, both set once in the constructor.
     */
    public static class ToggleHolder {
        private final int id;
        private final boolean enabled;

        public ToggleHolder(int id, boolean enabled) {
            this.id = id;
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

    }

    public static class BooleanValue {
        private final boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean isValue() {
            return value;
        }

    }

    public static class VisibilityHolder {
        private final boolean visible;

        public VisibilityHolder(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    /**
     * Stores min and max exactly as given; the constructor does not check that min is at most max.
     */
    public static class RangeHolder {
        private final int min;
        private final int max;

        public RangeHolder(final int min, final int max) {
            this.min = min;
            this.max = max;
        }

        public int getMax() {
            return max;
        }
    }

    public static class SizeHolder {
        private final int size;

        public SizeHolder(final int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    public static class CounterHolder {
        private int counter;

        public CounterHolder(final int counter) {
            this.counter = counter;
        }

        public int getCounter() {
            return counter;
        }
    }

    /**
     * Carries a double ratio, so fractional values survive where the int holders would truncate.
     */
    public static class RatioHolder {
        private double ratio;

        public RatioHolder(final double ratio) {
            this.ratio = ratio;
        }

        public double getRatio() {
            return ratio;
        }
    }

    public static class ReadyHolder {
        private final boolean ready;

        public ReadyHolder(final boolean ready) {
            this.ready = ready;
        }

        public boolean isReady() {
            return ready;
        }
    }

    public static class FocusedHolder {
        private final boolean focused;

        public FocusedHolder(final boolean focused) {
            this.focused = focused;
        }

        public boolean isFocused() {
            return focused;
        }
    }

    /**
     * Each constructor leaves one field at its default: the two-Uri form keeps saved false, and
     * the Uri-and-flag form leaves thumbnailUri null.
     */
    public static class ImageUris {
        private Uri uri;
        private Uri thumbnailUri;
        private boolean saved = false;

        public ImageUris(Uri uri, Uri thumbnailUri) {
            this.uri = uri;
            this.thumbnailUri = thumbnailUri;
        }

        public ImageUris(Uri uri, boolean saved) {
            this.uri = uri;
            this.saved = saved;
        }

        public boolean isSaved() {
            return saved;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public static class DelayHolder {
        private final int delay;

        public DelayHolder(int delay) {
            this.delay = delay;
        }

        public int getDelay() {
            return delay;
        }

    }

    public static class FlagHolder {
        private boolean flag;

        public boolean isFlag() {
            return flag;
        }

    }

    /**
     * Combines a ShotPhase with an int index and an int total, all fixed at construction.
     */
    public static class ShotRequest {
        private final ShotPhase phase;
        private final int index;
        private final int total;

        public ShotRequest(final ShotPhase phase, final int index, final int total) {
            this.phase = phase;
            this.index = index;
            this.total = total;
        }

        public ShotPhase getPhase() {
            return phase;
        }

        public int getTotal() {
            return total;
        }

    }

    /**
     * The names and paths lists are the caller's own ArrayList objects, and the getters return
     * those same objects, so a change made through either side is seen by the other. The count is
     * stored on its own, and nothing ties it to the list sizes.
     */
    public static class ShotList {
        private final int count;
        private final ArrayList<String> names;
        private final ArrayList<String> paths;
        private final boolean saved;

        public ShotList(final int count, final ArrayList<String> names, final ArrayList<String> paths, final boolean saved) {
            this.count = count;
            this.names = names;
            this.paths = paths;
            this.saved = saved;
        }

        public int getCount() {
            return count;
        }

        public ArrayList<String> getNames() {
            return names;
        }

        public ArrayList<String> getPaths() {
            return paths;
        }

        public boolean isSaved() {
            return saved;
        }

    }

    /**
     * Wraps a single ModeInfo reference.
     */
    public static class ModeHolder {
        private final ModeInfo info;

        public ModeHolder(final ModeInfo info) {
            this.info = info;
        }

        public ModeInfo getInfo() {
            return info;
        }
    }

    /**
     * Its constructor is package-private, so only code in this package can build a pause state.
     */
    public static class PauseState {
        private final boolean paused;

        PauseState(boolean paused) {
            this.paused = paused;
        }

        public boolean isPaused() {
            return paused;
        }
    }

    /**
     * The constructor takes index first and then width and height, which is not the order of the
     * fields; it is package-private.
     */
    public static class PreviewSize {
        private int width;
        private int height;
        private int index;

        PreviewSize(int index, int width, int height) {
            this.index = index;
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class ZoomLevel {
        private final int zoom;

        public ZoomLevel(int zoom) {
            this.zoom = zoom;
        }

        public int getZoom() {
            return zoom;
        }
    }

    /**
     * The constructor takes the FlashMode first and then enabled before torchOn, so two boolean
     * arguments in the wrong order would compile without error.
     */
    public static class FlashState {
        private final boolean enabled;
        private final FlashMode flashMode;
        private final boolean torchOn;

        public FlashState(FlashMode flashMode, boolean enabled, boolean torchOn) {
            this.enabled = enabled;
            this.flashMode = flashMode;
            this.torchOn = torchOn;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isTorchOn() {
            return torchOn;
        }

        public FlashMode getFlashMode() {
            return flashMode;
        }
    }

    /**
     * Pairs the flash mode to apply with a flag for whether autofocus goes with it.
     */
    public static class FlashRequest {
        private final FlashMode flashMode;
        private final boolean autoFocus;

        public FlashRequest(FlashMode flashMode, boolean autoFocus) {
            this.flashMode = flashMode;
            this.autoFocus = autoFocus;
        }

        public FlashMode getFlashMode() {
            return flashMode;
        }

        public boolean isAutoFocus() {
            return autoFocus;
        }
    }

    /**
     * The mode here is a plain int, separate from the CaptureMode enum that ModeEntry holds.
     */
    public static class CaptureSettings {
        private final int mode;
        private final boolean enabled;
        private final PictureRatio pictureRatio;

        public CaptureSettings(int mode, boolean enabled, PictureRatio pictureRatio) {
            this.mode = mode;
            this.enabled = enabled;
            this.pictureRatio = pictureRatio;
        }

        public PictureRatio getPictureRatio() {
            return pictureRatio;
        }

        public int getMode() {
            return mode;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * A name with a selected flag, both fixed at construction.
     */
    public static class NamedFlag {
        private String name;
        private boolean selected;

        public NamedFlag(String name, boolean selected) {
            this.name = name;
            this.selected = selected;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    public static class RecordingFlag {
        private final boolean recording;

        public RecordingFlag(boolean recording) {
            this.recording = recording;
        }

        public boolean isRecording() {
            return recording;
        }
    }

    public static class BitmapHolder {
        private final Bitmap bitmap;

        public BitmapHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /**
     * Bundles the ImageFilter renderer with its CandyFilter description, an int level and an
     * enabled flag, all fixed at construction.
     */
    public static class FilterState {
        private ImageFilter renderer;
        private CandyFilter filterInfo;
        private int level;
        private boolean enabled;

        public FilterState(ImageFilter renderer, CandyFilter filterInfo, int level, boolean enabled) {
            this.renderer = renderer;
            this.filterInfo = filterInfo;
            this.level = level;
            this.enabled = enabled;
        }

        public ImageFilter getRenderer() {
            return renderer;
        }

        public CandyFilter getFilterInfo() {
            return filterInfo;
        }

        public int getLevel() {
            return level;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Keeps the Message reference it is given rather than a copy of its contents.
     */
    public static class MessageHolder {
        private Message message;

        public MessageHolder(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    public static class ProcessingFlag {
        private final boolean processing;

        ProcessingFlag(boolean processing) {
            this.processing = processing;
        }
    }

    /**
     * Wraps a single ImageFilter reference.
     */
    public static class RendererHolder {
        private ImageFilter renderer;

        public RendererHolder(ImageFilter renderer) {
            this.renderer = renderer;
        }

        public ImageFilter getRenderer() {
            return renderer;
        }
    }

    /**
     * Pairs a picture ratio with a face detection result; the constructor is package-private.
     */
    public static class ShotRatioInfo {
        private PictureRatio ratio;
        private FaceDetectResult info;

        ShotRatioInfo(PictureRatio ratio, FaceDetectResult info) {
            this.ratio = ratio;
            this.info = info;
        }

        public PictureRatio getRatio() {
            return ratio;
        }

        public FaceDetectResult getInfo() {
            return info;
        }
    }

    /**
     * The constructor takes resultCode before requestCode, which is the reverse of the order
     * Activity.onActivityResult passes them in.
     */
    public static class ActivityResult {
        private int resultCode;
        private int requestCode;
        private Intent data;

        /**
         * A result with no codes and no data, posted when a landing page is closed.
         */
        public ActivityResult() {
            // A result code of 0 is the same value as Activity.RESULT_CANCELED.
            this(0, 0, null);
        }

        public ActivityResult(int resultCode, int requestCode, Intent data) {
            this.resultCode = resultCode;
            this.requestCode = requestCode;
            this.data = data;
        }

        public int getResultCode() {
            return resultCode;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public Intent getData() {
            return data;
        }
    }

    /**
     * Pairs a CaptureMode with whether it is enabled; only this package can create one.
     */
    public static class ModeEntry {
        private final CaptureMode mode;
        private final boolean enabled;

        ModeEntry(CaptureMode mode, boolean enabled) {
            this.mode = mode;
            this.enabled = enabled;
        }

        public CaptureMode getMode() {
            return mode;
        }

        public boolean isEnabled() {
            return enabled;
        }

    }

    /**
     * Tells whether the camera now in use faces the user.
     */
    public static class CameraFacingEvent {
        private final boolean front;

        public CameraFacingEvent(boolean front) {
            this.front = front;
        }

        public boolean isFront() {
            return front;
        }
    }

    /**
     * Touch-shot (tap the preview to shoot) was switched on or off.
     */
    public static class TouchShotEvent {
        private final boolean enabled;

        public TouchShotEvent(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The sticker layer over the preview was shown or hidden.
     */
    public static class StickerVisibilityEvent {
        private final boolean visible;

        public StickerVisibilityEvent(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    /**
     * The system UI visibility flags changed (for example the navigation bar was hidden).
     */
    public static class SystemUiChanged {
        private final int visibility;

        public SystemUiChanged(int visibility) {
            this.visibility = visibility;
        }

        public int getVisibility() {
            return visibility;
        }
    }

    /**
     * The last shot's files were deleted.
     */
    public static class ImageDeleted {
    }

    /**
     * A video recording was started (after it was logged).
     */
    public static class VideoShotEvent {
    }

    /**
     * The shot modes are to be shown (first camera run).
     */
    public static class ShotModes {
    }

    /**
     * This class and every class after it declare no fields or methods, so only the type itself
     * carries meaning.
     */
    public static class CaptureCallback {
    }

    public static class RecordCallback {
    }

    public static class RecordResultCallback {
    }

    public static class ShareCallback {
    }

    public static class OrientationCallback {
    }

    public static class ErrorCallback {
    }

    public static class FocusCallback {
    }

    public static class StateCallback {
    }

    public static class TouchCallback {
    }

    public static class ModeChangeCallback {
    }

    public static class ValueCallback {
    }

    public static class ExposureCallback {
    }

    public static class ZoomCallback {

    }

    public static class ShutterCallback {

    }

    public static class ResultCallback {

    }

    public static class SaveCallback {

    }
}
