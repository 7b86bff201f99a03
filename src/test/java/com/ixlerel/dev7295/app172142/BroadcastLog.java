package com.ixlerel.dev7295.app172142;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions. The support library's LocalBroadcastManager
 * is a static that outlives a test, so each log starts on a new one.
 */
final class BroadcastLog extends BroadcastReceiver {

  static final String PREFIX = "com.ixlerel.dev7295.app172142.";
  final List<Intent> intents = new ArrayList<>();

  static BroadcastLog listen(String... actions) {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : actions) {
      filter.addAction(PREFIX + action);
    }
    BroadcastLog log = new BroadcastLog();
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(log, filter);
    return log;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    intents.add(intent);
  }

  /**
   * The actions received so far, without the package prefix, and forgets them.
   */
  List<String> take() {
    List<String> names = new ArrayList<>();
    for (Intent intent : intents) {
      names.add(intent.getAction().substring(PREFIX.length()));
    }
    intents.clear();
    return names;
  }
}
