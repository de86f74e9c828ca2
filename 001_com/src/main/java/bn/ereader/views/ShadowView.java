/*
 * Draws a drop shadow behind an image whose size is given through setSize, rotated and offset
 * according to layout attributes. The shadow drawable, a nine-patch built from a bitmap resource
 * and its paint are static: the first instance creates them and all instances share them.
 * onMeasure records the view's size, and onDraw positions the shadow from it.
 */
package bn.ereader.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lorvoro.app.lib.R;

public class ShadowView extends View
{
    /**
     * Extra extent of the shadow on every side of the image, in pixels.
     */
    private float shadowSize;
    private float shadowOffsetX;
    private float shadowOffsetY;
    private int rotation;
    private static Drawable shadow;
    private static NinePatch shadowAntiAliased;
    private static Paint paintAntiAliased;
    /**
     * Shared by all instances, so setAntiAliased changes it for every view.
     */
    private static boolean isAntiAliased = true;
    private int shadowWidth;
    private int shadowHeight;
    private ThumbAlignment thumbAlignment = ThumbAlignment.BOTTOM;
    private int width = 0;
    private int height = 0;
    private int maxHeight = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;

    public ShadowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Set up the shadow
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomControls);
        shadowSize = array.getDimensionPixelSize(2, 0);
        shadowOffsetX = array.getDimensionPixelSize(0, 0);
        shadowOffsetY = array.getDimensionPixelSize(1, 0);
        int shadowAlpha = array.getInt(3, 255);
        rotation = array.getInt(6, 0);
        // Set only once, so the first instance's drawable and alpha apply to all later ones; the
        // same holds for the paint below.
        if (shadow == null)
        {
            shadow = array.getDrawable(7);
            shadow.setAlpha(shadowAlpha);
        }
        array.recycle();

        if (shadowAntiAliased == null)
        {
            Bitmap shadowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_shadow);
            byte[] shadowChunk = shadowBitmap.getNinePatchChunk();
            shadowAntiAliased = new NinePatch(shadowBitmap, shadowChunk, null);
        }
        if (paintAntiAliased == null)
        {
            paintAntiAliased = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintAntiAliased.setFilterBitmap(true);
            paintAntiAliased.setAntiAlias(true);
            paintAntiAliased.setAlpha(shadowAlpha);
        }
    }

    public static void setAntiAliased(boolean antiAliased)
    {
        isAntiAliased = antiAliased;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate(rotation, width / 2, height / 2);
        int imageLeft = (width - imageWidth) / 2;
        int imageTop = (height - imageHeight) / 2;
        // With bottom alignment, the image's bottom edge sits at the bottom of a maxHeight band
        // centered in the view. For example, height 300, maxHeight 200 and image height 150 give
        // 300 - 50 - 150 = 100.
        if (thumbAlignment == ThumbAlignment.BOTTOM)
        {
            imageLeft = (width - imageWidth) / 2;
            imageTop = height - (height - maxHeight) / 2 - imageHeight;
        }
        int shadowLeft = (int) (imageLeft - shadowSize);
        int shadowTop = (int) (imageTop - shadowSize);
        // The shadow rectangle starts shadowSize above and to the left of the image, moved by the
        // offsets, and is drawn at the origin of the translated canvas.
        canvas.translate((int) (shadowLeft + shadowOffsetX),
                (int) (shadowTop + shadowOffsetY));
        // The filtered nine-patch is used only for rotated views with anti-aliasing on; otherwise
        // the plain drawable is stretched to the same bounds.
        if (isAntiAliased && rotation != 0)
        {
            shadowAntiAliased.draw(canvas, new Rect(0, 0, shadowWidth, shadowHeight),
                    paintAntiAliased);
        }
        else
        {
            shadow.setBounds(0, 0, shadowWidth, shadowHeight);
            shadow.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the spec sizes for onDraw, which centers the image in them and rotates around
        // their middle.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Sizes the shadow to the image plus shadowSize on each side, then requests a new layout.
     */
    public void setSize(int imageWidth, int imageHeight, int maxHeight)
    {
        this.shadowWidth = (int) shadowSize * 2 + imageWidth;
        this.shadowHeight = (int) shadowSize * 2 + imageHeight;
        this.maxHeight = maxHeight;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        forceLayout();
    }

}
