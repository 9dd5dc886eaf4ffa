/*
 * Checks that KeyboardEnableCheckService's onHandleIntent keeps blocking while the enabled input
 * methods lack this package's HIME, and returns once that entry appears. The handler runs on a
 * plain thread so the test can watch it with join and isAlive. Meanwhile the main test thread
 * swaps the shadow InputMethodManager's enabled list.
 */
package com.elsavan.android.hime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardEnableCheckServiceTest {

    @Test
    public void handleIntentReturnsOnceThisInputMethodIsEnabled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // At first only another package's input method is enabled.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo("com.other.ime", "com.other.ime.Service", "Other", null)));

        // Started as HIMSettings starts it; the intent is handled on the service's worker thread.
        Intent intent = new Intent(context, KeyboardEnableCheckService.class);
        KeyboardEnableCheckService service = Robolectric.buildIntentService(KeyboardEnableCheckService.class, intent)
                .create().get();
        // onHandleIntent is called directly rather than through a start command, so the blocking
        // call can be timed from outside.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // If the thread is still alive after half a second, it is taken as waiting; a handler that
        // returned at once would fail the next assertion.
        worker.join(500);
        assertTrue("keeps waiting while the keyboard is not enabled", worker.isAlive());

        // The entry carries this package's name and the HIME class name, the pair that ends the
        // wait in this test.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(context.getPackageName(), "com.elsavan.android.hime.HIME", "Hangul IME", null)));
        // The five-second join bounds how long the service may take to notice the new list.
        worker.join(5000);
        assertFalse("returns once the keyboard is enabled", worker.isAlive());
    }
}
