package com.motorola.otalibrary.sources;

import com.motorola.otalibrary.env.ApplicationEnv;
import com.motorola.otalibrary.shared.DownloadPreference;

/**
 * Interface to download handler.
 */
public interface DownloadHandler {
    /**
     * Schedule an immediate or delayed download when the radio is on
     * @param update descriptor of the update to download
     * @param preference download preference
     */
    public void downloadUpgrade(ApplicationEnv.Database.Descriptor update, DownloadPreference preference);
    /**
     * Are we busy trying to schedule a download?
     * @return true->yes
     */
    public boolean isBusy();
    /**
     * Called when the radio went down.
     */
    public void radioGotDown();
    /**
     * Clean up before demise
     */
    public void close();
}
