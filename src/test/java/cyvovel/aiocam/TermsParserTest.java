/*
 * Tests TermsParser on text fed through a StringReader, and on the real asset files that
 * TermsAssetResolver picks for each locale. The articles and range helpers build @@article blocks
 * for any chosen numbers, so a test can drop, repeat or swap articles. assertRefused expects an
 * IOException whose message contains a given fragment. Together the cases fix the parser's rules:
 * exactly 15 articles numbered 1 to 15 in order, a non-empty addendum, complete non-blank
 * metadata, and trimmed values and bodies.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The terms reader: the @@ marker form, the legacy form, the checks it refuses on, and the shipped assets. */
@RunWith(RobolectricTestRunner.class)
public class TermsParserTest {
    /**
     * All four metadata markers the parser requires; malformedDocumentsRefused removes or blanks
     * one of them to force a refusal.
     */
    private static final String META = "@@title|T\n@@version|1\n@@announced|2025-01-01\n@@effective|2025-01-02\n";
    /**
     * Addendum marker with title and summary fields, then a one-line body; without that body the
     * addendum counts as missing.
     */
    private static final String ADDENDUM = "@@addendum|Addendum|Effective\nIn force.\n";

    private static String articles(int... numbers) {
        StringBuilder text = new StringBuilder();
        for (int n : numbers) {
            text.append("@@article|").append(n).append("|Article ").append(n).append("|S").append(n).append("\nBody ").append(n).append('\n');
        }
        return text.toString();
    }

    /**
     * Inclusive on both ends: range(2, 15) holds 2 through 15, which is 14 values, and from == to
     * + 1 gives an empty array.
     */
    private static int[] range(int from, int to) {
        int[] numbers = new int[to - from + 1];
        for (int i = 0; i < numbers.length; i++) numbers[i] = from + i;
        return numbers;
    }

    /**
     * Uses the same Reader entry point as the asset tests.
     */
    private static TermsParser.TermsDocument parse(String text) throws IOException {
        return TermsParser.parse(new StringReader(text));
    }

    /** Job: the terms screen opens the asset the resolver picks for the locale and parses it. */
    @Test
    public void shippedTermsParse() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // "xx" is not an assigned language code, so it covers the resolver's fallback, which must
        // still open and parse.
        String[] tags = {"en-US", "de", "es", "fr", "hi", "ja", "ko", "pt-BR", "ru", "th", "vi", "zh-CN", "zh-TW", "zh-Hant", "xx"};
        for (String tag : tags) {
            String path = TermsAssetResolver.termsAssetPath(Locale.forLanguageTag(tag));
            // UTF-8 is given explicitly so the non-Latin assets decode the same whatever the JVM's
            // default charset is.
            try (InputStream in = ctx.getAssets().open(path);
                 InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                TermsParser.TermsDocument doc = TermsParser.parse(reader);
                // Every shipped language must hold the full 15 articles; the path passed as the
                // message names the failing asset.
                assertEquals(path, 15, doc.articles.size());
                assertFalse(path, doc.addendum.text.isEmpty());
            }
        }
        // A null locale falls back to the English asset.
        assertEquals("legal/ninjacam_terms_of_service_en.txt", TermsAssetResolver.termsAssetPath(null));
        // Traditional Chinese reached by region TW or by script Hant must land on the same file.
        assertEquals(TermsAssetResolver.termsAssetPath(Locale.forLanguageTag("zh-TW")), TermsAssetResolver.termsAssetPath(Locale.forLanguageTag("zh-Hant")));
        // The English asset is pinned to known content, checking that the first article's summary
        // and body are split apart correctly.
        try (InputStream in = ctx.getAssets().open(TermsAssetResolver.termsAssetPath(Locale.ENGLISH))) {
            TermsParser.TermsDocument en = TermsParser.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            assertEquals("Terms of Service", en.title);
            assertEquals("1.0", en.version);
            assertEquals("Purpose", en.articles.get(0).summary);
            assertEquals("These terms govern your use of this app.", en.articles.get(0).text);
        }
    }

    @Test
    public void markerForm() throws Exception {
        // The title line has leading spaces and a padded value; article 1's body has blank and
        // whitespace-only lines before it, a late @@effective marker in the middle, and extra
        // blank lines after it.
        String text = "  @@title|  My Terms  \n@@version|2\n@@announced|a\n@@effective|b\n\n"
                + "@@article|1|Article 1|Purpose\n\n  \nLine one\n\n@@effective|late\nLine two\n\n\n"
                + articles(range(2, 15)) + ADDENDUM;
        TermsParser.TermsDocument doc = parse(text);
        assertEquals("My Terms", doc.title);
        // The later @@effective line replaces the first one, so the last value wins.
        assertEquals("late", doc.effectiveDate);
        assertEquals(15, doc.articles.size());
        TermsParser.Article first = doc.articles.get(0);
        assertEquals("Article 1", first.title);
        assertEquals("Purpose", first.summary);
        // Leading blank lines dropped, inner kept, trailing stripped; a metadata marker does not end the article.
        assertEquals("Line one\n\nLine two", first.text);
        assertEquals("Body 15", doc.articles.get(14).text);
        assertEquals("Addendum", doc.addendum.title);
        assertEquals("Effective", doc.addendum.summary);
        assertEquals("In force.", doc.addendum.text);
        // The addendum is numbered 0, outside the 1 to 15 article range.
        assertEquals(0, doc.addendum.number);
    }

    @Test
    public void legacyForm() throws Exception {
        // The legacy form has no markers: the first line is the title, and labelled lines are kept
        // whole, label included, as version and dates; the extra header line before the first
        // article must not break parsing.
        StringBuilder text = new StringBuilder("약관\n\n버전: 3\n공고일: 2025-01-01\n시행일: 2025-01-02\nignored header\n");
        // Each heading such as 제3조(제목3) splits into the title 제3조 and the parenthesised summary
        // 제목3, with the following line as its body.
        for (int n = 1; n <= 15; n++) text.append("제").append(n).append("조(제목").append(n).append(")\n본문 ").append(n).append('\n');
        // Addendum heading, then a blank line, a summary line and the body text.
        text.append("\n부칙\n\n요약\n부칙 본문\n");
        TermsParser.TermsDocument doc = parse(text.toString());
        assertEquals("약관", doc.title);
        assertEquals("버전: 3", doc.version);
        assertEquals("시행일: 2025-01-02", doc.effectiveDate);
        assertEquals("제3조", doc.articles.get(2).title);
        assertEquals("제목3", doc.articles.get(2).summary);
        assertEquals("본문 15", doc.articles.get(14).text);
        assertEquals("부칙", doc.addendum.title);
        assertEquals("요약", doc.addendum.summary);
        assertEquals("부칙 본문", doc.addendum.text);
        // The addendum must be a separate object, never appended to the article list.
        assertTrue(doc.articles.stream().noneMatch(a -> a == doc.addendum));
    }

    /**
     * Passes only if parse throws an IOException whose message contains messagePart; the message
     * also serves as the assertion's failure text.
     */
    private static void assertRefused(String text, String messagePart) {
        try {
            parse(text);
            fail("accepted: " + messagePart);
        } catch (IOException e) {
            assertNotNull(e.getMessage());
            assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
        }
    }

    @Test
    public void malformedDocumentsRefused() {
        // A valid article list and addendum, reused under each broken header or list.
        String body = articles(range(1, 15)) + ADDENDUM;
        assertRefused(META.replace("@@effective|2025-01-02\n", "") + body, "metadata is incomplete");
        // A whitespace-only value counts as empty, not as a present field.
        assertRefused(META.replace("@@version|1", "@@version|  ") + body, "marker is empty");
        assertRefused(META + articles(range(1, 14)) + ADDENDUM, "found 14");
        assertRefused(META + articles(range(1, 16)) + ADDENDUM, "found 16");
        // The error names the first position holding the wrong number: here 3 stands where 2
        // belongs, so "at article 2".
        assertRefused(META + articles(1, 3, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15) + ADDENDUM, "at article 2");
        // The repeated 2 sits in the third slot, so the refusal names article 3.
        assertRefused(META + articles(1, 2, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15) + ADDENDUM, "at article 3");
        assertRefused(META + articles(range(1, 15)), "addendum is missing");
        // An addendum marker followed only by blank lines counts as missing too.
        assertRefused(META + articles(range(1, 15)) + "@@addendum|Addendum|Effective\n\n", "addendum is missing");
    }
}
