/*
 * Splits and inspects JVM-style binary class names, where '$' separates nested or numbered inner
 * parts. A private helper peels off trailing numeric '$n' segments and serves both the base-name
 * query and the index query. candidateClassNames builds the names a class may be looked up under
 * when its source file is not a .java file.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.util.ArrayUtils;
import com.alvero.files.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

public final class ClassNames {
	/**
	 * Strips numeric "$n" segments from the end of the name. It stops at a '$' that is first, last
	 * or absent, or at the first non-numeric segment, whose NumberFormatException ends the loop.
	 * Indices are collected innermost first and then reversed, so "a.B$Inner$1$2" gives
	 * "a.B$Inner" and [1, 2].
	 */
	@NotNull
	private static String stripNumericSuffixes(@NotNull String name, @Nullable ArrayList<Integer> indices) {
		String result = name;
		try {
			while (true) {
				int dollar = result.lastIndexOf('$');
				if (dollar == 0 || dollar == result.length() - 1 || dollar == -1) {
					break;
				}
				Integer index = Integer.valueOf(result.substring(dollar + 1));
				if (indices != null) {
					indices.add(index);
				}
				result = result.substring(0, dollar);
			}
		} catch (NumberFormatException e) {
		}
		if (indices != null) {
			Collections.reverse(indices);
		}
		return result;
	}

	@NotNull
	public static String baseClassName(@NotNull String className) {
		return stripNumericSuffixes(className, null);
	}

	@NotNull
	public static String outerClassName(@NotNull String className) {
		// Cuts at the first '$', so "a.B$C$1" gives "a.B".
		int dollar = className.indexOf('$');
		return dollar != -1 ? className.substring(0, dollar) : className;
	}

	@NotNull
	public static int[] innerIndices(@NotNull String className) {
		ArrayList<Integer> indices = new ArrayList<>();
		stripNumericSuffixes(className, indices);
		int[] result = new int[indices.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = indices.get(i);
		}
		return result;
	}

	public static boolean isLambdaName(@NotNull String name) {
		return name.toLowerCase().contains("lambda$");
	}

	public static boolean isJavaFileName(@NotNull String name) {
		return name.toLowerCase().endsWith(".java");
	}

	public static boolean isBracketedName(@NotNull String name) {
		return name.startsWith("<") && name.endsWith(">");
	}

	/**
	 * The order of the result matters for lookup: the name stripped of a "$class" suffix, then the
	 * name itself, then the file's base name in the class's package. For example, "p.Foo$class"
	 * with "Bar.scala" gives "p.Foo", "p.Foo$class" and "p.Bar". A leading dot in either name is
	 * not treated as a separator, because of the "> 0" checks.
	 */
	@NotNull
	public static String[] candidateClassNames(@NotNull String className, @Nullable String fileName) {
		if (fileName == null || isJavaFileName(fileName)) {
			return new String[]{className};
		}
		ArrayList<String> names = new ArrayList<>();
		if (className.endsWith("$class")) {
			names.add(StringUtils.removeSuffix(className, "$class"));
		}
		names.add(className);
		int fileDot = fileName.lastIndexOf('.');
		String fileBaseName = fileDot > 0 ? fileName.substring(0, fileDot) : fileName;
		int classDot = className.lastIndexOf('.');
		String packageQualified = classDot > 0 ? className.substring(0, classDot + 1) + fileBaseName : fileBaseName;
		if (!packageQualified.equals(className)) {
			names.add(packageQualified);
		}
		return ArrayUtils.toStringArray(names);
	}
}
