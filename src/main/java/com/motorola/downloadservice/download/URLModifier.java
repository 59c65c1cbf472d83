/*
 * Optionally rewrites a download URI; willModify reports whether a rewrite applies.
 */
package com.motorola.downloadservice.download;

import java.io.IOException;
import java.net.URI;

public interface URLModifier {
    boolean willModify();
    URI getModifiedURL(URI uri) throws IOException;
}
