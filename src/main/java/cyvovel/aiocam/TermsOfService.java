/*
 * A full-screen activity that shows the terms document from assets. The asset path comes from the
 * current locale through TermsAssetResolver. A single background thread opens and parses the
 * document with TermsParser, then posts either the result or an error back with runOnUiThread.
 * Both UI paths check that the activity is still alive before touching views. The result builds
 * one inflated section per article and a styled addendum last. onDestroy shuts the executor down.
 * The window draws edge to edge, and system bar insets are turned into root padding.
 */
package cyvovel.aiocam;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Displays the terms of service document bundled in the assets.
 */
public class TermsOfService extends androidx.appcompat.app.AppCompatActivity {
    /**
     * All view fields are looked up once in onCreate, after setContentView and before the load
     * starts.
     */
    private ScrollView scrollView;
    private LinearLayout contentContainer;
    private ProgressBar progressBar;
    private TextView errorView;
    private TextView titleView;
    private TextView bodyView;

    /**
     * Single-thread executor, created in onCreate and shut down in onDestroy.
     */
    private ExecutorService executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back navigation closes the screen directly.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        // Content draws under the system bars, which is why applyWindowInsets pads the root
        // afterwards.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // The layout must be set first, because setupWindow and applyWindowInsets rely on the
        // window's views.
        setContentView(StringIds.termsActivity);
        setupWindow();
        applyWindowInsets();

        findViewById(LayoutIds.termsClose).setOnClickListener(this::onCloseClicked);

        contentContainer = findViewById(LayoutIds.termsContent);
        scrollView = findViewById(LayoutIds.termsScroll);
        progressBar = findViewById(LayoutIds.termsProgress);
        errorView = findViewById(LayoutIds.termsError);
        titleView = findViewById(LayoutIds.termsTitle);
        bodyView = findViewById(LayoutIds.termsInfo);

        // Started only after every view field is assigned, so a fast load never reaches null
        // views.
        executor = Executors.newSingleThreadExecutor();
        loadTermsAsync();
    }

    @Override
    protected void onDestroy() {
        if (executor != null) {
            // shutdownNow interrupts a running load. A result already posted to the UI thread is
            // dropped by the isScreenAlive checks.
            executor.shutdownNow();
            executor = null;
        }
        super.onDestroy();
    }

    private boolean isScreenAlive() {
        return !isFinishing() && !isDestroyed();
    }

    private void setupWindow() {
        // Only the status bar is hidden; the navigation bar stays visible.
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController == null) {
            return;
        }
        insetsController.hide(WindowInsetsCompat.Type.statusBars());

        // Transient system bars are shown by swipe.
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void applyWindowInsets() {
        LinearLayout root = findViewById(LayoutIds.termsRoot);
        // Each inset dispatch replaces the root padding with the system bar insets. Returning the
        // insets unconsumed lets children see them too.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    private void loadTermsAsync() {
        // On API 24 and later, uses the first locale in the list; on older versions, the single
        // configuration locale. The path is resolved on the UI thread before the load is handed
        // off.
        final String assetPath = TermsAssetResolver.termsAssetPath(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? getResources().getConfiguration().getLocales().get(0)
                        : getResources().getConfiguration().locale);
        executor.execute(() -> loadTerms(assetPath));
    }

    /**
     * Runs on the executor thread. The stream and reader are closed either way. A missing asset, a
     * read error or a parse failure is logged and turned into the error view.
     */
    private void loadTerms(String assetPath) {
        try (InputStream inputStream = getAssets().open(assetPath);
             InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            TermsParser.TermsDocument document = TermsParser.parse(reader);
            runOnUiThread(() -> showTerms(document));
        } catch (IOException | RuntimeException e) {
            Log.e("TermsOfService", "Unable to load terms document", e);
            runOnUiThread(this::showError);
        }
    }

    private void showTerms(TermsParser.TermsDocument document) {
        populateTerms(document);
    }

    private void showError() {
        if (!isScreenAlive()) return;
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the version line from a string resource with the version, announced date and effective
     * date as arguments. Articles are added in document order, the addendum after them, and then
     * the scroll view replaces the progress bar.
     */
    private void populateTerms(TermsParser.TermsDocument document) {
        if (!isScreenAlive()) return;
        titleView.setText(document.title);
        bodyView.setText(getString(ResourceIds.termsVersionInfo,
                document.version, document.announcedDate, document.effectiveDate));

        LayoutInflater inflater = LayoutInflater.from(this);
        for (TermsParser.Article article : document.articles) {
            addSection(inflater, article, false);
        }
        addSection(inflater, document.addendum, true);

        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    private void addSection(LayoutInflater inflater, TermsParser.Article article, boolean addendum) {
        // Inflated against contentContainer for its layout params but not attached, then added at
        // the end.
        View section = inflater.inflate(StringIds.termsSectionItem, contentContainer, false);
        TextView number = section.findViewById(LayoutIds.termsSectionTitle);
        TextView summary = section.findViewById(LayoutIds.termsSectionSummary);
        TextView body = section.findViewById(LayoutIds.termsSectionBody);
        number.setText(article.title);
        summary.setText(article.summary);
        body.setText(article.text);
        // Marks each section's summary as a heading, so accessibility services can move between
        // sections.
        ViewCompat.setAccessibilityHeading(summary, true);
        // The addendum differs from the articles only in its section and title backgrounds and its
        // white title text.
        if (addendum) {
            section.setBackgroundResource(ViewIds.termsAddendumBackground);
            number.setBackgroundResource(ViewIds.termsAddendumTitleBackground);
            number.setTextColor(getColorCompat(android.R.color.white));
        }
        contentContainer.addView(section);
    }

    private int getColorCompat(int resId) {
        // Uses Context.getColor on API 23 and later, and the older Resources.getColor before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getColor(resId);
        }
        return getResources().getColor(resId);
    }

    private void onCloseClicked(View view) {
        finish();
    }
}
