/*
 * Shared UUID constant whose most- and least-significant 64-bit halves are both 0.
 */
package com.motorola.modservice.ui;

import java.util.UUID;

public class ZeroUuidHolder {
    public static final UUID ZERO_UUID = new UUID(0, 0);
}
