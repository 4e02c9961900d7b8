/*
 * Parses a fixed version literal once at class load and returns that single AppVersion.
 */
package com.alvero;

import com.alvero.checks.NotNull;
import com.alvero.util.AppVersion;

public final class ProfilerVersion {

	@NotNull
	private static final AppVersion version = AppVersion.parse("2026.3.176");

	@NotNull
	public static AppVersion getVersion() {
		return version;
	}

}
