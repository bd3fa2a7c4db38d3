package com.torbetro.psyciotherapy.room.banner;

/**
 * Creator of {@link MZViewHolder}
 */
public interface MZHolderCreator<VH extends MZViewHolder> {
    /**
     * Called to produce a holder for banner pages.
     */
    public VH createViewHolder();
}
