/*
 * Stand-in for the offerwall SDK's campaign list (an ad service that cannot be had): while shown it
 * subscribes to the campaigns on offer, of which the stand-in has none, so it shows the empty note.
 * No campaign can be completed and nothing is paid.
 */
package co.vellezo.offerwall.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;

import java.util.Collections;
import java.util.List;

import co.vellezo.offerwall.ui.base.Subscribable;

public class CampaignListFragment extends Fragment implements Subscribable {
    private TextView emptyView;
    private List<String> campaigns = Collections.emptyList();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offerwall, container, false);
        emptyView = view.findViewById(R.id.tv_offerwall_empty);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        subscribe();
    }

    @Override
    public void onStop() {
        unsubscribe();
        super.onStop();
    }

    /** The stand-in offers no campaigns. */
    @Override
    public void subscribe() {
        campaigns = Collections.emptyList();
        emptyView.setVisibility(campaigns.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void unsubscribe() {
    }
}
