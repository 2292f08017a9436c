/*
 * Collects a handwritten signature on a full-screen form and returns it to the calling activity as
 * a PNG data URL. The layout is built in code, and the inner SignatureView records touch strokes
 * as point lists in a fixed 1000 by 400 logical space, scaling them to the view's real size only
 * when drawing. The clear button empties the stroke list. Confirm asks the view for an export,
 * which crops the ink to its bounding box, centers it on a 1000 by 400 transparent PNG and
 * Base64-encodes it. If there is too little ink, confirm shows a toast and the activity stays
 * open.
 */
package tw.cyviren.nyvsrepair;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SignatureActivity extends Activity {
  /**
   * Result extra key; its value is a string of the form "data:image/png;base64,..." produced by
   * exportDataUrl.
   */
  public static final String EXTRA_SIGNATURE_DATA_URL = "signature_data_url";
  private SignatureView signatureView;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(238, 242, 246));

    TextView title = new TextView(this);
    title.setText("驗收簽名");
    title.setTextColor(Color.WHITE);
    title.setTextSize(20);
    title.setGravity(Gravity.CENTER);
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    title.setBackgroundColor(Color.rgb(11, 58, 103));
    root.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));

    TextView hint = new TextView(this);
    hint.setText("直拿、橫拿都可以；請在簽名框內簽名");
    hint.setTextColor(Color.rgb(71, 85, 105));
    hint.setTextSize(14);
    hint.setGravity(Gravity.CENTER);
    hint.setBackgroundColor(Color.WHITE);
    root.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)));

    FrameLayout boardHolder = new FrameLayout(this);
    boardHolder.setPadding(dp(10), dp(10), dp(10), dp(10));
    // A zero height with weight 1 gives the board all vertical space left between the hint and the
    // action bar.
    root.addView(boardHolder, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    signatureView = new SignatureView(this);
    // Although MATCH_PARENT is requested, SignatureView.onMeasure shrinks itself to a 5:2 box, and
    // Gravity.CENTER centers that box in the padded holder.
    boardHolder.addView(signatureView,
        new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

    LinearLayout actions = new LinearLayout(this);
    actions.setGravity(Gravity.CENTER);
    actions.setPadding(dp(12), dp(8), dp(12), dp(8));
    actions.setBackgroundColor(Color.WHITE);

    Button clear = new Button(this);
    clear.setText("清除");
    LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams(0, dp(52), 1);
    clearLp.setMargins(0, 0, dp(8), 0);
    actions.addView(clear, clearLp);

    Button confirm = new Button(this);
    confirm.setText("確認");
    LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(0, dp(52), 1);
    confirmLp.setMargins(dp(8), 0, 0, 0);
    actions.addView(confirm, confirmLp);

    root.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, dp(76)));
    setContentView(root);

    clear.setOnClickListener(v -> signatureView.clear());
    confirm.setOnClickListener(v -> {
      String dataUrl = signatureView.exportDataUrl();
      // A null export means fewer than two recorded points, so no result is set and the user must
      // keep signing.
      if (dataUrl == null) {
        Toast.makeText(this, "請先完成簽名", Toast.LENGTH_SHORT).show();
        return;
      }
      Intent result = new Intent();
      result.putExtra(EXTRA_SIGNATURE_DATA_URL, dataUrl);
      setResult(RESULT_OK, result);
      finish();
    });
  }

  /**
   * Converts density-independent units to pixels; for example, at density 2.0, dp(52) gives 104
   * px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private static class SignatureView extends View {
    // Strokes are stored in a fixed logical coordinate space, independent of the view size.
    private static final float LOGICAL_W = 1000f;
    /**
     * These two values fix the view's 2.5:1 aspect ratio and the export bitmap's pixel size.
     */
    private static final float LOGICAL_H = 400f;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each inner list is one finger-down-to-up stroke in logical coordinates; currentStroke
     * aliases the last entry while a finger is down.
     */
    private final List<List<PointF>> strokes = new ArrayList<>();
    private List<PointF> currentStroke;

    SignatureView(Activity context) {
      super(context);
      setBackgroundColor(Color.WHITE);
      borderPaint.setColor(Color.rgb(148, 163, 184));
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
      inkPaint.setColor(Color.rgb(17, 24, 39));
      inkPaint.setStyle(Paint.Style.STROKE);
      inkPaint.setStrokeCap(Paint.Cap.ROUND);
      inkPaint.setStrokeJoin(Paint.Join.ROUND);
      inkPaint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Fits the largest 5:2 box inside the offered size; for example, with 1000 by 300 available, h
     * becomes 400, which exceeds 300, so h is 300 and w is 750.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int maxW = MeasureSpec.getSize(widthMeasureSpec);
      int maxH = MeasureSpec.getSize(heightMeasureSpec);
      if (maxW > 0 && maxH > 0) {
        float targetRatio = LOGICAL_W / LOGICAL_H;
        int w = maxW;
        int h = Math.round(w / targetRatio);
        if (h > maxH) {
          h = maxH;
          w = Math.round(h * targetRatio);
        }
        setMeasuredDimension(w, h);
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The one-pixel inset keeps more of the centered border stroke inside the view bounds.
      canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, borderPaint);
      for (List<PointF> stroke : strokes) {
        drawStroke(canvas, stroke);
      }
    }

    private void drawStroke(Canvas canvas, List<PointF> stroke) {
      if (stroke == null || stroke.isEmpty()) return;
      Path path = new Path();
      PointF first = stroke.get(0);
      path.moveTo(scaleX(first.x), scaleY(first.y));
      for (int i = 1; i < stroke.size(); i++) {
        PointF p = stroke.get(i);
        path.lineTo(scaleX(p.x), scaleY(p.y));
      }
      // A path that holds only a moveTo draws nothing, so a lone point is drawn as a dot whose
      // radius is half the ink width.
      if (stroke.size() == 1) {
        canvas.drawCircle(scaleX(first.x), scaleY(first.y), inkPaint.getStrokeWidth() / 2f, inkPaint);
      } else {
        canvas.drawPath(path, inkPaint);
      }
    }

    /**
     * Maps logical coordinates to view pixels; for example, logical x 500 on a 750 px wide view
     * becomes 375.
     */
    private float scaleX(float logicalX) { return logicalX / LOGICAL_W * getWidth(); }
    private float scaleY(float logicalY) { return logicalY / LOGICAL_H * getHeight(); }

    private PointF toLogical(float x, float y) {
      // Divides by at least 1 so this works before layout, and clamps to the logical range; for
      // example, x 900 on a 750 px view gives 1200, clamped to 1000.
      float lx = Math.max(0, Math.min(LOGICAL_W, x / Math.max(1, getWidth()) * LOGICAL_W));
      float ly = Math.max(0, Math.min(LOGICAL_H, y / Math.max(1, getHeight()) * LOGICAL_H));
      return new PointF(lx, ly);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          currentStroke = new ArrayList<>();
          currentStroke.add(toLogical(event.getX(), event.getY()));
          // The stroke is added to the list at once, so onDraw shows it while it is still being
          // drawn.
          strokes.add(currentStroke);
          invalidate();
          return true;
        case MotionEvent.ACTION_MOVE:
          if (currentStroke != null) {
            // Batched intermediate samples are appended in order before the current position, so
            // fast movements keep their shape.
            for (int i = 0; i < event.getHistorySize(); i++) {
              currentStroke.add(toLogical(event.getHistoricalX(i), event.getHistoricalY(i)));
            }
            currentStroke.add(toLogical(event.getX(), event.getY()));
            invalidate();
          }
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          if (currentStroke != null) {
            currentStroke.add(toLogical(event.getX(), event.getY()));
            // Clearing currentStroke makes stray MOVE events ignored until the next DOWN.
            currentStroke = null;
            invalidate();
          }
          return true;
      }
      // Returning true for every action keeps the view receiving the rest of the gesture.
      return true;
    }

    void clear() {
      strokes.clear();
      currentStroke = null;
      invalidate();
    }

    String exportDataUrl() {
      List<PointF> all = new ArrayList<>();
      for (List<PointF> stroke : strokes) all.addAll(stroke);
      // DOWN and UP each add a point, so even a single tap reaches two points and passes this
      // check.
      if (all.size() < 2) return null;
      // The bounding box starts at opposite extremes, and this is valid because toLogical clamps
      // every point into the logical range.
      float minX = LOGICAL_W, minY = LOGICAL_H, maxX = 0, maxY = 0;
      for (PointF p : all) {
        minX = Math.min(minX, p.x);
        minY = Math.min(minY, p.y);
        maxX = Math.max(maxX, p.x);
        maxY = Math.max(maxY, p.y);
      }
      // A floor of 1 avoids division by zero when all points share an x or a y, as in a straight
      // vertical or horizontal line.
      float bw = Math.max(1, maxX - minX);
      float bh = Math.max(1, maxY - minY);

      // The output is always 1000 by 400 pixels, whatever the screen size.
      Bitmap bitmap = Bitmap.createBitmap((int) LOGICAL_W, (int) LOGICAL_H, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(Color.TRANSPARENT);

      Paint outputPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      outputPaint.setColor(Color.rgb(17, 24, 39));
      outputPaint.setStyle(Paint.Style.STROKE);
      outputPaint.setStrokeCap(Paint.Cap.ROUND);
      outputPaint.setStrokeJoin(Paint.Join.ROUND);
      // The width is in bitmap pixels and is not density-scaled, so exported ink looks the same on
      // every device.
      outputPaint.setStrokeWidth(6f);

      float marginX = 40f, marginY = 28f;
      // Uniform scale that fits the box inside the margins; for example, a 200 by 100 box gives
      // min(4.6, 3.44) = 3.44, drawn as 688 by 344 at offset (156, 28).
      float scale = Math.min((LOGICAL_W - marginX * 2) / bw, (LOGICAL_H - marginY * 2) / bh);
      float drawW = bw * scale;
      float drawH = bh * scale;
      float offsetX = (LOGICAL_W - drawW) / 2f;
      float offsetY = (LOGICAL_H - drawH) / 2f;

      for (List<PointF> stroke : strokes) {
        if (stroke.isEmpty()) continue;
        Path path = new Path();
        PointF first = stroke.get(0);
        path.moveTo(offsetX + (first.x - minX) * scale, offsetY + (first.y - minY) * scale);
        for (int i = 1; i < stroke.size(); i++) {
          PointF p = stroke.get(i);
          path.lineTo(offsetX + (p.x - minX) * scale, offsetY + (p.y - minY) * scale);
        }
        if (stroke.size() == 1) {
          // The radius of 3 matches half of the 6 px output stroke.
          canvas.drawCircle(offsetX + (first.x - minX) * scale, offsetY + (first.y - minY) * scale, 3f, outputPaint);
        } else {
          canvas.drawPath(path, outputPaint);
        }
      }

      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      // The PNG bytes are already in the stream, so the bitmap's pixel memory can be released
      // before encoding.
      bitmap.recycle();
      // NO_WRAP keeps the Base64 text free of line breaks, which a data URL cannot contain.
      String base64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
      return "data:image/png;base64," + base64;
    }
  }
}
