/*
 * Base for home-screen list entries shown in a FlexibleAdapter under a FeatureSection header.
 * Subclasses supply a layout, a holder factory and a bind step, and the adapter-facing overrides
 * at the bottom forward to those hooks, so each subclass works with its own holder type. Title,
 * subtitle and icon are plain fields that the setters fill before binding and that subclasses read
 * when binding. Identity is the id string: two items are equal when their ids match, whatever
 * their class or section.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.item;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * Faeture Item
 * 만들고자 하는 기능의 아이템
 */
public abstract class FeatureItem<VH extends FlexibleViewHolder> extends AbstractSectionableItem<FlexibleViewHolder, FeatureSection> {

    /**
     * Identity key used by equals and returned by getCode. It must not be null, since equals calls
     * id.equals on it.
     */
    protected final String id;
    protected int iconRes;
    protected String title, subtitle;

    public FeatureItem(FeatureSection section, @NonNull String id) {
        super(section);
        this.id = id;
    }

    protected abstract int getItemLayoutRes();

    protected abstract VH onCreateViewHolder(View view, FlexibleAdapter<IFlexible> adapter);

    protected abstract void onBindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads);

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subTitle) {
        this.subtitle = subTitle;
    }

    public void setIconRes(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
    }

    @NonNull
    public String getCode() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FeatureItem) {
            FeatureItem inItem = (FeatureItem) o;
            return this.id.equals(inItem.id);
        }
        return false;
    }
    /////////////////////////////////////////////////////////////
    @Override
    public FeatureSection getHeader() {
        return super.getHeader();
    }

    @Override
    public void setHeader(FeatureSection header) {
        super.setHeader(header);
    }

    @Override
    public int getLayoutRes() {
        return getItemLayoutRes();
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return onCreateViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, FlexibleViewHolder holder, int position, List<Object> payloads) {
        // The unchecked cast holds because the adapter hands back the holder that createViewHolder
        // built through onCreateViewHolder, which returns VH.
        onBindViewHolder(adapter, (VH) holder, position, payloads);
    }
}
