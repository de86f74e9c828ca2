package com.bn.nook.drpcommon.components.gl.interfaces;

import static android.opengl.GLES20.*;

import android.util.SparseArray;

import com.bn.nook.cloud.iface.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Manager of textures. Loads and binds textures asynchronously, returns id of bound texture.
 Texture may be link to another while async loading is working.
 * */
public class TexturesCacher {
    private static final String TAG = "TexturesCacher";
    /**
     * Ids of the textures.
     */
    private final int[] mTextures;
    /**
     * Flags of texture is busy.
     */
    private final boolean[] mTextureBusyFlags;
    /**
     * Textures number.
     */
    private final int mTexturesCount;
    /**
     * Provide images.
     */
    private BasePagesAdapter mPagesAdapter;
    /**
     * Tasks for loading images asynchronously.
     */
    private SparseArray<FutureTask<TextureData>> mTasks = new SparseArray<FutureTask<TextureData>>();
    /**
     * Max pages aspect.
     */
    private float mMaxAspect = 0;

    /**
     * Creates with ability draw stub texture.
     */
    public TexturesCacher(int[] textures, BasePagesAdapter pagesAdapter) {
        // textures[0] is reserved as the stub, so the array needs at least one id. All GL calls
        // here need a current GL context on the calling thread.
        mTextures = textures;
        mPagesAdapter = pagesAdapter;
        mTexturesCount = textures.length;
        mTextureBusyFlags = new boolean[mTexturesCount];
        // First texture is always busy (for stubs)
        mTextureBusyFlags[0] = true;

        glBindTexture(GL_TEXTURE_2D, textures[0]);
        // create one black pixel image
        ByteBuffer byteBuffer = genCheckImage(1, 1);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 1, 1,
                0, GL_RGBA, GL_UNSIGNED_BYTE, byteBuffer);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    }

    /**
     * Check linked texture. If it is ready bind new one else use linked.
     */
    public void checkLinkedTexture(BasePage page) {
        // Only pages without a texture, or still on the stub, are checked. Once the real texture
        // is set, its image is not uploaded again.
        if (page.mTextureID != -1 && page.mTextureID != mTextures[0]) {
            return;
        }

        FutureTask<TextureData> task = mTasks.get(page.mIndex);

        // First visit: the stub is shown and loading starts.
        if (task == null) {
            // Task of loading texture still not started
            page.mTextureID = mTextures[0];
            page.mIsDefault = true;
            mTasks.put(page.mIndex, mPagesAdapter.doLoad(page));
            return;
        }

        // Task already started. Still loading
        if (!task.isDone()) {
            page.mTextureID = mTextures[0];
            return;
        }

        // Set new task if canceled
        try {
            TextureData textureData;
            // A cancelled or empty load is restarted, and the page keeps the stub meanwhile.
            if (task.isCancelled() || (textureData = task.get()) == null) {
                page.mTextureID = mTextures[0];
                mTasks.put(page.mIndex, mPagesAdapter.doLoad(page));
                return;
            }

            // mTextureIndex must have been set by prepareTexture. An index of -1 throws here, is
            // caught below, and leaves the page on the stub.
            page.mTextureID = mTextures[page.mTextureIndex];
            page.mIsDefault = false;

            // Set aspect for first run
            if (Float.isNaN(page.mTextureAspect)) {
                // The aspect is height / width, set once per page. A 1200x1600 image gives 1.333.
                // mMaxAspect only ever grows.
                page.mTextureAspect = ((float) textureData.mHeight) / textureData.mWidth;
                if (page.mTextureAspect > mMaxAspect) {
                    mMaxAspect = page.mTextureAspect;
                }
                page.applyAspect();
            }

            glBindTexture(GL_TEXTURE_2D, page.mTextureID);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // Non-RGBA formats are uploaded as 16-bit 5-6-5 pixels, and RGBA as bytes.
            int type = textureData.mFormat != GL_RGBA ? GL_UNSIGNED_SHORT_5_6_5 : GL_UNSIGNED_BYTE;
            glTexImage2D(GL_TEXTURE_2D, 0, textureData.mFormat,
                    textureData.mWidth, textureData.mHeight,
                    0, textureData.mFormat, type, textureData.mByteBuffer);
        } catch (ExecutionException e) {
            Log.e(TAG, " [DRP]       " + "[checkLinkedTexture failed] " + e.getLocalizedMessage() + " at page index " + page.mIndex);
            page.mTextureID = mTextures[0];
            mTasks.put(page.mIndex, mPagesAdapter.doLoad(page));
        } catch (Exception e) {
            Log.e(TAG, " [DRP]       " + "[checkLinkedTexture failed] " + e.getLocalizedMessage() + " at page index " + page.mIndex);
            page.mTextureID = mTextures[0];
        }
    }

    /**
     * Takes free texture for page.
     */
    public void prepareTexture(BasePage page) {
        // Slot 0 is never handed out because it stays flagged busy from construction.
        page.mTextureIndex = getFreeTextureIndex();
        mTextureBusyFlags[page.mTextureIndex] = true;
    }

    /**
     * Sets new Pages Adapter. All textures will be release
     */
    public void setPagesAdapter(BasePagesAdapter pagesAdapter) {
        // We can change textures free status so. Because textures will loaded
        // later
        for (int i = 1; i < mTexturesCount; i++) {
            // Starts at 1 so the stub slot stays reserved. Pending tasks are left as they are.
            mTextureBusyFlags[i] = false;
        }
        this.mPagesAdapter = pagesAdapter;
    }

    /**
     * Unbinds texture for page.
     */
    public void unbindTexture(BasePage page) {
        try {
            // Errors are swallowed, so the page is always left unbound below.
            mTextureBusyFlags[page.mTextureIndex] = false;
            FutureTask<TextureData> task = mTasks.get(page.mIndex);
            if (task != null) {
                task.cancel(true);
            }
            mTasks.remove(page.mIndex);
        } catch (Exception e) {
        }
        page.mTextureIndex = -1;
        page.mTextureID = -1;
    }

    /**
     * Generates black image
     */
    private ByteBuffer genCheckImage(int width, int height) {
        // 4 bytes per RGBA pixel, all zero, including alpha.
        byte data[] = new byte[width * height * 4];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int index = (i * height + j) * 4;
                data[index] = (byte) 0;
                data[index + 1] = (byte) 0;
                data[index + 2] = (byte) 0;
                data[index + 3] = (byte) 0;
            }
        }
        return ByteBuffer.wrap(data);
    }

    /**
     * Returns id of not busy texture.
     */
    private int getFreeTextureIndex() {
        // Returns the first free slot, or -1 when all slots are busy.
        for (int i = 0; i < mTexturesCount; i++) {
            if (!mTextureBusyFlags[i]) {
                return i;
            }
        }
        return -1;
    }

    public float getMaxAspect() {
        return mMaxAspect;
    }

}
