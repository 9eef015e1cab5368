/*
 * One row of the vertical list: its block, its global index, its view content type, how many
 * elements sit side by side and which data model indexes they show. It also holds the row's
 * alignment, height, visibility and block-start flag. equals and calcViewTypeId look only at the
 * content type and the element count, so rows of the same shape match whatever their block or
 * index.
 */
package com.mirabex.tunekast3.verticalui;

public class BlockLine {
    public boolean isBlockStart() {
        return blockStart;
    }

    public void setBlockStart(boolean blockStart) {
        this.blockStart = blockStart;
    }

    private boolean blockStart;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private boolean visible;

    private int index = 0;
    private BlockItem block;
    private Object data;
    private short viewContentType;
    private int[] dataModelIndexes;
    private short elementsInView;
    private short elementAlign;
    private int localViewId;
    private int lineHeight;

    /**
     * An empty index array, not null, lets callers iterate without checks; rows start visible.
     */
    public BlockLine() {
        setBlock(null);
        setData(null);
        setElementsInView((short) 0);
        setViewContentType((short) 0);
        setLocalViewId(0);
        setDataModelIndex(new int[0]);
        visible = true;
        blockStart = false;
    }

    public int[] getDataModelIndex() {
        return dataModelIndexes;
    }

    public void setDataModelIndex(int[] dataModelIndex) {
        this.dataModelIndexes = dataModelIndex;
    }

    public BlockItem getBlock() {
        return block;
    }

    public void setBlock(BlockItem block) {
        this.block = block;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public short getElementAlign() {
        return elementAlign;
    }

    public void setElementAlign(short elementAlign) {
        this.elementAlign = elementAlign;
    }

    public short getElementsInView() {
        return elementsInView;
    }

    public void setElementsInView(short elementsInView) {
        this.elementsInView = elementsInView;
    }

    public int getLocalViewId() {
        return localViewId;
    }

    public void setLocalViewId(int localViewId) {
        this.localViewId = localViewId;
    }

    public short getViewContentType() {
        return viewContentType;
    }

    public void setViewContentType(short viewContentType) {
        this.viewContentType = viewContentType;
    }

    /**
     * Both shorts widen to int before the shift. For example, content type 1 with 3 elements gives
     * 65536 + 3 = 65539.
     */
    public int calcViewTypeId() {
        // The content type fills the upper 16 bits and the element count the lower bits.
        return (viewContentType << 16) + elementsInView;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    /**
     * Null or another type falls back to Object.equals, which returns false for those.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual;

        if (o == null || !(o instanceof BlockLine)) {
            isEqual = super.equals(o);
        } else {
            BlockLine other = (BlockLine) o;
            isEqual = (other.getViewContentType() == this.getViewContentType()) &&
                    (other.getElementsInView() == this.getElementsInView());
        }

        return isEqual;
    }
}
