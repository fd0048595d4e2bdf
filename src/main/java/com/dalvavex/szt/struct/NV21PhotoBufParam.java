package com.dalvavex.szt.struct;

/** One camera frame from the liveness device: NV21 bytes and size. */
public class NV21PhotoBufParam {
    public byte[] FeatureBuf;
    public int iWidth;
    public int iHeight;
}
