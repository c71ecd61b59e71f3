// Stand-in for App Inventor's runtime, which no registry serves: what this project calls, no more.
package com.google.appinventor.components.runtime;

/** Marks an App Inventor component. */
public interface Component {
}
