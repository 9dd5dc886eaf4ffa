package com.elsavan.android.hime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app in its host: mvn test -Dtest=TypeKeys -Dkeys="ㅇ ㅏ ㄴ ㄴ ㅕ ㅇ space" [-Dmethod=0]
 * starts HIME on a text field, touches the keys given (labels, or space, enter, del, shift, lang,
 * mode), prints the field's text and saves the keyboard as target/keyboard.png.
 */
@RunWith(RobolectricTestRunner.class)
public class TypeKeys {

    @Test
    public void typeKeys() throws Exception {
        String method = System.getProperty("method");
        ImeHost host = method == null ? ImeHost.start(InputType.TYPE_CLASS_TEXT)
                : ImeHost.start(InputType.TYPE_CLASS_TEXT, HIMPreference.KOREAN_INPUT_METHOD, method);
        String keys = System.getProperty("keys", "").trim();
        for (String label : keys.isEmpty() ? new String[0] : keys.split("\\s+")) {
            host.type(label);
        }
        System.out.println("Typed: [" + host.text() + "]");

        Bitmap bitmap = Bitmap.createBitmap(host.keyboard.getWidth(), host.keyboard.getHeight(), Bitmap.Config.ARGB_8888);
        host.keyboard.draw(new Canvas(bitmap));
        File png = new File("target/keyboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Keyboard: " + png.getAbsolutePath());
    }
}
