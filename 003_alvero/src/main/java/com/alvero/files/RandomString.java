/*
 * Produces random strings by drawing each character independently and uniformly from a fixed
 * alphabet with SecureRandom. Three shared generators are created lazily behind synchronized
 * accessors, and the randomX(length) helpers delegate to them. Callers may also build their own
 * generator with any alphabet.
 */
package com.alvero.files;

import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RandomString {
    @NotNull private final SecureRandom random;
    @NotNull private final String alphabet;

    @NotNull
    public String getAlphabet() {
        return this.alphabet;
    }

    @NotNull
    public static RandomString createAlphanumeric() {
        return new RandomString("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    @Nullable private static RandomString alphanumericInstance;

    @NotNull
    public static synchronized RandomString alphanumeric() {
        // Because the method is synchronized, concurrent first calls create only one instance, and
        // every later call returns that instance.
        if (null == alphanumericInstance) alphanumericInstance = createAlphanumeric();
        return alphanumericInstance;
    }

    @NotNull
    public static String randomAlphanumeric(int length) {
        return alphanumeric().generate(length);
    }

    @NotNull
    public static RandomString createUpper() {
        return new RandomString("0123456789ABCDEFGHIJKLMNJPQRSTUVWXYZ");
    }

    @Nullable private static RandomString upperInstance;

    @NotNull
    public static synchronized RandomString upper() {
        if (null == upperInstance) upperInstance = createUpper();
        return upperInstance;
    }

    @NotNull
    public static String randomUpper(int length) {
        return upper().generate(length);
    }

    @NotNull
    public static RandomString createLower() {
        return new RandomString("0123456789abcdefghijklmnopqrstuvwxyz");
    }

    @Nullable private static RandomString lowerInstance;

    @NotNull
    public static synchronized RandomString lower() {
        if (null == lowerInstance) lowerInstance = createLower();
        return lowerInstance;
    }

    @NotNull
    public static String randomLower(int length) {
        return lower().generate(length);
    }

    public RandomString(@NotNull String alphabet) {
        this.random = new SecureRandom();
        this.alphabet = alphabet;
        // Draws one value and discards it before any string is generated.
        random.nextInt();
    }

    @NotNull
    public String generate(int length) {
        // Example: with the 62-character alphanumeric alphabet, generate(4) makes four calls to
        // nextInt(62), each giving an index in 0..61. A length of 0 or less gives an empty string.
        // With an empty alphabet, any positive length makes nextInt(0) throw
        // IllegalArgumentException.
        int n = alphabet.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; ++i) sb.append(alphabet.charAt(random.nextInt(n)));
        return sb.toString();
    }
}
