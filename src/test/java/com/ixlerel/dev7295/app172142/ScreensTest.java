/*
 * Checks the start list and the player screens from the user's side: which entries open what, how
 * taps and control buttons drive the shared audio service, and how the screens reflect its state.
 * Each test opens screens through open(), which runs whatever services they start. After every
 * control action, settle() lets the media player prepare. The second screen's playlist broadcasts
 * are logged so tests can tell whether it expanded its list or loaded a saved one. View lookups
 * only count views that are actually shown.
 */
package com.ixlerel.dev7295.app172142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  /**
   * Created before each test, so every test gets fresh audio and cache services and an empty
   * started-service queue.
   */
  private ServiceHost host;
  private BroadcastLog log;

  @Before
  public void setUp() {
    // Only these two broadcasts are logged, which is enough to tell a first expansion from a later
    // load of the saved file.
    log = BroadcastLog.listen("Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_LOADED",
        "Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    host = new ServiceHost();
  }

  /**
   * True while any visible ProgressBar is in the window, which is how the refresh test detects
   * loading.
   */
  private static boolean showsProgress(Activity activity) {
    return find(activity.getWindow().getDecorView(), ProgressBar.class) != null;
  }

  /**
   * Depth-first search for the first view whose class is exactly the given type, not a subclass,
   * and which is shown with all its parents visible.
   */
  private static View find(View view, Class<?> type) {
    if (view.getClass() == type && view.isShown()) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Sets the activity up and then runs the services it started, so its list is ready when the
   * method returns.
   */
  private <T extends Activity> T open(Class<T> screen) {
    T activity = Robolectric.buildActivity(screen).setup().get();
    host.run();
    return activity;
  }

  /**
   * Runs the started services, then lets the media player prepare.
   */
  private void settle() {
    host.run();
    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    host.run();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static void tapRow(Activity activity, int position) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // The row must already be laid out, or no view holder is found for that position.
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
  }

  @Test
  public void startListsTheEntriesOpensEachAndIsTheParent() {
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    ListView entries = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
    // Three entries: the first two open the two player screens and the third opens a market link.
    assertEquals(3, entries.getCount());
    entries.performItemClick(null, 0, 0);
    assertEquals(Audioplayer_1582441582_ca562daee6.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    entries.performItemClick(null, 1, 1);
    assertEquals(Audioplayer_1582442528_2e8e340b90.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    entries.performItemClick(null, 2, 2);
    assertEquals("market", shadowOf(start).getNextStartedActivity().getData().getScheme());

    Audioplayer_1582441582_ca562daee6 player = open(Audioplayer_1582441582_ca562daee6.class);
    // The Home button must start StartActivity and also finish the player.
    assertTrue(shadowOf(player).clickMenuItem(android.R.id.home));
    assertEquals(StartActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    assertTrue(player.isFinishing());
  }

  @Test
  public void tappingARowPlaysItAndTheControlsFollowTheService() {
    Audioplayer_1582441582_ca562daee6 player = open(Audioplayer_1582441582_ca562daee6.class);
    assertEquals("Tones", player.getTitle().toString());
    int[] shuffleAt = new int[2];
    int[] repeatAt = new int[2];
    player.findViewById(R.id.indicator_shuffle).getLocationInWindow(shuffleAt);
    player.findViewById(R.id.indicator_repeat).getLocationInWindow(repeatAt);
    // Both indicators must lie fully inside the window: shuffle does not start off the left edge
    // and repeat does not pass the right edge.
    assertTrue(shuffleAt[0] >= 0);
    assertTrue(repeatAt[0] + player.findViewById(R.id.indicator_repeat).getWidth() <= player.getWindow().getDecorView().getWidth());
    tapRow(player, 1);
    settle();
    assertEquals("Evening Tone", host.audio.getCurrentItem().title);
    assertEquals("Evening Tone", text(player, R.id.track_title));
    assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
    // The total time comes from the 60000 ms duration given to every source, shown as "1:00" and
    // used as the seek bar maximum.
    assertEquals("1:00", text(player, R.id.time_total));
    assertEquals(60000, ((SeekBar) player.findViewById(R.id.seekbar)).getMax());

    SeekBar seekBar = player.findViewById(R.id.seekbar);
    // A change marked as coming from the user updates the time text at once; the service has
    // seeked only after the looper runs.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    assertEquals("0:30", text(player, R.id.time_current));
    ShadowLooper.idleMainLooper();
    assertTrue(host.audio.getPosition() >= 30000);

    player.findViewById(R.id.pause).performClick();
    settle();
    assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    // After 500 ms in the paused state, the current time is expected to be invisible.
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    assertEquals(View.INVISIBLE, player.findViewById(R.id.time_current).getVisibility());
    player.findViewById(R.id.next).performClick();
    settle();
    // Next after track 1 moves to "Live radio", and Previous returns to track 1.
    assertEquals("Live radio", host.audio.getCurrentItem().title);
    player.findViewById(R.id.prev).performClick();
    settle();
    assertEquals("Evening Tone", text(player, R.id.track_title));
    shadowOf(player).clickMenuItem(R.id.stop);
    settle();
    assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());

    Audioplayer_1582442528_2e8e340b90 other = open(Audioplayer_1582442528_2e8e340b90.class);
    // Both screens share one audio service, so a tap on the first screen is followed by a Next
    // press on the second.
    tapRow(player, 0);
    settle();
    RecyclerView otherList = other.findViewById(R.id.recycler);
    other.findViewById(R.id.next).performClick();
    settle();
    assertEquals("Morning Tone", host.audio.getCurrentItem().title);
    // The second screen's list marks the service's current row as activated.
    assertTrue(otherList.findViewHolderForAdapterPosition(0).itemView.isActivated());
  }

  @Test
  public void shareRefreshAndGoToCurrentTrack() {
    Audioplayer_1582442528_2e8e340b90 player = open(Audioplayer_1582442528_2e8e340b90.class);
    // On the first open there is no saved file, so the list is expanded and saved to the file
    // checked below.
    assertEquals(java.util.List.of("Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_EXPANDED"), log.take());
    RecyclerView list = player.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    assertTrue(player.getFileStreamPath("Audioplayer_1582442528_2e8e340b90_playlist.json").exists());

    tapRow(player, 2);
    settle();
    shadowOf(player).clickMenuItem(R.id.share);
    Intent share = shadowOf(player).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The share text names the current track, here "Top Tone" at row 2.
    assertEquals("Listening to Top Tone", share.getStringExtra(Intent.EXTRA_TEXT));

    assertFalse(showsProgress(player));
    shadowOf(player).clickMenuItem(R.id.refresh);
    // Refresh shows the progress bar at once, and it stays until host.run() has finished the
    // expansion.
    assertTrue(showsProgress(player));
    host.run();
    assertFalse(showsProgress(player));
    assertEquals(java.util.List.of("Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_EXPANDED"), log.take());

    shadowOf(player).clickMenuItem(R.id.goto_current_track);
    // Go to current track shows "No current track" at this point in the test.
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    Audioplayer_1582442528_2e8e340b90 restarted = open(Audioplayer_1582442528_2e8e340b90.class);
    // Opening the screen again finds the saved file and loads it instead of expanding.
    assertEquals(java.util.List.of("Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_LOADED"), log.take());
    assertEquals(3, ((RecyclerView) restarted.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void recreatingAScreenKeepsItsStatusAndList() {
    ActivityController<Audioplayer_1582441582_ca562daee6> controller = Robolectric.buildActivity(Audioplayer_1582441582_ca562daee6.class).setup();
    host.run();
    tapRow(controller.get(), 1);
    settle();
    // The track title and list size must survive the recreation without the row being tapped
    // again.
    controller.recreate();
    host.run();
    assertEquals("Evening Tone", text(controller.get(), R.id.track_title));
    assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void shuffleAndRepeatModesAreSetStoredAndShown() {
    Audioplayer_1582441582_ca562daee6 player = open(Audioplayer_1582441582_ca562daee6.class);
    player.findViewById(R.id.indicator_shuffle).performClick();
    // Each click toasts the new mode. Repeat moves from current song to all songs on two clicks.
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    player.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    player.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    // Modes are stored in one shared preference file, not a per-screen one, as names such as
    // SHUFFLE and ALL_TRACKS.
    android.content.SharedPreferences prefs = player.getSharedPreferences("com.ixlerel.dev7295.app172142.AudioActivity", 0);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    // The menu item sets the repeat mode directly, here to OFF.
    shadowOf(player).clickMenuItem(R.id.repeat_mode_off);
    assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
  }
}
