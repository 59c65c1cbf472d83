package com.motorola.modservice;

import android.net.Uri;

import java.util.List;
import java.util.UUID;

/**
 * Listener for mod URI changes and mod events.
 */
public interface ModEventListener {

    /**
     * Called when the available URI list of the mod changes.
     *
     * @param vid Mod vendor ID
     * @param pid Mod product ID
     * @param uid Mod unique ID
     * @param uris URIs updated after mod detach/attach
     */
    void onModUrisChanged(int vid, int pid, UUID uid, List<Uri> uris);

    /**
     * Called with a mod event code.
     *
     * @param vid Mod vendor ID
     * @param pid Mod product ID
     * @param uid Mod unique ID
     * @param event The event code
     */
    public void onModEvent(int vid, int pid, UUID uid, int event);

}
