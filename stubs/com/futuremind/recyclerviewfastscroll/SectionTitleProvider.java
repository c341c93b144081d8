// Stand-in for the recyclerviewfastscroll library: the adapter side of FastScroller.
package com.futuremind.recyclerviewfastscroll;

/**
 * Implemented by an adapter whose FastScroller bubble shows a title for a position.
 */
public interface SectionTitleProvider {

    String getSectionTitle(int position);
}
