/*
 * Callback the upload server uses to pass on uploaded video metadata and to look up the firmware
 * version, downloaded file path and MD5 it checks.
 */
package com.calvilor.httpd;

public interface IDashCamVideoUploadListener {
    public void onDashCamVideoUploaded(VideoMetadata videoMetadata);
    public String getDashCamFirmwareVersion();

    public String getDashCamFirmwareDownloadedFilename();

    public String getDashCamFirmwareCheckSumMD5();

    public String getDashCamFirmwareVersionDownloadURL();
}
