/*
 * Robolectric checks of small view and library classes. They cover the column grid layout
 * manager's span count across widths and screen qualifiers, and a recycler view that drops its
 * adapter when detached. They also check that the checkbox preference lifts the single-line limit
 * on its title, that the Glide configuration is applied, and that the audio receiver is registered
 * in the manifest.
 */
package com.ixlerel.dev7295.app172142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Three plain TextView rows whose binding does nothing, since only layout is tested.
   */
  static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
      return 3;
    }
  }

  /**
   * A fresh activity is built for each width, and a RecyclerView is laid out at exactly widthPx by
   * 500 px. Global layout is then fired, and the view is detached and re-attached before the span
   * count is read.
   */
  private int spansAtWidth(int widthPx) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout root = new FrameLayout(activity);
    RecyclerView recycler = new RecyclerView(activity);
    // The 2 passed here is the count that phones keep and the base from which wider layouts scale.
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    recycler.setLayoutManager(manager);
    recycler.setAdapter(new Rows());
    root.addView(recycler, new FrameLayout.LayoutParams(widthPx, 500));
    activity.setContentView(root);
    root.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, widthPx, 500);
    // The global layout listeners are fired by hand after measure and layout.
    root.getViewTreeObserver().dispatchOnGlobalLayout();
    // attached once more, as a list shown again is
    root.removeView(recycler);
    root.addView(recycler);
    return manager.getSpanCount();
  }

  @Test
  @Config(qualifiers = "sw600dp-w900dp-h600dp-mdpi")
  public void columnGridAdaptsItsSpanCountToTheWidth() {
    // reference width 360px at mdpi, so 2 columns aim at 180px each
    assertEquals(2, spansAtWidth(360));
    // At 720 px, 720 / 180 = 4 columns fit, so the count doubles.
    assertEquals(4, spansAtWidth(720));
  }

  @Test
  @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
  public void columnGridKeepsItsSpanCountOnPhones() {
    // On a sw360dp configuration the count stays at 2, even at a width of 720 px.
    assertEquals(2, spansAtWidth(720));
  }

  @Test
  public void detachingRecyclerViewDropsItsAdapter() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
    recycler.setAdapter(new Rows());
    activity.setContentView(recycler);
    ((ViewGroup) recycler.getParent()).removeView(recycler);
    assertNull(recycler.getAdapter());
  }

  @Test
  public void customCheckboxPreferenceLetsItsTitleWrap() {
    LinearLayout row = new LinearLayout(app);
    TextView title = new TextView(app);
    title.setId(android.R.id.title);
    title.setSingleLine(true);
    row.addView(title);
    // The title starts single-line, and after binding its maximum line count must be
    // Integer.MAX_VALUE.
    new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
    assertEquals(Integer.MAX_VALUE, title.getMaxLines());
  }

  @Test
  public void glideUsesTheRegisteredConfiguration() throws Exception {
    // getDecodeFormat is private in Glide and is read by reflection. PREFER_ARGB_8888 shows that
    // the app's configuration was applied.
    Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
    getDecodeFormat.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(app)));
  }

  @Test
  public void audioIntentReceiverIsRegistered() {
    Intent noisy = new Intent("android.media.AUDIO_BECOMING_NOISY").setPackage(app.getPackageName());
    // The query is limited to this package, and the first receiver found must be
    // AudioIntentReceiver. The onReceive call that follows only checks that handling the intent
    // completes without throwing.
    List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(noisy, 0);
    assertEquals(AudioIntentReceiver.class.getName(), receivers.get(0).activityInfo.name);
    new AudioIntentReceiver().onReceive(app, noisy);
  }
}
