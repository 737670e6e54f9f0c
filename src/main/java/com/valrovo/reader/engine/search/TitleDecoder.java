package com.valrovo.reader.engine.search;

/**
 * Decodes the character references and XML entities in a contents title.
 */
public final class TitleDecoder {

    public static String decode(String text) {
        return TextNormalizer.decode(text);
    }
}
