package com.alvero.files;

import org.jetbrains.annotations.NotNull;

public class ProductInfo {

	@NotNull
	private static BuildStamp info;

	/**
	 * True when the build stamp could not be parsed and the fallback version is used
	 */
	private static boolean fallback;

	static {
		// Falls back to a fixed version if the full stamp fails to parse, and records that in
		// fallback.
		final BuildStamp buildStamp = BuildStamp.parse("2024.9.162");

		if (buildStamp != null) {
			info = buildStamp;
			fallback = false;
		} else {
			info = BuildStamp.parse("2024.9.1");
			fallback = true;
		}
	}

	@NotNull
	public static BuildStamp getInfo() {
		if (info == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return info;
	}

	/**
	 * Package-private, so only classes in this package can check whether the fallback version is
	 * in use.
	 */
	static boolean isFallback() {
		return fallback;
	}
}
