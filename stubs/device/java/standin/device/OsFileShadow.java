/*
 * Gives android.system.Os file calls real file I/O through RandomAccessFile descriptors.
 */
package standin.device;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Stand-in for the kernel's side of android.system.Os file calls (open, read, write, lseek,
 * close), which Robolectric leaves as no-ops: real file I/O on the descriptor, so flag files,
 * staged firmware images and sysfs writes reach the files.
 */
@Implements(Os.class)
public class OsFileShadow {

    /**
     * The mode is never applied, and flags beyond O_CREAT, O_TRUNC and the access mode are
     * ignored, unlike the real call.
     */
    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        File f = new File(path);
        if ((flags & OsConstants.O_CREAT) == 0 && !f.exists()) {
            throw new ErrnoException("open", OsConstants.ENOENT);
        }
        try {
            boolean readOnly = (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY;
            RandomAccessFile file = new RandomAccessFile(f, readOnly ? "r" : "rw");
            if ((flags & OsConstants.O_TRUNC) != 0 && !readOnly) {
                file.setLength(0);
            }
            return file.getFD();
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.EACCES);
        }
    }

    @Implementation
    protected static int read(FileDescriptor fd, byte[] bytes, int offset, int count)
            throws ErrnoException {
        try {
            int n = new FileInputStream(fd).read(bytes, offset, count);
            return n < 0 ? 0 : n;
        } catch (IOException e) {
            throw new ErrnoException("read", OsConstants.EIO);
        }
    }

    @Implementation
    protected static int write(FileDescriptor fd, byte[] bytes, int offset, int count)
            throws ErrnoException {
        try {
            new FileOutputStream(fd).write(bytes, offset, count);
            return count;
        } catch (IOException e) {
            throw new ErrnoException("write", OsConstants.EIO);
        }
    }

    /**
     * Unknown whence values act as SEEK_END; the real call fails with EINVAL.
     */
    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            long base = whence == OsConstants.SEEK_SET ? 0
                    : whence == OsConstants.SEEK_CUR ? channel.position() : channel.size();
            channel.position(base + offset);
            return base + offset;
        } catch (IOException e) {
            throw new ErrnoException("lseek", OsConstants.EINVAL);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws ErrnoException {
        try {
            new FileInputStream(fd).close();
        } catch (IOException e) {
            throw new ErrnoException("close", OsConstants.EIO);
        }
    }
}
