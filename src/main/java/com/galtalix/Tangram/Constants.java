package com.galtalix.Tangram;

public final class Constants {

    public static final boolean DBG = false;

    /**
     * Wallpapers in the index order that LocalSettings stores and the background picker shows.
     */
    public static final int[] bitmap_wallpapers = {
        R.drawable.background1,
        R.drawable.background2,
        R.drawable.background3,
        R.drawable.background4,
        R.drawable.background5,
        R.drawable.background6
    };

    /**
     * Piece textures, one per layout 0-7 of BoardView and ShapeView, in the order the pieces
     * picker shows them.
     */
    public static final int[] bitmap_floors = {
        R.drawable.floor1,
        R.drawable.floor2,
        R.drawable.floor3,
        R.drawable.floor4,
        R.drawable.floor5,
        R.drawable.floor6,
        R.drawable.floor7,
        R.drawable.floor8
    };
}
