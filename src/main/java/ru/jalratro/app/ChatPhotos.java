package ru.jalratro.app;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

/** Фотографии чата поддержки приходят и уходят строкой base64. */
final class ChatPhotos {
    static void preview(ImageView view, String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        view.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
