/*
 * Shows a fixed layout with one button. Both the back gesture and the button go to the same exit,
 * which starts MainMenu with FLAG_ACTIVITY_CLEAR_TOP and then finishes this activity.
 */
package cyvovel.aiocam;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Camera-button screen for spCamMode 1: it only says that the camera is off. Back and the button
 * return to MainMenu, which finished when this screen opened.
 */
public class CamOff extends AppCompatActivity {
    Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with this activity as owner, the callback replaces the default back action,
        // which would only finish this screen and leave no MainMenu under it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goToMainMenu();
            }
        });

        setContentView(R.layout.activity_cam_off);

        backButton = findViewById(R.id.cam_off_back);
        backButton.setOnClickListener(view -> goToMainMenu());
    }

    private void goToMainMenu() {
        Intent intent = new Intent(getApplicationContext(), MainMenu.class);
        // CLEAR_TOP brings forward a MainMenu still in the task and removes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
