/*
 * Carries no behavior; both fields start at 0 until a caller assigns them.
 */
package com.mirabex.tunekast3.utils.vector;

/**
 * Mutable pair of floats, used to hand back a width (x) and height (y).
 */
public class Vector2f {
    public float x;
    public float y;
}
