/*
 * Launches the app through its manifest launcher intent in a fresh Robolectric process and checks
 * the first screen: the action bar title, the playback controls, the zeroed times, the no-track
 * text and four track titles the test does not seed itself.
 */
package com.galmelia.forex.bitcoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launcherOpensTheAudioScreenWithItsControls() {
    AndroidHost host = new AndroidHost();
    AppCompatActivity activity = host.<Audio564387>launch().get();

    assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
    for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
      assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
    // Only play is shown before anything plays, so the pause control is hidden as GONE, which
    // takes up no room in the layout.
    assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    List<String> texts = AndroidHost.screenTexts(activity);
    assertTrue(texts.toString(), texts.contains(activity.getString(R.string.no_track)));
    assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Intro", "Market update", "Latest news", "Closing words")));
  }
}
