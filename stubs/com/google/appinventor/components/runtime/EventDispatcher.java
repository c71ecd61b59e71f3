// Stand-in for App Inventor's runtime, which no registry serves: what this project calls, no more.
package com.google.appinventor.components.runtime;

/** Hands a component's event to the screen that holds the component. */
public final class EventDispatcher {

    private EventDispatcher() {
    }

    public static boolean dispatchEvent(Component component, String eventName, Object... args) {
        // Only AndroidNonvisibleComponents work here, unlike App Inventor's any Component.
        Form form = ((AndroidNonvisibleComponent) component).form;
        return form.dispatchEvent(component, eventName, args);
    }
}
