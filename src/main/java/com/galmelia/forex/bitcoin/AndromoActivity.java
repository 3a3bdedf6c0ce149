package com.galmelia.forex.bitcoin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view that the screen names and, when the screen
 * wants one, a support Toolbar as its action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether a screen has a parent screen to go up to. */
  public static class ParentHelper {
    public boolean isReachable(Activity activity, String theme) {
      return NavUtils.getParentActivityName(activity) != null;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ConnectivityChecker.setContext(this);
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
      }
    }
  }

  /** Sets the screen's layout; called from onCreate. */
  protected abstract void setContentView();

  protected boolean isParentReachable() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return false;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /** Called with the colours of a toolbar image's swatch; this app's toolbar has no image. */
  protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
  }

  /** Called when an ad that was held back may load. */
  public void onDelayedAdLoad() {
  }

  public void setToolbarTitle(int titleId) {
    setTitle(titleId);
  }

  /** Finishes a screen's options menu; the flag would add the app's shared items. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
    return super.onCreateOptionsMenu(menu);
  }
}
