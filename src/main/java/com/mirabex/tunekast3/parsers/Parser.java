/*
 * One-method contract: callers check the returned model's load-complete flag instead of catching
 * exceptions.
 */
package com.mirabex.tunekast3.parsers;

/**
 * Turns the text of a response (or of a stored backup) into a model. Parsers do not throw: a
 * failed parse gives a model whose load-complete flag stays unset.
 */
public interface Parser<T> {

    public T parse(String data);

}
