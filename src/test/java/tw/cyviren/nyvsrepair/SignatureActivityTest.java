/*
 * Robolectric tests that drive SignatureActivity as a caller would, checking real pixels in native
 * graphics mode. start() resolves the intent through the manifest and builds the screen. The part,
 * board and button helpers then find views by child index, and touch and stroke feed MotionEvents
 * to the board. Results come back through the shadow: confirmed() decodes the PNG from the result
 * intent, and drawnBoard() renders what the board shows now. Every test must call start() first,
 * because controller and activity are set only there.
 */
package tw.cyviren.nyvsrepair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Each use of the screen, started from a caller's intent, then the rules that those uses rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureActivityTest {
  /**
   * confirmed() requires the result string to begin with exactly this prefix, and strips it before
   * Base64 decoding.
   */
  private static final String PREFIX = "data:image/png;base64,";
  /**
   * Live ink is compared pixel-exact against this colour, so the board must draw strokes in it
   * with no blending at stroke centres.
   */
  private static final int INK = Color.rgb(17, 24, 39);
  /**
   * Kept so that configurationChange() can later act on the same screen.
   */
  private ActivityController<SignatureActivity> controller;
  private SignatureActivity activity;

  /** Starts the screen as a caller does; the intent must resolve through the project's manifest. */
  private void start() {
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    // Starting for a result lets the shadow capture the intent that the real caller would send.
    caller.startActivityForResult(new Intent(caller, SignatureActivity.class), 7);
    Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
    assertNotNull(caller.getPackageManager().resolveActivity(started, 0));
    controller = Robolectric.buildActivity(SignatureActivity.class, started).setup();
    activity = controller.get();
  }

  /** The parts of the screen, top down: title, hint, board holder, buttons. */
  private View part(int index) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Children are read by position: 0 title, 1 hint, 2 board holder, 3 button row; reordering the
    // layout breaks every helper.
    return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
  }

  private View board() { return ((ViewGroup) part(2)).getChildAt(0); }

  private TextView button(int index) { return (TextView) ((ViewGroup) part(3)).getChildAt(index); }

  private void clear() { button(0).performClick(); }

  private void confirm() { button(1).performClick(); }

  private void touch(int action, float x, float y) {
    // Coordinates are in the board's own view pixels; the event time and meta state are both 0.
    board().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  /**
   * Equal ends make a tap, which later tests rely on to leave a dot.
   */
  private void stroke(float x1, float y1, float x2, float y2) {
    touch(MotionEvent.ACTION_DOWN, x1, y1);
    touch(MotionEvent.ACTION_MOVE, x2, y2);
    touch(MotionEvent.ACTION_UP, x2, y2);
  }

  private void assertRefused() {
    confirm();
    assertEquals("請先完成簽名", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    // The result code must stay at its default of RESULT_CANCELED, so a refusal sets no result.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  /** Confirms and returns the PNG that the result holds. */
  private Bitmap confirmed() {
    confirm();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    String url = shadowOf(activity).getResultIntent()
        .getStringExtra(SignatureActivity.EXTRA_SIGNATURE_DATA_URL);
    assertTrue(url.startsWith(PREFIX));
    // Base64.DEFAULT decoding accepts wrapped input too, so this check is what enforces a
    // single-line string.
    assertFalse(url.contains("\n"));
    byte[] png = Base64.decode(url.substring(PREFIX.length()), Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(png, 0, png.length);
  }

  private Bitmap drawnBoard() {
    Bitmap bitmap = Bitmap.createBitmap(board().getWidth(), board().getHeight(), Bitmap.Config.ARGB_8888);
    board().draw(new Canvas(bitmap));
    return bitmap;
  }

  /**
   * The exported background is transparent, so any alpha above 0 counts as ink.
   */
  private static boolean inked(Bitmap png, int x, int y) { return Color.alpha(png.getPixel(x, y)) > 0; }

  @Test public void signsAndReturnsThePngDataUrl() {
    start();
    stroke(30, 30, 90, 60);
    stroke(200, 80, 250, 100);
    stroke(150, 20, 150, 20);
    Bitmap png = confirmed();
    // The export is always 1000 by 400, whatever size the board has on screen.
    assertEquals(1000, png.getWidth());
    assertEquals(400, png.getHeight());
    assertFalse(inked(png, 0, 0));
  }

  @Test public void refusesFewerThanTwoPoints() {
    start();
    assertRefused();
    // A DOWN alone gives one point, which is still too few to confirm.
    touch(MotionEvent.ACTION_DOWN, 150, 60);
    assertRefused();
  }

  @Test public void clearWipesTheBoardAndSigningWorksAgain() {
    start();
    stroke(30, 60, 270, 60);
    clear();
    // After clear the stroke's pixel is back to the white background, and the point count resets,
    // since confirming is refused again.
    assertEquals(Color.WHITE, drawnBoard().getPixel(150, 60));
    assertRefused();
    stroke(30, 60, 270, 60);
    assertNotNull(confirmed());
  }

  @Test public void showsTheScreenAndLiveInkWithBatchedSamples() {
    start();
    assertEquals("驗收簽名", ((TextView) part(0)).getText().toString());
    assertEquals("直拿、橫拿都可以；請在簽名框內簽名", ((TextView) part(1)).getText().toString());
    assertEquals("清除", button(0).getText().toString());
    assertEquals("確認", button(1).getText().toString());
    Bitmap blank = drawnBoard();
    assertEquals(Color.WHITE, blank.getPixel(150, 60));
    assertEquals(Color.rgb(148, 163, 184), blank.getPixel(1, 60));

    // One MOVE carries a sample at (150, 100) before its own point; the finger is still down.
    touch(MotionEvent.ACTION_DOWN, 30, 30);
    MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 100, 0);
    // addBatch makes (150, 100) a historical sample and (270, 30) the current point, so both are
    // inked only if the board draws the historical samples.
    move.addBatch(1, 270, 30, 1, 1, 0);
    board().dispatchTouchEvent(move);
    Bitmap live = drawnBoard();
    assertEquals(INK, live.getPixel(150, 100));
    assertEquals(INK, live.getPixel(270, 30));
  }

  @Test public void keepsStrokesAndTheRatioWhenTurned() {
    start();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    // Portrait: the width limits the board.
    assertEquals(part(2).getWidth() - 20, board().getWidth());
    // Width to height is 5:2, the same 2.5 ratio as the 1000 by 400 export.
    assertEquals(board().getWidth() * 2, board().getHeight() * 5);
    stroke(30, 30, 270, 30);

    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange();
    shadowOf(Looper.getMainLooper()).idle();
    // The same instance must survive the turn, so the strokes are kept only by the board rescaling
    // them.
    assertSame(activity, controller.get());
    // Landscape: the height limits it; the stroke is redrawn at the new size.
    int h = part(2).getHeight() - 20;
    assertEquals(h, board().getHeight());
    assertEquals(Math.round(h * 2.5f), board().getWidth());
    // On a 300 by 120 portrait board, the stroke at y 30 lies a quarter of the way down and
    // crosses the middle, so this point is inked only if the stroke was scaled with the board.
    assertEquals(INK, drawnBoard().getPixel(board().getWidth() / 2, Math.round(h / 4f)));
  }

  /** exportDataUrl's worked example: a 200x100 box scales by 3.44 to 688x344 at (156, 28). */
  @Test public void exportCropsScalesAndCentresTheInk() {
    start();
    stroke(30, 30, 90, 60);
    stroke(90, 30, 90, 30);
    Bitmap png = confirmed();
    int[] px = new int[1000 * 400];
    png.getPixels(px, 0, 1000, 0, 0, 1000, 400);
    // Extremes start out of range so that the first inked pixel sets all four bounds.
    int minX = 1000, minY = 400, maxX = -1, maxY = -1;
    for (int i = 0; i < px.length; i++) {
      if (Color.alpha(px[i]) == 0) continue;
      minX = Math.min(minX, i % 1000);
      maxX = Math.max(maxX, i % 1000);
      minY = Math.min(minY, i / 1000);
      maxY = Math.max(maxY, i / 1000);
    }
    // The ink is 6 wide, so the box reaches 3 past the scaled points.
    assertEquals(153, minX, 2);
    assertEquals(847, maxX, 2);
    assertEquals(25, minY, 2);
    assertEquals(375, maxY, 2);
    // The tap sits at the box's top-right corner, so it maps to (156 + 688, 28).
    assertTrue("the tap is a dot", inked(png, 844, 28));
  }

  @Test public void clampsPointsDraggedPastTheEdges() {
    start();
    touch(MotionEvent.ACTION_DOWN, 150, 60);
    // -500 clamps to the left edge, and 1000 clamps to the right edge.
    touch(MotionEvent.ACTION_MOVE, -500, 60);
    touch(MotionEvent.ACTION_MOVE, 1000, 60);
    touch(MotionEvent.ACTION_UP, 1000, 60);
    // The tap at y 0 sets the box's top edge, and the stroke at y 60 sets its bottom.
    stroke(300, 0, 300, 0);
    // Clamped, the ink spans 0..1000 x 0..200 (logical) and scales by 0.92 to x 40..960, y 108..292.
    Bitmap png = confirmed();
    // (40, 292) is the stroke's left end at the box bottom, and (960, 108) is the tap at its
    // top-right corner.
    assertTrue(inked(png, 40, 292));
    assertTrue(inked(png, 960, 108));
  }
}
