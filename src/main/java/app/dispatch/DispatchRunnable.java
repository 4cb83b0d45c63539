/*
 * Bundles many unrelated small jobs into one Runnable so each can be posted to a Handler or
 * executor as a single object. The taskId picks a branch in run(), and that branch casts target to
 * the one type it expects. A taskId paired with a target of another type fails with a
 * ClassCastException at the cast. The general constructor accepts any pairing. The two specialised
 * constructors at the end fix the id to 15 or 27 and keep only the object those branches read.
 * Some branches delegate to private helpers, which read the same target field.
 */
package app.dispatch;

import actions.DelayedAction;

import activities.ActivityCallbacks;
import activities.CompatHelper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Trace;
import android.util.Log;
import android.view.Surface;

import androidx.fragment.app.b0_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import arguments.ArgumentHolder;

import barcode.BarcodeUtils;

import callbacks.TaskCallback;

import channels.ChannelLogger;
import channels.ResultHolder;

import com.google.firebase.messaging.FirebaseMessaging;

import com.journeyapps.barcodescanner.BarcodeView;

import controllers.Controller;
import controllers.ControllerHolder;

import counters.SharedCounter;

import counting.Counter;

import core.DebugLog;

import emoji.FontRequestWorker;

import files.FontFiles;

import flushing.Flusher;

import fonts.FontLoader;

import gates.Gate;

import handles.ChannelHolder;

import holders.EngineHolder;
import holders.SyncTrigger;

import hosts.ChannelHost;
import hosts.IntArgument;

import instances.InstanceId;
import instances.InstanceManagerApi;
import instances.ReferenceTracker;

import j0.i_2;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import k0.f_2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.jvm.internal.markers.KMutableMap;

import logging.Logger;

import channel.MethodResultSink;
import ne.m_2;

import queued.QueuedTask;

import queues.TaskQueue;

import recorders.EventRecorder;

import refresh.Refresher;

import registries.CallbackRegistry;

import rendering.Renderer;

import renderers.ViewRenderer;

import requests.Listener;
import requests.PendingRequest;
import requests.ResultDispatcher;

import scanning.ScanSession;

import sources.TaskSource;

import surfaces.SurfaceTextureHolder;

import typefaces.TypefaceBuilder;

import v1.ExoPlaybackException;
import v1.PlaybackEngine;
import v1.PlayerMessage;
import v1.SurfaceConsumer;

import work.Task;

import zb.HolderKey;
import zb.u_2;

/** Runs one of several small tasks, chosen by {@code taskId}, against {@code target}. */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 28 have their own cases, and any other value falls
     * to the default branch, which treats target as a TaskQueue.
     */
    public final int taskId;
    /**
     * The single object every branch works on; its runtime type must match what the branch for
     * taskId casts it to.
     */
    public final Object target;

    /**
     * General form: the caller is responsible for pairing the id with a target of the matching
     * type.
     */
    public DispatchRunnable(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    /**
     * Decrements the shared count under its lock and acts only on the transition that reaches zero
     * or below. For example, count 1 becomes 0 and finish() runs, while count 0 becomes -1 and an
     * IllegalStateException is stored as the error. A cancelled counter is left untouched. The
     * inner synchronized block takes the same monitor again, which Java allows because monitors
     * are reentrant.
     */
    private final void countDown() {
        SharedCounter counter = (SharedCounter) this.target;
        synchronized (counter.lock) {
            if (counter.cancelled) {
                return;
            }
            counter.count--;
            if (counter.count > 0) {
                return;
            }
            if (counter.count < 0) {
                IllegalStateException e = new IllegalStateException();
                synchronized (counter.lock) {
                    counter.error = e;
                }
            } else {
                counter.finish();
            }
        }
    }

    /**
     * Gate counterpart of countDown(): under the gate's lock, a cancelled gate is ignored, a count
     * that is still positive returns, zero calls finish(), and a negative count records an
     * IllegalStateException as the error.
     */
    private final void decrementCount() {
        Gate gate = (Gate) this.target;
        synchronized (gate.lock) {
            if (gate.cancelled) {
                return;
            }
            gate.count--;
            if (gate.count > 0) {
                return;
            }
            if (gate.count < 0) {
                IllegalStateException e = new IllegalStateException();
                synchronized (gate.lock) {
                    gate.error = e;
                }
            } else {
                gate.finish();
            }
        }
    }

    /**
     * Delivers a player message on the calling thread and always marks it processed, even when
     * delivery throws. Playback exceptions are logged and rethrown unchecked, so they reach
     * whatever executes this Runnable.
     */
    private final void deliverMessage() {
        PlayerMessage message = (PlayerMessage) this.target;
        try {
            // waits for any thread currently holding the message's lock
            synchronized (message) {
            }
            // The finally block guarantees markAsProcessed(true), so any thread waiting on the
            // message is released even if deliver fails.
            try {
                message.target.deliver(message.type, message.payload);
            } finally {
                message.markAsProcessed(true);
            }
        } catch (ExoPlaybackException e) {
            Logger.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            // Detaches the video surface from every renderer before releasing it, so no renderer
            // keeps drawing to a released Surface. The renderers are only touched when a surface
            // exists.
            case 0:
                VideoSurfaceHolder videoSurfaceHolder = (VideoSurfaceHolder) this.target;
                Surface surface = videoSurfaceHolder.surface;
                if (surface != null) {
                    Iterator<ViewRenderer> it = videoSurfaceHolder.renderers.iterator();
                    while (it.hasNext()) {
                        it.next().renderer.setVideoSurface(null);
                    }
                }
                SurfaceTexture surfaceTexture = videoSurfaceHolder.surfaceTexture;
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                if (surface != null) {
                    surface.release();
                }
                // Clearing both fields makes a second run harmless, because the null checks above
                // then skip every release.
                videoSurfaceHolder.surfaceTexture = null;
                videoSurfaceHolder.surface = null;
                return;
            case 1:
                // Once released, the tracker does nothing and does not reschedule itself.
                ReferenceTracker referenceTracker = (ReferenceTracker) this.target;
                if (referenceTracker.released) {
                    return;
                }
                // Drains every weak reference the garbage collector has enqueued. For each one it
                // drops the local entries for its id and sends that id over a message channel.
                // When the queue is empty, it reposts its cleanup task after delayMillis, so the
                // drain repeats periodically.
                while (true) {
                    WeakReference weakReference = (WeakReference) referenceTracker.queue.poll();
                    if (weakReference != null) {
                        HashMap idMap = referenceTracker.idMap;
                        if (idMap instanceof KMutableMap) {
                            TypeIntrinsics.throwCce(idMap, "kotlin.collections.MutableMap");
                            throw null;
                        }
                        // A null result means the reference was not tracked, so nothing is removed
                        // or sent for it.
                        Long remove = (Long) idMap.remove(weakReference);
                        if (remove != null) {
                            referenceTracker.instances.remove(remove);
                            referenceTracker.refs.remove(remove);
                            EventRecorder eventRecorder = referenceTracker.recorder;
                            long longValue = remove.longValue();
                            InstanceManagerApi instanceManagerApi = (InstanceManagerApi) eventRecorder.instanceManager;
                            InstanceId instanceId = new InstanceId(longValue);
                            m_2 messageCodec = (m_2) InstanceManagerApi.codecFactory.create();
                            u_2 basicMessageChannel = new u_2(instanceManagerApi.binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference", messageCodec, null, 15);
                            // The id travels as a one-element list, and the TaskCallback receives
                            // the same id wrapped as an InstanceId.
                            basicMessageChannel.U(CollectionsKt.listOf(remove), new TaskCallback(1, instanceId));
                        }
                    } else {
                        referenceTracker.handler.postDelayed(referenceTracker.cleanupTask, referenceTracker.delayMillis);
                        return;
                    }
                }
            case 2:
                ((b0_2) this.target).invalidateMenu();
                return;
            case 3:
                // Runs the stored Runnable at most once: it is cleared after running, so a
                // repeated dispatch finds null and does nothing.
                androidx.activity.n_2 pendingRunnableHolder = (androidx.activity.n_2) this.target;
                Runnable runnable = pendingRunnableHolder.p;
                if (runnable != null) {
                    runnable.run();
                    pendingRunnableHolder.p = null;
                    return;
                }
                return;
            case 4:
                androidx.activity.p_2.a((androidx.activity.p_2) this.target);
                return;
            case 5:
                // Sends ON_PAUSE and ON_STOP only when the matching counters have dropped to zero.
                // With resumedCounter 0 and startedCounter 0, both events go out in order. With
                // resumedCounter 1 and startedCounter 0, ON_STOP is sent only if pauseSent was
                // already set by an earlier run.
                ProcessLifecycleOwner lifecycleHolder = (ProcessLifecycleOwner) this.target;
                LifecycleRegistry lifecycleRegistry = lifecycleHolder.registry;
                // ON_STOP below is sent only while pauseSent is set, and this branch sets it
                // before dispatching ON_PAUSE.
                if (lifecycleHolder.resumedCounter == 0) {
                    lifecycleHolder.pauseSent = true;
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (lifecycleHolder.startedCounter == 0 && lifecycleHolder.pauseSent) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    lifecycleHolder.stopSent = true;
                    return;
                }
                return;
            case 6:
                // Loads a font and builds metadata from it, then reports either the result or any
                // failure to the callback. finish() runs on both paths. The early exit skips all
                // work when no callback is registered at that moment.
                FontRequestWorker fontRequestWorker = (FontRequestWorker) this.target;
                synchronized (fontRequestWorker.lock) {
                    if (fontRequestWorker.callback == null) {
                        return;
                    }
                }
                Throwable failure;
                try {
                    f_2 fetchFonts = fontRequestWorker.fetchFonts();
                    int i = fetchFonts.e;
                    if (i == 2) {
                        // waits for any thread currently holding the lock
                        synchronized (fontRequestWorker.lock) {
                        }
                    }
                    // Any result code other than 0 is turned into an exception. That exception is
                    // caught below and handed to the callback's failure method.
                    if (i != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + i + ")");
                    }
                    u_2 metadataRepo;
                    try {
                        // read only for its class initialization
                        int i1 = i_2.a;
                        // Every Trace.beginSection is paired with an endSection on both the
                        // success and the throwing path, so the trace sections stay balanced even
                        // when building the typeface or metadata fails.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontLoader fontLoader = fontRequestWorker.loader;
                        Context context = fontRequestWorker.context;
                        fontLoader.getClass();
                        Typeface createFromFontInfo = TypefaceBuilder.builder.createFromFontInfo(context, new f_2[]{fetchFonts}, 0);
                        MappedByteBuffer openFile = FontFiles.openFile(fontRequestWorker.context, fetchFonts.a);
                        // A missing font file or typeface is reported as a failure rather than
                        // building metadata from partial data.
                        if (openFile == null || createFromFontInfo == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new u_2(createFromFontInfo, com.bumptech.glide.f_2.w(openFile));
                        } catch (Throwable th) {
                            int i2 = i_2.a;
                            Trace.endSection();
                            throw th;
                        }
                        Trace.endSection();
                    } catch (Throwable th) {
                        int i2 = i_2.a;
                        Trace.endSection();
                        throw th;
                    }
                    Trace.endSection();
                    // The callback is read again under the lock, because it may have been cleared
                    // while the font was loading. A null callback means the result is dropped.
                    synchronized (fontRequestWorker.lock) {
                        com.bumptech.glide.e_2 fontCallback = fontRequestWorker.callback;
                        if (fontCallback != null) {
                            fontCallback.n(metadataRepo);
                        }
                    }
                    fontRequestWorker.finish();
                    return;
                } catch (Throwable th2) {
                    failure = th2;
                }
                synchronized (fontRequestWorker.lock) {
                    com.bumptech.glide.e_2 fontCallback2 = fontRequestWorker.callback;
                    if (fontCallback2 != null) {
                        fontCallback2.k(failure);
                    }
                }
                fontRequestWorker.finish();
                return;
            case 7:
                ((Refresher) this.target).refresh();
                return;
            case 8:
                // Replies "not implemented" only if no reply has been sent yet. If the sink
                // rejects the call with IllegalStateException, the holder is marked done so later
                // runs skip it, and the error is only logged.
                ResultHolder resultHolder = (ResultHolder) this.target;
                MethodResultSink methodResultSink = resultHolder.result;
                try {
                    if (!resultHolder.done) {
                        methodResultSink.notImplemented();
                    }
                    return;
                } catch (IllegalStateException e) {
                    resultHolder.done = true;
                    WeakReference instanceRef = ChannelLogger.instanceRef;
                    Log.w("be.m", "Exception occurred when using MethodChannel.Result: " + e);
                    Log.w("be.m", "Will ignore all following usage of object: " + methodResultSink);
                    return;
                }
            case 9:
                // Cancels a pending request once: the cancelled flag makes later runs no-ops. The
                // listener is told the request id, and the request is removed from its owner's
                // pending collection.
                PendingRequest pendingRequest = (PendingRequest) this.target;
                if (pendingRequest.cancelled) {
                    return;
                }
                Listener listener = pendingRequest.listener;
                if (listener != null) {
                    listener.onCancelled(pendingRequest.id);
                }
                pendingRequest.owner.pending.remove(pendingRequest);
                pendingRequest.cancelled = true;
                return;
            case 10:
                ((ResultDispatcher) this.target).dispatch(null);
                return;
            case 11:
                // Recreates the activity, choosing a path by SDK level; a finishing activity is
                // left alone. SDK 28 and above always call recreate() directly. On SDK 26 or 27
                // the reflective method is required, and when both cached fields are null every
                // level uses plain recreate().
                Activity activity = (Activity) this.target;
                if (activity.isFinishing()) {
                    return;
                }
                Handler handler = CompatHelper.mainHandler;
                Method method = CompatHelper.recreateMethod;
                int i3 = Build.VERSION.SDK_INT;
                if (i3 >= 28) {
                    activity.recreate();
                    return;
                }
                if ((i3 == 26 || i3 == 27) && method == null) {
                    activity.recreate();
                    return;
                }
                if (CompatHelper.stateField == null && CompatHelper.altField == null) {
                    activity.recreate();
                    return;
                }
                // The reflective path needs both looked-up objects for this activity; if either
                // lookup returns null, control breaks out to the plain recreate() below.
                fallback:
                {
                    try {
                        Object obj2 = CompatHelper.activityMap.get(activity);
                        if (obj2 == null) {
                            break fallback;
                        }
                        Object obj3 = CompatHelper.activityClientMap.get(activity);
                        if (obj3 == null) {
                            break fallback;
                        }
                        Application application = activity.getApplication();
                        ActivityCallbacks activityCallbacks = new ActivityCallbacks(activity);
                        // Lifecycle callbacks are registered before recreating. The DelayedAction
                        // posted in finally then runs with the application and the callbacks
                        // whether the reflective call returns or throws.
                        application.registerActivityLifecycleCallbacks(activityCallbacks);
                        handler.post(new DelayedAction(activityCallbacks, obj2, 7, false));
                        // Example: on SDK 27 with every lookup present, the reflective method is
                        // invoked; on SDK 24 the same setup wraps a normal recreate().
                        boolean z = i3 == 26 || i3 == 27;
                        try {
                            if (z) {
                                method.invoke(obj3, obj2, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                            } else {
                                activity.recreate();
                            }
                            return;
                        } finally {
                            handler.post(new DelayedAction(application, activityCallbacks, 8, false));
                        }
                    } catch (Throwable th3) {
                        // any failure of the reflective path falls back to a plain recreate
                    }
                }
                // Reached when a lookup returns null or when anything in the reflective block
                // throws.
                activity.recreate();
                return;
            case 12:
                countDown();
                return;
            case 13:
                ((Flusher) this.target).flush();
                return;
            case 14:
                ((HandlerThread) this.target).quit();
                return;
            case 15:
                // Acts only when the trigger reports ready; otherwise the run is skipped and
                // nothing is rescheduled here.
                SyncTrigger syncTrigger = ((HolderKey) ((Map.Entry) this.target).getKey()).holder;
                if (syncTrigger.isReady()) {
                    FirebaseMessaging firebaseMessaging = (FirebaseMessaging) syncTrigger.firebaseMessaging;
                    TaskSource taskSource = FirebaseMessaging.l;
                    firebaseMessaging.k();
                    return;
                }
                return;
            case 16:
                ((EngineHolder) this.target).engine.fontManager.prefetchDefaultFontManager();
                return;
            case 17:
                ((io.flutter.plugin.platform.s_2) this.target).i(false);
                return;
            case 18:
                ((Task) this.target).execute();
                return;
            case 19:
                ((Renderer) this.target).release();
                return;
            case 20:
                decrementCount();
                return;
            case 21:
                BarcodeUtils.stopDecoding((BarcodeView) ((io.flutter.plugin.editing.a_2) this.target).p);
                return;
            case 22:
                Controller controller = ((ControllerHolder) this.target).controller;
                controller.enabled = false;
                controller.apply();
                return;
            case 23:
                ((Counter) this.target).count--;
                return;
            case 24:
                // Same teardown as case 0 for a SurfaceTextureHolder: renderers lose the surface
                // first, the texture and surface are released, and both fields are cleared so a
                // repeat run releases nothing.
                SurfaceTextureHolder surfaceTextureHolder = (SurfaceTextureHolder) this.target;
                Surface surface2 = surfaceTextureHolder.surface;
                if (surface2 != null) {
                    Iterator<SurfaceConsumer> it2 = surfaceTextureHolder.renderers.iterator();
                    while (it2.hasNext()) {
                        it2.next().renderer.setVideoSurface(null);
                    }
                }
                SurfaceTexture surfaceTexture2 = surfaceTextureHolder.surfaceTexture;
                if (surfaceTexture2 != null) {
                    surfaceTexture2.release();
                }
                if (surface2 != null) {
                    surface2.release();
                }
                surfaceTextureHolder.surfaceTexture = null;
                surfaceTextureHolder.surface = null;
                return;
            case 25:
                u_2 basicMessageChannel2 = (u_2) this.target;
                ChannelHolder channelHolder = (ChannelHolder) basicMessageChannel2.s;
                // Registers a callback that carries this channel with the registry the channel
                // holds.
                TaskCallback taskCallback = new TaskCallback(29, basicMessageChannel2);
                CallbackRegistry callbackRegistry = (CallbackRegistry) channelHolder;
                callbackRegistry.addCallback(taskCallback);
                return;
            case 26:
                // Restarts scanning: the debug log is flushed first, then the scan is stopped
                // before it is started again.
                ScanSession scanSession = (ScanSession) this.target;
                DebugLog.flush();
                scanSession.stopScan();
                scanSession.startScan();
                return;
            case 27:
                deliverMessage();
                return;
            case 28:
                // Sends one message under a freshly allocated id, then flushes the channel so it
                // goes out immediately.
                ChannelHost channelHost = (ChannelHost) this.target;
                channelHost.sendMessage(channelHost.nextId(), 1028, new IntArgument(14));
                channelHost.channel.flush();
                return;
            default:
                // Runs queued tasks strictly in order and stops as soon as a failure is recorded.
                // Each task is removed only after it runs, so a task that throws stays at the
                // head. For example, with three tasks where the second sets failure, the first two
                // run and are removed and the third remains queued.
                TaskQueue taskQueue = (TaskQueue) this.target;
                ArrayList arrayList = taskQueue.pending;
                while (!arrayList.isEmpty() && taskQueue.failure == null) {
                    ((QueuedTask) arrayList.get(0)).runnable.run();
                    arrayList.remove(0);
                }
                return;
        }
    }

    /**
     * The argument is not stored; only the entry is kept, for case 15 to read its key.
     */
    public DispatchRunnable(Map.Entry entry, ArgumentHolder argument) {
        this.taskId = 15;
        this.target = entry;
    }

    /**
     * Only the message is kept for case 27; the engine parameter is not stored.
     */
    public DispatchRunnable(PlaybackEngine engine, PlayerMessage message) {
        this.taskId = 27;
        this.target = message;
    }
}
