// Stand-in for eu.davidea:flexible-adapter 5.x AbstractHeaderItem: base of section header items.
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.FlexibleViewHolder;

public abstract class AbstractHeaderItem<VH extends FlexibleViewHolder> implements IHeader<VH> {
}
