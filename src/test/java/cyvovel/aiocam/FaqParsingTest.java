/*
 * Checks how the FAQ screen turns a markdown asset into section and question views, and what it
 * shows when no asset can be used. Each test writes the files it needs into a zip and wraps that
 * zip in a test AssetManager. It then launches FaqHarness, a faqGuide whose getAssets returns that
 * manager, with the device language set to French. The screen therefore looks for faq/faq_fr.md
 * first. Results are read back by view id under faqContainer and compared with the exact texts the
 * parsing rules should produce.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The FAQ screen's markdown reading, fed through a test asset set on the device language (French). */
@RunWith(RobolectricTestRunner.class)
public class FaqParsingTest {
    @Test
    public void headingsQuestionsAndAnswersFollowTheMarkdownRules() throws Exception {
        // Each line probes one rule: text and questions before the first numbered section are
        // dropped, and inline markdown is reduced to its text. Lines are joined and blank runs
        // collapse. An unnumbered heading is kept as answer text. The heading written as Unicode
        // escapes is expected to end the visible sections, so section 3 never shows.
        faqGuide activity = open(assetsWith("faq/faq_fr.md", String.join("\n",
                "# Title before any section",
                "Intro text is dropped.",
                "### Q9. A question before any section is skipped",
                "Its answer too.",
                "## 1. **Bold** `code` [Link](https://example.com/x)",
                "### Q1. What is `this`?",
                "First line with **bold** and a [label](https://example.com/a).",
                "second line.",
                "",
                "   ",
                "",
                "Third paragraph.",
                "## An unnumbered heading stays answer text",
                "### Q2. No answer?",
                "## 2. Empty section",
                "## \ucd9c\uc2dc \uc804 \ud3b8\uc9d1 \ud655\uc778",
                "## 3. Hidden section",
                "### Q1. Hidden?",
                "Hidden.")));
        ViewGroup container = activity.findViewById(R.id.faqContainer);
        // Only sections 1 and 2 become views; neither the lines before section 1 nor anything
        // after the escaped heading adds a child.
        assertEquals(2, container.getChildCount());
        View first = container.getChildAt(0);
        // The "1." number is removed, along with the bold, code and link markup, leaving only the
        // visible words.
        assertEquals("Bold code Link", text(first, R.id.faqCategoryTitle));
        assertEquals(activity.getString(R.string.faqQuestionCount, 2), text(first, R.id.faqCategoryCount));
        ViewGroup questions = first.findViewById(R.id.faqCategoryContent);
        assertEquals("What is this?", text(questions.getChildAt(0), R.id.faqQuestionText));
        // Adjacent lines join with one space, and the empty and whitespace-only lines in between
        // become a single blank-line break. The following unnumbered heading is appended to the
        // same answer, with its hashes kept.
        assertEquals("First line with bold and a label. second line.\n\nThird paragraph."
                        + " ## An unnumbered heading stays answer text",
                text(questions.getChildAt(0), R.id.faqAnswerText));
        assertEquals("No answer?", text(questions.getChildAt(1), R.id.faqQuestionText));
        // A question followed directly by a heading still gets a view, with an empty answer.
        assertEquals("", text(questions.getChildAt(1), R.id.faqAnswerText));
        View second = container.getChildAt(1);
        assertEquals("Empty section", text(second, R.id.faqCategoryTitle));
        // A numbered section with no questions is still listed, and its count string is formatted
        // with 0.
        assertEquals(activity.getString(R.string.faqQuestionCount, 0), text(second, R.id.faqCategoryCount));
    }

    @Test
    public void aFileWithoutSectionsOrNoFileAtAllShowsTheErrorText() throws Exception {
        String english = "## 1. English\n### Q1. Q?\nA.\n";
        // The language file opens but holds no section: shown as an error, English is not tried.
        assertError(open(assetsWith("faq/faq_fr.md", "Just text.\n### Q1. Orphan?\n", "faq/faq_en.md", english)));
        // Neither the language file nor the English one can be read.
        assertError(open(assetsWith()));
    }

    /**
     * On failure, the container holds exactly one child, a TextView with the faqLoadError string.
     */
    private static void assertError(faqGuide activity) {
        ViewGroup container = activity.findViewById(R.id.faqContainer);
        assertEquals(1, container.getChildCount());
        assertEquals(activity.getString(R.string.faqLoadError), ((TextView) container.getChildAt(0)).getText().toString());
    }

    private static faqGuide open(AssetManager assets) {
        // The qualifier must be set before the activity is built, so its locale is French when it
        // chooses the file.
        RuntimeEnvironment.setQualifiers("fr");
        // Robolectric constructs the activity itself, so the test AssetManager reaches it through
        // this static field. Each call overwrites the field for the next launch.
        FaqHarness.assets = assets;
        return Robolectric.buildActivity(FaqHarness.class).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** An AssetManager holding only the given files (path, content pairs), read from a zip made for the test. */
    static AssetManager assetsWith(String... pathsAndContents) throws IOException {
        // The zip goes into the app's cache directory and is left there after the test.
        File zip = File.createTempFile("assets", ".zip", RuntimeEnvironment.getApplication().getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The archive always holds at least this entry under assets/, even when no pairs are
            // given, as in assetsWith().
            out.putNextEntry(new ZipEntry("assets/placeholder"));
            // Reads the arguments as path and content pairs. With an odd count, the last path has
            // no content and is skipped.
            for (int i = 0; i + 1 < pathsAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry("assets/" + pathsAndContents[i]));
                // Content is written as UTF-8, so escaped characters in the markdown reach the
                // screen as the same characters.
                out.write(pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getAbsolutePath());
        return assets;
    }

    /** The FAQ screen reading its assets from a test AssetManager. */
    public static class FaqHarness extends faqGuide {
        /**
         * Shared by every FaqHarness instance; open sets it before each launch.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }
}
