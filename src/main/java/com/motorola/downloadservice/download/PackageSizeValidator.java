/*
 * Checks a response's declared size against the package size given at construction. Chunked
 * responses always pass. Otherwise a present Content-Length with a non-positive length fails, and
 * a Content-Range header, when present, must carry a total equal to the expected size. A response
 * with neither header passes.
 */
package com.motorola.downloadservice.download;

import com.motorola.downloadservice.utils.DownloadServiceLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;

public class PackageSizeValidator implements HttpHeaderValidator {

    private final long expectedSize;

    public PackageSizeValidator(long expectedSize) {
        this.expectedSize = expectedSize;
    }

    @Override
    public boolean validateHeader(HttpResponse response) {
        boolean result = true;

        if (!response.getEntity().isChunked() ) {
            // The length is read from the entity, not the header text, and a positive
            // Content-Length falls through to the Content-Range check below.
            if (response.containsHeader("Content-Length") && response.getEntity().getContentLength() <= 0) {
                    DownloadServiceLogger.e("DownloadLibraryService", "PackageSizeValidator: Content-Length is less than 0.");
                    result = false;
            } else if (response.containsHeader("Content-Range")) {
                long downloadFileSize = getLengthFromContentRange(response);
                if (downloadFileSize > 0) {
                    if (!validateLength(expectedSize, downloadFileSize)) {
                        DownloadServiceLogger.e("DownloadLibraryService", "PackageSizeValidator: Filesize in Content-Range does not match expectedSize");
                        result = false;
                    }
                } else {
                    // A missing or unparseable total comes back as -1 and fails validation.
                    result = false;
                }
            }
        }
        return result;
    }

    private long getLengthFromContentRange(HttpResponse response) {
        long length = -1;
        String rangeString = response.getFirstHeader("Content-Range").getValue();
        try {
            Pattern p = Pattern.compile("^bytes(\\s+)(\\d+-\\d+)\\/(\\d+)$");
            Matcher m = p.matcher(rangeString);
            if (m.matches()) {
                length = Long.parseLong(m.group(3));
            }
        } catch (Exception e) {
            DownloadServiceLogger.e("DownloadLibraryService", "PackageSizeValidator: Failed extracting filesize from Content-Range: " + e);
        }
        return length;
    }

    private boolean validateLength(long expectedSize, long downloadFileSize) {
        return expectedSize == downloadFileSize;
    }
}
