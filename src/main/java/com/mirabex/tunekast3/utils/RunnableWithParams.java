/*
 * param starts as null and is a plain field; each setParam replaces the previous value, so run
 * sees whatever was set last before it executes.
 */
package com.mirabex.tunekast3.utils;

/**
 * A Runnable that carries one value: the caller sets it with setParam just before posting the
 * runnable, and run reads it with getParam.
 */
public abstract class RunnableWithParams<T> implements Runnable {

    private T param;

    public void setParam(T param) {
        this.param = param;
    }

    public T getParam() {
        return param;
    }

}
