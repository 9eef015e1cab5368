// Stand-in for the axhive utils library's ExtractedString: the result of
// StringUtils.extractString, the cut string and how many characters of the input it used.
package com.axhive.utils;

public class ExtractedString {

    private final String string;
    private final int usedSymbols;

    public ExtractedString(String string, int usedSymbols) {
        this.string = string;
        this.usedSymbols = usedSymbols;
    }

    public String getString() {
        return string;
    }

    public int getUsedSymbols() {
        return usedSymbols;
    }
}
