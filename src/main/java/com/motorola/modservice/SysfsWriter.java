/*
 * Opens the path, writes the string's bytes in the platform default charset, and closes the stream
 * even when the write throws.
 */
package com.motorola.modservice;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a text value to a sysfs attribute file.
 */
public class SysfsWriter {

    public static void write(String path, String value) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(value.getBytes());
        }
    }
}
