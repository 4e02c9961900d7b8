/*
 * Sorts CPU architectures into fixed constants, each with a label and a 64-bit flag, and maps
 * several kinds of text onto them: exact labels, loose descriptive strings, JVM property dumps and
 * a JDK release file. fromJvmOutput, fromJavaHome and the current value all go through
 * fromArchName. fromArchName keeps UNKNOWN for blank input and otherwise falls back to UNKNOWN_64
 * or UNKNOWN_32, depending on whether "64" appears. The running JVM's value is resolved once, at
 * class initialization. orElse lets a fallback source refine an unknown result without overriding
 * a known one.
 */
package com.alvero.util;

import com.alvero.checks.NotNull;
import com.alvero.files.FlagReader;
import com.alvero.files.StringUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.Supplier;

public enum Architecture {
    UNKNOWN("unknown", false),
    UNKNOWN_32("unknown-32", false),
    UNKNOWN_64("unknown-64", true),
    X86_32("x86-32", false),
    X86_64("x86-64", true),
    ARM_32("arm32", false),
    ARM_64("arm64", true),
    RISCV_64("riscv64", true);

    /**
     * An absent flag becomes "" and therefore UNKNOWN.
     */
    @NotNull
    private static final Architecture CURRENT =
            fromArchName(FlagReader.osArch.getOrDefault(""));

    @NotNull
    private final String label;

    private final boolean is64Bit;

    Architecture(@NotNull String label, boolean is64Bit) {
        this.label = label;
        this.is64Bit = is64Bit;
    }

    /**
     * UNKNOWN is excluded here and in is32Bit, so it counts as neither width, while UNKNOWN_32 and
     * UNKNOWN_64 still report theirs.
     */
    public boolean is64Bit() {
        return this != UNKNOWN && is64Bit;
    }

    public boolean is32Bit() {
        return this != UNKNOWN && !is64Bit;
    }

    public boolean isArm() {
        return this == ARM_32 || this == ARM_64;
    }

    public boolean isX86() {
        return this == X86_32 || this == X86_64;
    }

    public boolean isRiscv() {
        return this == RISCV_64;
    }

    @NotNull
    public static Architecture current() {
        return CURRENT;
    }

    @NotNull
    public static Architecture[] supported() {
        // A fresh array is built on each call; the UNKNOWN constants are never included.
        return new Architecture[]{X86_64, X86_32, ARM_64, ARM_32, RISCV_64};
    }

    public boolean isUnknown() {
        return this == UNKNOWN || this == UNKNOWN_32 || this == UNKNOWN_64;
    }

    @NotNull
    public String getName() {
        return label;
    }

    @Override
    public String toString() {
        return getName();
    }

    @NotNull
    public static Architecture fromName(@NotNull String name) {
        for (Architecture a : values()) {
            if (a.label.equals(name)) {
                return a;
            }
        }
        return UNKNOWN;
    }

    @NotNull
    public static <E extends Exception> Architecture fromNameOrThrow(
            @NotNull String name, @NotNull Supplier<E> e) {
        // A label such as "unknown-64" is found by fromName yet still counts as unknown, so it
        // leads to the throw.
        Architecture a = fromName(name);
        if (!a.isUnknown()) {
            return a;
        } else {
            // The throw keyword only tells the compiler the branch ends; sneakyThrow itself raises
            // e.get(), even a checked exception.
            throw sneakyThrow(e.get());
        }
    }

    @NotNull
    public static Architecture fromArchString(@NotNull String archString) {
        // Checks run in order and the first match wins: "Linux amd64" gives X86_64, "riscv64
        // board" gives RISCV_64, "Foo 64-Bit" gives UNKNOWN_64, and other non-empty text, such as
        // "arm64", gives UNKNOWN_32.
        return archString.isEmpty()
                ? UNKNOWN
                : (archString.contains("amd64")
                        || archString.contains("amd64-64")
                        || archString.contains("x86_64"))
                        ? X86_64
                        : archString.contains("riscv")
                                ? RISCV_64
                                : archString.contains("64-Bit")
                                        ? UNKNOWN_64
                                        : UNKNOWN_32;
    }

    @NotNull
    public static Architecture fromJvmOutput(@NotNull String output) {
        final String prefix = "os.arch = ";
        // Only the first line that carries the prefix after trimming counts; "  os.arch = aarch64"
        // gives ARM_64.
        for (String line : output.split("\n")) {
            line = line.trim();
            if (line.startsWith(prefix)) {
                return fromArchName(StringUtils.removePrefix(line, prefix));
            }
        }
        return UNKNOWN;
    }

    @NotNull
    public static Architecture fromJavaHome(@NotNull String javaExePath) {
        // For "/jdk/bin/java", the release file is looked up as "/jdk/release", beside "bin".
        Path parent = Paths.get(javaExePath).getParent();
        if (parent != null) {
            Path release = parent.resolveSibling("release");
            if (Files.isRegularFile(release)) {
                Properties props = new Properties();
                try (InputStream is = Files.newInputStream(release)) {
                    props.load(is);
                    // Values may be quoted, as in OS_ARCH="x86_64", hence unquote; an absent key
                    // becomes "" and maps to UNKNOWN.
                    String arch = props.getProperty("OS_ARCH");
                    arch = StringUtils.unquote(StringUtils.nullToEmpty(arch));
                    return fromArchName(arch);
                } catch (Exception ignore) {
                    // falls back to UNKNOWN
                }
            }
        }
        return UNKNOWN;
    }

    @NotNull
    private static Architecture fromArchName(@NotNull String name) {
        if (name.isBlank()) {
            return UNKNOWN;
        }

        switch (name) {
            case "x86_64":
            case "amd64":
                return X86_64;
            case "i386":
            case "x86":
            case "i586":
                return X86_32;
            case "arm":
                return ARM_32;
            case "arm64":
            case "aarch64":
                return ARM_64;
            case "riscv64":
                return RISCV_64;
            default:
                // Matching is case-sensitive and unmatched names keep only a width guess:
                // "ppc64le" or "AMD64" gives UNKNOWN_64, "s390x" gives UNKNOWN_32.
                return name.contains("64") ? UNKNOWN_64 : UNKNOWN_32;
        }
    }

    @NotNull
    public Architecture orElse(@NotNull Supplier<Architecture> supplier) {
        if (this == UNKNOWN) {
            return supplier.get();
        } else if (this == UNKNOWN_32 || this == UNKNOWN_64) {
            Architecture fromSupplier = supplier.get();
            return fromSupplier != UNKNOWN ? fromSupplier : this;
        } else {
            return this;
        }
    }

    /** Throws the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure turns the cast into no runtime check, so a checked exception passes as if
        // unchecked.
        throw (T) thrown;
    }
}
