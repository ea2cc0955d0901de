package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvaren.android.filter.FilterRepository;
import com.elvaren.base.util.AssetUtil;
import com.elvaren.base.util.EventBus;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraModels;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui.FilterFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui.FilterSettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter strip and the filter settings screen over a CandyFilterManager whose listener posts
 * the FilterState event the way the camera does.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterUiTest {

    /** A bare host screen with one frame for the fragment under test. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.frame_filter_edit);
            setContentView(frame);
        }
    }

    private final List<String> reports = new ArrayList<>();
    private CandyFilterManager manager;

    @Before
    public void setUp() {
        if (!FilterRepository.instance.hasGroups()) {
            String[] packs = new String[FilterLoader.PACK_ASSETS.length];
            for (int i = 0; i < packs.length; i++) {
                packs[i] = AssetUtil.readAsset(RuntimeEnvironment.getApplication(), FilterLoader.PACK_ASSETS[i]);
            }
            FilterRepository.instance.loadGroups(RuntimeEnvironment.getApplication(), packs);
        }
        manager = FilterSetStore.CandyFilterManagerFactory.create(RuntimeEnvironment.getApplication(),
                new CandyFilterManager.FilterListener() {
                    @Override
                    public void onFilterSelected(CandyFilter filter, int position) {
                        reports.add("selected " + filter.getName());
                        EventBus.getInstance().post(new CameraModels.FilterState(null, filter, position, true));
                    }

                    @Override
                    public void onFilterPreviewed(CandyFilter filter, int position) {
                        reports.add("previewed " + filter.getName());
                    }

                    @Override
                    public void onFavoriteChanged(int filterId, boolean favorite) {
                        reports.add("favorite " + filterId + " " + favorite);
                    }
                }, -1);
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2000, 1600);
    }

    private static View findRow(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && text.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void stripSelectsAndFavouritesFilters() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        final List<String> callbacks = new ArrayList<>();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.frame_filter_edit,
                FilterFragment.create(manager, new FilterFragment.FilterCallback() {
                    @Override public void onApply() { callbacks.add("apply"); }
                    @Override public void onDismiss() { callbacks.add("dismiss"); }
                    @Override public void onUnavailable() { callbacks.add("unavailable"); }
                }), "FilterFragment").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView strip = host.findViewById(R.id.rv_filter);
        layout(strip);
        // store row + Original + a header and the filters of each of the 7 packs
        assertEquals(1 + 1 + 7 + 42, strip.getAdapter().getItemCount());

        View clear = findRow(strip, R.id.tv_filter, "Clear");
        assertNotNull(clear);
        clear.findViewById(R.id.btn_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Clear", manager.getList().get(manager.getCurrentPosition()).getName());

        // a second tap on the selected filter makes it a favourite, shown first in the list
        layout(strip);
        findRow(strip, R.id.tv_filter, "Clear").findViewById(R.id.btn_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Strip reports: " + reports + " callbacks: " + callbacks);
        assertEquals("Clear", manager.getList().get(0).getName());
        assertEquals(44, manager.getList().size());
        assertFalse(callbacks.contains("unavailable"));
    }

    @Test
    public void settingsPickAFilter() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        final List<String> finished = new ArrayList<>();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.frame_filter_edit,
                FilterSettingFragment.Factory.create(manager, new FilterSettingFragment.Callback() {
                    @Override public void onFilterSelected(CandyFilter filter) { manager.notifyFilter(filter); }
                    @Override public void onFinished(boolean cancel) { finished.add("cancel=" + cancel); }
                }), "FilterSettingFragment").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = host.findViewById(R.id.rv_filter_setting);
        layout(list);
        View milk = findRow(list, R.id.tv_filter, "Soft");
        assertNotNull(milk);
        milk.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Soft · Basic", ((TextView) host.findViewById(R.id.tv_filter_name)).getText().toString());

        host.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Settings reports: " + reports + " finished: " + finished);
        assertEquals("cancel=false", finished.get(0));
        assertEquals("Soft", manager.getList().get(manager.getCurrentPosition()).getName());
    }
}
