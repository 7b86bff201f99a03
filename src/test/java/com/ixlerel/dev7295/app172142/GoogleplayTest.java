/*
 * Tests of runIntent, where each call must start one ACTION_VIEW activity. openedLink takes the
 * next started activity and returns its data URI. The expected link depends on which apps accept
 * market links and on the manufacturer value set through ShadowBuild.
 */
package com.ixlerel.dev7295.app172142;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GoogleplayTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private Uri openedLink() {
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    return intent.getData();
  }

  @Test
  public void opensTheMarketLink() {
    new Googleplay_1582539002_03edad9af1().runIntent(app);
    assertEquals(Uri.parse("market://details?id=com.ixlerel.dev7295.app172142"), openedLink());
  }

  @Test
  public void fallsBackToTheWebLinkWhenNoAppTakesMarketLinks() {
    // With activity checking on, a start needs an activity that resolves it. Only an http browser
    // is registered, so the market link cannot resolve and runIntent must fall back to the web
    // link.
    shadowOf(app).checkActivities(true);
    IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
    browser.addDataScheme("http");
    browser.addCategory(Intent.CATEGORY_DEFAULT);
    ComponentName component = new ComponentName("org.browser", "org.browser.Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, browser);
    new Googleplay_1582539002_03edad9af1().runIntent(app);
    assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.ixlerel.dev7295.app172142"), openedLink());
  }

  @Test
  public void amazonAndAlternativeStoresGetTheirLinks() {
    // The manufacturer value is changed between calls, and each call must open its own store
    // scheme with the package name as parameter.
    ShadowBuild.setManufacturer("Amazon");
    new Googleplay_1582539002_03edad9af1().runIntent(app);
    assertEquals(Uri.parse("amzn://apps/android?p=com.ixlerel.dev7295.app172142"), openedLink());
    ShadowBuild.setManufacturer("HUAWEI");
    new Googleplay_1582539002_03edad9af1().runIntent(app);
    assertEquals(Uri.parse("appmarket://details?id=com.ixlerel.dev7295.app172142"), openedLink());
  }
}
