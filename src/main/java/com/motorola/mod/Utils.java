/*
 * Static helpers that read a file's trimmed text or the number it contains, plus a null-safe
 * equality check.
 */
package com.motorola.mod;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

public class Utils {

    /**
     * The whole file, trimmed, or null when it cannot be read.
     */
    public static String readFile(String path) {
        try {
            // Trimming drops a trailing newline, so a file holding "17\n" later parses as 17.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The number in the file, hex after "0x" and decimal otherwise; zero when it cannot be read.
     */
    public static BigInteger readBigIntegerFromFile(String path) {
        String text = readFile(path);
        if (text == null) {
            return BigInteger.ZERO;
        }
        try {
            // "0x1f" gives 31 and "42" gives 42; "0X1F" takes the decimal path, fails to parse,
            // and gives zero.
            if (text.startsWith("0x")) {
                return new BigInteger(text.substring(2), 16);
            }
            return new BigInteger(text);
        } catch (NumberFormatException e) {
            return BigInteger.ZERO;
        }
    }

    public static boolean equals(Object a, Object b) {
        // True when both arguments are null; otherwise it uses a.equals(b).
        return Objects.equals(a, b);
    }
}
