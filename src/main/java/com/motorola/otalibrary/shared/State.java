/*
 * Named states, declared from Idle through Result; ordinal() follows that order.
 */
package com.motorola.otalibrary.shared;

public enum State {
    Idle, Notified, RequestPermission, GettingDescriptor, GettingPackage, Querying, Upgrading, Result
}
