package com.norveren.ambienttime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Plays system_server for a DreamService on API 35, with no reflection and no change to the dream:
 * DreamManagerService binds the service and calls the hidden IDreamService.attach(); the dream then asks
 * IDreamManager.startDreamActivity(intent) for its window; ActivityTaskManager starts DreamActivity with that
 * intent, whose onCreate hands its Window to the dream (onWindowCreated). Hidden classes (IDreamService,
 * IDreamManager, DreamActivity) compile because android-all is the compile class path.
 */
final class DreamHarness<T extends DreamService> implements AutoCloseable {
    /** Fake "dreams" system service: records what the dream asks of the dream manager. */
    static final class RecordingDreamManager extends IDreamManager.Default {
        final List<Intent> dreamActivityIntents = new ArrayList<>();
        final List<IBinder> finishSelfTokens = new ArrayList<>();

        @Override public void startDreamActivity(Intent intent) { dreamActivityIntents.add(intent); }
        @Override public void finishSelf(IBinder token, boolean immediate) { finishSelfTokens.add(token); }
    }

    final RecordingDreamManager dreamManager = new RecordingDreamManager();
    final ServiceController<T> service;
    final IDreamService dreamBinder;
    final IBinder dreamToken = new Binder();
    boolean startedReported;
    ActivityController<DreamActivity> activity;

    DreamHarness(Class<T> dreamClass) {
        // before the dream's constructor: DreamService reads ServiceManager.getService("dreams") there
        // "dreams" = DreamService.DREAM_SERVICE (the binder name), not Context.DREAM_SERVICE ("dream")
        ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager.class, dreamManager);
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(DreamService.SERVICE_INTERFACE).setClass(app, dreamClass);
        service = Robolectric.buildService(dreamClass, bind).create();
        dreamBinder = IDreamService.Stub.asInterface(service.get().onBind(bind));
    }

    T dream() { return service.get(); }

    /** DreamController.attach: IDreamService.attach(token, canDoze, isPreviewMode, started), then the dream activity. */
    void startDreaming() throws Exception {
        dreamBinder.attach(dreamToken, false, false, new IRemoteCallback.Stub() {
            @Override public void sendResult(Bundle data) { startedReported = true; }
        });
        idle(); // attach() runs on the dream's main-looper handler
        assertEquals("dream asked for its DreamActivity", 1, dreamManager.dreamActivityIntents.size());
        activity = Robolectric.buildActivity(DreamActivity.class, dreamManager.dreamActivityIntents.get(0)).setup();
        idle(); // first traversal: window attached -> onAttachedToWindow -> onDreamingStarted
    }

    /** DreamController.stopDream: IDreamService.detach(), then the activity goes away. */
    void stopDreaming() throws Exception {
        dreamBinder.detach();
        idle(); // detach(): onDreamingStopped, finishAndRemoveTask()
        activity.pause().stop().destroy(); // window removed -> onDetachedFromWindow
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Override public void close() { service.destroy(); }
}
