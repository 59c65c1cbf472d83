/*
 * Holds a snapshot of one download: its status, error code, byte counts, target location and
 * optional statistics. Both constructors set every field. Most setters return this, so calls can
 * be chained. setDownloadStatus returns nothing and so ends a chain.
 */
package com.motorola.otalibrary.shared;

import java.net.URI;

public class DownloadInfo {
	private long bytesReceived;
	private URI downloadLocation;
	private DownloadStats downloadStats;
	private DownloadStatus downloadStatus;
	private DownloadErrorCode errorCode;
	private long totalBytes;
	
	public enum DownloadStatus {DEFERRED, DONE, FAILED, IN_PROGRESS, PAUSED, VERIFYING}
	public enum DownloadErrorCode {ERROR_CONTENT_DISABLED, 
								   ERROR_INSUFFICIENT_SPACE,
								   ERROR_INSUFFICIENT_SPACE_REBOOT,
	                               ERROR_INVALID_DOWNLOAD_DESCRIPTOR,
	                               ERROR_NONE,
	                               ERROR_NO_NETWORK,
	                               ERROR_NO_WIFI,
	                               ERROR_RETRIES_EXHAUSTED,
	                               ERROR_SERVER_UNAVAILABLE,
	                               ERROR_UNKNOWN,
	                               ERROR_VERIFICATION_FAILURE,
	                               ERROR_RETRYING}

	/**
	 * The parameters are not in field order. bytesReceived and totalBytes are both plain longs, so
	 * swapping them compiles without error and only shows up as wrong progress.
	 */
	public DownloadInfo(DownloadStatus downloadStatus,
			DownloadErrorCode errorCode, long bytesReceived,
			long totalBytes, URI downloadLocation, DownloadStats downloadStats) {
		super();
		this.bytesReceived = bytesReceived;
		this.downloadLocation = downloadLocation;
		this.downloadStats = downloadStats;
		this.downloadStatus = downloadStatus;
		this.errorCode = errorCode;
		this.totalBytes = totalBytes;
	}

	public DownloadInfo(DownloadStatus downloadStatus,
			DownloadErrorCode errorCode, long bytesReceived,
			long totalBytes, URI downloadLocation) {
		// downloadStats stays null.
		this(downloadStatus, errorCode, bytesReceived, totalBytes, downloadLocation, null);
	}
	
	public long getBytesReceived() {
		return bytesReceived;
	}

	/**
	 * Nothing here ties bytesReceived to totalBytes. A caller that computes progress, for example
	 * 512 of 2048 bytes giving 25%, has to handle a totalBytes of zero itself.
	 */
	public DownloadInfo setBytesReceived(long bytesReceived) {
		this.bytesReceived = bytesReceived;
		return this;
	}

	public URI getDownloadLocation() {
		return downloadLocation;
	}

	public DownloadInfo setDownloadLocation(URI downloadLocation) {
		this.downloadLocation = downloadLocation;
		return this;
	}

	public DownloadStats getDownloadStats() {
		return downloadStats;
	}

	public DownloadInfo setDownloadStats(DownloadStats downloadStats) {
		this.downloadStats = downloadStats;
		return this;
	}

	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public DownloadErrorCode getErrorCode() {
		return errorCode;
	}

	public DownloadInfo setErrorCode(DownloadErrorCode errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public DownloadInfo setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
		return this;
	}

}
