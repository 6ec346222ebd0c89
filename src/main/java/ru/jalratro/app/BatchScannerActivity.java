/*
 * A ZXing camera screen with two modes, picked by the "single" intent extra. In batch mode it
 * restores earlier codes from the "session" preferences, adds each new distinct code, and saves
 * the list after each addition. In single mode it keeps the first code, pauses the camera and
 * returns that code after a short delay. The delivered flag stops further handling once a result
 * is settled. The resumed flag controls both the status polling and the scan-line animation. While
 * the screen is resumed, a background check of /app-status runs every 4 s. When that check reports
 * maintenance or a required update, the screen saves its codes and closes as cancelled.
 */
package ru.jalratro.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Сканер конвертов (пакетный режим) и одиночного кода на ZXing. */
public class BatchScannerActivity extends Activity {
    /**
     * Accepted codes in scan order; the contains check keeps them unique, and only batch mode
     * fills it.
     */
    private final ArrayList<String> codes = new ArrayList<>();
    /**
     * Runs the status polling and the delayed single-mode finish on the main thread; every pending
     * callback is cleared when the screen closes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView count, banner;
    private DecoratedBarcodeView camera;
    private ScanFrame scanFrame;
    /**
     * Time of the last duplicate notice, used to show that notice at most once every 2.5 s.
     */
    private long duplicateAt;
    /**
     * statusChecking keeps at most one status request in flight when a request takes longer than
     * the 4 s period.
     */
    private boolean single, torch, resumed, delivered, statusChecking;
    /**
     * Stays null until a code is read in single mode; null makes finishScan report a cancellation.
     */
    private String singleQr;
    // Каждые 4 с, пока сканер открыт, проверяем app-status: при технических работах или
    // обязательном обновлении сохраняем коды и закрываем сканер с отменой.
    private final Runnable availability = new Runnable() {
        @Override public void run() {
            // When paused, the runnable ends without rescheduling itself; onResume posts it again.
            if (!resumed) return;
            if (!statusChecking) {
                statusChecking = true;
                new Thread(() -> {
                    boolean down = false;
                    try {
                        JSONObject st = Api.request("/app-status", "GET", null, "");
                        // A missing "maintenance" or "app_version" object throws and is caught, so
                        // it counts as not blocked.
                        down = st.getJSONObject("maintenance").optBoolean("active")
                                || st.getJSONObject("app_version").optBoolean("required");
                    } catch (Exception ignored) {
                        // ошибка запроса не считается блокировкой
                    }
                    // An effectively final copy that the UI-thread lambda can capture.
                    boolean cancel = down;
                    runOnUiThread(() -> {
                        statusChecking = false;
                        // isFinishing prevents a second finish when the user has already left.
                        if (!cancel || isFinishing()) return;
                        // Codes are saved before closing so the batch list survives the forced
                        // exit.
                        saveCodes();
                        delivered = true;
                        // Drops queued polls and any pending delayed finish, so finish runs only
                        // once.
                        handler.removeCallbacksAndMessages(null);
                        camera.pause();
                        setResult(RESULT_CANCELED);
                        finish();
                    });
                }).start();
            }
            // The next poll is scheduled even while a request is still running; that tick then
            // skips the request.
            handler.postDelayed(this, 4000);
        }
    };
    private final int NAVY=0xFF122341;
    /**
     * Truncates toward zero: at density 2.75, 9 dp gives 24.75, which becomes 24 px.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }
    private GradientDrawable shape(int c,int r){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(dp(r));return g;}
    private TextView label(LinearLayout p,String s,int sp,int color){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setPadding(0,dp(4),0,dp(8));p.addView(t);return t;}
    /**
     * Every button is 55 dp tall with a 9 dp top margin; primary buttons get a navy fill and white
     * text.
     */
    private Button button(LinearLayout p,String s,boolean primary,Runnable r){Button b=new Button(this);b.setText(s);b.setTextSize(16);b.setAllCaps(false);b.setTextColor(primary?0xFFFFFFFF:NAVY);b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x335075AB),shape(primary?NAVY:0xFFEAF0FA,18),null));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(55));lp.topMargin=dp(9);p.addView(b,lp);b.setOnClickListener(v->r.run());return b;}

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        single=getIntent().getBooleanExtra("single",false);
        // Codes from an earlier batch session are restored; if parsing fails, whatever was added
        // before the failure is kept.
        if(!single)try{JSONArray a=new JSONArray(getSharedPreferences("session",MODE_PRIVATE).getString("scanner_qrs","[]"));for(int i=0;i<a.length();i++)codes.add(a.getString(i));}catch(Exception ignored){}
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);getWindow().setStatusBarColor(NAVY);getWindow().setNavigationBarColor(0xFFFFFFFF);
        LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.VERTICAL);r.setBackgroundColor(NAVY);LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.VERTICAL);top.setPadding(dp(24),dp(16),dp(24),dp(14));r.addView(top);
        TextView kicker=label(top,"ПОСТАМАТ  /  СКАНЕР",11,0xFFB4C6E4);kicker.setLetterSpacing(.16f);
        label(top,single?"Подтвердить документ":"Сканировать конверты",25,0xFFFFFFFF).setTypeface(null,android.graphics.Typeface.BOLD);
        // count must exist before updateCount runs.
        count=label(top,"",14,0xFFB4C6E4);updateCount();
        // Zero height with weight 1 makes the camera area fill the space between the header and
        // the bottom panel.
        FrameLayout viewport=new FrameLayout(this);r.addView(viewport,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // Decoding is limited to eight formats, and the built-in viewfinder is hidden because
        // ScanFrame draws its own.
        camera=new DecoratedBarcodeView(this);camera.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(Arrays.asList(BarcodeFormat.QR_CODE,BarcodeFormat.CODE_128,BarcodeFormat.CODE_39,BarcodeFormat.DATA_MATRIX,BarcodeFormat.EAN_13,BarcodeFormat.EAN_8,BarcodeFormat.PDF_417,BarcodeFormat.ITF)));camera.setStatusText("");camera.getViewFinder().setVisibility(View.GONE);viewport.addView(camera,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        scanFrame=new ScanFrame();viewport.addView(scanFrame,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        banner=new TextView(this);banner.setTextSize(16);banner.setTextColor(0xFFFFFFFF);banner.setPadding(dp(18),dp(14),dp(18),dp(14));banner.setBackground(shape(0xEE122341,20));banner.setVisibility(View.GONE);FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,android.view.Gravity.TOP);bp.setMargins(dp(18),dp(16),dp(18),0);viewport.addView(banner,bp);
        LinearLayout bottom=new LinearLayout(this);bottom.setOrientation(LinearLayout.VERTICAL);bottom.setPadding(dp(22),dp(17),dp(22),dp(20));bottom.setBackground(shape(0xFFFFFFFF,26));r.addView(bottom);
        label(bottom,"Расположи код внутри рамки",17,NAVY).setTypeface(null,android.graphics.Typeface.BOLD);
        label(bottom,single?"После распознавания проверим код на сервере.":"Коды добавляются по одному. Повторный код не дублируется.",13,0xFF67758D);
        // The empty click handler is replaced right away, because the real handler needs the
        // button reference to change its label.
        if(getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FLASH)){Button t=button(bottom,"Включить фонарик",false,()->{});t.setOnClickListener(v->{torch=!torch;if(torch)camera.setTorchOn();else camera.setTorchOff();t.setText(torch?"Выключить фонарик":"Включить фонарик");});}
        if(!single)button(bottom,"Всё отсканировал",true,this::finishScan);
        // In batch mode both buttons finish the same way; in single mode this button returns a
        // cancellation if nothing was read.
        button(bottom,single?"Вернуться без сканирования":"Сохранить и вернуться",false,this::finishScan);
        camera.decodeContinuous(res -> {
            String qr = res.getText();
            // Results that arrive after delivery, or that are blank, are ignored.
            if (delivered || qr == null || qr.trim().isEmpty()) return;
            if (!single && codes.contains(qr)) {
                // A code held steadily in the frame decodes over and over, so the duplicate notice
                // appears at most once every 2500 ms.
                if(SystemClock.elapsedRealtime()-duplicateAt>2500){duplicateAt=SystemClock.elapsedRealtime();notice("Этот конверт уже в списке",false);}
                return;
            }
            if (single) {
                singleQr = qr;
                delivered = true;
                // Pausing stops any second code from arriving while the 650 ms delay lets the
                // banner show.
                camera.pause();
                notice("✓ Код распознан\n"+qr,true);
                handler.postDelayed(this::finishScan, 650);
            } else {
                codes.add(qr);
                // Saved immediately, so a crash or a forced close keeps this code.
                saveCodes();
                updateCount();
                notice("Конверт: " + qr + " принят", true);
            }
            // Only accepted codes vibrate, because duplicates returned earlier.
            count.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
        });
        setContentView(r);
        // Request code 10 is the one onRequestPermissionsResult checks.
        if(checkSelfPermission("android.permission.CAMERA")!=android.content.pm.PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{"android.permission.CAMERA"},10);
    }
    /**
     * A success banner is green and a failure banner navy; it slides in 15 dp over 200 ms and
     * stays until the next notice.
     */
    private void notice(String text,boolean ok){banner.setText(text);banner.setBackground(shape(ok?0xF011916A:0xF0122341,20));banner.setVisibility(View.VISIBLE);banner.setAlpha(0f);banner.setTranslationY(-dp(15));banner.animate().alpha(1).translationY(0).setDuration(200).start();banner.announceForAccessibility(text);}
    /**
     * Does nothing in single mode, so a single scan never touches the stored batch list.
     */
    private void saveCodes(){if(!single)getSharedPreferences("session",MODE_PRIVATE).edit().putString("scanner_qrs",new JSONArray(codes).toString()).apply();}
    private void updateCount(){count.setText(single?"Один код · точная проверка":"Принято конвертов: "+codes.size());}
    /**
     * In batch mode the result is RESULT_OK with no extras; the codes travel only through the
     * saved preferences.
     */
    private void finishScan(){
        Intent result=new Intent();
        saveCodes();
        if(single){
            // Single mode with no code read returns RESULT_CANCELED; otherwise it returns the code
            // together with the purpose and object_id passed in.
            if(singleQr==null)setResult(RESULT_CANCELED);
            else{result.putExtra("qr",singleQr);result.putExtra("purpose",getIntent().getStringExtra("purpose"));result.putExtra("object_id",getIntent().getStringExtra("object_id"));setResult(RESULT_OK,result);}
        }else setResult(RESULT_OK,result);
        finish();
    }
    /**
     * A denial, or an empty result from a dismissed dialog, shows the notice; a grant starts the
     * camera only if the screen is in the foreground.
     */
    @Override public void onRequestPermissionsResult(int request,String[] perms,int[] res){super.onRequestPermissionsResult(request,perms,res);if(request==10&&res.length>0&&res[0]==android.content.pm.PackageManager.PERMISSION_GRANTED){if(resumed)camera.resume();}else{notice("Нет доступа к камере. Разреши его в настройках телефона.",false);}}
    /**
     * Saves the codes whenever the system stores the screen's state.
     */
    @Override public void onSaveInstanceState(Bundle outState){saveCodes();super.onSaveInstanceState(outState);}
    /** Рамка сканирования — затемнение вокруг, уголки и скан-линия (2,4 с на проход). Анимация
     *  останавливается при паузе сканера и уважает отключение анимаций (область всё равно видна). */
    private final class ScanFrame extends View {
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        /**
         * The frame is decoration only, so accessibility services skip it.
         */
        ScanFrame(){super(BatchScannerActivity.this);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
        @Override protected void onDraw(Canvas canvas){
            // The square side is min(width−70 dp, height−65 dp), with 50 dp as the minimum; at
            // density 3 on 1080×1500 px this gives min(870, 1305) = 870 px.
            float side=Math.max(dp(50),Math.min(getWidth()-dp(70),getHeight()-dp(65)));
            float l=(getWidth()-side)/2f,t=(getHeight()-side)/2f,r=l+side,b=t+side;
            // Four translucent rectangles dim everything outside the square.
            p.setColor(0x77122341);
            canvas.drawRect(0,0,getWidth(),t,p);canvas.drawRect(0,b,getWidth(),getHeight(),p);
            canvas.drawRect(0,t,l,b,p);canvas.drawRect(r,t,getWidth(),b,p);
            p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(3));p.setColor(0xFFFFFFFF);
            // Each corner is drawn as two 26 dp strokes.
            float gap=dp(26);
            canvas.drawLine(l,t,l+gap,t,p);canvas.drawLine(l,t,l,t+gap,p);
            canvas.drawLine(r-gap,t,r,t,p);canvas.drawLine(r,t,r,t+gap,p);
            canvas.drawLine(l,b-gap,l,b,p);canvas.drawLine(l,b,l+gap,b,p);
            canvas.drawLine(r-gap,b,r,b,p);canvas.drawLine(r,b-gap,r,b,p);
            p.setStyle(Paint.Style.FILL);
            boolean anim=ValueAnimator.areAnimatorsEnabled();
            // The line position repeats every 2400 ms: at 1200 ms it is 0.5. With animations off
            // it stays fixed at 0.5.
            float f=anim?(SystemClock.elapsedRealtime()%2400)/2400f:0.5f;
            // The line moves between 8% and 92% of the side, so 0.5 puts it at the centre.
            float y=t+(0.08f+f*0.84f)*side;
            // The horizontal gradient fades the line out toward both sides.
            p.setShader(new LinearGradient(l,y,r,y,new int[]{0x0057D6AB,0xFF57D6AB,0x0057D6AB},null,Shader.TileMode.CLAMP));
            canvas.drawRoundRect(l+dp(9),y,r-dp(9),y+dp(2),dp(1),dp(1),p);
            p.setShader(null);
            // Redraws about every 32 ms only while resumed and animations are enabled.
            if(resumed&&anim)postInvalidateDelayed(32); // пока сканер на паузе — анимация замирает
        }
    }
    /**
     * Back finishes like the buttons do, so in batch mode it still returns RESULT_OK.
     */
    @Override public void onBackPressed() { finishScan(); }
    /**
     * Polling starts at once; the camera restarts only with permission and before a result is
     * delivered.
     */
    @Override public void onResume() { super.onResume(); resumed=true; handler.post(availability); if (checkSelfPermission("android.permission.CAMERA") == android.content.pm.PackageManager.PERMISSION_GRANTED && !delivered) camera.resume(); }
    @Override public void onPause() { resumed=false; handler.removeCallbacks(availability); camera.pause(); super.onPause(); }
    /**
     * Also cancels a pending delayed finishScan if the screen is destroyed first.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
