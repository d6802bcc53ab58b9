package com.alnorix.vlc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's side: a Handler on the main looper that keeps each message the library posts. */
final class MessageLog implements Handler.Callback {
    final List<Integer> whats = new ArrayList<>();
    final List<Object> objects = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper(), this);

    @Override
    public boolean handleMessage(Message msg) {
        whats.add(msg.what);
        objects.add(msg.obj);
        return true;
    }

    /** Runs the main looper until a message of that kind has come, for up to timeoutMs. */
    boolean await(VlcDecoder.MsgWhat what, long timeoutMs) throws InterruptedException {
        return await(() -> whats.contains(what.value), timeoutMs);
    }

    /** Runs the main looper until the condition holds, for up to timeoutMs. */
    boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    Object first(VlcDecoder.MsgWhat what) {
        int index = whats.indexOf(what.value);
        return index < 0 ? null : objects.get(index);
    }

    int count(VlcDecoder.MsgWhat what) {
        int count = 0;
        for (int value : whats) {
            count += value == what.value ? 1 : 0;
        }
        return count;
    }
}
