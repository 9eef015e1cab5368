// Stand-in for the axhive atlas cache library's AtlasImageDistributor: lays out the cells of an
// atlas bitmap (its size, the number of cells and where each cell lies).
package com.axhive.cache.atlas;

import android.graphics.Rect;

public interface AtlasImageDistributor {

    int getAtlasWidth();

    int getAtlasHeight();

    int getCellCount();

    Rect getCellRect(int cell);
}
