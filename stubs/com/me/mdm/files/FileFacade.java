// Stand-in for the device-management server's file helper (not available from any registry):
// file extensions and their MIME types.
package com.me.mdm.files;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileFacade {

	private static final FileFacade INSTANCE = new FileFacade();

	private static final Map<String, String> CONTENT_TYPES = new HashMap<>();
	static {
		CONTENT_TYPES.put("plist", "text/xml");
		CONTENT_TYPES.put("apk", "application/vnd.android.package-archive");
		CONTENT_TYPES.put("ipa", "application/octet-stream");
		CONTENT_TYPES.put("cms", "application/pkcs7-mime");
	}

	public static FileFacade getInstance() {
		return INSTANCE;
	}

	/**
	 * The text after the last dot of the file name, as written ("" when the name has no dot).
	 */
	public String getFileExtension(String path) {
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * The MIME type for the extension (without the dot); application/octet-stream when unknown.
	 */
	public String getContentTypeFromFileExtension(String extension) {
		String ext = extension == null ? "" : extension.toLowerCase(Locale.ROOT);
		String contentType = CONTENT_TYPES.get(ext);
		if (contentType == null) {
			contentType = URLConnection.guessContentTypeFromName("file." + ext);
		}
		return contentType == null ? "application/octet-stream" : contentType;
	}
}
