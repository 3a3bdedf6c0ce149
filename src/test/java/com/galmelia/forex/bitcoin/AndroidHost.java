package com.galmelia.forex.bitcoin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, and no more: starts the launcher activity
 * that the manifest names; creates each service when an intent first names it, delivers started
 * intents to it (onStartCommand) and its binder to clients that bind it, and destroys it once it
 * is stopped with no client bound, or its last client unbinds when it was never started or has
 * stopped; mounts the external storage, as a device has it; runs the main looper while background
 * work goes on; and tells the media player how long each audio source plays, read from the WAV
 * file itself as a device's decoder would. Each test is a new process.
 */
public final class AndroidHost {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  private final Map<ComponentName, Service> services = new LinkedHashMap<>();
  private final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
  private final Map<ComponentName, Set<ServiceConnection>> connections = new HashMap<>();
  private final Set<ComponentName> started = new HashSet<>();
  /** Robolectric records each bind intent among the started ones too; a bind is not a start. */
  private final List<Intent> bindIntents = new ArrayList<>();
  private int unbindsSeen;
  private int startId;

  public AndroidHost() {
    newProcess();
    routeBindingsToServices();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    DataSource.setFileDescriptorTransform((fd, offset) -> "wav:" + readDuration(fd, offset) + "@" + offset);
    ShadowMediaPlayer.setMediaInfoProvider(AndroidHost::mediaInfo);
  }

  /**
   * Each test is a new process: what the app and the support library keep for the process
   * (broadcast receivers, the playlist, the cache indexes, the running player) starts empty.
   */
  private static void newProcess() {
    setStatic(LocalBroadcastManager.class, "mInstance");
    setStatic(Audio564387_PlaylistManager.class, "currentPlaylist");
    setStatic(AudioCacheService.class, "cacheMaps");
    setStatic(AudioService.class, "running");
  }

  private static void setStatic(Class<?> cls, String name) {
    try {
      Field f = cls.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Starts the activity that the manifest's launcher intent names, as a tap on its icon does. */
  @SuppressWarnings("unchecked")
  public <T extends Activity> ActivityController<T> launch() {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    try {
      Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
      ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
      settle();
      return controller;
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The running instance of a service, or null when Android has none. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> cls) {
    return (T) services.get(new ComponentName(app, cls));
  }

  /** Runs main-looper tasks and delivers started intents until the app is quiet. */
  public void settle() {
    int quiet = 0;
    long end = System.currentTimeMillis() + 20000;
    while (quiet < 3 && System.currentTimeMillis() < end) {
      quiet = pump() || !backgroundIdle() ? 0 : quiet + 1;
      pause(15);
    }
  }

  /** Pumps at least once, then until the condition holds; fails after ten seconds. */
  public void waitUntil(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    do {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      pump();
      pause(10);
    } while (!condition.getAsBoolean());
  }

  /** Lets time pass on the device's clock, running what falls due, then settles. */
  public void advance(long millis) {
    for (long left = millis; left > 0; left -= 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
      pump();
    }
    settle();
  }

  private boolean pump() {
    boolean worked = false;
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowApp.getNextStartedService()) != null) {
      if (!wasBound(intent)) {
        deliver(intent);
        worked = true;
      }
    }
    while ((intent = shadowApp.getNextStoppedService()) != null) {
      stopped(resolve(intent));
    }
    for (ComponentName name : new ArrayList<>(services.keySet())) {
      ShadowService shadow = shadowOf(services.get(name));
      int last = lastStartIds.containsKey(name) ? lastStartIds.get(name) : 0;
      if (started.contains(name) && shadow.isStoppedBySelf()
          && (shadow.getStopSelfId() <= 0 || shadow.getStopSelfId() == last)) {
        worked |= stopped(name);
      }
    }
    List<ServiceConnection> unbound = shadowApp.getUnboundServiceConnections();
    for (; unbindsSeen < unbound.size(); unbindsSeen++) {
      for (Map.Entry<ComponentName, Set<ServiceConnection>> entry : connections.entrySet()) {
        if (entry.getValue().remove(unbound.get(unbindsSeen)) && entry.getValue().isEmpty()
            && !started.contains(entry.getKey())) {
          destroy(entry.getKey());
          worked = true;
        }
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    return worked;
  }

  private boolean wasBound(Intent intent) {
    for (int i = 0; i < bindIntents.size(); i++) {
      if (bindIntents.get(i) == intent) {
        bindIntents.remove(i);
        return true;
      }
    }
    return false;
  }

  /** A started service that stops lives on while clients are bound to it. */
  private boolean stopped(ComponentName name) {
    started.remove(name);
    Set<ServiceConnection> clients = connections.get(name);
    if (name == null || (clients != null && !clients.isEmpty())) {
      return false;
    }
    destroy(name);
    return true;
  }

  private void deliver(Intent intent) {
    ComponentName name = resolve(intent);
    if (name == null) {
      return;
    }
    started.add(name);
    Service service = create(name);
    try {
      Field selfStopped = ShadowService.class.getDeclaredField("selfStopped");
      selfStopped.setAccessible(true);
      selfStopped.set(shadowOf(service), false);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    int id = ++startId;
    lastStartIds.put(name, id);
    service.onStartCommand(intent, 0, id);
  }

  private Service create(ComponentName name) {
    Service service = services.get(name);
    if (service == null) {
      try {
        Class<? extends Service> cls = Class.forName(name.getClassName()).asSubclass(Service.class);
        service = Robolectric.buildService(cls).create().get();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      services.put(name, service);
    }
    return service;
  }

  private void destroy(ComponentName name) {
    Service service = services.remove(name);
    lastStartIds.remove(name);
    started.remove(name);
    if (service != null) {
      service.onDestroy();
    }
  }

  private ComponentName resolve(Intent intent) {
    if (intent.getComponent() != null) {
      return intent.getComponent();
    }
    ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
    return info != null ? new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name) : null;
  }

  /** Whether background threads of the app have nothing in hand. */
  private boolean backgroundIdle() {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
      return false;
    }
    for (Service service : services.values()) {
      if (service instanceof IntentService) {
        Thread worker = ((Looper) field(IntentService.class, service, "mServiceLooper")).getThread();
        if (worker.getState() == Thread.State.RUNNABLE || worker.getState() == Thread.State.BLOCKED) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * A bindService call reaches the service that the intent names, created on first use, and
   * hands the client that service's binder from onBind; it does not start the service.
   */
  private void routeBindingsToServices() {
    try {
      Constructor<?> wrapper = Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper")
          .getDeclaredConstructor(ComponentName.class, IBinder.class);
      wrapper.setAccessible(true);
      Map<Object, Object> map = new HashMap<Object, Object>() {
        @Override
        public Object getOrDefault(Object key, Object fallback) {
          Intent intent = ((Intent.FilterComparison) key).getIntent();
          bindIntents.add(intent);
          ComponentName name = resolve(intent);
          if (name == null) {
            return fallback;
          }
          List<ServiceConnection> clients = shadowApp.getBoundServiceConnections();
          connections.computeIfAbsent(name, n -> new HashSet<>()).add(clients.get(clients.size() - 1));
          try {
            return wrapper.newInstance(name, create(name).onBind(intent));
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
          }
        }
      };
      Field f = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
      f.setAccessible(true);
      f.set(Shadow.extract(InstrumentationRegistry.getInstrumentation()), map);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
    String name = (String) field(DataSource.class, source, "dataSource");
    int duration = -1;
    if (name.startsWith("wav:")) {
      duration = Integer.parseInt(name.substring(4, name.indexOf('@')));
    } else {
      try (InputStream in = name.startsWith("http") ? new URL(name).openStream() : new FileInputStream(name)) {
        duration = wavDuration(in);
      } catch (IOException e) {
        duration = -1;
      }
    }
    return duration >= 0 ? new ShadowMediaPlayer.MediaInfo(duration, 0) : null;
  }

  private static int readDuration(java.io.FileDescriptor fd, long offset) {
    try {
      FileInputStream in = new FileInputStream(fd);
      in.getChannel().position(offset);
      return wavDuration(in);
    } catch (IOException e) {
      return -1;
    }
  }

  /** The play time of a PCM WAV stream: data bytes over bytes per second. */
  static int wavDuration(InputStream in) throws IOException {
    byte[] header = new byte[12];
    new DataInputStream(in).readFully(header);
    if (!new String(header, 0, 4, "US-ASCII").equals("RIFF")) {
      return -1;
    }
    int byteRate = 0;
    while (true) {
      byte[] chunk = new byte[8];
      new DataInputStream(in).readFully(chunk);
      String id = new String(chunk, 0, 4, "US-ASCII");
      int size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
      if (id.equals("data")) {
        return byteRate > 0 ? (int) (size * 1000L / byteRate) : -1;
      }
      byte[] body = new byte[size + (size & 1)];
      new DataInputStream(in).readFully(body);
      if (id.equals("fmt ")) {
        byteRate = ByteBuffer.wrap(body, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /** The row at a position of the screen's track list, laid out. */
  public static View row(Activity activity, int position) {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    return list.getLayoutManager().findViewByPosition(position);
  }

  /** Long-presses a view as a person does; returns the titles of the context menu shown. */
  public List<String> longPress(View view) {
    view.performLongClick();
    settle();
    ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < items.getCount(); i++) {
      titles.add(String.valueOf(((MenuItem) items.getItem(i)).getTitle()));
    }
    return titles;
  }

  /** Long-presses a view and taps the context menu item of that title. */
  public void chooseFromContextMenu(View view, String title) {
    List<String> titles = longPress(view);
    if (!titles.contains(title)) {
      throw new AssertionError(title + " not in " + titles);
    }
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(titles.indexOf(title));
    settle();
  }

  /** The texts that a person sees on the activity's screen, top to bottom. */
  public static List<String> screenTexts(Activity activity) {
    List<String> texts = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  /** Draws the activity's window into a PNG file. */
  public static File screenshot(Activity activity, String fileName) throws IOException {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target", fileName);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  private static Object field(Class<?> cls, Object target, String name) {
    try {
      Field f = cls.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
