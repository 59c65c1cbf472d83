/*
 * Finds which of a set of archives carries the rcfw native library for the running ABI and keeps
 * the answer in a static field. The ABI comes from the runtime's 64-bit flag, falling back to the
 * first supported ABI when reflection fails.
 */
package com.motorola.modservice;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class RcLibraryLocator {

  private static final boolean DEBUG = ModManagerService.adbInsecure;
  private static final String TAG = "RCFirmwareLoader";

  private static String libraryPath;

  /**
   * Only an uncompressed (STORED) entry counts; a compressed copy is treated as absent.
   */
  private static boolean hasStoredEntry(ZipFile file, String entry) {

    ZipEntry zipEntry = file.getEntry(entry);
    return zipEntry != null && zipEntry.getMethod() == ZipEntry.STORED;
  }

  /**
   * Records and returns the first archive path holding the library for the runtime's ABI. If none
   * does, or an archive cannot be read, libraryPath keeps its previous value, which is returned.
   */
  static String locate(String[] zip_paths) {

    String abi = null;

    try {
      Class<?> clazz = Class.forName("dalvik.system.VMRuntime");
      Object vm = clazz.getMethod("getRuntime").invoke(null);
      if (((Boolean) clazz.getMethod("is64Bit").invoke(vm)).booleanValue()) {
        abi = Build.SUPPORTED_64_BIT_ABIS[0];
      } else {
        abi = Build.SUPPORTED_32_BIT_ABIS[0];
      }
    } catch (ClassNotFoundException | ExceptionInInitializerError | NoSuchMethodException
        | IllegalAccessException | InvocationTargetException e) {
      if (DEBUG) {
        Log.e(TAG, "Unable to determine the ABI");
      }
      abi = Build.SUPPORTED_ABIS[0];
    }

    // For example, an arm64-v8a runtime looks for lib/arm64-v8a/librcfw.so.
    String entry = "lib/" + abi + "/librcfw.so";

    for (String zip_path : zip_paths) {
      ZipFile file = null;
      try {
        file = new ZipFile(new File(zip_path));
        if (hasStoredEntry(file, entry)) {
          // Archives are tried in order and one that cannot be opened is skipped; the result joins
          // archive and entry with !/, as in base.apk!/lib/arm64-v8a/librcfw.so.
          libraryPath = zip_path + "!/" + entry;
          if (DEBUG) {
            Log.i(TAG, "Library Path is: " + libraryPath);
          }
          return libraryPath;
        }
      } catch (IOException e4) {
      } finally {
        if (file != null) {
          try {
            file.close();
          } catch (IOException e5) {
          }
        }
      }
    }
    return libraryPath;
  }

}
