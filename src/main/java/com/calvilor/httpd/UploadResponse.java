/*
 * JSON body sent to the camera after a complete upload.
 */
package com.calvilor.httpd;

public class UploadResponse {
    int returnCode = 0;
    String errorMessage = "";
}
