/*
 * Stands in for the Android system under Robolectric. startService calls on the application are
 * queued by Robolectric's shadow, and runUntil drains that queue, handing each intent to one
 * ServiceController per service class, then idles the main looper so that posted work and local
 * broadcasts run. A receiver on a freshly reset LocalBroadcastManager appends every AudioCache
 * broadcast to a list that received filters. All pumping happens on the test thread, so work a
 * service posts to the main looper runs only while send, destroy or runUntil is being called.
 */
package com.dalritec.ringtonemobillelagendes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the services under Robolectric: hands each intent that the app starts to
 * its service (one instance per class), delivers the main looper's messages, and records the
 * AudioCache broadcasts. Each host is a new process, whose external storage is mounted.
 */
final class ServiceHost
{
    final Application application = RuntimeEnvironment.getApplication();
    /* AudioCache broadcasts in the order received. */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per class, created on the first intent and reused for later ones, so a class
     * keeps a single instance until destroy removes it.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final Map<Class<?>, Integer> startCounts = new HashMap<>();
    /**
     * A start id shared by all classes and incremented before each startCommand, so the first
     * delivery gets 1 and every later one gets a new id.
     */
    private int startId;

    ServiceHost()
    {
        // each test is a new process: no broadcast manager or map registry of the last one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "mapRegistry", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED" })
            filter.addAction("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast." + action);
        // An intent matches only if all its categories are in the filter, so adding DEFAULT lets
        // broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                // This runs only while the main looper is idled, because LocalBroadcastManager's
                // sendBroadcast delivers through a main-thread handler.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Starts AudioCacheService with the START action and binds to it.
     * @return the service that the binder gives
     */
    @SuppressWarnings("unchecked")
    AudioCacheService start()
    {
        final Intent intent = new Intent("com.dalritec.ringtonemobillelagendes.AudioCache.action.START");
        send(intent, AudioCacheService.class);
        // Binding goes through the same controller that received START, so the binder's service is
        // the started instance.
        return ((ServiceBinder<AudioCacheService>) service(AudioCacheService.class).onBind(intent)).getService();
    }

    /**
     * Starts a service with the intent, as a client's startService does, and hands it on.
     */
    void send(final Intent intent, final Class<? extends Service> serviceClass)
    {
        application.startService(intent.setClass(application, serviceClass));
        // A zero timeout makes exactly one pass: it delivers this intent and idles the looper,
        // without waiting for background work.
        runUntil(() -> true, 0);
    }

    /**
     * Hands started intents on and delivers broadcasts until the condition holds or the time ends.
     * @return whether the condition holds
     */
    boolean runUntil(final BooleanSupplier condition, final long timeoutMillis)
    {
        // The condition is tested before the deadline, so even a zero timeout gets one full pass.
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true)
        {
            // Drains every queued start, including any that the delivered services issue
            // themselves, before idling the looper.
            for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; )
                deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > deadline)
                return false;
            try
            {
                // A short sleep lets background threads make progress between passes.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(final Intent intent)
    {
        try
        {
            // send set the component with setClass, so its class name resolves to the service
            // class.
            final Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<?> controller = services.get(serviceClass);
            if (controller == null)
            {
                // onCreate runs only for the first intent a class receives; later intents go to
                // the same instance.
                controller = Robolectric.buildService(serviceClass, intent).create();
                services.put(serviceClass, controller);
            }
            startCounts.merge(serviceClass, 1, Integer::sum);
            // withIntent sets the intent that onStartCommand receives, and the flags are 0.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the running instance of the service class
     */
    <T extends Service> T service(final Class<T> serviceClass)
    {
        // If the class was never started or has been destroyed, the map has no controller, and
        // this throws a NullPointerException.
        return serviceClass.cast(services.get(serviceClass).get());
    }

    /**
     * @return how many intents were handed to the service class
     */
    int startCount(final Class<? extends Service> serviceClass)
    {
        return startCounts.getOrDefault(serviceClass, 0);
    }

    /**
     * Destroys the service, as Android does when it stops; the next start makes a new instance.
     */
    void destroy(final Class<? extends Service> serviceClass)
    {
        // Removing the controller first means the next intent builds a new instance, and the
        // single pass after it runs whatever onDestroy posted.
        services.remove(serviceClass).destroy();
        runUntil(() -> true, 0);
    }

    /**
     * @return the AudioCache broadcasts of the action, e.g. "DOWNLOADED"
     */
    List<Intent> received(final String action)
    {
        final List<Intent> found = new ArrayList<>();
        for (final Intent intent : broadcasts)
            if (intent.getAction().equals("com.dalritec.ringtonemobillelagendes.AudioCache.broadcast." + action))
                found.add(intent);
        return found;
    }
}
