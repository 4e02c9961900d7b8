package com.alvero.files;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jetbrains.annotations.NotNull;

public final class ConsoleInput {

	private static final BufferedReader IN = new BufferedReader(new InputStreamReader(System.in));

	@NotNull
	public static String readLine() {
		while (true) {
			System.out.print(">");
			final String line;
			try {
				// Reads one whole line from the shared reader, so input buffered for later
				// lines is kept between calls.
				line = IN.readLine();
				// A null line means end of input, which exits the process instead of
				// returning.
				if (line == null) {
					System.exit(1);
				}
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
			// Building and trimming the string does not parse, so this catch never fires and the
			// loop only repeats via readInt.
			try {
				return line.trim();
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
