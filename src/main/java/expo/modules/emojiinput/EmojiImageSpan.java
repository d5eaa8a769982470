/*
 * Provides an inline text span that reserves a fixed width-by-height box, plus padding, and paints
 * either a transparent placeholder or an image loaded with Glide. The constructor starts the load
 * only for animated spans. When the image arrives, applyLoadedDrawable sizes it, starts it if it
 * can animate, and hands the span to onLoaded so the owner can redraw. getSize and draw both go
 * through getDrawable, so line layout and painting use the same bounds.
 */
package expo.modules.emojiinput;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import kotlin.jvm.functions.Function1;

final class EmojiImageSpan extends ImageSpan {
  private final String uri;
  private final String code;
  private Drawable drawable;
  private boolean loading = false;
  private final int width;
  private final int height;
  private final int horizontalPadding;
  private final int verticalPadding;
  private final boolean animate;
  private final ColorDrawable placeholder;
  private final Function1 onLoaded;
  private CustomTarget<Drawable> glideTarget;

  public EmojiImageSpan(
    Context context,
    String uri,
    String code,
    int width,
    int height,
    int horizontalPadding,
    int verticalPadding,
    boolean animate,
    Function1 onLoaded
  ) {
    // ImageSpan needs a drawable resource here, but draw and getSize use the overridden
    // getDrawable instead.
    super(context, android.R.drawable.ic_menu_gallery);
    this.uri = uri;
    this.code = code;
    this.width = width;
    this.height = height;
    this.horizontalPadding = horizontalPadding;
    this.verticalPadding = verticalPadding;
    this.animate = animate;
    this.onLoaded = onLoaded;
    placeholder = new ColorDrawable(Color.TRANSPARENT);
    placeholder.setBounds(0, 0, width, height);
    // Non-animated spans never load, and getDrawable gives them the transparent placeholder in
    // every case.
    if (animate && uri.length() > 0) {
      startLoad(context);
    }
  }

  /**
   * Runs on the Glide callback: it fixes the bounds to the span box, starts animation, and marks
   * loading finished before it notifies onLoaded.
   */
  private final void applyLoadedDrawable(Drawable drawable) {
    drawable.setBounds(0, 0, width, height);
    if (drawable instanceof Animatable) {
      ((Animatable) drawable).start();
    }
    this.drawable = drawable;
    this.loading = false;
    this.onLoaded.invoke(this);
  }

  // Loads the image at the span's size and swaps it in once it is ready.
  private final void startLoad(Context context) {
    // Stops duplicate requests while one is pending or done, and skips empty boxes, which keep the
    // placeholder.
    if (loading || drawable != null || width <= 0 || height <= 0) {
      return;
    }
    loading = true;
    // Binds the request to the application lifecycle rather than to a screen.
    Context appContext = context.getApplicationContext();

    // override plus fitCenter scales the image inside the width-by-height box without cropping.
    RequestBuilder<Drawable> requestBuilder =
      Glide.with(appContext).asDrawable().load(uri).override(width, height).fitCenter();

    glideTarget = new CustomTarget<Drawable>(width, height) {
      @Override
      public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        applyLoadedDrawable(resource);
      }

      @Override
      public void onLoadCleared(Drawable placeholderDrawable) {
        // Resets both flags so getDrawable falls back to the placeholder and a later startLoad can
        // request again.
        loading = false;
        drawable = null;
      }

      @Override
      public void onLoadFailed(Drawable errorDrawable) {
        // drawable stays null, so the placeholder remains visible.
        loading = false;
      }
    };

    requestBuilder.into(glideTarget);
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    Drawable drawable = getDrawable();
    if (drawable == null) {
      return;
    }
    if (animate && drawable instanceof Animatable) {
      ((Animatable) drawable).start();
    }
    Rect bounds = drawable.getBounds();
    // Centres the image vertically in the line; for top 0, bottom 60 and height 40, it is drawn at
    // y 10.
    float transY = top + (bottom - top - bounds.height()) / 2f;
    // The padding is added on the left only, while getSize reserves it on both sides.
    float transX = x + horizontalPadding;
    int saveCount = canvas.save();
    canvas.translate(transX, transY);
    try {
      drawable.setBounds(0, 0, bounds.width(), bounds.height());
      drawable.draw(canvas);
      drawable.setBounds(bounds);
    } finally {
      // Restores the canvas even if drawing throws, so the translate does not shift later spans.
      canvas.restoreToCount(saveCount);
    }
  }

  public final String getCode() {
    return code;
  }

  public final String getUri() {
    return uri;
  }

  @Override
  public Drawable getDrawable() {
    Drawable current = animate && drawable != null ? drawable : placeholder;
    if (current != null) {
      current.setBounds(0, 0, width, height);
    }
    return current;
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    Drawable drawable = getDrawable();
    if (drawable == null) {
      return width + horizontalPadding * 2;
    }
    Rect bounds = drawable.getBounds();
    // For example, bounds height 40 and vertical padding 4 give a 48-pixel box; with font ascent
    // -30 and descent 8 (height 38), extra is 10 and adjust is 5, so ascent becomes -35 and
    // descent 13.
    int boxHeight = bounds.height() + verticalPadding * 2;
    if (fm != null) {
      Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
      int fontHeight = metrics.descent - metrics.ascent;
      if (boxHeight > fontHeight) {
        int extraSpace = boxHeight - fontHeight;
        int adjust = extraSpace / 2;
        fm.ascent = metrics.ascent - adjust;
        fm.top = metrics.top - adjust;
        fm.descent = metrics.descent + adjust;
        fm.bottom = metrics.bottom + adjust;
      } else {
        fm.ascent = metrics.ascent;
        fm.descent = metrics.descent;
        fm.top = metrics.top;
        fm.bottom = metrics.bottom;
      }
    }
    // For width 40 and horizontal padding 4, the span advances 48 pixels.
    return bounds.width() + horizontalPadding * 2;
  }
}
