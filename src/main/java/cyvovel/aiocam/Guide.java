/*
 * Shows the guide layout with one button. Tapping it writes spGuided as true, opens MainMenu with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes this activity, so back does not return to the guide.
 */
package cyvovel.aiocam;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First-run guide that PermissionGuide opens while "spGuided" is false. The start button stores
 * "spGuided" true in the same default preferences and goes on to MainMenu.
 */
public class Guide extends AppCompatActivity {
    Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        startButton = findViewById(R.id.guide_start);
        startButton.setOnClickListener(view -> {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next read of spGuided already sees true.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("spGuided", true).apply();
            Intent intent = new Intent(getApplicationContext(), MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }
}
