/*
 * Parses a line-based terms document into metadata, a list of numbered articles and one addendum,
 * then validates the result. Each trimmed line is tried in turn as an @@ metadata marker, an
 * @@article or @@addendum marker, the bare addendum heading, and the legacy article heading. Any
 * other line is body text for the open article, or a metadata line when it comes before any
 * article. flushArticle stores the collected text whenever a new heading starts and at end of
 * input. validate requires complete metadata, exactly fifteen articles numbered 1 to 15 in order,
 * and an addendum with text, and throws IOException otherwise.
 */
package cyvovel.aiocam;

import java.util.Collections;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class TermsParser {
    /**
     * Legacy heading of the form 제N조(…): group 1 is the article number and group 2, inside the
     * parentheses, becomes the summary.
     */
    private static final Pattern articlePattern = Pattern.compile("^제(\\d+)조\\((.+)\\)$");
    private static final Pattern articleMarkerPattern = Pattern.compile("^@@article\\|(\\d+)\\|([^|]+)\\|(.+)$");
    private static final Pattern addendumPattern = Pattern.compile("^@@addendum\\|([^|]+)\\|(.+)$");

    private static void appendLine(StringBuilder text, String line) {
        // Blank lines are dropped only while the buffer is empty, so leading blank lines are
        // skipped but blank lines between paragraphs are kept.
        if (text.length() == 0 && line.trim().isEmpty()) {
            return;
        }
        text.append(line).append('\n');
    }

    private static void flushArticle(Article article, StringBuilder articleText) {
        // With no open article there is nowhere to store the text, so the buffer is simply
        // cleared.
        if (article == null) {
            articleText.setLength(0);
            return;
        }
        // Strips only trailing \n and \r characters, so spaces on the last line are kept.
        while (articleText.length() > 0) {
            char ending = articleText.charAt(articleText.length() - 1);
            if (ending != '\n' && ending != '\r') {
                break;
            }
            articleText.deleteCharAt(articleText.length() - 1);
        }
        article.text = articleText.toString();
        articleText.setLength(0);
    }

    static TermsDocument parse(Reader source) throws IOException {
        // Wraps the source only when it is not already a BufferedReader.
        BufferedReader reader = source instanceof BufferedReader ? (BufferedReader) source : new BufferedReader(source);
        List<Article> articles = new ArrayList<>();
        StringBuilder articleText = new StringBuilder();
        Article currentArticle = null;
        Article addendum = null;
        String title = null;
        String version = null;
        String announced = null;
        String effective = null;
        boolean inAddendum = false;
        String line;
        while ((line = reader.readLine()) != null) {
            // Headings and markers are matched on the trimmed line, but body text is appended
            // untrimmed so indentation survives.
            String trimmed = line.trim();
            // Metadata markers are checked before everything else, so they work anywhere, even
            // inside an article, and a later marker overwrites an earlier one.
            if (trimmed.startsWith("@@title|")) {
                title = readMarkerValue(trimmed, "@@title|");
                continue;
            }
            if (trimmed.startsWith("@@version|")) {
                version = readMarkerValue(trimmed, "@@version|");
                continue;
            }
            if (trimmed.startsWith("@@announced|")) {
                announced = readMarkerValue(trimmed, "@@announced|");
                continue;
            }
            if (trimmed.startsWith("@@effective|")) {
                effective = readMarkerValue(trimmed, "@@effective|");
                continue;
            }

            Matcher articleMarker = articleMarkerPattern.matcher(trimmed);
            if (articleMarker.matches()) {
                flushArticle(currentArticle, articleText);
                int articleNumber = Integer.parseInt(articleMarker.group(1));
                currentArticle = new Article(articleMarker.group(2), articleMarker.group(3), articleNumber);
                articles.add(currentArticle);
                continue;
            }

            Matcher addendumMarker = addendumPattern.matcher(trimmed);
            if (addendumMarker.matches()) {
                flushArticle(currentArticle, articleText);
                // The addendum is kept out of the article list but becomes the open article so
                // that following lines fill its text; a second addendum marker replaces the first.
                currentArticle = addendum = new Article(addendumMarker.group(1), addendumMarker.group(2), 0);
                inAddendum = false;
                continue;
            }

            // The bare heading closes the open article and switches to waiting for the addendum
            // summary; blank lines in between are skipped below.
            if ("부칙".equals(trimmed)) {
                flushArticle(currentArticle, articleText);
                inAddendum = true;
                currentArticle = null;
                continue;
            }

            // Legacy article headings are recognised only when not waiting for an addendum
            // summary.
            if (!inAddendum) {
                Matcher legacyArticle = articlePattern.matcher(trimmed);
                if (legacyArticle.matches()) {
                    flushArticle(currentArticle, articleText);
                    currentArticle = new Article("제" + legacyArticle.group(1) + "조",
                            legacyArticle.group(2), Integer.parseInt(legacyArticle.group(1)));
                    articles.add(currentArticle);
                    continue;
                }
                // Once an article is open, every other line, blank lines included, is body text,
                // so a metadata-prefixed line after the first article ends up in that text.
                if (currentArticle != null) {
                    appendLine(articleText, line);
                    continue;
                }
                if (trimmed.isEmpty()) {
                    continue;
                }
                // Preamble only: the first non-empty line becomes the title unless an @@title
                // marker came earlier. Later lines count only if they start with one of the three
                // prefixes, and they are stored whole, prefix included.
                if (title == null) {
                    title = trimmed;
                } else if (trimmed.startsWith("버전:")) {
                    version = trimmed;
                } else if (trimmed.startsWith("공고일:")) {
                    announced = trimmed;
                } else if (trimmed.startsWith("시행일:")) {
                    effective = trimmed;
                }
                continue;
            }

            if (trimmed.isEmpty()) {
                continue;
            }
            // The first non-empty line after the addendum heading is its summary; the following lines are its text.
            currentArticle = addendum = new Article("부칙", trimmed, 0);
            inAddendum = false;
        }
        // This final flush stores the text of whichever article or addendum is still open at end
        // of input.
        flushArticle(currentArticle, articleText);
        validate(title, version, announced, effective, articles, addendum);
        // The list is exposed as an unmodifiable view of a local ArrayList that nothing else
        // references.
        return new TermsDocument(title, version, announced, effective,
                Collections.unmodifiableList(articles), addendum);
    }

    private static void validate(String title, String version, String announced,
                                 String effective, List<Article> articles,
                                 Article addendum) throws IOException {
        if (title == null || version == null || announced == null || effective == null) {
            throw new IOException("Terms document metadata is incomplete");
        }
        // Exactly fifteen are required, so a document with an extra article 16 fails here even if
        // 1 to 15 are in order.
        if (articles.size() != 15) {
            throw new IOException("Expected 15 terms articles but found " + articles.size());
        }
        for (int i = 0; i < articles.size(); i++) {
            // Numbers must match their position, so a gap or a duplicate fails at the first
            // mismatch; for example, 1, 2, 4 fails at article 3.
            if (articles.get(i).number != i + 1) {
                throw new IOException("Terms articles are out of order at article " + (i + 1));
            }
        }
        // An addendum with a summary but no body lines has empty text and fails here.
        if (addendum == null || addendum.text.isEmpty()) {
            throw new IOException("Terms addendum is missing");
        }
    }

    private static String readMarkerValue(String line, String marker) throws IOException {
        // The value is everything after the prefix, trimmed, and any '|' inside it is kept.
        String value = line.substring(marker.length()).trim();
        if (value.isEmpty()) {
            throw new IOException("Terms document marker is empty: " + marker);
        }
        return value;
    }

    static final class TermsDocument {
        final String title;
        final String version;
        final String announcedDate;
        final String effectiveDate;
        final List<Article> articles;
        final Article addendum;

        TermsDocument(String title, String version, String announcedDate,
                      String effectiveDate, List<Article> articles,
                      Article addendum) {
            this.title = title;
            this.version = version;
            this.announcedDate = announcedDate;
            this.effectiveDate = effectiveDate;
            this.articles = articles;
            this.addendum = addendum;
        }
    }

    static final class Article {
        final String title;
        final String summary;
        final int number;
        /**
         * Set by flushArticle when the next heading or end of input closes this article; it stays
         * empty until then.
         */
        String text = "";

        Article(String title, String summary, int number) {
            this.title = title;
            this.summary = summary;
            this.number = number;
        }
    }
}
