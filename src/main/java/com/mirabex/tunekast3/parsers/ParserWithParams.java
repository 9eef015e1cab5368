/*
 * params is an untyped Object, so each implementation casts it to what it expects; parse still
 * takes none.
 */
package com.mirabex.tunekast3.parsers;

/**
 * A parser that also takes a parser-specific parameter (for example the headline limit of the
 * ticker or whether the station profile loads its stream URLs).
 */
public interface ParserWithParams<T> extends Parser<T> {

    public T parseWithParams(String data, Object params);

}
