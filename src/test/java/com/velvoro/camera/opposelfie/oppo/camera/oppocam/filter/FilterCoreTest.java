/*
 * Exercises the filter core without any screen. loadPacks fills the shared FilterRepository from
 * the pack assets, and each test then builds a CandyFilterManager through the factory with a start
 * filter id. The test drives that manager and compares the strings the listener appends to
 * reports. The favourite test depends on the preferences that one manager writes being read by the
 * next manager created. The random test posts FilterState events on the EventBus between picks,
 * and the effect test ties a FilterEffect's renderer config and its singleton holder to one
 * filter.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvaren.android.engine.render.FilterRenderer;
import com.elvaren.android.filter.FilterCursor;
import com.elvaren.android.filter.FilterPreloader;
import com.elvaren.android.filter.FilterRepository;
import com.elvaren.base.util.AssetUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraModels;
import com.elvaren.base.util.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The filter core as the camera and the editor use it: the seven bundled packs are loaded into
 * FilterRepository, a CandyFilterManager is built through FilterSetStore, and the current filter,
 * swipes, favourites and the random pick are driven while the listener records what it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterCoreTest {

    /**
     * Application context from Robolectric, used for the asset reads, the factory calls and the
     * preferences lookup.
     */
    private Context context;
    /**
     * Each listener callback appends one line here, so a test can assert the exact order of
     * callbacks; tests that need a fresh record call clear first.
     */
    private final List<String> reports = new ArrayList<>();

    private final CandyFilterManager.FilterListener listener = new CandyFilterManager.FilterListener() {
        @Override
        public void onFilterSelected(CandyFilter filter, int position) {
            reports.add("selected " + filter.getId() + " " + filter.getName() + " @" + position);
        }

        @Override
        public void onFilterPreviewed(CandyFilter filter, int position) {
            reports.add("previewed " + filter.getId() + " " + filter.getName() + " @" + position);
        }

        @Override
        public void onFavoriteChanged(int filterId, boolean favorite) {
            reports.add("favorite " + filterId + " " + favorite);
        }
    };

    /**
     * Runs before each test, but loads the packs only while the repository has no groups;
     * FilterRepository.instance is static, so any groups already held are reused.
     */
    @Before
    public void loadPacks() {
        context = RuntimeEnvironment.getApplication();
        if (!FilterRepository.instance.hasGroups()) {
            // One asset text per entry of FilterLoader.PACK_ASSETS, in the same order, all handed
            // to loadGroups in a single call.
            String[] packs = new String[FilterLoader.PACK_ASSETS.length];
            for (int i = 0; i < packs.length; i++) {
                packs[i] = AssetUtil.readAsset(context, FilterLoader.PACK_ASSETS[i]);
            }
            FilterRepository.instance.loadGroups(context, packs);
        }
    }

    /**
     * Checks that the packs load, that the Original filter comes first, and that the default
     * position moves one step forward and back.
     */
    @Test
    public void packsLoadAndManagerStartsAtDefaultFilter() {
        assertEquals(7, FilterRepository.instance.getGroups().size());
        assertEquals("Basic", FilterRepository.instance.getGroupName(1));
        assertNotNull(FilterPreloader.getLookup(context, "lookup/identity.png"));

        // A start id of -1 leaves the manager at its default filter, which the report below shows
        // at position 3.
        CandyFilterManager manager = FilterSetStore.CandyFilterManagerFactory.create(context, listener, -1);
        // Original first (no favourites yet), then every pack's filters
        assertEquals(999, manager.getList().get(0).getId());
        // One Original entry plus the filters of the seven packs: 1 + 42 = 43 entries.
        assertEquals(1 + 8 + 6 + 5 + 6 + 4 + 9 + 4, manager.getList().size());

        // notifyCurrent reports position 3, notifyNext moves to 4 and notifyPrevious returns to 3;
        // each call adds one "selected" line.
        manager.notifyCurrent();
        manager.notifyNext();
        manager.notifyPrevious();
        System.out.println("Filter reports: " + reports);
        assertEquals(Arrays.asList("selected 10003 Bright @3", "selected 10004 Warm @4", "selected 10003 Bright @3"), reports);

        // The entry at the current position is the Bright filter from the reports above, so its
        // lookup, type and tag come from the Basic pack.
        CandyFilter current = manager.getList().get(manager.getCurrentPosition());
        CandyFilter.FilterInfo info = current.getInfo();
        assertEquals("lookup/identity.png", info.getLutName());
        assertEquals(1, info.getType());
        assertEquals("Basic", current.getTag());
        manager.release();
    }

    /**
     * One manager marks filter 11001 as a favourite and saves it; a second manager must then
     * rebuild the list with that favourite at the front.
     */
    @Test
    public void favouriteIsSavedAndRestored() {
        CandyFilterManager manager = FilterSetStore.CandyFilterManagerFactory.create(context, listener, 11001);
        manager.notifyCurrent();
        // toggleFavorite returns a Boolean, and TRUE here means 11001 was not yet a favourite and
        // has just become one.
        assertEquals(Boolean.TRUE, manager.toggleFavorite(11001));
        manager.saveFavorites();
        manager.release();
        // saveFavorites writes off the calling thread; wait for the write
        for (int i = 0; i < 500 && !context.getSharedPreferences(
                com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings.prefsName, 0)
                .contains("pref_saved_filter_default"); i++) {
            // Polls at most 500 times at 20 ms each, about 10 s, until the preference key appears.
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }

        reports.clear();
        // Built from scratch with -1, so the favourite at index 0 can only come from the saved
        // preferences.
        CandyFilterManager again = FilterSetStore.CandyFilterManagerFactory.create(context, listener, -1);
        // the favourite copy leads the list, locked, before the Original filter
        CandyFilter first = again.getList().get(0);
        assertEquals(11001, first.getId());
        assertTrue(first.isLocked());
        assertEquals(999, again.getList().get(1).getId());
        again.release();
    }

    /**
     * Twenty random searches, each of which must report exactly one preview and never the Original
     * filter, followed by checks on FilterCursor's bounds.
     */
    @Test
    public void randomPickStaysInListAndEnds() {
        CandyFilterManager manager = FilterSetStore.CandyFilterManagerFactory.create(context, listener, -1);
        for (int i = 0; i < 20; i++) {
            reports.clear();
            manager.skipUnusableFilters();
            // skipUnusableFilters reports through onFilterPreviewed, not onFilterSelected, and
            // does so once per search.
            assertEquals(1, reports.size());
            assertTrue(reports.get(0).startsWith("previewed "));
            assertFalse(reports.get(0).startsWith("previewed 999 "));
            // a FilterState event ends one random search, as the camera posts it
            EventBus.getInstance().post(new CameraModels.FilterState(null, manager.getList().get(0), 0, false));
        }
        manager.release();

        // a cursor over three entries never leaves them
        FilterCursor cursor = new FilterCursor(Arrays.asList(1, 2, 3), 2);
        // The cursor is built over three entries, so every randomize result must be an index from
        // 0 to 2.
        for (int i = 0; i < 100; i++) {
            int position = cursor.randomize();
            assertTrue(position >= 0 && position < 3);
        }
        // An empty list has no index to return, so randomize gives -1.
        assertEquals(-1, new FilterCursor(new ArrayList<>(), 0).randomize());
    }

    /**
     * Builds a renderer from the filter's own info and checks that the effect and the renderer
     * share the filter id and the strength.
     */
    @Test
    public void effectBuildsRendererForFilter() {
        // A one-slot array so the lambda passed to create can count its calls; after init and
        // createRenderer the count must be 1.
        final int[] loaded = {0};
        FilterEffect effect = FilterEffect.FilterEffectHolder.create(() -> loaded[0]++);
        effect.init(context);
        CandyFilterManager manager = FilterSetStore.CandyFilterManagerFactory.create(context, listener, 10005);
        CandyFilter filter = manager.getList().get(manager.getCurrentPosition());
        // Every argument comes from the manager's entry for 10005, so the renderer's config is
        // tied to that filter.
        FilterRenderer renderer = effect.createRenderer(context, filter.getInfo().getLutName(), filter.getInfo().getType(),
                filter.getId(), filter.getInfo().getBlendMode(), filter.getInfo().getStrength(), true);
        assertEquals(10005, renderer.getConfig().filterId);
        assertEquals(1, loaded[0]);
        // A strength set on the effect must appear in the config of the renderer it already built.
        effect.setStrength(40);
        assertEquals(40, renderer.getConfig().strength);
        // The holder keeps the instance until release and returns null afterwards.
        assertNotEquals(null, FilterEffect.FilterEffectHolder.getInstance());
        effect.release();
        assertEquals(null, FilterEffect.FilterEffectHolder.getInstance());
        manager.release();
    }
}
