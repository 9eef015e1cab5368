// Stand-in for the axhive atlas cache library's SimpleRectangleImageDistributor: a grid of
// columns x rows cells of one size, numbered row by row.
package com.axhive.cache.atlas;

import android.graphics.Rect;

public class SimpleRectangleImageDistributor implements AtlasImageDistributor {

    private final int columns;
    private final int rows;
    private final int cellWidth;
    private final int cellHeight;

    public SimpleRectangleImageDistributor(int columns, int rows, int cellWidth, int cellHeight) {
        this.columns = columns;
        this.rows = rows;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    @Override
    public int getAtlasWidth() {
        return columns * cellWidth;
    }

    @Override
    public int getAtlasHeight() {
        return rows * cellHeight;
    }

    @Override
    public int getCellCount() {
        return columns * rows;
    }

    @Override
    public Rect getCellRect(int cell) {
        int left = (cell % columns) * cellWidth;
        int top = (cell / columns) * cellHeight;
        return new Rect(left, top, left + cellWidth, top + cellHeight);
    }
}
