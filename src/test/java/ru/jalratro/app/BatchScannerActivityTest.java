package ru.jalratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatchScannerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Hands a decoded code to the callback the activity gave decodeContinuous, as the camera would. */
    static void scan(Activity activity, String text) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) Ui.find(activity.getWindow().getDecorView(), v -> v instanceof DecoratedBarcodeView)).getBarcodeView();
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view)).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        Ui.idle(0);
    }

    @Test
    public void batchCountsSavesRejectsRepeatsAndKeepsTheList() throws Exception {
        BatchScannerActivity scanner = Robolectric.buildActivity(BatchScannerActivity.class).setup().get();
        scan(scanner, "ENV-1");
        scan(scanner, "ENV-2");
        assertNotNull(Ui.text(Ui.screen(scanner), "Принято конвертов: 2"));
        assertEquals("[\"ENV-1\",\"ENV-2\"]", context.getSharedPreferences("session", 0).getString("scanner_qrs", ""));
        Ui.idle(3000); // past the duplicate warning's throttle, counted from boot here
        scan(scanner, "ENV-1");
        assertNotNull(Ui.text(Ui.screen(scanner), "Этот конверт уже в списке"));
        assertNotNull(Ui.text(Ui.screen(scanner), "Принято конвертов: 2"));
        Ui.click(scanner, "Всё отсканировал");
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        BatchScannerActivity reopened = Robolectric.buildActivity(BatchScannerActivity.class).setup().get();
        assertNotNull(Ui.text(Ui.screen(reopened), "Принято конвертов: 2"));
    }

    @Test
    public void singleReturnsTheCodeWithPurposeAndObjectIdAndBackCancels() throws Exception {
        Intent intent = new Intent(context, BatchScannerActivity.class).putExtra("single", true).putExtra("purpose", "pickup").putExtra("object_id", "42");
        BatchScannerActivity scanner = Robolectric.buildActivity(BatchScannerActivity.class, intent).setup().get();
        scan(scanner, "DOC-7");
        assertFalse(scanner.isFinishing());
        Ui.idle(650);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("DOC-7", result.getStringExtra("qr"));
        assertEquals("pickup", result.getStringExtra("purpose"));
        assertEquals("42", result.getStringExtra("object_id"));

        BatchScannerActivity empty = Robolectric.buildActivity(BatchScannerActivity.class, intent).setup().get();
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }

    @Test
    public void deniedCameraShowsTheNoticeAndTheTorchLabelToggles() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        BatchScannerActivity scanner = Robolectric.buildActivity(BatchScannerActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(Ui.text(Ui.screen(scanner), "Нет доступа к камере. Разреши его в настройках телефона."));
        Ui.click(scanner, "Включить фонарик");
        Ui.click(scanner, "Выключить фонарик");
        assertNotNull(Ui.text(Ui.screen(scanner), "Включить фонарик"));
    }
}
