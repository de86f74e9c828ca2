/*
 * Renders a single-page curl. On each GL frame it gives the page flip a texture for the page being
 * turned to and draws either a flip frame or a still page. The draw command picks the mode, and
 * onEndedDrawing moves it from flipping to still once the animation stops, committing a forward
 * turn. Page bitmaps come from drawPage, which letterboxes the bitmap set through setBitmap into a
 * screen-sized bitmap. The still page uses the texture id set through setTexture.
 */
package com.bn.nook.reader.epub3.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bn.nook.reader.epub3.pageflip.Page;
import com.bn.nook.reader.epub3.pageflip.PageFlip;
import com.bn.nook.reader.epub3.pageflip.PageFlipState;

public class SinglePageRender extends PageRender {

    /**
     * GL texture id from setTexture. It is bound as the still page's first texture only when that
     * page has none yet.
     */
    private int mTextureId;

    public SinglePageRender(Context context, PageFlip flip, Handler handler,
            int drawCmd) {
        super(context, flip, handler, drawCmd);
    }

    @Override
    public void onDrawFrame() {
        // Frees textures the flip no longer uses before any new one is uploaded in this frame.
        mPageFlip.deleteUnusedTextures();
        Page first = mPageFlip.getFirstPage();

        switch (mDrawCommand) {
            // page is being flipped
            case 0:
            case 1:
                // A forward flip uploads the new page into the second texture, which becomes the
                // first once a forward flip ends; a backward flip uploads into the first. The
                // isSet checks limit the upload to the first frame of a flip instead of every
                // frame.
                if (mPageFlip.getFlipState() == PageFlipState.FORWARD_FLIP) {
                    if (!first.isSecondTextureSet()) {
                        // drawPage recycles the old mBitmap and returns a new screen-sized one. If
                        // mBitmap is null it returns null, no texture is set, and each frame
                        // repeats this until setBitmap supplies a bitmap.
                        mBitmap = drawPage(mBitmap);
                        if (mBitmap != null) {
                            first.setSecondTexture(mBitmap);
                        }
                    }
                } else {
                    if (!first.isFirstTextureSet()) {
                        mBitmap = drawPage(mBitmap);
                        if (mBitmap != null) {
                            first.setFirstTexture(mBitmap);
                        }
                    }
                }
                mPageFlip.drawFlipFrame();
                break;
            // page is still
            case 2:
                if (!first.isFirstTextureSet()) {
                    first.setFirstTexture(mTextureId);
                }
                mPageFlip.drawPageFrame();
                break;
        }
        // notify that the frame has been drawn
        Message message = Message.obtain();
        // arg1 carries the command just drawn, 0, 1 or 2.
        message.what = 1;
        message.arg1 = mDrawCommand;
        mHandler.sendMessage(message);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // Old bitmaps are recycled before the replacement is made, so nothing else may still use
        // them. The page's float width and height are truncated to int for the new bitmap.
        if (mBackgroundBitmap != null)
            mBackgroundBitmap.recycle();

        if (mBitmap != null)
            mBitmap.recycle();

        Page first = mPageFlip.getFirstPage();
        mBitmap = Bitmap
                .createBitmap((int) first.width(), (int) first.height(),
                        Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);
    }

    @Override
    public boolean onEndedDrawing(int commandFlag) {
        if (commandFlag == 1) {
            // While the flip still animates, the command stays 1 so the next frame draws another
            // flip frame.
            if (mPageFlip.animating()) {
                mDrawCommand = 1;
                return true;
            }

            PageFlipState curState = mPageFlip.getFlipState();
            // Only END_WITH_FORWARD promotes the second texture to the first and advances mPageNo.
            // Every state then moves to the still command 2.
            if (curState == PageFlipState.END_WITH_FORWARD) {
                mPageFlip.getFirstPage().setFirstTextureWithSecond();
                ++mPageNo;
            }
            mDrawCommand = 2;
            return true;
        }
        // Any flag other than 1 is not handled, which is reported by returning false.
        return false;
    }

    /**
     * Fits bmpContent into a new bitmap the size of the default display, keeping its aspect ratio
     * and centring it, then recycles bmpContent. The caller must drop its reference and use the
     * returned bitmap.
     */
    private Bitmap drawPage(Bitmap bmpContent) {
        if (bmpContent == null)
            return null;

        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        Bitmap bmpPage = Bitmap.createBitmap(outMetrics.widthPixels,
                outMetrics.heightPixels, Bitmap.Config.ARGB_8888);

        mCanvas.setBitmap(bmpPage);
        // This fill shows in whatever margins the scaled content leaves uncovered.
        mCanvas.drawColor(0xFFADADAD);

        float ratioContent = (float) bmpContent.getWidth() / bmpContent.getHeight();

        RectF contentBounds = new RectF();
        float ratioScreen = (float) outMetrics.widthPixels / outMetrics.heightPixels;

        // Screen wider than content: fit the height and centre horizontally. For a 1920x1080
        // screen and 800x1000 content, scaledWidth is 800*1080/1000 = 864, computed in int before
        // widening to float. marginLeft is (1920-864)/2 = 528, so the bounds run 528..1392 by
        // 0..1080.
        if (ratioScreen > ratioContent) {
            float scaledWidth = bmpContent.getWidth() * bmpPage.getHeight()
                    / bmpContent.getHeight();

            contentBounds.bottom = bmpPage.getHeight();
            float marginLeft = (bmpPage.getWidth() - scaledWidth) / 2;

            if (marginLeft < 0)
                marginLeft = 0;

            contentBounds.left = marginLeft;
            contentBounds.right = contentBounds.left + scaledWidth;

        } else {
            // Otherwise fit the width and centre vertically. For a 1080x1920 screen and 800x1000
            // content, scaledHeight is 1000*1080/800 = 1350, top is (1920-1350)/2 = 285 and bottom
            // is 1635; left stays 0 from the new RectF.
            int scaledHeight = bmpContent.getHeight() * bmpPage.getWidth()
                    / bmpContent.getWidth();

            contentBounds.right = bmpPage.getWidth();
            contentBounds.top = (bmpPage.getHeight() - scaledHeight) / 2;
            contentBounds.bottom = contentBounds.top + scaledHeight;
        }
        mCanvas.drawBitmap(bmpContent, null, contentBounds, new Paint());

        bmpContent.recycle();
        return bmpPage;
    }

    @Override
    public boolean canFlipForward() {
        // With mTotalPage 10, pages 1 to 9 can flip forward and page 10 cannot.
        return mPageNo < mTotalPage;
    }

    @Override
    public boolean canFlipBackward() {
        if (mPageNo > 1) {
            // This check has a side effect: when the flip is allowed it copies the first texture
            // into the second. At page 1 nothing changes.
            mPageFlip.getFirstPage().setSecondTextureWithFirst();
            return true;
        }
        return false;
    }

    @Override
    public void setTexture(int texture) {
        mTextureId = texture;
    }

    public void setBitmap(Bitmap bmp) {
        mBitmap = bmp;
    }
}
