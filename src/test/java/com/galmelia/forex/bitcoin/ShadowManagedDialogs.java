/*
 * Replaces the activity shadow's handling of showDialog, dismissDialog and removeDialog with calls
 * straight into the framework's own Activity code, so managed dialogs go through the real prepare,
 * save and restore paths.
 */
package com.galmelia.forex.bitcoin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * An activity's managed dialogs as Android keeps them: prepared on every show, saved with the
 * activity's state and restored when it is recreated.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
  @RealObject
  private Activity activity;

  @Implementation
  protected boolean showDialog(int id, Bundle args) {
    // The @Direct reflector calls the real Activity method, skipping this shadow and so avoiding a
    // loop back into it.
    return reflector(Dialogs.class, activity).showDialog(id, args);
  }

  @Implementation
  protected void dismissDialog(int id) {
    reflector(Dialogs.class, activity).dismissDialog(id);
  }

  @Implementation
  protected void removeDialog(int id) {
    reflector(Dialogs.class, activity).removeDialog(id);
  }

  /**
   * Mirrors the three Activity methods to be reached unshadowed.
   */
  @ForType(Activity.class)
  interface Dialogs {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void dismissDialog(int id);

    @Direct
    void removeDialog(int id);
  }
}
