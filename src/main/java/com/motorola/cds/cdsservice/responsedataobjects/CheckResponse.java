/*
 * Adds settings and the content resource list to the fields of Response, and Gson fills them while
 * parsing.
 */
package com.motorola.cds.cdsservice.responsedataobjects;

public class CheckResponse extends Response{
    private Settings settings;
    private ContentResource[] contentResources;

    public Settings getSettings() {
        return settings;
    }

    public ContentResource[] getContentResources() {
        return contentResources;
    }

}
