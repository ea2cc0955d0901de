package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.view.View;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;

/**
 * The notice shown over the camera when the front "screen flash" (TORCH) is picked: it explains
 * that the screen lights up for the shot. A tap on the notice or its OK button goes to the
 * listener, which closes it.
 */
public class FrontFlashNotiFragment extends CandyFragment {

    private View.OnClickListener listener;

    public static FrontFlashNotiFragment newInstance() {
        return new FrontFlashNotiFragment();
    }

    /**
     * Not kept across recreation: a recreated notice has no listener until this is called again.
     */
    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_front_flash_noti;
    }

    @Override
    protected void findViews(View root) {
        // The background and the OK button share one handler. The listener gets the tapped view
        // and can tell them apart by id.
        root.setOnClickListener(this);
        root.findViewById(R.id.btn_noti_ok).setOnClickListener(this);
    }

    @Override
    protected void init() {
    }

    @Override
    protected void onClickView(View view) {
        super.onClickView(view);
        // Taps before setListener do nothing.
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
