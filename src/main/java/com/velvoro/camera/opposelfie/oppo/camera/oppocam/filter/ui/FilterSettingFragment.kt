/*
 * Lets the user choose filters from a vertical list grouped under headers, then apply or discard
 * the choice. create injects the filter manager and callback, init wires the list and buttons, and
 * PackAdapter pulls its rows through adapterCallback. getItems rebuilds the shared items list, and
 * applyFilterChanges reads it when OK is pressed. Every exit path (OK, cancel or back) reports to
 * callback.onFinished, and the OK and cancel buttons then remove the fragment.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.elvaren.android.filter.FilterRepository
import com.elvaren.base.ui.ScaleImageView
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager

class FilterSettingFragment : CandyFragment() {

    companion object Factory {
        /**
         * The fragment must be built through here, because both lateinit fields are read later by
         * init, the buttons and the adapter callback.
         */
        fun create(filterManager: CandyFilterManager, callback: Callback): FilterSettingFragment {
            return FilterSettingFragment().apply {
                this.filterManager = filterManager
                this.callback = callback
            }
        }
    }

    private lateinit var filterManager: CandyFilterManager
    private lateinit var callback: Callback
    /**
     * Holds the rows last handed to the adapter, so applyFilterChanges reads the same item objects
     * whose selected flags were set.
     */
    private val items = ArrayList<FilterSettingItem>()

    private val adapterCallback = object : PackAdapter.Listener {
        override fun getItems(): ArrayList<FilterSettingItem> {
            // Clearing first means each call rebuilds the list from usableFilters rather than
            // appending to it.
            items.clear()
            // The accumulator is the previous filter's type, starting at -1, and a header is added
            // whenever it changes. Types 2, 2, 5 give Split(2), filter 0, filter 1, Split(5),
            // filter 2. A first filter of type -1 gets no header.
            filterManager.usableFilters.withIndex().fold(-1) { acc, value ->

                var group = acc
                if (value.value.type != acc) {
                    group = value.value.type
                    items.add(FilterSettingItem.ItemSplit(group, FilterRepository.instance.getGroupName(group)))
                }
                // The index within usableFilters is stored as the slot that selectIndex receives
                // later.
                items.add(FilterSettingItem.ItemFilter(value.value, value.index))
                group
            }
            return items
        }

        override fun onItemSelected(item: CandyFilter) {

            // view is force-unwrapped, so this must only run while the fragment's view exists.
            val text: TextView = view!!.findViewById(R.id.tv_filter_name)

            if (item.tag.isEmpty()) {
                text.text = item.name
            } else {
                // Shows the name together with the tag through a string resource, and only when a
                // tag is present.
                text.text = getString(R.string.filter_setting_name, item.name, item.tag)
            }

            callback.onFilterSelected(item)
        }
    }

    lateinit var adapter: PackAdapter

    override fun getLayoutRes(): Int {
        return R.layout.fragment_filter_setting2
    }

    override fun init() {
        // The list is vertical here, unlike the horizontal-scrolling manager used for the filter
        // strip.
        val manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.rv_filter_setting).layoutManager = manager
        adapter = PackAdapter(this, adapterCallback)
        view!!.findViewById<RecyclerView>(R.id.rv_filter_setting).adapter = adapter
        view!!.findViewById<ScaleImageView>(R.id.btn_ok).setOnClickListener {
            // OK reports a cancel when no item was selected, and the fragment removes itself only
            // after the callback has run.
            callback.onFinished(!applyFilterChanges())
            remove()
        }

        view!!.findViewById<ScaleImageView>(R.id.btn_cancel).setOnClickListener {
            callback.onFinished(true)
            remove()
        }

        // Starts empty until onItemSelected fills in the first choice.
        view!!.findViewById<TextView>(R.id.tv_filter_name).text = ""
    }

    private fun applyFilterChanges(): Boolean {
        var changed = false
        // Each selected filter row is applied in list order, and the result is true if at least
        // one was applied.
        items.forEach { item ->
            if (item is FilterSettingItem.ItemFilter) {
                if (item.selected) {
                    changed = true
                    filterManager.selectIndex(item.filter, item.slot)
                }
            }
        }

        return changed
    }

    override fun onDestroy() {
        // Drops the row objects when the fragment is destroyed; getItems rebuilds them if it is
        // called again.
        items.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun findViews(view: View) {

    }

    override fun onBackPressed(): Boolean {
        // Back always reports a cancel and leaves the rest to the base class, without calling
        // remove here.
        callback.onFinished(true)
        return super.onBackPressed()
    }

    interface Callback {
        fun onFilterSelected(filter: CandyFilter)
        fun onFinished(cancel: Boolean)
    }
}
