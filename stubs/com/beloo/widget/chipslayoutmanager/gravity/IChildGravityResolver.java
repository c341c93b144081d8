// Stand-in for the ChipsLayoutManager library: gives the horizontal gravity of an item.
package com.beloo.widget.chipslayoutmanager.gravity;

public interface IChildGravityResolver {

    /** A Gravity value; ChipsLayoutManager aligns each row by the gravity of its first item. */
    int getItemGravity(int position);
}
