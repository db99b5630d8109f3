// Stand-in for the game's listener manager: keeps the registered listeners in memory.
package com.fs.starfarer.api.campaign.listeners;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetInflater;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class ListenerManagerImpl implements ListenerManagerAPI {
    /** Listener to its transient flag, in order of registration (a listener is held once). */
    private final List<Object> listeners = new ArrayList<Object>();
    private final Map<Object, Boolean> transientFlags = new IdentityHashMap<Object, Boolean>();

    public void addListener(Object listener, boolean isTransient) {
        if (!transientFlags.containsKey(listener)) listeners.add(listener);
        transientFlags.put(listener, isTransient);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
        transientFlags.remove(listener);
    }

    public void removeListenerOfClass(Class<?> c) {
        for (Object l : getListeners(c)) removeListener(l);
    }

    public <T> List<T> getListeners(Class<T> c) {
        List<T> out = new ArrayList<T>();
        for (Object l : listeners) if (c.isInstance(l)) out.add(c.cast(l));
        return out;
    }

    /** As on loading a save: the transient listeners are gone, the others stay. */
    public void dropTransientListeners() {
        for (Object l : new ArrayList<Object>(listeners)) if (Boolean.TRUE.equals(transientFlags.get(l))) removeListener(l);
    }

    /** The host has filled a fleet out: every FleetInflationListener hears it. */
    public void reportFleetInflated(CampaignFleetAPI fleet, FleetInflater inflater) {
        for (FleetInflationListener l : getListeners(FleetInflationListener.class)) l.reportFleetInflated(fleet, inflater);
    }
}
