package com.telvolio.webapp;

import android.content.Intent;
import android.webkit.WebChromeClient;

/** What the engine hands a chrome client for a page's file input of images (the start and the tests). */
public class FileInput {
    public static WebChromeClient.FileChooserParams params(final int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return mode;
            }

            // Fixed; the engine reads these from the page's input.
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
    }
}
