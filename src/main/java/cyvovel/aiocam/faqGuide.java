/*
 * Shows a help screen whose questions and answers are read from a Markdown asset chosen by the
 * device language, falling back to English. parseFaqFile turns numbered "##" headings into
 * categories and "### Q" headings into questions, joining the lines that follow into answer text,
 * and addCategoryView inflates a collapsible view for each category. At most one category is open
 * at a time, tracked in openPanel; within a category at most one answer is open, tracked in
 * one-element arrays captured by the click lambdas. Back navigation and the back button open the
 * main menu, and a banner ad loads unless the user is premium.
 */
package cyvovel.aiocam;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class faqGuide extends AppCompatActivity {
    private ImageView backButton;
    private AdView adView;
    /**
     * Used only for the premium check that decides whether the ad loads.
     */
    private RecordingSettings premiumState;
    /**
     * Null while no category is expanded.
     */
    private PanelState openPanel;

    /**
     * Matches lines such as "## 2. Title" and captures the title.
     */
    private static final Pattern SECTION_HEADING_PATTERN =
            Pattern.compile("^##\\s+\\d+\\.\\s+(.+)$");
    private static final Pattern QUESTION_PATTERN =
            Pattern.compile("^###\\s+Q\\d+\\.\\s+(.+)$");
    /**
     * Used to replace "[text](target)" with just the text.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("\\[([^\\]]+)]\\([^)]*\\)");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back always opens the main menu instead of returning to the previous screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                openMainMenu();
            }
        });
        // Draws edge to edge; applyWindowInsets pads the root so content stays clear of the system
        // bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(StringIds.activityFaq);
        configureSystemBars();
        applyWindowInsets();
        premiumState = new RecordingSettings(this);

        backButton = findViewById(LayoutIds.faqBack);
        backButton.setOnClickListener(this::onHomeClicked);

        TextView linkText = findViewById(LayoutIds.faqLinkText);
        // Adds an underline while keeping the existing paint flags.
        linkText.setPaintFlags(linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        View termsCard = findViewById(LayoutIds.faqTermsCard);
        termsCard.setContentDescription(
                getString(ResourceIds.faqTermsTitle) + ". " + getString(ResourceIds.faqTermsSummary));
        termsCard.setOnClickListener(this::onTermsClicked);

        View linkCard = findViewById(LayoutIds.faqLinkCard);
        linkCard.setContentDescription(
                getString(ResourceIds.faqLinkTitle) + ". " + getString(ResourceIds.faqLinkSummary));
        linkCard.setOnClickListener(this::onLinkClicked);

        setupExpandableSection();
        // Content is built synchronously from assets on this thread, after setContentView has
        // created the container.
        populateFaq(findViewById(LayoutIds.faqContainer));

        adView = findViewById(LayoutIds.faqAdView);
        if (premiumState.isPremium()) {
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    protected void onDestroy() {
        // Cleared after destroy so the pause and resume guards skip it.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    private void onHomeClicked(View view) {
        openMainMenu();
    }

    private void onTermsClicked(View view) {
        openTermsOfService();
    }

    private void onLinkClicked(View view) {
        openExternalLink();
    }

    private void openMainMenu() {
        Intent intent = new Intent(getApplicationContext(), MainMenu.class);
        // CLEAR_TOP reuses a main menu already in the stack and removes the activities above it;
        // finish closes this screen in every case.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void openTermsOfService() {
        startActivity(new Intent(this, TermsOfService.class));
    }

    private void openExternalLink() {
        // With no app to open the link, or a refused launch, a toast appears instead of a crash.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(ResourceIds.faqLinkUrl)));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, ResourceIds.faqNoBrowser, Toast.LENGTH_LONG).show();
        }
    }

    private void setupExpandableSection() {
        LinearLayout section = findViewById(LayoutIds.faqSection);
        LinearLayout header = findViewById(LayoutIds.faqSectionHeader);
        LinearLayout body = findViewById(LayoutIds.faqSectionBody);
        TextView title = findViewById(LayoutIds.faqSectionTitle);
        ImageView arrow = findViewById(LayoutIds.faqSectionArrow);
        header.setContentDescription(getString(ResourceIds.faqSectionClosed));
        header.setOnClickListener(view ->
                toggleExpandableSection(body, section, title, header, arrow, view));
    }

    private void toggleExpandableSection(LinearLayout body, LinearLayout section, TextView title,
                                         LinearLayout header, ImageView arrow, View ignored) {
        // The new state is the opposite of the current one, so a GONE or INVISIBLE body opens.
        boolean expanded = body.getVisibility() != View.VISIBLE;
        // Must come before the visibility change so that the change is animated.
        TransitionManager.beginDelayedTransition(section);
        body.setVisibility(expanded ? View.VISIBLE : View.GONE);
        title.setText(expanded ? ResourceIds.faqSectionOpen : ResourceIds.faqSectionClosed);
        header.setContentDescription(title.getText());
        rotateArrow(arrow, expanded);
    }

    private void populateFaq(LinearLayout faqContainer) {
        try {
            List<FaqCategory> categories = loadFaqContent();
            // An asset with no categories is handled like a read error, so the error text is shown
            // instead of an empty list.
            if (categories.isEmpty()) throw new IOException("No FAQ categories found");

            LayoutInflater inflater = LayoutInflater.from(this);
            for (FaqCategory category : categories) addCategoryView(inflater, faqContainer, category);
        } catch (IOException exception) {
            Log.e("faqGuide", "Unable to load FAQ content", exception);
            TextView errorText = new TextView(this);
            errorText.setText(ResourceIds.faqLoadError);
            errorText.setTextColor(getColorCompat(WideAngleResources.faqErrorTextColor));
            errorText.setTextSize(14);
            errorText.setPadding(dpToPx(14), dpToPx(18), dpToPx(14), dpToPx(18));
            errorText.setBackgroundResource(ViewIds.faqErrorBackground);
            faqContainer.addView(errorText);
        }
    }

    private void addCategoryView(LayoutInflater inflater, LinearLayout faqContainer, FaqCategory category) {
        View categoryView = inflater.inflate(StringIds.faqCategoryItem, faqContainer, false);
        LinearLayout header = categoryView.findViewById(LayoutIds.faqCategoryHeader);
        LinearLayout content = categoryView.findViewById(LayoutIds.faqCategoryContent);
        TextView title = categoryView.findViewById(LayoutIds.faqCategoryTitle);
        TextView countText = categoryView.findViewById(LayoutIds.faqCategoryCount);
        ImageView categoryArrow = categoryView.findViewById(LayoutIds.faqCategoryArrow);

        title.setText(category.title);
        countText.setText(getString(ResourceIds.faqQuestionCount, category.questions.size()));
        header.setContentDescription(category.title + ", " + countText.getText());
        // These one-element arrays let the question lambdas below share and update the open
        // answer. Each category gets its own pair, so answers in different categories are tracked
        // separately.
        final View[] openAnswer = new View[1];
        final ImageView[] openArrow = new ImageView[1];

        for (FaqQuestion question : category.questions) {
            View questionView = inflater.inflate(StringIds.faqQuestionItem, content, false);
            LinearLayout questionHeader = questionView.findViewById(LayoutIds.faqQuestionHeader);
            TextView questionText = questionView.findViewById(LayoutIds.faqQuestionText);
            TextView answerText = questionView.findViewById(LayoutIds.faqAnswerText);
            ImageView questionArrow = questionView.findViewById(LayoutIds.faqQuestionArrow);

            questionText.setText(question.question);
            answerText.setText(question.answer);
            questionHeader.setContentDescription(question.question);
            questionHeader.setOnClickListener(view -> toggleAnswer(
                    answerText, openAnswer, openArrow, questionArrow, view));
            content.addView(questionView);
        }

        header.setOnClickListener(view ->
                toggleCategory(content, header, categoryArrow, view));
        faqContainer.addView(categoryView);
    }

    private void toggleCategory(LinearLayout content, LinearLayout header, ImageView arrow,
                                View ignored) {
        boolean expanded = content.getVisibility() != View.VISIBLE;
        // Opening a different category first collapses the one stored in openPanel; clicking the
        // open category again just closes it.
        if (openPanel != null && openPanel.expandedContent != content) {
            openPanel.expandedContent.setVisibility(View.GONE);
            openPanel.header.setSelected(false);
            rotateArrow(openPanel.arrow, false);
        }
        content.setVisibility(expanded ? View.VISIBLE : View.GONE);
        header.setSelected(expanded);
        rotateArrow(arrow, expanded);
        openPanel = expanded ? new PanelState(header, content, arrow) : null;
    }

    private void toggleAnswer(TextView answerText, View[] openAnswer, ImageView[] openArrow,
                              ImageView arrow, View ignored) {
        boolean expanded = answerText.getVisibility() != View.VISIBLE;
        // Opening an answer closes the one already open in this category and resets its arrow.
        if (openAnswer[0] != null && openAnswer[0] != answerText) {
            openAnswer[0].setVisibility(View.GONE);
            if (openArrow[0] != null) rotateArrow(openArrow[0], false);
        }
        answerText.setVisibility(expanded ? View.VISIBLE : View.GONE);
        rotateArrow(arrow, expanded);
        openAnswer[0] = expanded ? answerText : null;
        openArrow[0] = expanded ? arrow : null;
    }

    private List<FaqCategory> loadFaqContent() throws IOException {
        String localeCode = getLocaleCode();
        // A Traditional Chinese device loads faq/faq_zh_tw.md; a French one loads faq/faq_fr.md.
        String assetName = "faq/faq_" + localeCode + ".md";
        try {
            return parseFaqFile(assetName);
        } catch (IOException exception) {
            // A failure for English is rethrown rather than retried. A failure of the English
            // fallback also propagates to populateFaq.
            if ("en".equals(localeCode)) throw exception;
            return parseFaqFile("faq/faq_en.md");
        }
    }

    private List<FaqCategory> parseFaqFile(String assetName) throws IOException {
        List<FaqCategory> categories = new ArrayList<>();
        FaqCategory currentCategory = null;
        FaqQuestion currentQuestion = null;
        StringBuilder answerBuilder = new StringBuilder();
        try (InputStream inputStream = getAssets().open(assetName);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Reading stops at the first line that starts with this heading, so that line and
                // everything after it are never shown.
                if (line.startsWith("## 출시 전 편집 확인")) break;
                Matcher categoryMatcher = SECTION_HEADING_PATTERN.matcher(line);
                if (categoryMatcher.matches()) {
                    finishAnswer(currentQuestion, answerBuilder);
                    currentQuestion = null;
                    currentCategory = new FaqCategory(stripMarkdown(categoryMatcher.group(1)));
                    categories.add(currentCategory);
                    continue;
                }
                Matcher questionMatcher = QUESTION_PATTERN.matcher(line);
                // A question heading before any category does not become a question; with no
                // current question it falls through and is ignored.
                if (questionMatcher.matches() && currentCategory != null) {
                    finishAnswer(currentQuestion, answerBuilder);
                    currentQuestion = new FaqQuestion(stripMarkdown(questionMatcher.group(1)));
                    currentCategory.questions.add(currentQuestion);
                    continue;
                }
                // Lines before the first question, such as introduction text under a category
                // heading, are dropped.
                if (currentQuestion != null) {
                    String answerLine = stripMarkdown(line);
                    // A blank line ends a paragraph. "a" followed by one blank becomes "a\n\n",
                    // and a second blank makes "a\n\n\n", which finishAnswer collapses. Blanks
                    // before any answer text are skipped.
                    if (answerLine.isEmpty()) {
                        if (answerBuilder.length() > 0) {
                            if (answerBuilder.charAt(answerBuilder.length() - 1) != '\n')
                                answerBuilder.append('\n');
                            answerBuilder.append('\n');
                        }
                        continue;
                    }
                    // Consecutive non-blank lines are joined with a space, so "first" and then
                    // "second" give "first second". No space is added right after a paragraph
                    // break.
                    if (answerBuilder.length() > 0
                            && answerBuilder.charAt(answerBuilder.length() - 1) != '\n')
                        answerBuilder.append(' ');
                    answerBuilder.append(answerLine);
                }
            }
        }
        // Saves the last question's answer when the file ends or the stop heading is reached.
        finishAnswer(currentQuestion, answerBuilder);
        return categories;
    }

    private void finishAnswer(FaqQuestion question, StringBuilder answerBuilder) {
        if (question == null) {
            answerBuilder.setLength(0);
            return;
        }
        // Collapses any run of three or more newlines to a single blank line.
        question.answer = answerBuilder.toString().trim().replaceAll("\\n{3,}", "\n\n");
        answerBuilder.setLength(0);
    }

    private String stripMarkdown(String value) {
        String text = value.trim()
                .replace("**", "")
                .replace("`", "");
        // Only double asterisks and backticks are removed, so single asterisks stay. "$1" keeps a
        // link's bracketed label.
        return LINK_PATTERN.matcher(text).replaceAll("$1");
    }

    private String getLocaleCode() {
        // API 24 and later read the first configured locale; older versions use the single legacy
        // locale.
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? getResources().getConfiguration().getLocales().get(0)
                : getResources().getConfiguration().locale;
        if (locale == null) return "en";
        String language = locale.getLanguage();
        // Chinese for Taiwan, Hong Kong or Macau, or in Hant script, maps to zh_tw. Other Chinese,
        // and every other language, uses the bare language code.
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            String script = locale.getScript();
            if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country)
                    || "MO".equalsIgnoreCase(country) || "Hant".equalsIgnoreCase(script)) {
                return "zh_tw";
            }
        }
        return language;
    }

    private int getColorCompat(int colorResId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? getColor(colorResId) : getResources().getColor(colorResId);
    }

    private int dpToPx(int dp) {
        // Rounds dp times density: 14 dp at density 2.75 is 38.5, which rounds to 39 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void rotateArrow(ImageView arrow, boolean expanded) {
        // Turns the arrow to 180 degrees when expanded and back to 0 when collapsed, over 160 ms.
        arrow.animate()
                .rotation(expanded ? 180f : 0f)
                .setDuration(160)
                .start();
    }

    private void configureSystemBars() {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller == null) return;
        // The status bar stays hidden, and a swipe shows it only for a moment.
        controller.hide(WindowInsetsCompat.Type.statusBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(LayoutIds.faqRoot),
                (view, windowInsets) -> {
                    Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // Padding is replaced, not added to, each time insets arrive. Insets are
                    // returned unconsumed, so child views still receive them.
                    view.setPadding(systemInsets.left, systemInsets.top,
                            systemInsets.right, systemInsets.bottom);
                    return windowInsets;
                });
    }

    private static final class FaqCategory {
        final String title;
        final List<FaqQuestion> questions = new ArrayList<>();

        FaqCategory(String title) {
            this.title = title;
        }
    }

    private static final class FaqQuestion {
        final String question;
        /**
         * Stays empty until finishAnswer sets it; a question with no answer lines gets an empty
         * string.
         */
        String answer = "";

        FaqQuestion(String question) {
            this.question = question;
        }
    }

    /**
     * Keeps the expanded category's views so toggleCategory can collapse them when another
     * category opens.
     */
    private static final class PanelState {
        final LinearLayout header;
        final LinearLayout expandedContent;
        final ImageView arrow;

        PanelState(LinearLayout header, LinearLayout expandedContent, ImageView arrow) {
            this.header = header;
            this.expandedContent = expandedContent;
            this.arrow = arrow;
        }
    }
}
