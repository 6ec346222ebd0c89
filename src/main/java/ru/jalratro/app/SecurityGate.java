/*
 * Keeps the activity behind a fullscreen dialog that blocks screenshots and asks for a PIN or a
 * strong biometric before running the ready callback. Each screen is built by page() or pinPage().
 * Both bump pageVersion, so delayed posts, hashing threads and biometric callbacks started for an
 * earlier screen see a mismatch and do nothing. The PIN is kept as a salted PBKDF2-HMAC-SHA256
 * hash in SharedPreferences, beside failure counters and a retry deadline. The host calls stop()
 * and resume() around its lifecycle, so a return after more than 30 seconds away relocks.
 */
package ru.jalratro.app;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Fullscreen PIN / biometric login. */
final class SecurityGate {
    /**
     * ready runs on every successful unlock, including Cancel in settings(). logout runs after
     * reset() from any exit button.
     */
    private final FragmentActivity activity; private final SharedPreferences prefs; private final Runnable ready; private final Runnable logout;
    /**
     * One dialog is reused across pages. activePrompt is non-null while a biometric prompt is
     * pending, and authenticate() refuses to open a second one. The message and button belong to
     * the current page and are nulled whenever a page is rebuilt.
     */
    private Dialog dialog; private BiometricPrompt activePrompt; private TextView biometricMessage; private Button biometricButton;
    /**
     * stoppedAt of 0 means no pending timeout. checking blocks keypad input, Back and new prompts
     * while a hash or unlock is in flight. pageVersion is a generation counter for the current
     * page. biometricAttempt separates successive prompts on one page. pinLength drives both the
     * input filter and the dot indicator.
     */
    private PinIndicator indicator; private long stoppedAt; private boolean unlocked, checking, onPinPage; private int pageVersion; private int biometricAttempt; private static final String KEY = "jalratro.biometric.v3"; private int pinLength = 4;

    SecurityGate(FragmentActivity activity, SharedPreferences prefs, Runnable ready, Runnable logout) { this.activity = activity; this.prefs = prefs; this.ready = ready; this.logout = logout; }
    boolean isUnlocked() { return unlocked; }

    /**
     * Bumping pageVersion and cancelling the prompt stop pending work from touching the dismissed
     * views. Clearing dialog makes the next show() build a new one.
     */
    void reset() { if (indicator != null) indicator.stop(); cancelBiometric(); pageVersion++; checking = false; unlocked = false; if (dialog != null) dialog.dismiss(); dialog = null; }
    /**
     * elapsedRealtime is monotonic and keeps counting during sleep, so changing the wall clock
     * cannot shorten the timeout.
     */
    void stop() { stoppedAt = SystemClock.elapsedRealtime(); }
    /**
     * Like reset(), but it leaves unlocked unchanged, so resume() shows nothing again unless the
     * 30-second timeout has passed.
     */
    void hideForMaintenance() { if (indicator != null) indicator.stop(); pageVersion++; checking = false; if (dialog != null) dialog.dismiss(); cancelBiometric(); }
    /**
     * Example: stopped at 100000 ms and resumed at 131000 ms gives 31000 > 30000, which relocks.
     * Exactly 30000 stays unlocked. unlock() zeroes stoppedAt, so a gate that was never stopped
     * skips the check.
     */
    void resume() { if (stoppedAt > 0 && SystemClock.elapsedRealtime() - stoppedAt > 30000) unlocked = false; if (!unlocked) show(); }

    /**
     * Truncates toward zero. At density 2.75, dp(7) is 19.25, which becomes 19 px.
     */
    private int dp(int value) { return (int)(value * activity.getResources().getDisplayMetrics().density); }
    private GradientDrawable bg(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    /**
     * Appends to box at once, so the order of label and button calls is the on-screen order.
     */
    private TextView label(LinearLayout box, String text, int size, int color) { TextView view = new TextView(activity); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(8), 0, dp(12)); box.addView(view); return view; }
    private Button button(LinearLayout box, String text, Runnable run) {
        Button button = new Button(activity); button.setText(text); button.setAllCaps(false); button.setTextColor(Color.WHITE); button.setTextSize(16);
        button.setBackground(bg(AppTheme.primary(activity), 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)); params.setMargins(0, dp(10), 0, dp(4)); box.addView(button, params);
        button.setOnClickListener(ignored -> run.run()); return button;
    }
    /**
     * Builds a non-PIN page. The prompt is cancelled and state cleared first so the previous page
     * cannot act on the new views. The dialog is non-cancelable, so Back cannot dismiss the lock.
     */
    private LinearLayout page(String title, String subtitle) {
        cancelBiometric(); biometricMessage = null; biometricButton = null;
        onPinPage = false;
        if (indicator != null) indicator.stop();
        pageVersion++; checking = false;
        if (dialog == null) {
            dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
            dialog.setCancelable(false);
        }
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(28), dp(24), dp(28), dp(24));
        box.setBackgroundColor(AppTheme.bg(activity));
        TextView emblem = label(box, "▦", 34, Color.WHITE); emblem.setGravity(Gravity.CENTER); emblem.setBackground(bg(Color.rgb(18, 35, 65), 26));
        LinearLayout.LayoutParams emblemParams = new LinearLayout.LayoutParams(dp(60), dp(60)); emblemParams.gravity = Gravity.CENTER; emblemParams.bottomMargin = dp(12); emblem.setLayoutParams(emblemParams);
        TextView h = label(box, title, 31, AppTheme.ink(activity));
        h.setTypeface(null, Typeface.BOLD);
        h.setGravity(Gravity.CENTER);
        if (!subtitle.isEmpty()) { TextView text = label(box, subtitle, 15, Color.rgb(99, 121, 135)); text.setGravity(Gravity.CENTER); }
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(box); dialog.setContentView(scroll); dialog.show();
        // setLayout must follow show() to fill the screen. FLAG_SECURE keeps the lock out of
        // screenshots and the recent-apps preview.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); return box;
    }
    /**
     * Does the same invalidation as page() but sets onPinPage. That makes pin() use transparent
     * key backgrounds and add the lower spacer.
     */
    private LinearLayout pinPage(String title) {
        cancelBiometric(); biometricMessage = null; biometricButton = null; pageVersion++; checking = false; onPinPage = true;
        if (dialog == null) { dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar); dialog.setCancelable(false); }
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(30), dp(24), dp(30), dp(12)); box.setBackgroundColor(AppTheme.bg(activity));
        // This weight-2 spacer and pin()'s weight-1 spacer share the spare height 2:1, so the
        // keypad sits low on the screen.
        box.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 2));
        TextView h = label(box, title, 22, AppTheme.ink(activity));
        h.setGravity(Gravity.CENTER);
        h.setTypeface(null, Typeface.BOLD);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(box);
        dialog.setContentView(scroll);
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setStatusBarColor(AppTheme.bg(activity));
        window.setNavigationBarColor(AppTheme.bg(activity));
        // Uses dark status and navigation icons on a light theme so they stay visible against the
        // page colour.
        window.getDecorView().setSystemUiVisibility(AppTheme.dark(activity) ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        return box;
    }
    void show() {
        // Returns early when already unlocked, finishing, or a lock is visible, so repeated
        // resume() calls do not stack pages.
        if (unlocked || activity.isFinishing() || (dialog != null && dialog.isShowing())) return;
        showLock();
    }
    /**
     * Counts as configured with either a stored PIN hash or the biometric flag.
     */
    private boolean configured() { return prefs.contains("pin_hash") || prefs.getBoolean("biometric", false); }
    /**
     * Only BIOMETRIC_STRONG counts, matching the authenticators the crypto-bound prompt requests.
     */
    private boolean biometrics() { return BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS; }
    /**
     * A stored PIN whose length is not 4 (a missing pin_length reads as 6) sends the user to set a
     * 4-digit PIN. That path saves pin_length 4 and calls unlock() again.
     */
    private void unlock() { if (prefs.contains("pin_hash") && prefs.getInt("pin_length", 6) != 4) { setPin(false); return; } stoppedAt = 0; cancelBiometric(); prefs.edit().remove("biometric_failures").apply(); pageVersion++; checking = true; unlocked = true;
        prefs.edit().remove("pin_failures").remove("pin_retry_at").apply();
        // ready runs before the fade, so content is prepared underneath. checking stays true
        // during the 280 ms fade so keypad taps are ignored. The end action clears dialog only if
        // it was not replaced meanwhile.
        Dialog closing = dialog; ready.run(); if (closing == null) { checking = false; return; }
        closing.getWindow().getDecorView().animate().alpha(0f).translationY(-dp(8)).setDuration(280).withEndAction(() -> {
            if (indicator != null) indicator.stop();
            closing.dismiss();
            if (dialog == closing) { dialog = null; checking = false; }
        }).start();
    }
    /**
     * Keeps the spinner up for at least 550 ms. An elapsed time of 200 waits 350, and 900 waits 0.
     * success runs only if the page is still current.
     */
    private void finishPin(int version, Runnable success) {
        long minimum = 550;
        long wait = indicator == null ? 0 : Math.max(0, minimum - indicator.elapsed());
        activity.getWindow().getDecorView().postDelayed(() -> { if (version == pageVersion && !activity.isFinishing()) { checking = false; success.run(); } }, wait);
    }
    /**
     * Picks one of three cases. With nothing configured it shows enrollment. With the biometric
     * flag but no PIN it asks for a fingerprint and then a new PIN. Otherwise it shows PIN login.
     */
    private void showLock() {
        if (!configured()) { enroll(false); return; }
        if (!prefs.contains("pin_hash")) {
            LinearLayout box = page("Добавьте ПИН-код", "Подтвердите вход отпечатком и установите резервный код из 4 цифр. После этого на экране входа будут доступны оба способа.");
            biometricMessage = label(box, "", 14, 0xffaa3241);
            // Passing false means an existing keystore key is required. Without one,
            // authenticate() falls straight to the fallback message.
            biometricButton = button(box, "Подтвердить отпечатком", () -> authenticate(false, () -> setPin(false)));
            button(box, "Выход", () -> { reset(); logout.run(); });
            return;
        }
        pinLogin(false);
    }
    /**
     * With addBiometric, authenticate() generates a fresh key and success also stores the
     * biometric flag. The auto-prompt fires after 200 ms only if the page is unchanged and nothing
     * is checking or unlocked.
     */
    private void pinLogin(boolean addBiometric) {
        LinearLayout box = pinPage("Вход");
        pinCheck(box, this::unlock);
        if (addBiometric || prefs.getBoolean("biometric", false)) {
            biometricMessage = label(box, "", 14, 0xff637987); biometricMessage.setGravity(Gravity.CENTER);
            Runnable attempt = () -> authenticate(addBiometric, () -> { if (addBiometric) prefs.edit().putBoolean("biometric", true).apply(); unlock(); });
            biometricButton = button(box, "Войти по отпечатку", attempt);
            if (prefs.getInt("biometric_failures", 0) >= 10) biometricFallback("Отпечаток не распознан 10 раз. Введите ПИН-код.");
            else { int version = pageVersion; box.postDelayed(() -> { if (version == pageVersion && !checking && !unlocked) attempt.run(); }, 200); }
        }
    }
    /**
     * Makes sure a PIN exists first, because biometric login always sits on a page with a PIN
     * fallback.
     */
    private void enableBiometric(boolean afterUnlock) {
        if (!prefs.contains("pin_hash")) setPin(afterUnlock, () -> pinLogin(true));
        else pinLogin(true);
    }
    /**
     * Increments biometricAttempt before cancelling, so the cancelled prompt's error callback
     * fails current() and shows no message. Clearing activePrompt first lets a new prompt start.
     */
    private void cancelBiometric() { biometricAttempt++; BiometricPrompt old = activePrompt; activePrompt = null; if (old != null) old.cancelAuthentication(); }
    /**
     * Without a stored PIN, every fallback text is replaced with instructions to log out. It uses
     * a Toast when the page has no message label. The button is disabled once 10 failures are
     * stored.
     */
    private void biometricFallback(String text) {
        if (!prefs.contains("pin_hash")) text = "ПИН-код ещё не установлен. Нажмите «Выход» и войдите по логину и паролю, чтобы настроить ПИН-код.";
        if (biometricMessage != null) { biometricMessage.setText(text); biometricMessage.announceForAccessibility(text); }
        else Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        if (biometricButton != null && prefs.getInt("biometric_failures", 0) >= 10) biometricButton.setEnabled(false);
    }
    /**
     * A hidden EditText holds the digits and the on-screen keypad edits it. The watcher mirrors
     * its length into the dots. This replaces the indicator field, so the last keypad built owns
     * it.
     */
    private EditText pin(LinearLayout box, String hint) {
        EditText entry = new EditText(activity);
        entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        entry.setVisibility(View.GONE);
        box.addView(entry);
        entry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pinLength)});
        indicator = new PinIndicator(activity);
        indicator.setLength(pinLength);
        box.addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(78)));
        PinIndicator dots = indicator;
        entry.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable value) {}
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { dots.setDigits(value.length()); }
        });
        if (onPinPage) box.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        // Fills a 4x3 grid row by row. Index r*3+c maps row 3 to exit, 0 and backspace.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "ВЫХОД", "0", "⌫"};
        for (int r = 0; r < 4; r++) {
            LinearLayout line = new LinearLayout(activity); line.setGravity(Gravity.CENTER); box.addView(line);
            for (int c = 0; c < 3; c++) {
                String key = keys[r * 3 + c];
                TextView b = new TextView(activity); b.setText(key); b.setGravity(Gravity.CENTER); b.setTextSize(key.equals("ВЫХОД") ? 14 : 32); b.setTypeface(null, Typeface.NORMAL); b.setTextColor(AppTheme.ink(activity));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(62), 1); params.setMargins(dp(6), dp(5), dp(6), dp(5)); line.addView(b, params);
                if (!key.isEmpty()) {
                    b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22374c70), bg(onPinPage ? Color.TRANSPARENT : Color.WHITE, 20), null));
                    b.setContentDescription(key.equals("⌫") ? "Удалить цифру" : key);
                    b.setOnClickListener(v -> {
                        // Exit is handled before the checking guard, so logging out works even
                        // mid-hash.
                        if (key.equals("ВЫХОД")) { reset(); logout.run(); return; }
                        if (checking) return;
                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        String value = entry.getText().toString();
                        // Backspace on empty input does nothing. Digits past pinLength are dropped
                        // here, and the LengthFilter also caps them.
                        if (key.equals("⌫")) { if (!value.isEmpty()) entry.setText(value.substring(0, value.length() - 1)); }
                        else if (value.length() < pinLength) entry.append(key);
                    });
                }
            }
        }
        return entry;
    }
    /**
     * PBKDF2 with 120000 iterations yields a 256-bit, 32-byte hash. The finally block wipes the
     * password copy even when key derivation throws.
     */
    private byte[] hash(String digits, byte[] salt) throws Exception { PBEKeySpec spec = new PBEKeySpec(digits.toCharArray(), salt, 120000, 256); try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); } finally { spec.clearPassword(); } }
    /**
     * complete fires when the length reaches pinLength and nothing is checking. Clearing the text
     * inside complete re-fires the watcher at length 0, so it does not re-enter.
     */
    private void onPinDigits(EditText entry, Runnable complete) { entry.addTextChangedListener(new TextWatcher() { public void afterTextChanged(Editable value) { if (value.length() == pinLength && !checking) complete.run(); } public void beforeTextChanged(CharSequence value, int start, int count, int after) {} public void onTextChanged(CharSequence value, int start, int before, int count) {} }); }
    private void pinCheck(LinearLayout box, Runnable success) {
        // Reads the stored length so older PINs keep their length. version ties the later hash
        // result to this page.
        pinLength = prefs.getInt("pin_length", 6); int version = pageVersion; EditText entry = pin(box, ""); TextView error = label(box, "", 14, 0xffaa3241); error.setGravity(Gravity.CENTER);
        onPinDigits(entry, () -> {
            // The wait is capped at five minutes whatever deadline is stored. Example: retry_at
            // 1000000 and now 985500 leaves 14500 ms, shown as 14500/1000+1 = 15 seconds.
            long wait = Math.min(prefs.getLong("pin_retry_at", 0) - SystemClock.elapsedRealtime(), 300000L); if (wait > 0) { entry.setText(""); error.setText("Повторите через " + (wait / 1000 + 1) + " сек."); return; }
            // Hashing runs off the UI thread because 120000 iterations would freeze the keypad.
            // checking blocks further input meanwhile.
            String value = entry.getText().toString(); checking = true; error.setText(""); indicator.loading(); new Thread(() -> { boolean matches = false;
                // Any exception, such as a missing or malformed salt, leaves matches false.
                // MessageDigest.isEqual compares the whole array rather than stopping at the first
                // difference. A match clears all three counters.
                try { matches = MessageDigest.isEqual(hash(value, Base64.decode(prefs.getString("pin_salt", ""), Base64.DEFAULT)), Base64.decode(prefs.getString("pin_hash", ""), Base64.DEFAULT)); } catch (Exception ignored) {} boolean result = matches; activity.runOnUiThread(() -> { if (version != pageVersion || activity.isFinishing()) return; if (result) { prefs.edit().remove("pin_failures").remove("pin_retry_at").remove("biometric_failures").apply(); finishPin(version, success); return; }
                    checking = false; indicator.stop(); int failures = prefs.getInt("pin_failures", 0) + 1;
                    // Failures 1 to 4 store no deadline. The 5th locks for 30 s, the 6th for 60 s,
                    // and so on up to the 14th and later at 300 s.
                    prefs.edit().putInt("pin_failures", failures).putLong("pin_retry_at", failures >= 5 ? SystemClock.elapsedRealtime() + Math.min(300000L, (failures - 4) * 30000L) : 0).apply();
                    entry.setText(""); error.setText(failures >= 5 ? "Слишком много попыток. Подождите перед повтором." : "Неверный код");
                    // Shakes the page 7 dp right, then left, then back to 0, chaining each step in
                    // the previous step's end action.
                    box.animate().translationX(dp(7)).setDuration(55).withEndAction(() -> box.animate().translationX(-dp(7)).setDuration(70).withEndAction(() -> box.animate().translationX(0).setDuration(55).start()).start()).start();
                }); }).start();
        });
    }
    /**
     * afterUnlock chooses between a Done button that unlocks and a log-out button for first-time
     * setup.
     */
    private void enroll(boolean afterUnlock) {
        LinearLayout box = page(afterUnlock ? "Защита входа" : "Настройте быстрый вход",
                "Установите код из 4 цифр. Дополнительно можно включить биометрию устройства. После 30 секунд вне приложения вход защищается снова.");
        button(box, prefs.contains("pin_hash") ? "Изменить код" : "Установить код", () -> setPin(afterUnlock));
        if (biometrics()) button(box, prefs.getBoolean("biometric", false) ? "Проверить биометрию" : "Включить отпечаток / биометрию", () -> enableBiometric(afterUnlock));
        else label(box, "Для биометрии добавьте отпечаток в настройках телефона. Можно использовать код приложения.", 14, 0xff637987);
        // Disabling only clears the flag and unlocks. The keystore key is left in place.
        if (prefs.getBoolean("biometric", false) && prefs.contains("pin_hash")) button(box, "Отключить биометрию", () -> { prefs.edit().putBoolean("biometric", false).apply(); unlock(); });
        if (afterUnlock) button(box, "Готово", this::unlock);
        else button(box, "Выйти из аккаунта", () -> { reset(); logout.run(); });
    }
    private void setPin(boolean afterUnlock) { setPin(afterUnlock, this::unlock); }
    /**
     * Always sets a 4-digit PIN. first[] is a one-element array so the lambda can remember the
     * first entry until the matching second one.
     */
    private void setPin(boolean afterUnlock, Runnable complete) {
        pinLength = 4; LinearLayout box = pinPage("Придумайте код из 4 цифр"); int version = pageVersion; EditText entry = pin(box, ""); TextView message = label(box, "", 14, 0xff637987); message.setGravity(Gravity.CENTER); String[] first = {null};
        onPinDigits(entry, () -> {
            String value = entry.getText().toString();
            if (first[0] == null) { first[0] = value; entry.setText(""); message.setText("Повторите код"); message.announceForAccessibility("Повторите код"); return; }
            if (!first[0].equals(value)) { entry.setText(""); message.setText("Коды не совпадают. Повторите код"); return; }
            checking = true; indicator.loading();
            // A fresh 32-byte random salt per PIN means equal PINs store different hashes.
            new Thread(() -> { try { byte[] salt = new byte[32]; new SecureRandom().nextBytes(salt); String saved = Base64.encodeToString(hash(value, salt), Base64.NO_WRAP);
                // Saves only if the page is still current. checking is set true again so input
                // stays blocked until finishPin runs complete.
                activity.runOnUiThread(() -> { if (version == pageVersion && !activity.isFinishing()) { checking = false; prefs.edit().putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP)).putString("pin_hash", saved).putInt("pin_length", 4).apply(); checking = true; finishPin(version, complete); } }); }
                catch (Exception error) { activity.runOnUiThread(() -> { if (version != pageVersion) return; checking = false; indicator.stop(); entry.setText(""); message.setText("Не удалось сохранить код. Повторите."); }); } }).start();
        });
        // Ignored while hashing, so the save cannot land on a different page.
        button(box, "Назад", () -> { if (!checking) enroll(afterUnlock); });
    }
    /**
     * Marks the gate locked and requires PIN or biometric before enroll(true). Cancel calls
     * unlock(), which runs ready again.
     */
    void settings() { unlocked = false; LinearLayout box = pinPage("Вход"); if (prefs.contains("pin_hash")) pinCheck(box, () -> enroll(true)); if (prefs.getBoolean("biometric", false)) button(box, "Подтвердить биометрию", () -> authenticate(false, () -> enroll(true))); button(box, "Отмена", this::unlock); }

    private void authenticate(boolean enableAfter, Runnable success) {
        // Refuses while checking or while another prompt is pending. After 10 stored failures it
        // only shows the fallback.
        if (checking || activePrompt != null) return;
        if (prefs.getInt("biometric_failures", 0) >= 10) { biometricFallback("Отпечаток не распознан 10 раз. Введите ПИН-код."); return; }
        int authPage = pageVersion;
        int attempt = ++biometricAttempt;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
            // enableAfter always generates a new key under the alias, replacing any old one.
            // Without it, a missing key throws into the fallback.
            if (enableAfter || !ks.containsAlias(KEY)) {
                if (!enableAfter) throw new Exception();
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // The key needs user authentication and is invalidated when a new biometric is
                // enrolled, so cipher init then throws and the PIN fallback is shown.
                generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true).build());
                generator.generateKey();
            }
            // Initialised before the prompt. The keystore allows the cipher to work only after
            // this prompt authenticates.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding"); cipher.init(Cipher.ENCRYPT_MODE, ks.getKey(KEY, null));
            BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
                // Drops callbacks from a replaced page or a cancelled or older prompt.
                private boolean current() { return authPage == pageVersion && attempt == biometricAttempt && !activity.isFinishing(); }
                // Called for each unrecognised finger while the prompt stays open. The count
                // persists in preferences across sessions until a success clears it.
                @Override public void onAuthenticationFailed() {
                    if (!current()) return;
                    int failures = prefs.getInt("biometric_failures", 0) + 1;
                    prefs.edit().putInt("biometric_failures", failures).apply();
                    if (failures >= 10) {
                        cancelBiometric();
                        biometricFallback("Отпечаток не распознан 10 раз. Введите ПИН-код.");
                    }
                }
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    if (!current()) return; activePrompt = null;
                    // Encrypting a fixed payload proves the authenticated key is usable. The
                    // ciphertext is discarded.
                    try { result.getCryptoObject().getCipher().doFinal("jalratro-access".getBytes(StandardCharsets.UTF_8)); prefs.edit().remove("biometric_failures").apply(); success.run(); }
                    catch (Exception error) { biometricFallback("Не удалось подтвердить отпечаток. Введите ПИН-код."); }
                }
                @Override public void onAuthenticationError(int code, CharSequence message) {
                    if (!current()) return; activePrompt = null;
                    // Every error path, including a user cancel, ends in a fallback message
                    // pointing to the PIN.
                    if (code == BiometricPrompt.ERROR_LOCKOUT || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) biometricFallback("Датчик временно заблокирован после неудачных попыток. Введите ПИН-код.");
                    else if (code == BiometricPrompt.ERROR_CANCELED || code == BiometricPrompt.ERROR_USER_CANCELED || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) biometricFallback("Введите ПИН-код.");
                    else biometricFallback("Биометрия недоступна. Введите ПИН-код.");
                }
            });
            activePrompt = prompt;
            // The negative button reads as PIN entry only when a PIN exists, otherwise as cancel.
            prompt.authenticate(new BiometricPrompt.PromptInfo.Builder().setTitle("Вход в Постамат").setSubtitle("Приложите палец или выберите ввод ПИН-кода").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).setNegativeButtonText(prefs.contains("pin_hash") ? "Ввести ПИН-код" : "Отмена").build(), new BiometricPrompt.CryptoObject(cipher));
        } catch (Exception error) {
            // Any keystore, key or cipher failure clears the pending prompt and falls back to the
            // PIN message.
            activePrompt = null;
            biometricFallback("Биометрия недоступна. Введите ПИН-код.");
        }
    }
}
