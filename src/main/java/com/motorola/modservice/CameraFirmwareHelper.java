/*
 * Powers a mod camera on and off, reads its firmware version, and receives framed responses from
 * it on a reader thread. open registers for CAMERA_EXT connection events and then looks for the
 * matching mod, waiting up to ten seconds for onConnectionStatusChanged to supply one; close
 * undoes that setup and joins the reader. Power requests go to one process-wide CameraDevice,
 * which reference-counts an open descriptor on the camera's /dev node and writes an open mode
 * before opening it. Responses read in run are parsed and matched to pending requests by command,
 * sequence and status, and waiters are woken through this object's monitor.
 */
package com.motorola.modservice;

import android.content.Context;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.mod.ModCamera;
import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModInterfaceDelegation;
import com.motorola.mod.ModListener;
import com.motorola.mod.ModManager;
import com.motorola.mod.ModProtocol;
import com.motorola.mod.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class CameraFirmwareHelper implements ModListener, Runnable {

  /**
   * Mirrors ModManagerService.adbInsecure; every log call in this file is gated on it.
   */
  private static final boolean DEBUG = ModManagerService.adbInsecure;
  private static final String TAG = "RCFirmwareHelper";

  /**
   * Set by findCameraDevice or onConnectionStatusChanged and cleared by close, always under this
   * object's lock.
   */
  private ModDevice device;
  private ModManager modManager;
  private Handler handler;
  /**
   * Element 0 is the read end of a signal pipe that run polls next to readPipe; any readable data
   * on it ends the reader thread.
   */
  private FileDescriptor[] pipeFds;
  private boolean active;
  private boolean closed;
  private Thread readerThread;
  private ParcelFileDescriptor readPipe;
  /**
   * Requests awaiting a response; dispatchResponse removes each one it matches, and once close
   * sets this to null responses are only logged.
   */
  private ArrayList<PendingRequest> pendingRequests;

  private CameraFirmwareHelper(ModManager modManager, Handler h, int vid, int pid, UUID uuid,
      ModDevice device) {
    this.device = device;
    this.modManager = modManager;
    this.pendingRequests = new ArrayList<>();
    this.active = false;
    this.closed = false;
    this.handler = h;
  }

  /**
   * Returns null when the matching mod does not declare CAMERA_EXT, or when no mod matches vid,
   * pid and uuid and no camera connection comes up during the wait.
   */
  private ModDevice findCameraDevice(ModManager modManager, int vid, int pid, UUID uuid) {

    ModDevice dev = null;
    List<ModDevice> devices = null;
    try {
      // A RemoteException leaves devices null, so the scan is skipped and the method falls through
      // to waiting.
      devices = modManager.getModList(true);
    } catch (RemoteException e) {
    }

    if (devices != null) {
      for (ModDevice d : devices) {
        // A mod matches only when vendor id, product id and unique id all agree; the first match
        // ends the scan.
        if (d.getVendorId() == vid && d.getProductId() == pid && Utils.equals(d.getUniqueId(), uuid)) {
          /* The matching mod does not provide a camera */
          if (!d.hasDeclaredProtocol(ModProtocol.Protocol.CAMERA_EXT)) {
            return dev;
          }
          dev = d;
          break;
        }
      }
    }

    // When the camera class manager exists the mod is recorded in device at once; otherwise the
    // thread waits for a connection callback.
    ModCamera cam = (ModCamera) modManager.getClassManager(dev, ModCamera.class);
    if (cam == null) {
      if (DEBUG) {
        Log.w(TAG, "Waiting camera device to come up");
      }
      synchronized (this) {
        if (device == null) {
          try {
            // Waits up to 10000 ms for onConnectionStatusChanged to store device and call
            // notifyAll. The check before waiting skips it when the callback already ran, and the
            // check after picks up a device that arrived meanwhile; an interrupt just ends the
            // wait early.
            wait(10000);
          } catch (InterruptedException e) {
          }
        }
        if (device != null) {
          dev = device;
        }
      }
    } else {
      synchronized (this) {
        device = dev;
      }
    }

    return dev;
  }

  static CameraFirmwareHelper open(Context context, ModManager modManager, Handler h, int vid,
      int pid, UUID uuid) {

    CameraFirmwareHelper c = new CameraFirmwareHelper(modManager, h, vid, pid, uuid, null);

    // Registering before the search lets a CAMERA_EXT connection that comes up during
    // findCameraDevice's wait reach onConnectionStatusChanged.
    modManager.registerModListener(c, new int[] {ModProtocol.Protocol.CAMERA_EXT.getValue()});

    // On either failure the helper is closed and null is returned to the caller.
    if (c.findCameraDevice(modManager, vid, pid, uuid) == null) {
      c.close();
      c = null;
    } else if (c.checkState(context) != 0) {
      c.close();
      c = null;
    }
    return c;
  }

  private int checkState(Context context) {

    synchronized (this) {
      // Returns EALREADY once the helper is active or closed, 0 otherwise; open treats any
      // non-zero value as failure.
      if (active || closed) {
        return OsConstants.EALREADY;
      }
    }

    return 0;
  }

  void close() {

    Thread th;

    // Fields are cleared under the lock, but the reader is joined outside it, because
    // dispatchResponse on that thread takes the same lock and would stall until the join timed
    // out.
    synchronized (this) {
      device = null;
      if (modManager != null) {
        modManager.registerModListener(this, null);
        modManager = null;
      }
      pendingRequests = null;
      th = readerThread;
      readerThread = null;
    }

    if (th != null) {
      try {
        // Waits at most 30 s; an interrupt ends the wait early and close still completes.
        th.join(30000);
      } catch (InterruptedException e) {
      }
    }

    synchronized (this) {
      // Set only after the join, so checkState reports EALREADY from here on.
      closed = true;
    }
  }

  boolean setPowered(Context context, boolean en) {

    // Enabling takes a reference on the shared CameraDevice and disabling drops one, so the node
    // stays open until every acquire has a matching release; true only if the chosen call
    // succeeded.
    CameraDevice dev = CameraDevice.getInstance();
    boolean ok = false;

    if (dev != null) {
      if ((en && dev.acquire(context, modManager)) || (!en && dev.release(modManager))) {
        ok = true;
      }
    }

    return ok;
  }

  String readVersion() {

    CameraDevice dev = CameraDevice.getInstance();
    String version = "Unknown";

    if (dev != null) {
      // The property value is cut to its last path component and looked up under /dev, the same
      // node openDevice opens; with no path the result stays "Unknown".
      String path = dev.findDevicePath(modManager);
      if (!TextUtils.isEmpty(path)) {
        path = new File(path).getName();
        path = "/dev/" + path;
        version = RCFirmwareLoader.getFirmwareVersion(path);

        if (DEBUG) {
          Log.i(TAG, "Muc+S10 version=" + version);
        }

        // Keeps only the text after the first space, so "A B C" becomes "B C"; a string with no
        // space, or whose only space is its last character, is kept whole.
        if (!TextUtils.isEmpty(version)) {
          int pos = version.indexOf(' ');
          if (pos >= 0 && (pos + 1) < version.length()) {
            version = version.substring(pos + 1);
          }
        }
      }
    }

    return version;
  }

  int getState() {

    // Reports the shared device's mode: -1 before any acquire, 2 while acquired, 0 after the last
    // release.
    CameraDevice dev = CameraDevice.getInstance();

    return dev.getMode();
  }

  /**
   * Blocks in poll with no timeout on the data pipe and the sync pipe, handling one event per pass
   * until told to exit, hung up or given an unexpected event.
   */
  @Override
  public void run() {

    byte[] buffer = new byte[2048];
    FileDescriptor sync = null;

    // The sync descriptor is taken once under the lock; without it the loop exits on its first
    // pass.
    synchronized (this) {
      if (pipeFds != null) {
        sync = pipeFds[0];
      }
    }

    while (true) {

      // readPipe is re-read on each pass, so clearing it or invalidating its descriptor ends the
      // loop on the next iteration.
      ParcelFileDescriptor pipe = readPipe;
      if (pipe == null || sync == null) {
        break;
      }

      FileDescriptor readfd = pipe.getFileDescriptor();
      if (readfd == null || !readfd.valid()) {
        break;
      }

      StructPollfd[] fds = new StructPollfd[2];
      int rc;

      fds[0] = new StructPollfd();
      fds[0].fd = readfd;
      fds[0].events = (short) (OsConstants.POLLIN | OsConstants.POLLHUP);
      fds[1] = new StructPollfd();
      fds[1].fd = sync;
      fds[1].events = (short) (OsConstants.POLLIN);

      try {
        rc = Os.poll(fds, -1);
        if (rc > 0) {
          // The exit signal is checked before hang-up and data, so it wins when several events
          // arrive together; its pending bytes are read off the pipe without parsing.
          if ((fds[1].revents & OsConstants.POLLIN) != 0) {
            if (DEBUG) {
              Log.i(TAG, "Got signaled to exit");
            }
            /* Signaled to exit */
            readMessage(sync, buffer, true);
            break;
          } else if ((fds[0].revents & OsConstants.POLLHUP) != 0) {
            if (DEBUG) {
              Log.i(TAG, "RAW interface is closing");
            }
            /* The interface is closed */
            break;
          } else if ((fds[0].revents & OsConstants.POLLIN) != 0) {
            readMessage(readfd, buffer, false);
          } else {
            if (DEBUG) {
              Log.w(TAG, "unexpected events: reader: " + fds[0].revents + ", sync: "
                  + fds[1].revents);
            }
            break;
          }
        }
      } catch (ErrnoException e) {
        if (DEBUG) {
          Log.e(TAG, "Exception in reading", e);
        }
      }
    }

    if (DEBUG) {
      Log.i(TAG, "Exiting reading thread");
    }
    return;
  }

  /**
   * Reads at most buffer.length (2048) bytes in one call and parses only data from the read pipe;
   * returns the byte count, 0 at end of file, or -1 on error.
   */
  private int readMessage(FileDescriptor fd, byte[] buffer, boolean sync) {

    int nr = -1;
    try {
      nr = Os.read(fd, buffer, 0, buffer.length);
      if (nr > 0 && !sync) {
        Response resp = Response.parse(Arrays.copyOf(buffer, nr));
        if (resp != null) {
          dispatchResponse(resp);
        }
      }
    } catch (ErrnoException | InterruptedIOException e) {
      if (DEBUG) {
        Log.e(TAG, "Error in receiving message", e);
      }
    }
    return nr;
  }

  /**
   * Frame layout: bytes 0-3 sequence and 4-7 command, both big-endian; byte 8 version, which must
   * be 1; byte 9 status, which must have its high bit set; byte 10 unsigned payload length;
   * payload from byte 11.
   */
  private static class Response {
    int sequence;
    int command;
    byte version;
    byte status;
    byte[] payload;

    static Response parse(byte[] buffer) {

      Response response = null;

      // Buffers shorter than 12 bytes yield null.
      if (buffer != null && buffer.length >= 12) {
        /* A response must carry the high bit in its status byte */
        if ((buffer[9] & 0x80) == 0) {
          if (DEBUG) {
            Log.w(TAG, "Invalid response, dropping");
          }
        } else {
          if (buffer[8] != 1) {
            if (DEBUG) {
              Log.w(TAG, "Incompatible version " + (int) buffer[8] + ":1");
            }
          } else {

            response = new Response();

            response.sequence = readInt32(buffer, 0);
            response.command = readInt32(buffer, 4);
            response.version = buffer[8];
            response.status = buffer[9];

            int length = buffer[10] & 0xff;
            // The payload must fit after the 11 header bytes: with length 5 the buffer needs at
            // least 16 bytes, since 5 + 12 - 1 = 16. A length of 0 leaves payload null.
            if ((length + 12 - 1) > buffer.length) {
              if (DEBUG) {
                Log.w(TAG, "Incomplete responses, dropping");
              }
              response = null;

            } else {
              if (length > 0) {
                response.payload = new byte[length];
                System.arraycopy(buffer, 11, response.payload, 0, length);
              } else {
                response.payload = null;
              }
            }
          }
        }
      }
      return response;
    }
  }

  private void dispatchResponse(Response response) {

    // The list reference is read once before locking; if close has already nulled it, the response
    // goes straight to the log.
    List<PendingRequest> requests = pendingRequests;
    boolean found = false;

    if (requests != null) {
      synchronized (this) {
        for (Iterator<PendingRequest> it = requests.iterator(); it.hasNext();) {
          PendingRequest p = it.next();
          // Request status is promoted with its high bit forced on: a request status of 0x05
          // becomes 0xffffff85, equal to response status (byte) 0x85 after sign extension. Only
          // the first match is filled and removed.
          if (p.command == response.command && p.sequence == response.sequence
              && (p.status | 0xffffff80) == response.status) {
            found = true;
            p.response = response;
            it.remove();
            break;
          }
        }
        if (found) {
          // Wakes every thread waiting on this monitor, not only the one whose request matched.
          notifyAll();
        }
      }
    }

    if (!found) {
      if (DEBUG) {
        Log.w(TAG, "Unknown response: " + response.command + "," + response.sequence + ","
            + (response.status & 0xff));
      }
    }
  }

  /**
   * Big-endian: bytes 00 00 01 02 at pos give 258.
   */
  private static int readInt32(byte[] buffer, int pos) {
    return (buffer[pos + 3] & 0xff) | ((buffer[pos + 2] & 0xff) << 8 & 0xff00)
        | ((buffer[pos + 1] & 0xff) << 16 & 0xff0000) | ((buffer[pos] & 0xff) << 24 & 0xff000000);
  }

  /**
   * dispatchResponse fills response and removes the request from pendingRequests in the same
   * locked step.
   */
  private static class PendingRequest {
    int sequence;
    int command;
    byte status;
    Response response;
  }

  @Override
  public void onDeviceHotplug(ModDevice device, boolean connected) {
  }

  @Override
  public void onInterfaceUpDown(ModDevice device, ModDevice.Interface intf, boolean intfUp) {
  }

  @Override
  public void onConnectionStatusChanged(ModDevice device, ModConnection connection) {

    // Any mod's CAMERA_EXT connection reaching ENABLED is stored while device is still null, with
    // no vid, pid or uuid check; notifyAll releases findCameraDevice's wait.
    if (connection.getProtocol().getProtocol() == ModProtocol.Protocol.CAMERA_EXT) {
      if (connection.getState() == ModConnection.State.ENABLED) {
        synchronized (this) {
          if (this.device == null) {
            this.device = device;
            this.notifyAll();
          }
        }
      }
    }
  }

  @Override
  public void onLinuxDeviceChanged(ModDevice dev, ModInterfaceDelegation intf,
      boolean connected) {
  }

  @Override
  public void onEnumerationDone(ModDevice dev) {
  }

  @Override
  public void onEnumerationDone(ModDevice dev, ModDevice.Interface intf, boolean status) {
  }

  @Override
  public void onCapabilityChanged(ModDevice dev) {
  }

  /**
   * Process-wide singleton: fd, mode and refCount are shared by every helper, and acquire and
   * release change them under the instance lock.
   */
  private static class CameraDevice {

    private static final String TAG = "RCFirmwareHelper";

    private static CameraDevice instance = null;

    private FileDescriptor fd;
    private int mode;
    private int refCount;

    private CameraDevice() {
      mode = -1;
      refCount = 0;
    }

    static CameraDevice getInstance() {

      // Lazily created under the class lock, so concurrent first calls share one instance.
      synchronized (CameraDevice.class) {
        if (instance == null) {
          instance = new CameraDevice();
        }
      }
      return instance;
    }

    String findDevicePath(ModManager modManager) {

      String path = null;
      // Reads the v4l_path property; an empty value is returned as null, so callers need only a
      // null check.
      ModCamera service = (ModCamera) modManager.getClassManager(ModCamera.class);
      if (service != null) {
        path = service.getProperty("v4l_path");
        if (TextUtils.isEmpty(path)) {
          if (DEBUG) {
            Log.w(TAG, "Unable to find the camera device");
          }
          path = null;
        }
      } else {
        if (DEBUG) {
          Log.w(TAG, "Unable to get camera service");
        }
      }

      return path;
    }

    boolean setOpenMode(ModManager modManager, byte mode) {

      // Writes one ASCII digit, '2' or '0' in this class, to the open_mode file inside the
      // v4l_path directory; succeeds only when that single byte is written, and the descriptor is
      // closed in every case.
      boolean ok = false;

      String path = findDevicePath(modManager);
      if (path != null) {

        FileDescriptor cfd = null;

        if (DEBUG) {
          // Subtracting '0' logs the digit's numeric value, so '2' logs as 2.
          Log.i(TAG, "Setting open mode to " + (mode - '0'));
        }

        try {
          cfd = Os.open(path + "/open_mode", OsConstants.O_WRONLY, 0);
          if (cfd == null) {
            if (DEBUG) {
              Log.e(TAG, "Unable to set open mode");
            }
          } else {
            byte[] array = new byte[] {mode};
            if (Os.write(cfd, array, 0, array.length) == array.length) {
              ok = true;
            }
          }
        } catch (Exception e) {
          if (DEBUG) {
            Log.e(TAG, "Unable to set open mode", e);
          }
        } finally {
          if (cfd != null) {
            try {
              Os.close(cfd);
            } catch (Exception e) {
            }
          }
        }
      }

      return ok;
    }

    private boolean openDevice(ModManager modManager) {

      String path = findDevicePath(modManager);
      boolean ok = false;

      if (path != null) {

        int attempts = 5;

        path = new File(path).getName();
        path = "/dev/" + path;

        // Up to 5 attempts: EBUSY causes a 1 s sleep and another try, but the post-decrement
        // leaves attempts at 0 on the fifth pass, so that failure ends the loop without sleeping,
        // giving at most 4 sleeps; any other error stops at once.
        while (attempts-- > 0) {

          try {
            if (DEBUG) {
              Log.i(TAG, "Trying to open camera device");
            }

            // Opened read-only and kept in fd until release drops the count to zero.
            fd = Os.open(path, OsConstants.O_RDONLY, 0);
            if (fd != null) {
              if (DEBUG) {
                Log.i(TAG, "Camera opened successfully, fd=" + fd);
              }
              ok = true;
              break;
            } else {
              if (DEBUG) {
                Log.e(TAG, "Unable to open camera device");
              }
              break;
            }
          } catch (ErrnoException e) {
            if (e.errno == OsConstants.EBUSY && attempts > 0) {
              if (DEBUG) {
                Log.e(TAG, "Camera is busy, will wait");
              }
              try {
                Thread.sleep(1000);
              } catch (InterruptedException e2) {
              }
            } else {
              if (DEBUG) {
                Log.w(TAG, "Unable to open camera device", e);
              }
              break;
            }
          } catch (Exception e) {
            if (DEBUG) {
              Log.w(TAG, "Unable to open camera device", e);
            }
            break;
          }
        }
      }
      return ok;
    }

    private boolean closeDevice() {

      // Errors from close are ignored and true is returned regardless; release clears fd
      // afterwards.
      if (fd != null) {
        try {
          Os.close(fd);
        } catch (Exception e) {
        }
      }
      return true;
    }

    boolean acquire(Context context, ModManager modManager) {

      boolean ok = false;

      synchronized (this) {
        // If the node is already open only the count rises; otherwise open mode '2' is written
        // first and the node is opened only when that write succeeded. On failure count and mode
        // are unchanged.
        if (fd != null || (setOpenMode(modManager, (byte) '2') && openDevice(modManager))) {
          ok = true;
          mode = 2;
          refCount++;
        }
      }
      return ok;
    }

    int getMode() {
      return mode;
    }

    boolean release(ModManager modManager) {

      boolean ok = true;

      synchronized (this) {
        // Returns false without touching the count when nothing is open; on the last reference the
        // node is closed before open mode '0' is written, then fd and mode are reset.
        if (fd != null) {
          if (--refCount == 0) {
            closeDevice();
            setOpenMode(modManager, (byte) '0');
            fd = null;
            mode = 0;
          }
        } else
          ok = false;
      }
      return ok;
    }
  }
}
