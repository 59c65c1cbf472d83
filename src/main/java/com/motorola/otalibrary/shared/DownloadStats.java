/*
 * Has no fields or methods; DownloadInfo holds it as optional statistics.
 */
package com.motorola.otalibrary.shared;

public class DownloadStats {
}
