// Stand-in for App Inventor's runtime, which no registry serves: what this project calls, no more.
package com.google.appinventor.components.runtime;

/** The companion's screen, which runs an app that is not built yet. */
public class ReplForm extends Form {
}
