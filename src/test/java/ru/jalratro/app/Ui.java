package ru.jalratro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

/** Test helpers: find a view in a tree, click it by its text, wait for background work. */
final class Ui {
    static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
    static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }
    static View described(View root, String description) {
        return find(root, v -> description.equals(String.valueOf(v.getContentDescription())));
    }
    /** The lock's window while it shows, else the activity's. */
    static View screen(android.app.Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }
    static void click(android.app.Activity activity, String text) {
        TextView view = text(screen(activity), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on screen");
        view.performClick();
        idle(0);
    }
    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
    /** Runs the main looper until the condition holds; background threads post to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) { idle(100); Thread.sleep(30); }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
