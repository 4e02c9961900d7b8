/*
 * Fixed product identity constants: names, the version in several granularities, documentation
 * paths, a format version and boolean flags. All are compile-time constants, so javac copies their
 * values into using classes, which must be recompiled after a change.
 */
package com.alvero;

public final class ProfilerInfo {

	public static final String agentName = "yjpagent";
	public static final String productTitle = "Example Analyzer 2026.3.176";
	public static final String productTitleShort = "Example Analyzer 2026.3";
	public static final String productTitleAlt = "Example Analyzer 2026.3";
	public static final String projectExtension = ".yjp";
	public static final String productLabel = "Example Analyzer";
	/**
	 * ProfilerVersion parses its own copy of this literal rather than reading this field.
	 */
	public static final String buildVersion = "2026.3.176";
	/**
	 * buildVersion with a trailing .0 component.
	 */
	public static final String versionWithRevision = "2026.3.176.0";
	/**
	 * The first two components of buildVersion.
	 */
	public static final String majorVersion = "2026.3";
	public static final long buildTimestamp = 1785758037307L;
	public static final String versionTag = "yjp_2026_3";
	public static final String buildCommit = "c451450b11c9a08c82ec257b37ddc505b8253cfe";
	public static final String docsPath = "/docs/java-profiler/2026.3/help";
	public static final String docsUrl = "https://www.vendor.example/docs/java-profiler/2026.3/help";
	public static final String ideHelpFile = "ide2026_3.txt";
	public static final String profilerDir = "profiler";
	public static final String formatVersion = "1.9";
	public static final String vendorProductName = "Example Analyzer";
	public static final boolean flagOne = true;
	public static final boolean flagTwo = false;
	public static final boolean flagThree = false;
	public static final boolean flagFour = false;
	public static final boolean flagFive = false;

}
