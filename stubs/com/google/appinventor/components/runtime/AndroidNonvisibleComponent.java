// Stand-in for App Inventor's runtime, which no registry serves: what this project calls, no more.
package com.google.appinventor.components.runtime;

/** A component without a view; it keeps the Form that holds it. */
public abstract class AndroidNonvisibleComponent implements Component {

    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}
