package com.ixlerel.dev7295.app172142;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the host's part for the screens: one running AudioService and AudioCacheService that
 * bindService hands out, and the intent services run for each started intent.
 */
final class ServiceHost {

  final Application app = RuntimeEnvironment.getApplication();
  final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
  final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

  ServiceHost() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.ixlerel.dev7295.app172142.audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), audio.onBind(null));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));
  }

  /**
   * Runs what the screens and services started, and the main thread's work, until nothing is left.
   */
  void run() {
    ShadowLooper.idleMainLooper();
    for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
      start(next);
      ShadowLooper.idleMainLooper();
    }
  }

  void start(Intent intent) {
    String name = intent.getComponent().getClassName();
    if (name.equals(AudioService.class.getName())) {
      audio.onStartCommand(intent, 0, 1);
    } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() == null) {
      return; // Robolectric lists bindService's intent among the started ones; binding starts nothing
    } else if (name.equals(AudioCacheService.class.getName())) {
      cache.onStartCommand(intent, 0, 1);
    } else {
      try {
        Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
        if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL")) {
          Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } else {
          handle(Robolectric.buildIntentService(type, intent).create().get(), intent);
        }
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Runs an intent through the service's worker method, as its worker thread does.
   */
  static void handle(IntentService service, Intent intent) {
    try {
      java.lang.reflect.Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
      method.setAccessible(true);
      method.invoke(service, intent);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
