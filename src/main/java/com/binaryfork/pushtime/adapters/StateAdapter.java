package com.binaryfork.pushtime.adapters;

import android.view.View;

/**
 * Interface for adapter which can have long time operation,
 * and show sorting progress.
 *
 */
public interface StateAdapter {
    /**
     * Gives the adapter the view it shows and hides around long operations.
     */
    void setProgressView(View v);
}
