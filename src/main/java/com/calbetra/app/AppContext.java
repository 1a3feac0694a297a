package com.calbetra.app;

import com.calbetra.progress.ProgressListener;

/**
 * The application that registers the versions. It follows their loading through the progress
 * reports they send while they attach.
 */
public interface AppContext extends ProgressListener {
}
