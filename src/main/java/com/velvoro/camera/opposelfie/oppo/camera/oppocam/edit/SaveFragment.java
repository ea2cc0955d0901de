/*
 * Shows the saved picture with rounded corners and wires the back, home, share and edit-more
 * buttons to a caller-supplied SaveListener. It also places the ad view for the "place_save" slot
 * in a container. findViews must run before init, because init uses the view fields it fills. The
 * ad view is shown at once if AdManager already holds one. Otherwise it is shown later, when an
 * AdKey event for the slot arrives through the EventBus subscription kept in disposables, which
 * onDestroy clears. Every button callback is skipped when no listener was given.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.util.EventBus;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdKey;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

import io.reactivex.disposables.CompositeDisposable;

public class SaveFragment extends CandyFragment {

    public static final String TAG = "SaveFragment";


    private ScaleImageView backButton;
    private ScaleImageView homeButton;
    private ScaleTextView shareButton;
    private ScaleTextView editMoreButton;
    private ImageView resultImage;
    private FrameLayout adContainer;
    /**
     * Image source passed to Glide in init.
     */
    private Uri imageUri;
    /**
     * May be null; every click path checks it before calling.
     */
    private SaveListener listener;
    /**
     * Holds the EventBus subscription so onDestroy can end it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Both values go through private setters, so this factory is the only way for outside code to
     * supply the image and the listener.
     */
    public static SaveFragment newInstance(Uri uri, SaveListener listener) {
        SaveFragment fragment = new SaveFragment();
        fragment.setImageUri(uri);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_save;
    }

    public interface SaveListener {
        void onHome();
        void onBack();
        void onShare();
        void onEditMore();
    }

    private void setImageUri(Uri uri) {
        this.imageUri = uri;
    }

    private void setListener(SaveListener listener) {
        this.listener = listener;
    }

    @Override
    protected void findViews(View root) {
        backButton = root.findViewById(R.id.btn_back);
        homeButton = root.findViewById(R.id.btn_home);
        resultImage = root.findViewById(R.id.iv_result);
        shareButton = root.findViewById(R.id.btn_share);
        editMoreButton = root.findViewById(R.id.btn_edit_more);
        adContainer = root.findViewById(R.id.frame_ad);
    }

    @Override
    protected void init() {
        // Subscribing before the cache check means an ad that becomes ready after the check still
        // reaches onPlaceEvent.
        disposables.add(EventBus.getInstance().subscribe(AdKey.class, event -> onPlaceEvent(event)));

        // A cached ad view is shown at once. Otherwise AdManager.inspectAd is called for the slot,
        // and the view is shown when the matching event arrives.
        if (hasCachedView()) {
            showCachedView();
        } else {
            AdManager.getInstance().inspectAd(getContext(), "place_save");
        }

        homeButton.setOnClickListener(v -> onHomeClicked(v));
        backButton.setOnClickListener(v -> onBackClicked(v));

        // SRC_ATOP recolours only the drawable's visible pixels, so the button keeps its shape.
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        Drawable drawable = getResources().getDrawable(R.drawable.mint_button_30);
        if (drawable != null) {
            drawable.setColorFilter(Color.parseColor("#1ed8c5"), PorterDuff.Mode.SRC_ATOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                shareButton.setBackground(drawable);
            } else {
                shareButton.setBackgroundDrawable(drawable);
            }
        }

        // A separate getDrawable call gives the edit-more button its own drawable, tinted dark
        // grey the same way.
        Drawable drawable2 = getResources().getDrawable(R.drawable.mint_button_30);
        if (drawable2 != null) {
            drawable2.setColorFilter(Color.parseColor("#454545"), PorterDuff.Mode.SRC_ATOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                editMoreButton.setBackground(drawable2);
            } else {
                editMoreButton.setBackgroundDrawable(drawable2);
            }
        }

        // Centre-cropping runs before rounding, so the 8 dp corners are cut on the cropped result
        // rather than on the uncropped source.
        int radius = (int) DisplayHelper.getInstance(getActivity()).dpToPx(8);
        GlideApp.with(this).load(imageUri)
                .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(radius))).into(resultImage);

        shareButton.setOnClickListener(v -> onShareClicked(v));
        editMoreButton.setOnClickListener(v -> onEditMoreClicked(v));
    }

    /**
     * Runs for every AdKey event; only the "place_save" key shows the view, and events for other
     * slots are ignored.
     */
    private void onPlaceEvent(AdKey adKey) throws Exception{
        if (adKey.matches("place_save")) {
            showCachedView();
        }
    }

    private void onHomeClicked(View view) {
        if (listener != null)
            listener.onHome();
    }

    private void onBackClicked(View view) {
        if (listener != null)
            listener.onBack();
    }

    private void onShareClicked(View view) {
        notifyShare();
    }

    private void onEditMoreClicked(View view) {
        notifyEditMore();
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    /**
     * When the "place_save_done" ad is ready, the base class's root reference is set to null
     * before the fragment removes itself; the base result is then returned.
     */
    @Override
    public boolean onBackPressed() {
        if (AdManager.getInstance().isAdReady("place_save_done"))
            root = null;
        remove();
        return super.onBackPressed();
    }

    /**
     * Fetches the view only to test it for null; showCachedView fetches it again.
     */
    private boolean hasCachedView() {
        View view = AdManager.getInstance().getAdView(getContext(), "place_save");
        return view != null;
    }

    /**
     * Moves the slot's ad view into adContainer. It is first detached from any earlier parent,
     * because a view with a parent cannot be added elsewhere. An empty tv_text inside the ad is
     * hidden. The view is added only when it is not already a child, so repeated events do not add
     * it twice. Exceptions from either step are printed and swallowed.
     */
    private void showCachedView() {
        View view = AdManager.getInstance().getAdView(getContext(), "place_save");
        if (view != null) {
            try {
                ViewParent parent = view.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView tvText = view.findViewById(R.id.tv_text);
            if (tvText != null) {
                if (tvText.getText() == null || tvText.getText().length() <= 0) {
                    tvText.setVisibility(View.GONE);
                }
            }

            if (adContainer != null && adContainer.indexOfChild(view) == -1) {
                try {
                    ViewParent parent = view.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view);
                    }
                    adContainer.addView(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Share and edit-more both go through these notify helpers, which skip the callback when no
     * listener exists.
     */
    private void notifyShare() {
        if (listener != null) {
            listener.onShare();
        }
    }

    private void notifyEditMore() {
        if (listener != null) {
            listener.onEditMore();
        }
    }
}
