package com.dalvavex.szt.struct;

/** The liveness device's best photo, JPEG bytes. */
public class OFDataParam {
    public byte[] DataBuf;
}
