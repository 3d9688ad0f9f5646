package org.quarevik.coppercook;

// Interface for managing registrations
public interface Registration {
    /**
     * Calling unregister ends the registration that this handle was returned for.
     */
    void unregister();
}
