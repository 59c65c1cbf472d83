/*
 * Has only the fields of Response and is parsed the same way.
 */
package com.motorola.cds.cdsservice.responsedataobjects;

public class StateResponse extends Response {

}
