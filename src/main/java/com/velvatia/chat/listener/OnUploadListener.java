/*
 * Callback for progress as a float, success with a Uri and position, or a failure message.
 */
package com.velvatia.chat.listener;

import android.net.Uri;

public interface OnUploadListener {
    void onProgress(float value);
    void onSuccess(Uri downloadUrl, int position);
    void onFailure(String mgs);
}
