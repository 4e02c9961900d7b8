/*
 * Classifies the CPU architecture of a Java runtime into a fixed set of constants, working from
 * the running JVM's os.arch value, from java -version output, from a system-info dump or from a
 * JDK's release file. Raw names go through fromArchName or through substring tests of their own.
 * Inputs that cannot be mapped fall back to one of three UNKNOWN variants, and two of them still
 * record whether 64-bit was seen. resolve lets a caller replace an unknown result with one from a
 * later lookup, and the current architecture is computed once, when the class loads.
 */
package com.alvero.files;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public enum Architecture {
	/**
	 * Architecture is unknown and can be either 32-bit or 64-bit or neither of them, see {@link #is64Bit}
	 */
	UNKNOWN("unknown", false),
	/**
	 * Architecture is unknown, but not 64-bit; see {@link #is64Bit}
	 */
	UNKNOWN_32("unknown-32", false),
	/**
	 * Architecture is unknown, but 64-bit; see {@link #is64Bit}
	 */
	UNKNOWN_64("unknown-64", true),

	/**
	 * Labels are what getName returns and what fromName matches exactly; they differ from raw
	 * os.arch names, for example the label x86-64 against the raw name x86_64.
	 */
	X86_32("x86-32", false), X86_64("x86-64", true),

	ARM_32("arm32", false), ARM_64("arm64", true),

	PPC_64("ppc64", true), PPC_64LE("ppc64le", true),;

	/**
	 * Evaluated once during class initialisation; an empty or absent os.arch value maps to UNKNOWN
	 * through fromArchName.
	 */
	@NotNull
	private static final Architecture current = fromArchName(FlagReader.osArch.getOrDefault(""));

	@NotNull
	private final String label;
	/**
	 * @param label                     architecture name
	 */
	Architecture(@NotNull final String label, final boolean is64Bit) {
		if (label == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		this.label = label;
		this.is64Bit = is64Bit;
	}

	/**
	 * UNKNOWN is excluded because its false flag means "not known", not "32-bit"; UNKNOWN_64 does
	 * count here, since its bitness was seen.
	 */
	public boolean isKnown64Bit() {
		return this != UNKNOWN && is64Bit;
	}

	/**
	 * True for X86_32, ARM_32 and also UNKNOWN_32, whose bitness is known even though its family
	 * is not.
	 */
	public boolean isKnown32Bit() {
		return this != UNKNOWN && !is64Bit;
	}

	public boolean isArm() {
		return this == ARM_32 || this == ARM_64;
	}

	public boolean isX86() {
		return this == X86_32 || this == X86_64;
	}

	@NotNull
	public static Architecture getCurrent() {
		if (current == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return current;
	}

	@NotNull
	public static Architecture[] preferred() {
		if (new Architecture[]{X86_64, X86_32, ARM_64, ARM_32, PPC_64, PPC_64LE} == null) {
			throw new IllegalStateException("Method must not return null");
		}
		// The order is the preference: x86 first (64-bit before 32-bit), then ARM, then PPC; the
		// UNKNOWN variants are never included.
		return new Architecture[]{X86_64, X86_32, ARM_64, ARM_32, PPC_64, PPC_64LE};
	}

	/**
	 * True for {@link #UNKNOWN}, {@link #UNKNOWN_32} and {@link #UNKNOWN_64}
	 */
	public boolean isUnknown() {
		return this == UNKNOWN || this == UNKNOWN_32 || this == UNKNOWN_64;
	}

	/**
	 * @return architecture label, like x86-64, or unknown-64, or arm64
	 */
	@NotNull
	public String getName() {
		if (label == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return label;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Fixed per constant by the constructor; isKnown64Bit and isKnown32Bit read it, and UNKNOWN's
	 * value of false carries no meaning on its own.
	 */
	private final boolean is64Bit;

	/**
	 * @param name architecture name, as returned by {@link #getName()}, e.g. x86-64, ppc64le, unknown-32
	 */
	@NotNull
	public static Architecture fromName(@NotNull final String name) {
		if (name == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		// Only exact label matches count, so fromName("x86-64") gives X86_64 while the raw name
		// "x86_64" falls through to UNKNOWN.
		for (final Architecture arch : values()) {
			if (arch.label.equals(name)) {
				if (arch == null) {
					throw new IllegalStateException("Method must not return null");
				}
				return arch;
			}
		}
		if (UNKNOWN == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return UNKNOWN;
	}

	@NotNull
	public static Architecture fromJavaVersionOutput(@NotNull final String javaVersionOutput) {
		if (javaVersionOutput == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (javaVersionOutput.isEmpty()) {
			if (UNKNOWN == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return UNKNOWN;
		}
		// The x86 test runs before the generic "64-Bit" test; otherwise a 64-bit x86 VM banner
		// would be reported as UNKNOWN_64.
		if (javaVersionOutput.contains("amd64") || javaVersionOutput.contains("amd64-64") || javaVersionOutput.contains("x86_64")) {
			if (X86_64 == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return X86_64;
		}
		if (javaVersionOutput.contains("ppc64-64")) {
			if (PPC_64 == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return PPC_64;
		}
		// For example, text that contains "64-Bit Server VM" but none of the names above gives
		// UNKNOWN_64; non-empty text with no hint at all gives UNKNOWN_32.
		if (javaVersionOutput.contains("64-Bit")) {
			if (UNKNOWN_64 == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return UNKNOWN_64;
		}
		if (UNKNOWN_32 == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return UNKNOWN_32;
	}

	@NotNull
	public static Architecture fromSystemInfo(@NotNull final String systemInfo) {
		if (systemInfo == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		final String prefix = "os.arch = ";
		// Each line is trimmed, so indentation and a trailing carriage return do not matter; the
		// first line that starts with "os.arch = " decides the result, so "  os.arch = amd64"
		// gives X86_64.
		for (final String list : systemInfo.split("\n")) {
			final String line = list.trim();
			if (line.startsWith(prefix)) {
				final String archName = StringUtils.removePrefix(line, prefix);
				final Architecture arch = fromArchName(archName);
				if (arch == null) {
					throw new IllegalStateException("Method must not return null");
				}
				return arch;
			}
		}

		if (UNKNOWN == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return UNKNOWN;
	}

	/**
	 * returns architecture by reading OS_ARCH from the 'release' text file found two levels above the given path
	 */
	@NotNull
	public static Architecture fromJavaHomePath(@NotNull final String javaExePath) {
		if (javaExePath == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		final Path javaExe = Paths.get(javaExePath);
		// getParent then resolveSibling gives two levels up, e.g. /jdk/bin/java gives /jdk/release;
		// a single-element path has no parent and yields UNKNOWN.
		final Path binDir = javaExe.getParent();
		if (binDir != null) {
			final Path releaseFile = binDir.resolveSibling("release");
			if (Files.isRegularFile(releaseFile)) {
				final Properties releaseProperties = new Properties();
				try (final InputStream is = Files.newInputStream(releaseFile)) {
					// The release file uses Java properties syntax; getProperty returns null when
					// OS_ARCH is absent, and the value passes through nullToEmpty and unquote
					// before mapping.
					releaseProperties.load(is);
					final String osArch = StringUtils.unquote(StringUtils.nullToEmpty(releaseProperties.getProperty("OS_ARCH")));
					final Architecture arch = fromArchName(osArch);
					if (arch == null) {
						throw new IllegalStateException("Method must not return null");
					}
					return arch;
				} catch (final Exception e) {
					//ignore
				}
			}
		}
		// Reached when the path has no parent, when no regular release file exists, or when
		// reading it threw, because that exception is swallowed above.
		if (UNKNOWN == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return UNKNOWN;
	}

	@NotNull
	private static Architecture fromArchName(@NotNull final String archName) {
		if (archName == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		// An empty name gives UNKNOWN, not UNKNOWN_32, so "no information" stays distinct from
		// "unrecognised name".
		if (StringUtils.isNullOrEmpty(archName)) {
			if (UNKNOWN == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return UNKNOWN;
		} else if ("x86_64".equals(archName) || "amd64".equals(archName)) {
			if (X86_64 == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return X86_64;
		} else if ("i386".equals(archName) || "i586".equals(archName) || "x86".equals(archName)) {
			if (X86_32 == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return X86_32;
		} else if ("ppc64".equals(archName)) {
			if (PPC_64 == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return PPC_64;
		} else if ("ppc64le".equals(archName)) {
			if (PPC_64LE == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return PPC_64LE;
		} else if ("arm".equals(archName)) {
			if (ARM_32 == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return ARM_32;
		} else if ("aarch64".equals(archName) || "arm64".equals(archName)) {
			if (ARM_64 == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return ARM_64;
		}

		// Exact names are checked first, so "ppc64le" maps to PPC_64LE; only unlisted names reach
		// this test, for example "riscv64" gives UNKNOWN_64.
		if (archName.contains("64")) {
			if (UNKNOWN_64 == null) {
				throw new IllegalStateException("Method must not return null");
			}
			return UNKNOWN_64;
		}

		// Any other non-empty name without "64", for example "sparc", is treated as 32-bit.
		if (UNKNOWN_32 == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return UNKNOWN_32;
	}

	/**
	 * returns the supplied architecture if this is {@link #UNKNOWN}; for {@link #UNKNOWN_32} and
	 * {@link #UNKNOWN_64} returns the supplied one unless it is {@link #UNKNOWN}; otherwise returns this
	 */
	@NotNull
	public Architecture resolve(@NotNull final Supplier<Architecture> resolveFunc) {
		if (resolveFunc == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		// The supplier runs only for the UNKNOWN variants, so a known architecture never triggers
		// the fallback lookup.
		if (this == UNKNOWN) {
			final Architecture a = resolveFunc.get();
			if (a != null) {
				return a;
			}
		} else {
			if (this == UNKNOWN_32 || this == UNKNOWN_64) {
				final Architecture a = resolveFunc.get();
				final Architecture r;
				// A supplier result of UNKNOWN would lose information, so the narrower variant is
				// kept: UNKNOWN_64.resolve(() -> UNKNOWN) gives UNKNOWN_64, while resolve(() ->
				// ARM_64) gives ARM_64.
				if (a != UNKNOWN) {
					r = a;
				} else {
					r = this;
				}
				if (r != null) {
					return r;
				}
			} else {
				if (this != null) {
					return this;
				}
			}
		}
		throw new IllegalStateException("Method must not return null");
	}

}
