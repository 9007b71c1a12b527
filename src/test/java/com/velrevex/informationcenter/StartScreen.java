/*
 * Gives the tests and a manual run one way to start a screen and wait for it. launch and click
 * snapshot the live threads, act, then settle until the main looper is idle and every non-daemon
 * thread started since has ended. The start test is the manual entry point: it builds the intent
 * from -D properties and may click a label. It then saves a screenshot and prints the view tree,
 * latest toast, clipboard and result.
 */
package com.velrevex.informationcenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Starts the screen -Dscreen with the extras given as -D properties, as README.md shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
  /**
   * Each name is copied as a string extra only when the matching system property is set.
   */
  static final String[] EXTRAS = {"id", "base", "token", "mime", "dept", "title", "path"};

  /** Runs the main looper until the threads started since {@code before} have ended and it is idle (30 s at most). */
  static void settle(Set<Thread> before) throws InterruptedException {
    // The 30 s deadline keeps a thread that never ends from hanging the run, and on timeout settle
    // simply returns.
    long end = System.currentTimeMillis() + 30000;
    do {
      // Idling runs work posted to the main thread, such as callbacks from background threads, and
      // the sleep gives those threads time to post it.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    } while (System.currentTimeMillis() < end && (Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> !before.contains(t) && !t.isDaemon() && t.isAlive()) || !shadowOf(Looper.getMainLooper()).isIdle()));
  }

  /** Starts the activity as the host does and lets the work it starts finish. */
  static <T extends Activity> T launch(Class<T> type, Intent intent) throws InterruptedException {
    // Only threads missing from this snapshot are waited for, so long-lived threads from earlier
    // tests do not block.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    // setup takes the activity through create, start and resume, so any work started there is
    // already running when settle begins.
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    settle(before);
    return activity;
  }

  /**
   * Searches depth-first in child order and returns the first TextView, buttons included, whose
   * text equals the given text exactly, or null.
   */
  static View find(View v, String text) {
    if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View found = find(((ViewGroup) v).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /** Clicks the view showing {@code text} and lets the work it starts finish. */
  static boolean click(Activity activity, String text) throws InterruptedException {
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    // The label must be on screen, since a null from find is dereferenced before any click.
    boolean clicked = find(activity.getWindow().getDecorView(), text).performClick();
    settle(before);
    return clicked;
  }

  static void print(View v) {
    if (v instanceof TextView) System.out.println("text: " + ((TextView) v).getText());
    if (v instanceof ImageView) System.out.println("image: " + ((ImageView) v).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) v).getDrawable().getIntrinsicHeight());
    if (v instanceof WebView) {
      System.out.println("web: " + shadowOf((WebView) v).getLastLoadDataWithBaseURL().baseUrl);
      System.out.println(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
  }

  @Test public void start() throws Exception {
    String screen = System.getProperty("screen", "CropActivity");
    // Any screen name other than ReaderActivity, including the default, launches CropActivity.
    Class<? extends Activity> type = screen.equals("ReaderActivity") ? ReaderActivity.class : CropActivity.class;
    Intent intent = new Intent();
    for (String name : EXTRAS) if (System.getProperty(name) != null) intent.putExtra(name, System.getProperty(name));
    Activity activity = launch(type, intent);
    if (System.getProperty("click") != null) System.out.println("click " + System.getProperty("click") + ": " + click(activity, System.getProperty("click")));
    View root = activity.getWindow().getDecorView();
    // Draws the decor view at its laid-out size into an ARGB bitmap, saved as target/<screen>.png.
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    try (FileOutputStream o = new FileOutputStream("target/" + screen + ".png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, o); }
    print(root);
    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    // An image clip is copied out through the content resolver to a file. Otherwise the clip's
    // text is printed, or null when there is no clip.
    if (clip != null && clip.getItemAt(0).getUri() != null) {
      try (InputStream in = activity.getContentResolver().openInputStream(clip.getItemAt(0).getUri())) {
        Files.copy(in, Paths.get("target/clipboard.png"), StandardCopyOption.REPLACE_EXISTING);
      }
      System.out.println("clipboard: " + clip.getItemAt(0).getUri() + " (saved as target/clipboard.png)");
    } else System.out.println("clipboard: " + (clip == null ? null : clip.getItemAt(0).getText()));
    // The result code and extras show what a finishing screen hands back.
    System.out.println("finished: " + activity.isFinishing() + ", result: " + shadowOf(activity).getResultCode()
        + (shadowOf(activity).getResultIntent() == null ? "" : " " + shadowOf(activity).getResultIntent().getExtras()));
  }
}
