/*
 * Hosts the album grid: a RecyclerView backed by a FlexibleAdapter of FlexibleItems laid out by a
 * grid manager with columnCount spans. Header rows, and rows matching an optional span view type,
 * take a full row; every other item takes one column. The adapter starts empty, and the owning
 * activity fills it through setItems and the other public methods, each of which does nothing
 * before the adapter exists. Near the end of the list the adapter calls onLoadMore, which asks
 * ActivityAlbum for more items. Select mode lives in a static flag, so it is shared by every
 * instance.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery;

import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.MemoryCategory;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.common.DividerItemDecoration;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Album grid fragment
 */
public class FragmentGridAlbum extends CandyFragment implements FlexibleAdapter.EndlessScrollListener {

  private RecyclerView recyclerView;
  private FlexibleAdapter<FlexibleItem> adapter;

  // Settings
  private int columnCount = 3;
  /**
   * Stored by newInstance; nothing in this class reads it back.
   */
  private int albumId;
  /**
   * May be set before the view exists; setupRecycler attaches it once the RecyclerView is found.
   */
  private RecyclerView.OnScrollListener scrollListener = null;
  private int spanViewType = -1;
  /**
   * Passed to the adapter as its scroll-animation switch.
   */
  private boolean selectable = true;
  /**
   * Buffered alpha applied in setupRecycler when setContentAlpha is called before the RecyclerView
   * exists.
   */
  private float recyclerAlpha = 1.0f;
  /**
   * Static, so select mode set on one grid is seen by every FragmentGridAlbum and by any code that
   * reads the field directly.
   */
  public static boolean sEnabled = false;

  public static FragmentGridAlbum newInstance(int albumId) {
    FragmentGridAlbum fragment = new FragmentGridAlbum();
    fragment.setAlbumId(albumId);
    return fragment;
  }

  private void setAlbumId(int albumId) {
    this.albumId = albumId;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // Whenever arguments exist, their "column_count" replaces the default of 3; Bundle.getInt
      // gives 0 when the key is absent.
      columnCount = getArguments().getInt("column_count");
    }

    if (getContext() != null) {
      // Lowers Glide's memory category while this grid exists.
      GlideApp.get(getContext()).setMemoryCategory(MemoryCategory.LOW);
    }
  }

  @Override
  protected void findViews(View v) {
    recyclerView = v.findViewById(R.id.recycler_view);
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.fragment_recycler_album_grid;
  }

  @Override
  protected void init() {
    setupRecycler();
  }

  private void setupRecycler() {
    // Starts with an empty list; items arrive later through setItems.
    adapter = new FlexibleAdapter<>(new ArrayList<>(), getActivity());
    adapter.setScrollAnimationEnabled(selectable).setReverseScrollAnimationEnabled(false).setEntryAnimationOnly(false);

    if (scrollListener != null) {
      recyclerView.addOnScrollListener(scrollListener);
    }

    recyclerView.setLayoutManager(createLayoutManager());
    recyclerView.setAdapter(adapter);
    recyclerView.setHasFixedSize(true);
    recyclerView.setAlpha(recyclerAlpha);
    recyclerView.addItemDecoration(
        new DividerItemDecoration(getActivity(), 0,
            1));
    // Load-more is wired after the adapter is attached and prepared, with 4 as the endless-scroll
    // threshold passed to the adapter.
    adapter.prepareItems();
    adapter.setStartUpAnimationEnabled(true);
    adapter.setEndlessScrollListener(this, null);
    adapter.setEndlessScrollThreshold(4);
  }

  /* APIs */

  public List<FlexibleItem> getItems() {
    if (adapter == null) {
      return null;
    }
    return adapter.getItems();
  }

  public FlexibleItem getItem(int position) {
    if (adapter == null) {
      return null;
    }
    return adapter.getItem(position);
  }

  public int getItemCount() {
    if (adapter == null) return 0;
    return adapter.getItemCount();
  }

  public void notifyDataChanged() {
    if (adapter == null) return;
    adapter.notifyDataSetChanged();
  }

  public void notifyItemChanged(int position) {
    if (adapter == null) return;
    adapter.notifyItemChanged(position);
  }

  /**
   * Despite the name, visibility is not checked; only positions holding an AlbumItem are
   * refreshed.
   */
  public void notifyItemChangedIfVisible(int position) {
    if (adapter == null) return;
    if (position < 0) return;
    // Bounds are checked before getItem(position) so out-of-range positions are ignored rather than
    // thrown on.
    if (adapter.getItemCount() <= position) return;
    FlexibleItem item = adapter.getItem(position);
    if (item == null) return;

    if (adapter.getItem(position) instanceof AlbumItem) {
      adapter.notifyItemChanged(position);
    }
  }

  /**
   * A null list is ignored rather than clearing the grid.
   */
  public void setItems(ArrayList<FlexibleItem> items) {
    if (items == null) return;
    if (adapter == null) return;

    adapter.updateDataSet(items);
  }

  public void addSelection(int position) {
    if (adapter == null) return;

    adapter.addSelection(position);
  }

  public void removeSelection(int position) {
    if (adapter == null) return;

    adapter.removeSelection(position);
  }

  public void removeItem(int position) {
    if (adapter == null) return;

    adapter.removeItem(position);
  }

  /**
   * Removes exactly one item at position as a range of length one.
   */
  public void removeItemAt(int position) {
    if (adapter == null) return;

    adapter.removeRange(position, 1);
  }

  /**
   * Saves the adapter's own state, then stores this fragment in the bundle under "active_fragment"
   * through the activity's FragmentManager.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (adapter != null) {
      adapter.onSaveInstanceState(outState);
    }
    if (getActivity() != null) {
      FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
      if (fragmentManager != null) {
        fragmentManager.putFragment(outState, "active_fragment", this);
      }
    }
  }

  /**
   * Restores the adapter state only when there is a saved bundle and the adapter has been created.
   */
  @Override public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      if (adapter != null) {
        adapter.onRestoreInstanceState(savedInstanceState);
      }
    }
  }

  /**
   * Load-more callback from the adapter: asks ActivityAlbum for the next page, then ends the
   * adapter's load-more.
   */
  @Override public void onLoadMore() {
    Logger.info("onLoadMore invoked!");

    // More items are requested only when the host is an ActivityAlbum, but load-more is ended in
    // either case.
    if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
      ((ActivityAlbum) getActivity()).loadMoreItems();
    }
    if (adapter != null) {
      adapter.onLoadMoreComplete();
    }
  }


  /* Getter/Setter */

  public void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
    // With the view present, the old listener is detached before the new one is attached so they
    // do not stack; without it, the listener is only stored for setupRecycler.
    if (recyclerView != null) {
      if (this.scrollListener != null ) {
        recyclerView.removeOnScrollListener(this.scrollListener);
      }
      recyclerView.addOnScrollListener(scrollListener);
    }
    this.scrollListener = scrollListener;
  }

  public RecyclerView.OnScrollListener getScrollListener() {
    return scrollListener;
  }

  protected GridLayoutManager createLayoutManager() {
    final SmoothScrollGridLayoutManager glm = new SmoothScrollGridLayoutManager(getActivity(), columnCount);
    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // A set spanViewType takes priority: such rows span all columns, so with 3 columns they
        // take 3 spans.
        if (spanViewType != -1
            && adapter.getItemViewType(position) == spanViewType) {
          return columnCount;
        }
        // Headers fill a whole row; ad cells and every other type take a single column.
        switch (adapter.getItemViewType(position)) {
          case R.layout.item_album_recycler_header:
            return columnCount;
          case R.layout.layout_ad_cell:
            return 1;
          default:
            return 1;
        }
      }
    });
    return glm;
  }

  public void setSpanViewType(int spanViewType) {
    this.spanViewType = spanViewType;
  }

  public boolean isSelectMode() {
    return FragmentGridAlbum.sEnabled;
  }

  /**
   * Writes the shared static flag, affecting every instance.
   */
  public void setSelectMode(boolean _enabled) {
    FragmentGridAlbum.sEnabled = _enabled;
  }

  /**
   * Applies the alpha at once when the view exists, otherwise keeps it for setupRecycler.
   */
  public void setContentAlpha(float recyclerAlpha) {
    if (recyclerView != null) {
      recyclerView.setAlpha(recyclerAlpha);
    } else {
      this.recyclerAlpha = recyclerAlpha;
    }
  }

  /**
   * Stores the rotation in the adapter for rows bound later, then animates only the rows on screen
   * now.
   */
  public void rotateItems(float rotation) {
    if (adapter == null) {
      return;
    }
    adapter.setItemRotation(rotation);

    GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
    int first = gridLayoutManager.findFirstVisibleItemPosition();
    int last = gridLayoutManager.findLastVisibleItemPosition();

    // Walks the visible positions from first to last; only ImageItem rows with an attached view
    // are rotated, over 250 ms.
    for (int i = first; i <= last; i++) {
      FlexibleItem item = adapter.getItem(i);
      if (item != null && item instanceof ImageItem) {
        View view = gridLayoutManager.findViewByPosition(i);
        if (view != null) {
          view.animate().setDuration(250).rotation(rotation);
        }
      }
    }
  }

  /**
   * Runs the pre- and post-enter hooks back to back with no animation between them.
   */
  @Override protected void enterAnim(AnimatorListenerAdapter listener) {
    onPreEnterAnim();
    onPostEnterAnim();
  }


  /**
   * Unlike detachFragment, this also calls ResourceRecycler.recycleAll after emptying the adapter.
   */
  public void clearItems() {
    if (adapter != null) {
      adapter.clear();
    }
    ResourceRecycler.recycleAll();
  }

  /**
   * Empties the adapter before the base class detaches the fragment.
   */
  @Override public void detachFragment() {
    if (adapter != null) {
      adapter.clear();
    }
    super.detachFragment();
  }
}
