/*
 * The single payload kind, string, named when a WebRequestPayload is built.
 */
package com.motorola.cds.cdsservice.webdataobjects;

public enum WebRequestPayloadType {
    string,
}
