// Stand-in for App Inventor's runtime, which no registry serves: what this project calls, no more.
package com.google.appinventor.components.runtime;

/** Told by the Form when it goes through onStop. */
public interface OnStopListener {

    void onStop();
}
