/*
 * Gives the lib curl view the reader's GL page renderer: the constructor hands the superclass the
 * open reader activity from ReaderApplication along with the curl view, and every override only
 * calls the superclass. The overrides marked synchronized make mesh list changes, camera centring,
 * scale and view mode changes take this renderer's lock. Any other synchronized method of this
 * object therefore waits for them, so calls from the curl view's thread and the GL thread do not
 * interleave within them.
 */
package com.bn.nook.reader.lib.curlOGL;

import android.graphics.PointF;
import android.graphics.RectF;

import com.bn.nook.reader.curlOGL.CurlMesh;
import com.bn.nook.reader.lib.util.ReaderApplication;

/**
 * The lib curl view's renderer: the reader's GL page renderer, drawing for the open reader
 * activity and telling the curl view of its frames, with the members that the curl view calls.
 */
public class CurlRenderer extends com.bn.nook.reader.curlOGL.CurlRenderer {

    /**
     * The activity is read when the renderer is built, so a curl view built while no reader
     * activity is open hands the superclass whatever ReaderApplication returns then.
     */
    public CurlRenderer(CurlView curlView) {
        super(ReaderApplication.getActivity(), curlView);
    }

    @Override
    public synchronized void clearAllMeches() {
        super.clearAllMeches();
    }

    @Override
    public synchronized void addCurlMesh(CurlMesh mesh) {
        super.addCurlMesh(mesh);
    }

    @Override
    public synchronized void addMeshesToList(CurlMesh mesh, CurlMesh mesh2, CurlMesh mesh3) {
        super.addMeshesToList(mesh, mesh2, mesh3);
    }

    @Override
    public synchronized void centerCamera() {
        super.centerCamera();
    }

    /**
     * leftOrRight picks the page and is passed through to the superclass unchanged.
     */
    @Override
    public RectF getPageRect(int leftOrRight) {
        return super.getPageRect(leftOrRight);
    }

    @Override
    public void reassignTextureIDs() {
        super.reassignTextureIDs();
    }

    @Override
    public synchronized void removeCurlMesh(CurlMesh mesh) {
        super.removeCurlMesh(mesh);
    }

    @Override
    public boolean scrollViewRect(float scrollX, float scrollY) {
        return super.scrollViewRect(scrollX, scrollY);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public synchronized void setScale(float scale) {
        super.setScale(scale);
    }

    @Override
    public synchronized boolean setViewMode() {
        return super.setViewMode();
    }

    @Override
    public void translate(PointF pointF) {
        super.translate(pointF);
    }
}
