// Stand-in for CameraX's PreviewView (androidx.camera:camera-view), which no registry here
// serves. A camera is a device: this view shows no camera feed, only what it draws itself (its
// background), and getBitmap() hands that frame on.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public final class PreviewView extends FrameLayout {

  public PreviewView(Context context) {
    super(context);
  }

  public PreviewView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  /** The frame now shown, or null before the view has a size. */
  @Nullable
  public Bitmap getBitmap() {
    // Here null depends only on size; CameraX's PreviewView also returns null while no preview is
    // streaming.
    if (getWidth() == 0 || getHeight() == 0) {
      return null;
    }
    Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    draw(new Canvas(bitmap));
    return bitmap;
  }
}
