/*
 * Tests TextNormalizer's four steps on edge cases: references, locale-free folding, cut tags and
 * accents.
 */
package com.valrovo.reader.engine.search;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class TextNormalizerTest {

    @Test
    public void decodeTurnsReferencesAndEntitiesOnceAndLeavesTheRest() {
        // Each reference is replaced in one pass, so &amp;lt; gives &lt; and not <. &nbsp;, a
        // number past the last code point, and an & without a semicolon all stay.
        assertEquals("é é É <a> \"'& &lt; &nbsp; &#99999999; & x",
                TextNormalizer.decode("&#233; &#xe9; &#XC9; &lt;a&gt; &quot;&apos;&amp; &amp;lt; &nbsp; &#99999999; & x"));
    }

    @Test
    public void foldLowerCasesWithoutTheLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            assertEquals("title i", TextNormalizer.fold("TITLE I"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cleanDropsWholeAndCutTagsAndWhiteSpace() {
        assertEquals("Hello big world end", TextNormalizer.clean("ss=\"x\">Hello <b>big</b>\n\t world  end<p cla"));
        assertEquals("a b", TextNormalizer.clean("  a<br/>  b "));
    }

    @Test
    public void normalizeDropsDiacritics() {
        assertEquals("cafe naive Ecole", TextNormalizer.normalize("café naïve École"));
    }
}
