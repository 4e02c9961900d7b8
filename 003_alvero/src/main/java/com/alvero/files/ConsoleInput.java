package com.alvero.files;

import java.io.IOException;
import java.io.InputStreamReader;

import org.jetbrains.annotations.NotNull;

public final class ConsoleInput {

	@NotNull
	public static String readLine() {
		while (true) {
			System.out.print(">");
			final char[] buf = new char[1024];
			final int n;
			try {
				// A single read returns whatever is available, at most 1024 chars, so a longer
				// line is split across calls.
				n = new InputStreamReader(System.in).read(buf, 0, buf.length);
				// A negative count means end of input, which exits the process instead of
				// returning.
				if (n < 0) {
					System.exit(1);
				}
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
			// Building and trimming the string does not parse, so this catch never fires and the
			// loop only repeats via readInt.
			try {
				return new String(buf, 0, n).trim();
			} catch (final NumberFormatException e) {
				System.out.println("Not a number. Please re-enter.");
			}
		}
	}

	public static int readInt() {
		while (true) {

			try {
				// Parses the trimmed line and loops, prompting again, until a valid int is
				// entered.
				return Integer.parseInt(readLine());
			} catch (final NumberFormatException e) {
				System.out.println("Not a number. Please re-enter.");
			}
		}
	}

}
