/*
 * Opens a FragmentFilterExperience on its own screen as a first-use filter trial. onCreate loads
 * the filter groups from bundled JSON assets if the shared FilterRepository has none yet, records
 * isFilterEx in the preferences and commits the fragment synchronously. Back presses and results
 * for request 1003 go to the fragment first. The fragment's cancel callback removes it and
 * finishes the activity.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elvaren.android.filter.FilterRepository;
import com.elvaren.base.util.AssetUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentFilterExperience;

public class FilterExActivity extends CandyActivity {

    public static String filterTag = "tag_filter_ex";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter_ex);

        // The repository is a shared instance, so the seven packs are read only when no groups are
        // loaded yet and later launches reuse them.
        if (!FilterRepository.instance.hasGroups()) {
            FilterRepository.instance.loadGroups(this,
                    AssetUtil.readAsset(this, "filter_pack_premium.json"),
                    AssetUtil.readAsset(this, "filter_pack_selfie.json"),
                    AssetUtil.readAsset(this, "filter_pack_basic.json"),
                    AssetUtil.readAsset(this, "filter_pack_yummy.json"),
                    AssetUtil.readAsset(this, "filter_pack_bluehawaii.json"),
                    AssetUtil.readAsset(this, "filter_pack_limitededition.json"),
                    AssetUtil.readAsset(this, "filter_pack_newyork.json"));
        }

        prefs.edit().putBoolean("isFilterEx", true).apply();

        final FragmentFilterExperience fragmentFilterExperience = FragmentFilterExperience.newInstance();
        Bundle b = new Bundle();
        b.putString("navFunction", "filter_experience_sight");
        b.putBoolean("isFirstUse", true);
        fragmentFilterExperience.setArguments(b);
        fragmentFilterExperience.setEditListener(new FragmentFilterExperience.EditListener() {
            @Override
            public void onCancel() {
                if (findFilterFragment() != null) {
                    // commitNow removes the fragment synchronously, so it is gone before finish
                    // runs.
                    getSupportFragmentManager().beginTransaction().remove(findFilterFragment()).commitNow();
                }
                finish();
            }

            @Override
            public void onSight() {
            }

            @Override
            public void onSelfie() {
            }
        });

        // The synchronous commit lets findFilterFragment locate the fragment by tag as soon as
        // onCreate returns. The state-loss variant avoids an exception if state is already saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_filter_edit, fragmentFilterExperience, FragmentFilterExperience.TAG)
                .commitNowAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance at a back press; the activity handles it only when
        // the fragment returns false or is absent.
        if (findFilterFragment() != null && findFilterFragment().onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    private FragmentFilterExperience findFilterFragment() {
        Fragment rs_frag1 = getSupportFragmentManager().findFragmentByTag(FragmentFilterExperience.TAG);
        // The instanceof check also rejects null, so a missing fragment or any other fragment
        // under the tag yields null.
        if (rs_frag1 != null && rs_frag1 instanceof FragmentFilterExperience) {
            return (FragmentFilterExperience) rs_frag1;
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1003 is forwarded, and only while the fragment is attached under its tag.
        if (requestCode == 1003 && findFilterFragment() != null) {
            findFilterFragment().onActivityResult(requestCode, resultCode, data);
        }
    }
}
