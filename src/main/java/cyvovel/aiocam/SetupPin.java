/*
 * Runs a two-step PIN setup screen: the user taps four digits on a custom keypad and presses
 * confirm, then must enter the same four digits again before the PIN is saved. Digit and delete
 * presses go to appendDigit and deleteDigit, which keep the digit slots and digitCount in step and
 * redraw the four dots through refreshDots. The confirm handler switches on awaitingConfirm
 * between the choose and repeat phases, and holds the first entry in storedPin. A matching repeat
 * writes "spPin" and sets "spIsPin" to true in the default SharedPreferences. Leaving by the
 * on-screen or system back instead writes "spIsPin" false and "spPin" "0". Both exits open
 * OptionMenu with FLAG_ACTIVITY_CLEAR_TOP and finish this activity.
 */
package cyvovel.aiocam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

public class SetupPin extends AppCompatActivity
{
    private LinearLayout key0;
    private LinearLayout key1;
    private LinearLayout key2;
    private LinearLayout key3;
    private LinearLayout key4;
    private LinearLayout key5;
    private LinearLayout key6;
    private LinearLayout key7;
    private LinearLayout key8;
    private LinearLayout key9;
    private LinearLayout deleteKey;
    private LinearLayout confirmKey;
    private ImageView backButton;
    /**
     * Slots for the first to fourth entered digit, written by storeDigit. A slot emptied by
     * deleteDigit becomes null. Slots left over after a phase reset are not cleared; the next
     * entry overwrites them.
     */
    private String digit0, digit1, digit2, digit3;

    private TextView pinDot1;
    private TextView pinDot2;
    private TextView pinDot3;
    private TextView pinDot4;

    private TextView statusText;
    /**
     * Number of digits entered in the current phase, kept between 0 and 4. It picks the slot the
     * next digit goes into and how many dots refreshDots fills.
     */
    private int digitCount = 0;
    /**
     * False while the user chooses a PIN and true while they repeat it; the confirm handler
     * branches on it.
     */
    boolean awaitingConfirm = false;
    /**
     * First-phase PIN, held for the repeat check. Being static, it outlives this activity
     * instance, but onCreate reloads it from "spPin" (default "0") every time.
     */
    private static String storedPin = "0";
    // SharedPrefs
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Routes the system back gesture through goToOptionMenu, so it has the same effect as the
        // on-screen back button, including resetting the saved PIN flags.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goToOptionMenu();
            }
        });

        // ---- Full bleed edge-to-edge ----
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_setup_pin);

        // Hides the status bar. With transient-by-swipe behavior, a swipe from the edge shows the
        // bar briefly and it then hides again.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.statusBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        // ---- Apply window insets to the root layout ----
        LinearLayout root = findViewById(R.id.setup_pin_root);
        // The decor no longer fits system windows, so the root is padded by the system bar insets
        // to keep the keypad out from under the bars. The insets are returned unconsumed so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        storedPin = prefs.getString("spPin", "0");


        backButton = findViewById(R.id.back_button);

        pinDot1 = findViewById(R.id.pin_dot_1);
        pinDot2 = findViewById(R.id.pin_dot_2);
        pinDot3 = findViewById(R.id.pin_dot_3);
        pinDot4 = findViewById(R.id.pin_dot_4);

        // Shows the phase prompt; the confirm handler switches it to the repeat label once a first
        // PIN is accepted.
        statusText = findViewById(R.id.status_text);

        key0 = findViewById(R.id.key_0);
        key1 = findViewById(R.id.key_1);
        key2 = findViewById(R.id.key_2);
        key3 = findViewById(R.id.key_3);
        key4 = findViewById(R.id.key_4);
        key5 = findViewById(R.id.key_5);
        key6 = findViewById(R.id.key_6);
        key7 = findViewById(R.id.key_7);
        key8 = findViewById(R.id.key_8);
        key9 = findViewById(R.id.key_9);

        deleteKey = findViewById(R.id.key_delete);
        confirmKey = findViewById(R.id.key_confirm);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //clear the spin if not confirmed pin entry before leaving page
                SharedPreferences.Editor editor = prefs.edit();
                // False and "0" mark no PIN as set, the same writes goToOptionMenu makes.
                editor.putBoolean("spIsPin", false);
                editor.putString("spPin", "0");
                editor.apply();
                Intent intent = new Intent(getApplicationContext(), OptionMenu.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an OptionMenu already in
                // the task, so returning does not stack screens on the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        key0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (digitCount) {
                    case 0:
                        pinDot1.setText("0");
                        digit0 = "0";
                        digitCount++;
                        break;
                    case 1:
                        pinDot2.setText("0");
                        digit1 = "0";
                        digitCount++;
                        break;
                    case 2:
                        pinDot3.setText("0");
                        digit2 = "0";
                        digitCount++;
                        break;
                    case 3:
                        pinDot4.setText("0");
                        digit3 = "0";
                        digitCount++;
                        break;
                }
            }

        });

        key1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (digitCount) {
                    case 0:
                        pinDot1.setText("1");
                        digit0 = "1";
                        digitCount++;
                        break;
                    case 1:
                        pinDot2.setText("1");
                        digit1 = "1";

                        digitCount++;
                        break;
                    case 2:
                        pinDot3.setText("1");
                        digit2 = "1";
                        digitCount++;
                        break;
                    case 3:
                        pinDot4.setText("1");
                        digit3 = "1";
                        digitCount++;
                        break;
                }
            }

        });

        key2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (digitCount) {
                    case 0:
                        pinDot1.setText("2");
                        digit0 = "2";
                        digitCount++;
                        break;
                    case 1:
                        pinDot2.setText("2");
                        digit1 = "2";
                        digitCount++;
                        break;
                    case 2:
                        pinDot3.setText("2");
                        digit2 = "2";
                        digitCount++;
                        break;
                    case 3:
                        pinDot4.setText("2");
                        digit3 = "2";
                        digitCount++;
                        break;
                }
            }

        });

        key3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (digitCount) {
                    case 0:
                        pinDot1.setText("3");
                        digit0 = "3";
                        digitCount++;
                        break;
                    case 1:
                        pinDot2.setText("3");
                        digit1 = "3";
                        digitCount++;
                        break;
                    case 2:
                        pinDot3.setText("3");
                        digit2 = "3";
                        digitCount++;
                        break;
                    case 3:
                        pinDot4.setText("3");
                        digit3 = "3";
                        digitCount++;
                        break;
                }
            }

        });

        key4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (digitCount) {
                    case 0:
                        pinDot1.setText("4");
                        digit0 = "4";
                        digitCount++;
                        break;
                    case 1:
                        pinDot2.setText("4");
                        digit1 = "4";
                        digitCount++;
                        break;
                    case 2:
                        pinDot3.setText("4");
                        digit2 = "4";
                        digitCount++;
                        break;
                    case 3:
                        pinDot4.setText("4");
                        digit3 = "4";
                        digitCount++;
                        break;
                }
            }

        });

        key5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (digitCount) {
                    case 0:
                        pinDot1.setText("5");
                        digit0 = "5";
                        digitCount++;
                        break;
                    case 1:
                        pinDot2.setText("5");
                        digit1 = "5";
                        digitCount++;
                        break;
                    case 2:
                        pinDot3.setText("5");
                        digit2 = "5";
                        digitCount++;
                        break;
                    case 3:
                        pinDot4.setText("5");
                        digit3 = "5";
                        digitCount++;
                        break;
                }
            }

        });

        key6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (digitCount) {
                    case 0:
                        pinDot1.setText("6");
                        digit0 = "6";
                        digitCount++;
                        break;
                    case 1:
                        pinDot2.setText("6");
                        digit1 = "6";
                        digitCount++;
                        break;
                    case 2:
                        pinDot3.setText("6");
                        digit2 = "6";
                        digitCount++;
                        break;
                    case 3:
                        pinDot4.setText("6");
                        digit3 = "6";
                        digitCount++;
                        break;
                }
            }

        });

        key7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (digitCount) {
                    case 0:
                        pinDot1.setText("7");
                        digit0 = "7";
                        digitCount++;
                        break;
                    case 1:
                        pinDot2.setText("7");
                        digit1 = "7";
                        digitCount++;
                        break;
                    case 2:
                        pinDot3.setText("7");
                        digit2 = "7";
                        digitCount++;
                        break;
                    case 3:
                        pinDot4.setText("7");
                        digit3 = "7";
                        digitCount++;
                        break;
                }
            }

        });

        key8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (digitCount) {
                    case 0:
                        pinDot1.setText("8");
                        digit0 = "8";
                        digitCount++;
                        break;
                    case 1:
                        pinDot2.setText("8");
                        digit1 = "8";
                        digitCount++;
                        break;
                    case 2:
                        pinDot3.setText("8");
                        digit2 = "8";
                        digitCount++;
                        break;
                    case 3:
                        pinDot4.setText("8");
                        digit3 = "8";
                        digitCount++;
                        break;
                }
            }

        });

        key9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (digitCount) {
                    case 0:
                        pinDot1.setText("9");
                        digit0 = "9";
                        digitCount++;
                        break;
                    case 1:
                        pinDot2.setText("9");
                        digit1 = "9";
                        digitCount++;
                        break;
                    case 2:
                        pinDot3.setText("9");
                        digit2 = "9";
                        digitCount++;
                        break;
                    case 3:
                        pinDot4.setText("9");
                        digit3 = "9";
                        digitCount++;
                        break;
                }
            }

        });

        deleteKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (digitCount > 0) {
                    digitCount--;
                }
                switch (digitCount) {
                    case 0:
                        pinDot1.setText("*");
                        break;
                    case 1:
                        pinDot2.setText("*");
                        break;
                    case 2:
                        pinDot3.setText("*");
                        break;
                    case 3:
                        pinDot4.setText("*");
                        break;
                }
            }

        });

        // Two-phase confirm: the else branch accepts the first entry and the if branch checks the
        // repeat. Both need digitCount of 4, so every slot holds a digit and no null left by
        // deleteDigit reaches the concatenation.
        confirmKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (awaitingConfirm) {
                    if (digitCount > 3) {
                        String confirmPin = digit0 + digit1 + digit2 + digit3;
                        // On a mismatch awaitingConfirm stays true, so the user retries the repeat
                        // against the same storedPin rather than choosing a new PIN.
                        if (storedPin.equals(confirmPin)) {
                            digitCount = 0;
                            awaitingConfirm = false;
                            Toast.makeText(SetupPin.this, R.string.toast_pinConfirmed, Toast.LENGTH_SHORT).show();


                            // Only this path saves the PIN as enabled. storedPin is written as the
                            // four-character string, with any leading zeros kept.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("spPin", storedPin);
                            editor.putBoolean("spIsPin", true);
                            editor.apply();

                            Intent intent = new Intent(getApplicationContext(), OptionMenu.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();

                        } else {
                            Toast.makeText(SetupPin.this, R.string.toast_pinnotMatch, Toast.LENGTH_SHORT).show();
                            digitCount = 0;
                            refreshDots();

                        }

                    } else {
                        // Fewer than four digits: nothing is reset, so the user can keep typing.
                        Toast.makeText(SetupPin.this, R.string.toast_pintooshort, Toast.LENGTH_SHORT).show();

                    }
                } else {
                    if (digitCount > 3) {
                        // storedPin is assigned before the 7777 check. While awaitingConfirm stays
                        // false, the next confirm overwrites it.
                        storedPin = digit0 + digit1 + digit2 + digit3;
                        // The slots only ever hold "0" to "9" from the keypad, so the parse
                        // succeeds. Leading zeros drop out of the number: "0042" becomes 42, so
                        // the toast shows "PIN : 42" while storedPin keeps "0042".
                        int pinNumber = Integer.valueOf(storedPin);
                        // 7777 is refused as a choice. digitCount is not reset, so the dots stay
                        // filled until the user deletes digits.
                        if (pinNumber == 7777) {
                            Toast.makeText(SetupPin.this, R.string.toast_no7777, Toast.LENGTH_SHORT).show();
                        } else {

                            Toast.makeText(SetupPin.this, "PIN : " + pinNumber, Toast.LENGTH_SHORT).show();
                            statusText.setText(R.string.label_confirmPin);
                            // Resetting the count and blanking the dots makes the repeat start
                            // from the first slot. The old slot values stay until new digits
                            // overwrite them.
                            digitCount = 0;
                            refreshDots();
                            awaitingConfirm = true;
                        }
                    } else {
                        Toast.makeText(SetupPin.this, R.string.toast_pintooshort, Toast.LENGTH_SHORT).show();
                    }


                }
            }
        });


        // This runs last in onCreate. A view holds a single click listener, so these bindings
        // replace the digit and delete handlers set above, and refreshDots blanks the dots at
        // start.
        bindKeys();
    }

    /**
     * Wires one keypad key to appendDigit with its fixed digit string. setOnClickListener replaces
     * any earlier listener on the key.
     */
    private void bindKey(LinearLayout key, String digitValue) {
        key.setOnClickListener(view -> appendDigit(digitValue, view));
    }

    private void bindKeys() {
        bindKey(key0, "0");
        bindKey(key1, "1");
        bindKey(key2, "2");
        bindKey(key3, "3");
        bindKey(key4, "4");
        bindKey(key5, "5");
        bindKey(key6, "6");
        bindKey(key7, "7");
        bindKey(key8, "8");
        bindKey(key9, "9");

        // The confirm key is not rebound here, so its handler from onCreate stays in effect.
        deleteKey.setOnClickListener(view -> deleteDigit(view));
        refreshDots();
    }

    /**
     * Exit path for the back gesture: it clears the saved PIN state and returns to OptionMenu,
     * with the same writes as the on-screen back button.
     */
    private void goToOptionMenu() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("spIsPin", false);
        editor.putString("spPin", "0");
        editor.apply();
        Intent intent = new Intent(getApplicationContext(), OptionMenu.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Puts the digit into the slot at digitCount, then advances. With digitCount 1, pressing "7"
     * sets digit1 to "7" and digitCount to 2. Presses after the fourth digit are ignored.
     */
    private void appendDigit(String digitValue, View view) {
        if (digitCount >= 4) {
            return;
        }

        storeDigit(digitCount, digitValue);
        digitCount++;
        refreshDots();
    }

    /**
     * Steps back one slot and nulls it; at 0 it only redraws. From 3, digitCount becomes 2 and
     * digit2 is cleared.
     */
    private void deleteDigit(View view) {
        if (digitCount > 0) {
            digitCount--;
            storeDigit(digitCount, null);
        }

        refreshDots();
    }

    /**
     * Fills the first digitCount dots with a filled-circle character and blanks the rest, so
     * entered digits never show. With digitCount 2, dots 1 and 2 are filled and dots 3 and 4 are
     * empty.
     */
    private void refreshDots() {
        TextView[] dots = new TextView[]{pinDot1, pinDot2, pinDot3, pinDot4};

        for (int i = 0; i < dots.length; i++) {
            dots[i].setText(i < digitCount ? "\u25cf" : "");
        }
    }

    /**
     * Maps index 0 to 3 onto digit0 to digit3 and ignores any other index. appendDigit's upper
     * bound of 4 and deleteDigit's lower bound of 0 keep callers inside that range.
     */
    private void storeDigit(int index, String digitValue) {
        switch (index) {
            case 0:
                digit0 = digitValue;
                break;
            case 1:
                digit1 = digitValue;
                break;
            case 2:
                digit2 = digitValue;
                break;
            case 3:
                digit3 = digitValue;
                break;
            default:
                break;
        }
    }

}
