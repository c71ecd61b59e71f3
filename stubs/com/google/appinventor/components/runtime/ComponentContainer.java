// Stand-in for App Inventor's runtime, which no registry serves: what this project calls, no more.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** What holds components: the screen and its Android context. */
public interface ComponentContainer {

    Activity $context();

    Form $form();
}
