// Test host: plays Android's part for the app under Robolectric (binds AudioService, runs the started services).
package com.bradator.soylunanewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

final class AppHost {
    static final int DURATION = 3000;
    static AudioService audioService;

    private AppHost() {
    }

    // Every data source plays for DURATION ms; AudioService is bound to whoever binds it.
    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        // Every source reports DURATION ms, so playback reaches completion at a known time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService gets this instance's binder, so all clients share audioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the services started so far as Android would: AudioService's commands on the bound instance,
    // an IntentService's intent on a new instance; until none is left.
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        // Idles after each service so the work it posted runs first; services it starts are then
        // taken in turn.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Every command gets flags 0 and startId 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                handle(type.asSubclass(IntentService.class), intent);
            }
        }
    }

    static <T extends IntentService> T handle(Class<T> type, Intent intent) throws Exception {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        // onHandleIntent is protected, so it is called by reflection; it runs on the test thread
        // rather than a worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(controller.get(), intent);
        // Destroyed after one intent, as an IntentService stops once its queue is empty; the
        // instance is returned for assertions.
        controller.destroy();
        return controller.get();
    }
}
