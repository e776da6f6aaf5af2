package com.zalsanex.musicplayer.x2player;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrashLogTest extends AppTestBase {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void uncaughtExceptionIsWrittenToAFileThenPassedOn() throws Exception {
        final List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });
        start(MainActivity.class);
        RuntimeException crash = new IllegalStateException("player crashed");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, passedOn.size());
        assertTrue(passedOn.get(0) == crash);
        File[] logs = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".txt"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("java.lang.IllegalStateException: player crashed"));
    }
}
