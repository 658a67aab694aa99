package com.brilaRia.mohamedhamaki;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the services the app starts: one instance per service class, created
 * on its first start and handed every intent started for it, and a main looper that runs. It also
 * records local broadcasts.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() throws ReflectiveOperationException {
        // The support library's LocalBroadcastManager is a process-wide singleton: a fresh one per
        // test keeps receivers of earlier tests' components out.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Returns the one instance kept for this class, building it and running onCreate on first use.
     * Later starts reach the same object, so state it keeps between intents survives. The map is
     * keyed by class name, so the cast returns the instance built for that class.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Starts every service the app asked for, until none is left. */
    void runStartedServices() throws ClassNotFoundException {
        // Polls again after every start, so services started while handling an intent are started
        // in the same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The intent must name an explicit component that is a Service, or this throws.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // One counter for all services, so start ids are never reused within a test.
            service(type).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs started services, worker threads and the main looper until the condition holds. */
    void await(BooleanSupplier condition) throws Exception {
        // A ten-second wall-clock limit. fail() throws, so a condition that never holds ends the
        // test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            // Delivers whatever worker threads posted back to the main thread before the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // Gives worker threads time to run between polls.
            Thread.sleep(5);
        }
    }

    /** Every local broadcast of these actions, from now on. */
    List<Intent> listen(String... actions) {
        // Filled only when the main looper runs, so read it after await().
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter with a category also matches broadcasts that carry CATEGORY_DEFAULT. Broadcasts
        // without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
