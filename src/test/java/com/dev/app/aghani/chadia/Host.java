package com.dev.app.aghani.chadia;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part under Robolectric, which only records startService: each started
 * service is created once and handed its start intents, and main-looper work is run, until a
 * condition holds.
 */
final class Host {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) controller(cls, new Intent(app(), cls)).get();
    }

    ServiceController<? extends Service> controller(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> controller = running.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls.getName(), controller);
        }
        return controller;
    }

    /** The system would destroy the service; the next start creates a new instance. */
    void destroy(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = running.remove(cls.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The process ends: every running service is destroyed, so none outlives the test. */
    void shutdown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** Runs started services and main-looper work until the condition holds (10 s at most). */
    void settle(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).getNextStartedService();
            if (next != null) {
                start(next);
                continue;
            }
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        controller(cls, intent).withIntent(intent).startCommand(0, ++startId);
    }
}
