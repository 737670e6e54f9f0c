package com.valrovo.reader.engine.search;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a window of the book's XML into text that a search term can be matched against.
 */
public final class TextNormalizer {

    private static final Pattern REFERENCE =
            Pattern.compile("&(?:#([0-9]+)|#[xX]([0-9a-fA-F]+)|(amp|lt|gt|quot|apos));");

    private static final Pattern MARKUP = Pattern.compile("<[^>]*>|^[^<]*>|<[^>]*$");

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    /**
     * Turns character references (&#233;, &#xE9;) and the five XML entities into their characters.
     * Everything else, an unknown entity or a reference past the last code point included, stays.
     */
    public static String decode(String text) {
        Matcher m = REFERENCE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String replacement = m.group();
            if (m.group(3) != null) {
                switch (m.group(3)) {
                    case "amp": replacement = "&"; break;
                    case "lt": replacement = "<"; break;
                    case "gt": replacement = ">"; break;
                    case "quot": replacement = "\""; break;
                    default: replacement = "'"; break;
                }
            } else {
                try {
                    int codePoint = m.group(1) != null
                            ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2), 16);
                    replacement = new String(Character.toChars(codePoint));
                } catch (IllegalArgumentException ignored) {
                    // too large for a code point: the reference stays as it is
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String fold(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    /**
     * Removes each whole tag, and a tag cut off at the start or the end of the window, then turns
     * each run of white space into one space and trims.
     */
    public static String clean(String text) {
        return MARKUP.matcher(text).replaceAll("").replaceAll("\\s+", " ").trim();
    }

    /**
     * Drops diacritics, so that "café" matches "cafe".
     */
    public static String normalize(String text) {
        return MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("");
    }
}
