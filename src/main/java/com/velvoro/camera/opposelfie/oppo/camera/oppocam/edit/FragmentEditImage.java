package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.filter.AdjustFilter;
import com.elvaren.android.engine.filter.BaseFilter;
import com.elvaren.android.engine.filter.EffectFilter;
import com.elvaren.android.engine.filter.FilterGroup;
import com.elvaren.android.engine.filter.FocusFilter;
import com.elvaren.android.engine.filter.TextureFilter;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.ui.overlay.OverlayView;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.FilterState;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.NamedFlag;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.ShareCallback;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.FragmentLogo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker.FragmentStickerEdit;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterLoader;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.AlbumItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentAlbumDetail;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentGridAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.EditDrawView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;

import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;

public class FragmentEditImage extends EditFragment implements EditController.EditCallback, StartPointSeekBar.OnSeekBarChangeListener
{
    public static class ItemInfo
    {
        private String label;
        private int start;
        private int end;

        public ItemInfo(String label, int start, int end)
        {
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public String getLabel()
        {
            return label;
        }

        public int getEnd()
        {
            return end;
        }

        public int getStart()
        {
            return start;
        }
    }

    public static class IntPair
    {
        private int first;
        private int second;

        public IntPair(int first, int second)
        {
            this.first = first;
            this.second = second;
        }

        public int getSecond()
        {
            return second;
        }

        public int getFirst()
        {
            return first;
        }
    }

    public interface ToggleListener
    {
        void onToggle(boolean enabled);
    }

    public interface EditPanelListener
    {
        void onOpen();

        void onClose();
    }

    public interface ProgressListener
    {
        void onShow();

        void onHide();
    }

    public interface ConfirmListener
    {
        void onConfirm();
    }

    public interface FinishListener
    {
        void onFinish();
    }

    public enum SaveState
    {
        SAVED,
        EDIT,
        NEED_SAVE
    }

    private ConstraintLayout beautyLayout;
    private ScaleTextView cropLabel;
    private ScaleTextView rotateLabel;
    private ScaleTextView adjustLabel;
    private ScaleTextView filterLabel;
    private ScaleTextView beautyLabel;
    private ScaleTextView bodyLabel;
    private ScaleTextView stickerLabel;
    private ScaleTextView logoLabel;
    private ScaleTextView drawLabel;
    private ScaleTextView mosaicLabel;
    private ScaleTextView blurLabel;
    private ScaleTextView frameLabel;
    private ScaleTextView textLabel;
    private ScaleTextView autoLabel;
    private ScaleTextView skinLabel;
    private ScaleTextView whiteningLabel;
    private ScaleTextView blemishLabel;
    private ScaleTextView eyeLabel;
    private ScaleTextView faceLabel;
    private ScaleTextView noseLabel;
    private ScaleTextView lipLabel;
    private ScaleTextView chinLabel;
    private ScaleTextView slimLabel;
    private ScaleTextView legLabel;
    private ScaleTextView armLabel;
    private AdjustFilter brightnessFilter;
    private AdjustFilter contrastFilter;
    private AdjustFilter saturationFilter;
    private AdjustFilter sharpnessFilter;
    private AdjustFilter warmthFilter;
    private AdjustFilter vignetteFilter;
    private AdjustFilter highlightFilter;
    private ConstraintLayout adjustLayout;
    private StartPointSeekBar adjustSeekBar;
    private TextureFilter textureFilter;
    private Bitmap textureBitmap;
    private ConstraintLayout focusLayout;
    private StartPointSeekBar focusSeekBar;
    private FocusFilter focusFilter;
    private FocusFilter focusPreviewFilter;
    private PointF focusPoint;
    private ConstraintLayout effectLayout;
    private EffectFilter effectFilter;
    private StartPointSeekBar effectSeekBar;
    private int effectValue;
    private int effectDefaultValue;
    private EditDrawView drawView;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private EditController editController;
    private ScaleTextView neckLabel;
    private ScaleTextView waistLabel;
    private ScaleTextView heightLabel;
    private ScaleTextView headLabel;
    private ScaleTextView shoulderLabel;
    private ScaleTextView hipLabel;
    private ConstraintLayout bottomPanel;
    private ScaleImageView closeButton;
    private ScaleImageView compareButton;
    private ScaleImageView undoButton;
    private ScaleImageView redoButton;
    private ScaleTextView saveLabel;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;
    private ConstraintLayout topPanel;
    private ConstraintLayout infoPanel;
    private TextView titleText;
    private TextView descriptionText;
    private TextView subText;
    private TextView hintText;
    private boolean hasChanges2;
    private String pendingMenuName;
    private ScaleConstraintLayout adBoxLayout;
    private ScaleConstraintLayout adLayout;
    private ImageView adIconImage;
    private ImageView adIconBeautyImage;
    private Uri editImageUri;
    private boolean hasPendingUri;
    private boolean fromAlbum;
    private boolean gpuReady;
    private boolean dataLoaded;
    private boolean isFirstLoad;
    private boolean imageLoading;
    private boolean imageLoaded;
    private Uri savedUri;
    private float lastTouchX;
    private float lastTouchY;
    private int screenWidth;
    private boolean canSave;
    private boolean saveRequested;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation slideUpAnimation;
    private boolean panelAnimating;
    private boolean menuAnimating;
    private boolean fromEdit;
    private int[] imageSize;
    private int[] viewSize;
    private boolean bitmapReady;
    private String guideName;
    private boolean guideShown;
    private ImageView logoView;
    private OverlayView cropOverlay;
    private PointF logoOffset;
    private NumberSeekbar beautySeekbar;
    private NumberSeekbar intensitySeekbar;
    private ConstraintLayout logoPanel;
    private float baseScale;
    private ImageView firstLogoHint;
    private LogoDateManager logoDateManager;
    private boolean logoChanged;
    private ConstraintLayout cropPanel;
    private ScreenLayoutHelper layoutHelper;
    private CandyFilterManager filterManager;
    private boolean stickerEditing;
    private Uri pendingUri2;
    private io.reactivex.e.a_2 filterObserver;
    private io.reactivex.e.a_2 beautyObserver;
    private boolean stickerChanged;
    private boolean beautyChanged;
    private boolean adjustChanged;
    private boolean filterChanged;
    private JPBeautyFragment beautyFragment;
    private ProgressListener listener;
    private TextView guideTitleText;
    private TextView guideDescriptionText;
    private ConstraintLayout tutorialLayout;
    private ImageView tutorialImage;
    private ConstraintLayout guideLayout;
    private VideoView guideVideo;
    private TextView guideText;
    private FilterLoader filterLoader;
    public FinishListener closeCallback;
    private CompositeDisposable disposables;
    private UriListener editListener2;
    private View rootView;
    private ConstraintLayout rootLayout;
    private EngineView engineView;
    private View overlayView;
    private ConstraintLayout controlPanel;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;
    private ConstraintLayout toolbarLayout;
    private ScaleTextView titleText2;
    private View dividerView;
    private ConstraintLayout bottomLayout;
    private CustomHorizontalScrollView toolScroll;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;
    private View shadowView;
    private ConstraintLayout sidePanel;
    private SaveState saveState = SaveState.SAVED;
    private boolean savingInProgress = false;
    private int brushRadius = 120;
    private FragmentLogo logoFragment = null;
    private boolean logoShown = false;
    private float logoScale = 1.0F;
    private boolean logoSelected = false;
    private boolean logoDragging = false;
    private boolean logoVisible = true;
    private int selectedLogoIndex = -1;
    private float logoRotation = 0.0F;
    private boolean cropping = false;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean adjustEditing = false;
    private boolean logoEnabled = true;
    private boolean allowAdClick = false;
    private boolean firstUseHandled = false;
    private boolean shareResultPending = false;
    private boolean isHandlingSave = false;
    private int navigationMode = -1;
    private boolean navigationHandled = false;
    private int selectedFilterIndex = -1;
    private int selectedBeautyIndex = -1;

    // Handles messages from the engine and the save task
    private MessageHandler messageHandler = new MessageHandler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Ends the blocking period set around a save; while isHandlingSave is true other
                // save handling is expected to wait, so this case must not be skipped on any save
                // path.
                case 9911:
                {
                    Logger.errorWithArgs("ZKT", "blocking End");
                    isHandlingSave = false;
                    break;
                }
                // Frees the bitmaps that ResourceRecycler holds; it does nothing else, so it can
                // come at any time after the engine is done with them.
                case 5863:
                {
                    ResourceRecycler.recycle();
                    break;
                }
                // The GPU surface is ready. The bitmap is loaded only once, and only when the
                // engine view exists, no data has been loaded yet and the bitmap is marked ready.
                // If the surface arrives before the bitmap, a later path has to load it.
                case 5859:
                {
                    Logger.error("gpuimage surface changed");
                    gpuReady = true;
                    if (engineView != null && !dataLoaded && bitmapReady)
                    {
                        Logger.error("gpuimage set data "
                                + (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()));
                        // A recycled bitmap cannot be drawn, so dataLoaded stays false and a later
                        // surface change can try again with a fresh bitmap.
                        if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled())
                        {
                            // dataLoaded is set before loadBitmap so that a second surface change
                            // during loading does not queue the same bitmap twice.
                            dataLoaded = true;
                            engineView.loadBitmap(CameraSettings.lastBitmap, messageHandler, new FilterGroup(new BaseFilter()), Rotation.NORMAL, false, false);
                            // Images opened from the album skip the fade-in, and their engine view
                            // keeps whatever alpha it already has.
                            if (!fromAlbum)
                            {
                                ((View) engineView).setAlpha(1.0F);
                                ((View) engineView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                            }
                        }
                        // With the logo disabled, the image counts as ready once the load is
                        // queued. With the logo enabled, readiness goes through message 806
                        // instead.
                        if (!logoEnabled)
                            onImageReady();
                    }
                    break;
                }
                // The save has finished. The progress listener is hidden first so it never stays
                // on screen, even when the activity finishes straight away below.
                case 4000:
                {
                    if (listener != null)
                        listener.onHide();

                    // In preview mode the result goes back to the caller and the activity closes.
                    // None of the album refresh or UI reset below runs.
                    if (CameraSettings.isPreviewing)
                    {
                        if (getActivity() != null)
                        {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                        return;
                    }

                    // The album reload is asynchronous. Its callback checks the activity again
                    // because the fragment may have been detached by the time it runs.
                    if (getActivity() != null && getActivity() instanceof ActivityAlbum)
                        ((ActivityAlbum) getActivity()).loadAlbum(new ActivityAlbum.AlbumLoadCallback()
                        {
                            @Override
                            public void onFinished()
                            {
                                if (getActivity() == null)
                                    return;

                                if (getActivity().getSupportFragmentManager() == null)
                                    return;

                                FragmentGridAlbum fragmentGridAlbum = (FragmentGridAlbum) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                                if (fragmentGridAlbum != null)
                                {
                                    fragmentGridAlbum.notifyDataChanged();

                                    // The list is copied before filtering so that items are never
                                    // removed from the grid adapter's own list.
                                    List list = fragmentGridAlbum.getItems();
                                    ArrayList tmp = new ArrayList<>(list);
                                    // The loop runs backwards so that remove(i) does not shift the
                                    // indexes of items not yet visited.
                                    for (int i = tmp.size() - 1; i >= 0; i--)
                                    {
                                        // Disabled items and ad-supported album items are left out
                                        // of the detail pager, so it pages only through real
                                        // photos.
                                        if (!((FlexibleItem) tmp.get(i)).isEnabled())
                                            tmp.remove(i);
                                        else if (tmp.get(i) instanceof AlbumItem && ((AlbumItem) tmp.get(i)).isAdSupported())
                                            tmp.remove(i);
                                    }

                                    FragmentAlbumDetail fragmentAlbumDetail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                    if (fragmentAlbumDetail != null)
                                    {
                                        fragmentAlbumDetail.replaceDataList(tmp);
                                        fragmentAlbumDetail.refreshPages();
                                        // After the refresh the pager goes back to page 0. This
                                        // code alone does not show whether the new save appears
                                        // there.
                                        fragmentAlbumDetail.selectPage(0);
                                    }
                                }
                            }
                        });

                    // msg.obj must be a Long. Any other type throws ClassCastException here, and a
                    // null throws NullPointerException. The number is stored as its decimal
                    // string, for example 1234 becomes "1234".
                    CameraSettings.outputPath = "" + ((Long) msg.obj).longValue();
                    // Clearing fromEdit means a later edit error resets the state to SAVED rather
                    // than NEED_SAVE.
                    fromEdit = false;
                    CameraSettings.isGifMode = true;
                    canSave = false;

                    setRippleListeners(true);

                    // Any open edit or filter panel is closed only if it is visible, so a panel
                    // that is already hidden does not run its hide animation again.
                    if (sidePanel != null && sidePanel.getVisibility() == View.VISIBLE)
                        animateEditPanel(false);

                    if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE)
                        animateFilterPanel(false, false);

                    setSaveState(SaveState.SAVED);
                    hideGpuImage();
                    // getString throws if the fragment is no longer attached. The toast is skipped
                    // in that case so the rest of the save handling still runs.
                    try
                    {
                        showToast(getString(R.string.saved));
                    }
                    catch (Exception e)
                    {

                    }
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);

                    if (editListener2 != null)
                    {
                        // The listener receives CameraSettings.photoUri, not the value carried in
                        // msg.obj.
                        editListener2.onSaved(CameraSettings.photoUri);
                    }

                    break;
                }
                // The engine has refreshed. It only matters while the logo is enabled; mirrored
                // output hides the progress and finishes, and otherwise the logo is applied.
                case 806:
                {
                    if (logoEnabled)
                    {
                        if (CameraSettings.isMirrored)
                        {
                            hideProgressThenFinish();
                        }
                        else
                        {
                            Logger.error("refresh_state : show ui");
                            applyLogoWhenReady();
                        }
                    }
                    break;
                }
            }
        }
    };

    private Animator.AnimatorListener animationEndListener = new Animator.AnimatorListener()
    {
        // This cast assumes the host is ActivityAlbum. Any other host throws ClassCastException
        // once the animation ends.
        @Override
        public void onAnimationEnd(Animator animation)
        {
            if (getActivity() == null)
                return;

            ((ActivityAlbum) getActivity()).showInsufficientStorageDialog();
            getActivity().onBackPressed();
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }

        @Override
        public void onAnimationStart(Animator animation)
        {

        }
    };
    private boolean backPressedOnce = false;
    private boolean exitRequested = false;
    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;
    private ToggleListener toggleListener = new ToggleListener()
    {
        @Override
        public void onToggle(boolean enabled)
        {
            onToggleChanged(enabled);
        }
    };
    private EditAvailability editAvailability;

    public FragmentEditImage()
    {
        // The lambda calls isEditAvailable each time it runs, so it always reports the fragment's
        // current state rather than a value captured here.
        editAvailability = () -> isEditAvailable();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Logger.error("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Missing arguments leave the defaults in place: not from the album, no guide, and
        // navigationMode -1.
        if (getArguments() != null)
        {
            fromAlbum = getArguments().getBoolean("isFromAlbum", false);
            guideName = getArguments().getString("navFunction", null);
            // isFirstUse is read only when a navigation guide is named, so without a guide
            // allowAdClick stays false.
            if (guideName != null)
                allowAdClick = getArguments().getBoolean("isFirstUse");
            // With no "navigation" key, getInt returns 0, not the field default of -1.
            navigationMode = getArguments().getInt("navigation");
        }

        disposables = new CompositeDisposable();

        loadMenuConfig();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_edit_fragment, container, false);
        layoutHelper = ScreenLayoutHelper.getInstance(getContext());
        screenWidth = CameraSettings.screenSize.x;
        // The loader callback goes through the event bus, so the load result reaches
        // onCaptureResult only while the fragment is subscribed, which starts in onResume.
        filterLoader = FilterLoader.Companion.getInstance(() -> postFilterLoadedEvent());
        filterLoader.init(getContext());
        initViews(view);
        initLayout();
        initListeners();
        // The root stays invisible until the image is prepared, which keeps a half-laid-out screen
        // from flashing.
        if (rootView != null)
            rootView.setVisibility(View.INVISIBLE);
        prepareImage();
        return view;
    }

    private static void postFilterLoadedEvent()
    {
        EventBus.getInstance().post(new ShareCallback());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Analytics failures are caught and logged so they can never stop the view from being set
        // up.
        try
        {
            EventTracker tracker = EventTracker.getInstance(getActivity());
            String label = fromAlbum ? "Gallery_detail" : "Unknown";
            String[] values = new String[2];
            values[0] = "Value1";
            tracker.logEvent("AdBox_Imp", "AdBox", "Imp", label, values);
        }
        catch (Exception e)
        {
            Logger.error("sendFirebaseAnalytics error");
        }

        // Both branches apply the logo. The only difference is that isFirstLoad is flipped on each
        // call.
        if (isFirstLoad)
        {
            applyLogoWhenReady();
            isFirstLoad = false;
        }
        else
        {
            applyLogoWhenReady();
            isFirstLoad = true;
        }

        // setImage is called here for a URI requested before the view existed, because it needs
        // the views that initViews has just created.
        if (pendingUri2 != null)
        {
            Logger.debug("mRequestPreLoadingUri setImage!!");
            setImage(pendingUri2);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Logger.error("");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Logger.error("");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.error("");

        // A pending share result makes the fragment leave at once. No event subscriptions are
        // added in that case.
        if (shareResultPending)
        {
            onBackPressed();
            return;
        }

        if (hasChanges2)
        {
            hasChanges2 = false;
        }

        // A subscription is added on every resume. If nothing clears the disposables between
        // resumes, each event is delivered once more for each extra resume.
        disposables.add(EventBus.getInstance().subscribe(IntPair.class, event -> onSizeEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(ItemInfo.class, label -> onLabelEvent(label)));
        disposables.add(EventBus.getInstance().subscribe(NamedFlag.class, flag -> onToastEvent(flag)));
        disposables.add(EventBus.getInstance().subscribe(EditState.Marker.class, marker -> onMarkerEvent(marker)));
        disposables.add(EventBus.getInstance().subscribe(FilterState.class, state -> onSeekbarEvent(state)));
        disposables.add(EventBus.getInstance().subscribe(ShareCallback.class, share -> onCaptureResult(share)));

        turnOffKeepScreen();

        if (isGuideShowing())
        {
            if (guideVideo != null)
            {
                guideVideo.start();
            }
        }
    }

    /**
     * Each event field goes straight to playGuideVideo as it arrives.
     */
    private void onSizeEvent(IntPair size) throws Exception
    {
        playGuideVideo(size.getFirst(), size.getSecond());
    }

    private void onLabelEvent(ItemInfo label) throws Exception
    {
        showGuideOnce(label.getLabel(), label.getStart(), label.getEnd());
    }

    private void onToastEvent(NamedFlag event) throws Exception
    {
        showToast(event.isSelected(), event.getName());
    }

    private void onMarkerEvent(EditState.Marker baseEvent) throws Exception
    {
        // Resets the edit UI after an edit error
        rootLayout.post(() -> resetEditUi());
    }

    /**
     * Only the first child fragment is removed, and commitNow removes it synchronously before the
     * state is reset. If there are no child fragments, get(0) throws IndexOutOfBoundsException.
     */
    private void resetEditUi()
    {
        Fragment fragment = getChildFragmentManager().getFragments().get(0);
        if (fragment != null)
        {
            getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().getFragments().get(0)).commitNow();
        }

        // Edits not yet saved stay marked NEED_SAVE. Otherwise the state goes back to SAVED.
        if (fromEdit)
            setSaveState(SaveState.NEED_SAVE);
        else
            setSaveState(SaveState.SAVED);

        if (bottomPanel != null)
            bottomPanel.setVisibility(View.INVISIBLE);

        showToast(true, getString(R.string.error_edit));
    }

    /**
     * Only the displayed intensity value is synced here. Nothing is applied to any filter.
     */
    private void onSeekbarEvent(FilterState event) throws Exception
    {
        if (intensitySeekbar != null)
            intensitySeekbar.setValue(event.getFilterInfo().getValue());
    }
}
