/*
 * Declares what one firmware controller does for a mod addressed by vid, pid and uuid. It prepares
 * and flashes images passed as file descriptors with sizes, reads the version, status and logs,
 * and writes the status.
 */
package com.motorola.modservice;

import android.os.ParcelFileDescriptor;

import com.motorola.mod.ModManager;
import com.motorola.mod.ModOEMSubsystemService;

import java.util.List;
import java.util.UUID;

/**
 * A vendor's OEM firmware driver. Each one is used for a single request and then released.
 */
interface ModFirmwareController {
    int processImages(List<ParcelFileDescriptor> fds, List<Integer> sizes,
            List<ParcelFileDescriptor> dlFds, List<Integer> dlSizes);

    int flashImage(ParcelFileDescriptor fd, long size, ModManager modManager,
            int vid, int pid, UUID uuid, ModOEMSubsystemService subsystemService);

    String getVersion(ModManager modManager, int vid, int pid, UUID uuid);

    String getStatus(ModManager modManager, int vid, int pid, UUID uuid);

    String getLogs(ModManager modManager, int vid, int pid, UUID uuid,
            ModOEMSubsystemService service);

    int setStatus(ModManager modManager, int vid, int pid, UUID uuid, String status);

    void release();
}
