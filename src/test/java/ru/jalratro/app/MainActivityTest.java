package ru.jalratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("session", 0);

    static void enter(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) Ui.click(activity, String.valueOf(digit));
    }
    static boolean home(Activity activity) {
        return !ShadowDialog.getLatestDialog().isShowing() && Ui.text(activity.getWindow().getDecorView(), "Сканировать конверты") != null;
    }
    static boolean locked() {
        return ShadowDialog.getLatestDialog().isShowing();
    }
    /** First start: the code 1234 set twice, then the home. */
    private MainActivity enrolled() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(main, "Установить код");
        enter(main, "1234");
        enter(main, "1234");
        Ui.waitFor(() -> home(main));
        return main;
    }
    /** A new start with the code set: the PIN page, then the home. */
    private ActivityController<MainActivity> unlockedAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        enter(controller.get(), "1234");
        Ui.waitFor(() -> home(controller.get()));
        return controller;
    }

    @Test
    public void firstStartSetsTheCodeEnteredTwice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(Ui.text(main.getWindow().getDecorView(), "Сканировать конверты"));
        Ui.click(main, "Установить код");
        enter(main, "1234");
        assertNotNull(Ui.text(Ui.screen(main), "Повторите код"));
        enter(main, "1235");
        assertNotNull(Ui.text(Ui.screen(main), "Коды не совпадают. Повторите код"));
        enter(main, "1234");
        Ui.waitFor(() -> home(main));
        assertTrue(prefs.contains("pin_hash"));
        assertTrue(prefs.contains("pin_salt"));
        assertEquals(4, prefs.getInt("pin_length", 0));
    }

    @Test
    public void theCodeUnlocksAWrongOneIsRefusedAndFiveWrongOnesMakeItWait() throws Exception {
        enrolled();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(locked());
        enter(main, "0000");
        Ui.waitFor(() -> prefs.getInt("pin_failures", 0) == 1);
        assertNotNull(Ui.text(Ui.screen(main), "Неверный код"));
        enter(main, "1234");
        Ui.waitFor(() -> home(main));
        assertFalse(prefs.contains("pin_failures"));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 1; i <= 5; i++) {
            enter(again, "9999");
            int failures = i;
            Ui.waitFor(() -> prefs.getInt("pin_failures", 0) == failures);
        }
        assertNotNull(Ui.text(Ui.screen(again), "Слишком много попыток. Подождите перед повтором."));
        enter(again, "1234");
        assertNotNull(Ui.find(Ui.screen(again), v -> v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().matches("Повторите через \\d+ сек\\.")));
        assertTrue(locked());
        Ui.idle(30_000);
        enter(again, "1234");
        Ui.waitFor(() -> home(again));
    }

    @Test
    public void theLockReturnsAfterThirtySecondsAway() throws Exception {
        enrolled();
        ActivityController<MainActivity> controller = unlockedAgain();
        controller.pause().stop();
        Ui.idle(10_000);
        controller.restart().start().resume();
        assertFalse(locked());
        controller.pause().stop();
        Ui.idle(31_000);
        controller.restart().start().resume();
        assertTrue(locked());
        assertNotNull(Ui.text(Ui.screen(controller.get()), "Вход"));
    }

    @Test
    public void securitySettingsOpenAfterTheCodeAndDoneReturnsHome() throws Exception {
        MainActivity main = enrolled();
        Ui.click(main, "Защита входа");
        assertTrue(locked());
        enter(main, "1234");
        Ui.waitFor(() -> Ui.text(Ui.screen(main), "Готово") != null);
        assertNotNull(Ui.text(Ui.screen(main), "Изменить код"));
        Ui.click(main, "Готово");
        Ui.waitFor(() -> home(main));
    }

    @Test
    public void theExitKeyClearsTheSessionAndFinishes() throws Exception {
        enrolled();
        prefs.edit().putString("scanner_qrs", "[\"ENV-1\"]").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(main, "ВЫХОД");
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(main.isFinishing());
    }

    @Test
    public void enablingBiometricsFallsBackToTheCodeWithoutAKeystore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(main, "Включить отпечаток / биометрию");
        enter(main, "1234");
        enter(main, "1234");
        Ui.waitFor(() -> Ui.text(Ui.screen(main), "Биометрия недоступна. Введите ПИН-код.") != null);
        assertNotNull(Ui.text(Ui.screen(main), "Войти по отпечатку"));
        assertFalse(prefs.getBoolean("biometric", false));
    }

    @Test
    public void theHomeShowsWhatTheScannerHandsBack() throws Exception {
        MainActivity main = enrolled();
        Ui.click(main, "Сканировать конверты");
        ShadowActivity.IntentForResult batch = shadowOf(main).getNextStartedActivityForResult();
        BatchScannerActivity scanner = Robolectric.buildActivity(BatchScannerActivity.class, batch.intent).setup().get();
        BatchScannerActivityTest.scan(scanner, "ENV-9");
        Ui.click(scanner, "Всё отсканировал");
        shadowOf(main).receiveResult(batch.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertNotNull(Ui.text(main.getWindow().getDecorView(), "Конвертов в списке: 1\nENV-9"));

        Ui.click(main, "Подтвердить документ");
        ShadowActivity.IntentForResult document = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(document.intent.getBooleanExtra("single", false));
        BatchScannerActivity single = Robolectric.buildActivity(BatchScannerActivity.class, document.intent).setup().get();
        BatchScannerActivityTest.scan(single, "DOC-1");
        Ui.idle(650);
        shadowOf(main).receiveResult(document.intent, shadowOf(single).getResultCode(), shadowOf(single).getResultIntent());
        assertNotNull(Ui.text(main.getWindow().getDecorView(), "Документ: DOC-1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChatSendsTextAndPhotosSearchesAndKeepsTheDraft() throws Exception {
        MainActivity main = enrolled();
        Ui.click(main, "Поддержка");
        View chat = main.getWindow().getDecorView();
        View send = Ui.described(chat, "Отправить сообщение");
        EditText entry = (EditText) Ui.find(chat, v -> v instanceof EditText && "Сообщение".contentEquals(((EditText) v).getHint()));
        entry.setText("   ");
        assertFalse(send.isEnabled());
        entry.setText("Где мой конверт?");
        assertTrue(send.isEnabled());
        Drawable icon = ((Button) send).getCompoundDrawables()[0];
        Bitmap drawn = Bitmap.createBitmap(icon.getBounds().width(), icon.getBounds().height(), Bitmap.Config.ARGB_8888);
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        for (int alpha : new int[] {0, 255}) {
            icon.setAlpha(alpha);
            icon.draw(new Canvas(drawn));
            drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
            assertEquals(alpha > 0, Arrays.stream(pixels).anyMatch(pixel -> Color.alpha(pixel) > 0));
        }
        send.performClick();
        assertNotNull(Ui.text(chat, "Сегодня"));
        assertNotNull(Ui.text(chat, "Где мой конверт?"));
        assertEquals("", entry.getText().toString());

        Ui.described(chat, "Поиск в переписке").performClick();
        ((EditText) Ui.find(chat, v -> v instanceof EditText && "Найти сообщение".contentEquals(((EditText) v).getHint()))).setText("паспорт");
        assertNull(Ui.text(chat, "Где мой конверт?"));
        Ui.described(chat, "Поиск в переписке").performClick();
        assertNotNull(Ui.text(chat, "Где мой конверт?"));

        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://photos/1");
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        Ui.described(chat, "Прикрепить фотографию").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertNotNull(Ui.text(chat, "Фотография"));
        assertTrue(send.isEnabled());
        Ui.described(chat, "Убрать фотографию").performClick();
        assertNull(Ui.text(chat, "Фотография"));
        assertFalse(send.isEnabled());

        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        Ui.described(chat, "Прикрепить фотографию").performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        send.performClick();
        assertNotNull(Ui.find(chat, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
        assertNull(Ui.text(chat, "Фотография"));

        entry.setText("черновик");
        Ui.described(chat, "Назад").performClick();
        assertTrue(home(main));
        MainActivity again = unlockedAgain().get();
        Ui.click(again, "Поддержка");
        assertNotNull(Ui.text(again.getWindow().getDecorView(), "черновик"));
    }

    @Test
    public void theThemeSwitchRebuildsTheHomeInTheOtherPalette() throws Exception {
        MainActivity main = enrolled();
        ViewGroup content = main.findViewById(android.R.id.content);
        assertEquals(0xFFF5F6F8, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        Ui.click(main, "Тёмная тема");
        assertEquals(0xFF111111, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        Ui.click(main, "Светлая тема");
        assertEquals(0xFFF5F6F8, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
    }
}
