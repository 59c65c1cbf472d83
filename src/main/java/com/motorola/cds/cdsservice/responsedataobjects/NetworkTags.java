/*
 * Fixed set of three network tag constants.
 */
package com.motorola.cds.cdsservice.responsedataobjects;

public enum NetworkTags {
    WIFI,
    CELL,
    USEADMINAPN,
}
