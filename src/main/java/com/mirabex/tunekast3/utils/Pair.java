/*
 * Holds two possibly null values, set once in the constructor, and gives pairs value equality: two
 * pairs are equal when each side is equal or both are null on that side.
 */
package com.mirabex.tunekast3.utils;

public class Pair<LT, RT> {
    private LT leftValue;
    private RT rightValue;
    
    public Pair(LT leftValue, RT rightValue) {
        this.leftValue = leftValue;
        this.rightValue = rightValue;
    }
    
    public LT getLeftValue() {
        return leftValue;
    }
    
    public RT getRightValue() {
        return rightValue;
    }
    
    /**
     * Addition is symmetric, so Pair(a, b) and Pair(b, a) hash alike even when they are not equal.
     */
    @Override
    public int hashCode() {
        // A null value contributes zero to the hash, consistent with equals accepting nulls.
        return (leftValue == null ? 0 : leftValue.hashCode()) + (rightValue == null ? 0 : rightValue.hashCode());
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        
        // Only runtime values are compared, so pairs with different declared type arguments can
        // still be equal.
        if (obj instanceof Pair<?, ?>) {
            Pair<?, ?> pair = (Pair<?, ?>) obj;
            
            boolean rightEquals = pair.getRightValue() == null ? (rightValue == null) :
                    pair.getRightValue().equals(rightValue);
            if (pair.getLeftValue() == null) { 
                res = (leftValue == null) && rightEquals;
            } else {
                res = pair.getLeftValue().equals(leftValue) && rightEquals; 
            }
        }
        
        return res;
    }
}
