// Stand-in for the game's com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign.listeners;

import java.util.List;

public interface ListenerManagerAPI {
    /** isTransient: the listener is not saved, so it is gone after a reload. */
    void addListener(Object listener, boolean isTransient);
    void removeListener(Object listener);
    void removeListenerOfClass(Class<?> c);
    /** Every registered listener that is an instance of c, in order of registration. */
    <T> List<T> getListeners(Class<T> c);
}
