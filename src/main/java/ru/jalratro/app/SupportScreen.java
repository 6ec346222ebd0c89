/*
 * Builds a support-chat screen entirely in code. It has a header (back, title, status line, search
 * toggle), a collapsible search field, a thin progress bar, a conversation area where a greeting
 * covers the message list until the first row arrives, a photo-attachment strip and a composer
 * with attach, text entry and send. The caller supplies callbacks for back, attach, send and draft
 * changes, and every edit of the entry reports its text through the draft consumer and
 * re-evaluates the send button. Bubbles are registered through add so the search field can hide
 * rows whose tagged text lacks the query. The photo strip is driven by photo and clearPhoto, which
 * also runs the hook set with onRemovePhoto.
 */
package ru.jalratro.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

final class SupportScreen {
    private final Activity activity;
    private final Runnable sendAction;
    private final EditText search;
    private final FrameLayout conversation;
    private final LinearLayout greeting;
    /**
     * Starts as a no-op so clearPhoto can run it safely before onRemovePhoto has ever been called.
     */
    private Runnable removePhoto = () -> {
    };
    private final LinearLayout photoRow;
    private final ImageView preview;
    private final Button send;
    /**
     * These views are package-visible rather than private, so other classes in the package can
     * reach them directly.
     */
    final LinearLayout root;
    final TextView status;
    final ProgressBar progress;
    final ScrollView scroll;
    final LinearLayout messages;
    final EditText entry;
    /**
     * Every view passed to add, in insertion order, each tagged with its searchable text; filter
     * walks only this list, so date labels from day are never hidden by a search.
     */
    private final ArrayList<View> rows = new ArrayList<>();

    /**
     * Builds the whole tree under root from top to bottom: header, search field, progress bar,
     * conversation, photo strip, composer. The back and attach runnables fire on their buttons'
     * clicks; draft receives the full entry text on every change.
     */
    SupportScreen(Activity activity,
                  Runnable back,
                  Runnable attach,
                  Runnable sendAction,
                  Consumer<String> draft) {
        this.activity = activity;
        this.sendAction = sendAction;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(AppTheme.bg(activity));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(4), dp(9), dp(8), dp(9));
        root.addView(header);
        header.addView(icon("back", "Назад", back),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        ImageView avatar = new ImageView(activity);
        GradientDrawable avatarShape = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF68B0FF, 0xFF234AA6, 0xFF132969});
        avatarShape.setCornerRadius(dp(28));
        avatar.setBackground(avatarShape);
        avatar.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(avatar,
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout title = new LinearLayout(activity);
        title.setOrientation(LinearLayout.VERTICAL);
        title.setPadding(dp(12), 0, 0, 0);
        TextView name = label("Поддержка", 21, AppTheme.ink(activity));
        name.setTypeface(null, Typeface.BOLD);
        title.addView(name);
        status = label("На связи с вами", 14, AppTheme.muted(activity));
        title.addView(status);
        // Zero width with weight 1 lets the title take all space between the avatar and the search
        // button.
        header.addView(title,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(icon("search", "Поиск в переписке",
                        () -> toggleSearch()),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        search = new EditText(activity);
        search.setHint("Найти сообщение");
        search.setTextColor(AppTheme.ink(activity));
        search.setHintTextColor(AppTheme.muted(activity));
        search.setSingleLine();
        search.setBackground(shape(AppTheme.field(activity), 20));
        search.setPadding(dp(16), dp(8), dp(16), dp(8));
        search.setVisibility(View.GONE);
        root.addView(search);
        // Filtering reruns on every keystroke, so clearing the field (as toggleSearch does) reruns
        // it with an empty needle, which every string contains, and all rows reappear.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                filter(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(
                ColorStateList.valueOf(AppTheme.accent(activity)));
        progress.setVisibility(View.GONE);
        // Only 2dp tall and hidden; nothing here shows it, so visibility is left to whoever holds
        // the field.
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));
        conversation = new FrameLayout(activity);
        // Zero height with weight 1 gives the conversation every pixel left over after the header,
        // search, progress, photo strip and composer.
        root.addView(conversation,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        scroll = new ScrollView(activity);
        // fillViewport stretches messages to at least the viewport height even when there are few
        // rows.
        scroll.setFillViewport(true);
        // With clipping off, rows stay drawn while scrolling through the padding instead of being
        // cut at its edge.
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(12), dp(10), dp(12), dp(12));
        messages = new LinearLayout(activity);
        messages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messages);
        conversation.addView(scroll,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the scroll view in the same FrameLayout, so it draws on top of the list; add
        // hides it on the first registered row and nothing here shows it again.
        greeting = new LinearLayout(activity);
        greeting.setOrientation(LinearLayout.VERTICAL);
        greeting.setGravity(Gravity.CENTER);
        greeting.setPadding(dp(28), 0, dp(28), dp(20));
        TextView hello = label("Здравствуйте!", 21, AppTheme.ink(activity));
        hello.setGravity(Gravity.CENTER);
        greeting.addView(hello);
        TextView help = label("Если у вас есть вопросы, можете задать их оператору в этом чате", 16,
                AppTheme.muted(activity));
        help.setGravity(Gravity.CENTER);
        help.setPadding(0, dp(12), 0, 0);
        greeting.addView(help);
        conversation.addView(greeting,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        photoRow = new LinearLayout(activity);
        photoRow.setGravity(Gravity.CENTER_VERTICAL);
        photoRow.setPadding(dp(60), dp(6), dp(16), dp(6));
        preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clipping to the outline of the rounded background trims the cropped image to its 12dp
        // corners.
        preview.setClipToOutline(true);
        preview.setBackground(shape(AppTheme.field(activity), 12));
        photoRow.addView(preview,
                new LinearLayout.LayoutParams(dp(64), dp(64)));
        TextView photoLabel = label("Фотография", 14, AppTheme.muted(activity));
        photoLabel.setPadding(dp(12), 0, 0, 0);
        photoRow.addView(photoLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        photoRow.addView(icon("close", "Убрать фотографию", () -> clearPhoto()),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        // Stays hidden until photo receives a non-empty string.
        photoRow.setVisibility(View.GONE);
        root.addView(photoRow);
        LinearLayout composer = new LinearLayout(activity);
        composer.setGravity(Gravity.BOTTOM);
        composer.setPadding(dp(6), dp(8), dp(6), dp(10));
        root.addView(composer);
        composer.addView(icon("clip", "Прикрепить фотографию", attach),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        entry = new EditText(activity);
        entry.setHint("Сообщение");
        entry.setTextSize(17);
        entry.setTextColor(AppTheme.ink(activity));
        entry.setHintTextColor(AppTheme.muted(activity));
        entry.setBackground(shape(AppTheme.field(activity), 26));
        entry.setPadding(dp(17), dp(11), dp(17), dp(11));
        // The field grows up to four lines, then scrolls inside itself.
        entry.setMaxLines(4);
        entry.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        composer.addView(entry, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        send = icon("send", "Отправить сообщение", () -> sendAction.run());
        composer.addView(send, new LinearLayout.LayoutParams(dp(48), dp(48)));
        entry.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                draft.accept(s.toString());
                refreshSend();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Runs once after send exists; the entry is empty and the photo strip hidden, so send
        // starts disabled and dimmed.
        refreshSend();
    }

    /**
     * Converts dp to pixels, truncating toward zero: at density 2.625, dp(25) is 65.625 and
     * becomes 65.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Makes a text-less button whose only content is a UiIcon of the given kind, 25dp square, as
     * its left compound drawable. Min widths are zeroed so the platform default cannot widen it
     * beyond the 48dp or 44dp layout params used here.
     */
    private Button icon(String kind, String description, Runnable action) {
        Button button = new Button(activity);
        button.setText("");
        button.setContentDescription(description);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(shape(Color.TRANSPARENT, 25));
        UiIcon drawable = new UiIcon(kind, AppTheme.accent(activity));
        drawable.setBounds(0, 0, dp(25), dp(25));
        button.setCompoundDrawables(drawable, null, null, null);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Hiding also empties the field, which through the search watcher reruns filter and reveals
     * every row; showing it moves focus into it.
     */
    private void toggleSearch() {
        search.setVisibility(search.getVisibility() == View.VISIBLE
                ? View.GONE
                : View.VISIBLE);
        if (search.getVisibility() == View.GONE) {
            search.setText("");
        } else {
            search.requestFocus();
        }
    }

    /**
     * Case-insensitive substring match using Locale.ROOT on both sides; for "Hello" and query
     * "ell" the row stays visible. Every row in rows needs a non-null tag, which add provides from
     * its searchable text.
     */
    private void filter(String value) {
        String needle = value.toLowerCase(Locale.ROOT);
        for (View row : rows) {
            row.setVisibility(row.getTag().toString().toLowerCase(Locale.ROOT)
                    .contains(needle) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the current query at once, so a row added during a search is hidden straight away if
     * it does not match.
     */
    void add(View row, String searchableText) {
        rows.add(row);
        row.setTag(searchableText);
        greeting.setVisibility(View.GONE);
        filter(search.getText().toString());
    }

    /**
     * Adds a centred label directly to messages without add, so it neither hides the greeting nor
     * takes part in filtering.
     */
    void day(String text) {
        TextView view = label(text, 12, AppTheme.muted(activity));
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(14), 0, dp(10));
        messages.addView(view);
    }

    /**
     * Returns the inner bubble for the caller to fill. The outer row spans the width and pads 40dp
     * on the side opposite the speaker, capping the bubble's width and pushing it right for own
     * messages and left for others.
     */
    LinearLayout bubble(boolean mine, String searchableText) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
        row.setPadding(mine ? dp(40) : 0, dp(4), mine ? 0 : dp(40), dp(4));
        messages.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(12), dp(10), dp(12), dp(7));
        GradientDrawable background = shape(
                mine ? (AppTheme.dark(activity) ? 0xFF244D80 : 0xFFDCEAFF)
                        : AppTheme.surface(activity),
                20);
        // setCornerRadii takes x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so own bubbles get the 6dp tail at bottom-right and others at bottom-left.
        float r = dp(20);
        float tail = dp(6);
        // the smaller corner marks the speaker's side
        background.setCornerRadii(mine
                ? new float[]{r, r, r, r, tail, tail, r, r}
                : new float[]{r, r, r, r, r, r, tail, tail});
        bubble.setBackground(background);
        row.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        add(row, searchableText);
        // Runs after add, so filter has already set visibility; the row then fades in from
        // transparent while rising 8dp over 200ms.
        row.setAlpha(0);
        row.setTranslationY(dp(8));
        row.animate().alpha(1).translationY(0).setDuration(200).start();
        return bubble;
    }

    void onRemovePhoto(Runnable action) {
        removePhoto = action;
    }

    /**
     * The strip is hidden before refreshSend so the send check sees the photo as gone; the removal
     * hook runs in between.
     */
    void clearPhoto() {
        photoRow.setVisibility(View.GONE);
        preview.setImageDrawable(null);
        removePhoto.run();
        refreshSend();
    }

    /**
     * An empty string means no photo and takes the clearPhoto path, including the removal hook.
     */
    void photo(String base64) {
        if (base64.isEmpty()) {
            clearPhoto();
            return;
        }
        ChatPhotos.preview(preview, base64);
        photoRow.setVisibility(View.VISIBLE);
        refreshSend();
    }

    /**
     * Send is enabled when the trimmed entry text is non-empty or the photo strip is visible; "
     * " alone trims to empty and disables it. A disabled button is drawn at 35% alpha.
     */
    private void refreshSend() {
        boolean enabled = entry != null
                && (!entry.getText().toString().trim().isEmpty()
                || photoRow.getVisibility() == View.VISIBLE);
        if (send != null) {
            send.setEnabled(enabled);
            send.setAlpha(enabled ? 1 : .35f);
        }
    }
}
