package com.facefr.so;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalvavex.szt.struct.NV21PhotoBufParam;
import com.dalvavex.szt.struct.OFDataParam;
import com.dalvavex.szt.util.BmpUtil;

import java.util.Arrays;

/**
 * Stand-in for the camera + liveness-detection device library (native, drives the front camera).
 * Plain: liveCheck "captures" one placeholder face frame (a grey NV21 image) and reports the live
 * check passed; the best photo is a grey JPEG of the same size until setPhotoJpgBuffer replaces it.
 */
public class InvokeSoLib {

    private static final InvokeSoLib INSTANCE = new InvokeSoLib();
    private static final int WIDTH = 120;
    private static final int HEIGHT = 160;

    private byte[] frame;
    private byte[] jpg;

    public static InvokeSoLib getInstance() {
        return INSTANCE;
    }

    /** Captures the face and runs the live check; true when it passed. */
    public synchronized boolean liveCheck() {
        frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Bitmap bm = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.GRAY);
        jpg = BmpUtil.Bitmap2Bytes(bm);
        return true;
    }

    public synchronized int getOFPhotoNum() {
        return frame == null ? 0 : 1;
    }

    public synchronized void getPhotoNV21Buffer(int index, NV21PhotoBufParam para) {
        para.FeatureBuf = frame;
        para.iWidth = WIDTH;
        para.iHeight = HEIGHT;
    }

    public synchronized void setPhotoJpgBuffer(int index, byte[] data) {
        jpg = data;
    }

    /** The best photo, JPEG. */
    public synchronized void getDataBuffer(OFDataParam para) {
        para.DataBuf = jpg;
    }
}
