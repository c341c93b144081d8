// Stand-in for the ChipsLayoutManager library: forces row breaks.
package com.beloo.widget.chipslayoutmanager.layouter.breaker;

public interface IRowBreaker {

    /** True when the item after position has to start a new row. */
    boolean isItemBreakRow(int position);
}
