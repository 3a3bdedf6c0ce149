package com.galmelia.forex.bitcoin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a tap on its launcher icon does, prints the texts on its screen and writes
 * a screenshot to target/screenshot.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    AndroidHost host = new AndroidHost();
    Activity activity = host.launch().get();
    host.settle();
    for (String text : AndroidHost.screenTexts(activity)) {
      System.out.println(text);
    }
    System.out.println("screenshot: " + AndroidHost.screenshot(activity, "screenshot.png"));
  }
}
