/*
 * Serializable record of one face verification, carried between screens as an Intent extra.
 * PictureActivity fills in the live-check result, comparison URL and timeout. UploadPhotoThread
 * then reads the person's name, id, task GUID, ID photo, URL and timeout to post the comparison.
 */
package com.dalvavex.szt.struct;

import java.io.Serializable;

/** One face verification: the person, its task GUID, the ID photo and the comparison service. */
public class PersonTask implements Serializable {

    /**
     * Fixed so that an instance written to an Intent extra reads back with this class; otherwise
     * Java derives the value from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * String fields start as "" rather than null, so getters return "" until a setter stores
     * something else, null included.
     */
    private String strPersonName = "";
    private String strPersonId = "";
    private String strTaskGuid = "";
    private String strAccountName = "";
    private String strCopyIDPhoto = "";
    private boolean bReset;
    private boolean bBodySuccess;
    private String strCompareUrl = "";
    /**
     * Starts at 0 and is passed to WebClientUtil.httpPost unchanged, where 0 means no connect or
     * read timeout.
     */
    private int iTimeout;

    public String getStrPersonName() {
        return strPersonName;
    }

    public void setStrPersonName(String strPersonName) {
        this.strPersonName = strPersonName;
    }

    public String getStrPersonId() {
        return strPersonId;
    }

    public void setStrPersonId(String strPersonId) {
        this.strPersonId = strPersonId;
    }

    public String getStrTaskGuid() {
        return strTaskGuid;
    }

    public void setStrTaskGuid(String strTaskGuid) {
        this.strTaskGuid = strTaskGuid;
    }

    public void setStrAccountName(String strAccountName) {
        this.strAccountName = strAccountName;
    }

    /** Base64 ID photo; may be null or "". */
    public String getStrCopyIDPhoto() {
        return strCopyIDPhoto;
    }

    public void setStrCopyIDPhoto(String strCopyIDPhoto) {
        this.strCopyIDPhoto = strCopyIDPhoto;
    }

    public void setbReset(boolean bReset) {
        this.bReset = bReset;
    }

    /** Whether the live check passed. */
    public boolean isbBodySuccess() {
        return bBodySuccess;
    }

    public void setbBodySuccess(boolean bBodySuccess) {
        this.bBodySuccess = bBodySuccess;
    }

    public String getStrCompareUrl() {
        return strCompareUrl;
    }

    public void setStrCompareUrl(String strCompareUrl) {
        this.strCompareUrl = strCompareUrl;
    }

    /** Timeout of the comparison call, ms. */
    public int getiTimeout() {
        return iTimeout;
    }

    public void setiTimeout(int iTimeout) {
        this.iTimeout = iTimeout;
    }
}
