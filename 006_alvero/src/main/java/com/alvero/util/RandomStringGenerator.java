/*
 * Produces random strings by drawing each character independently from an alphabet string, using a
 * SecureRandom owned by the instance. Three preset alphabets are offered in two ways: the newFrom
 * methods build a fresh generator on every call, while the synchronized fromX() methods lazily
 * create one shared generator per alphabet and return that same one afterwards. The fromX(int)
 * overloads draw a string from the shared generator.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.security.SecureRandom;

public final class RandomStringGenerator {
  @NotNull
  private final SecureRandom myRandom;
  @NotNull
  private final String myAlphabet;
  /**
   * Shared instances stay null until the matching synchronized accessor first runs; the
   * class-level lock keeps two threads from each creating one.
   */
  @Nullable
  private static RandomStringGenerator ourFromDefaultAlphabet;
  @Nullable
  private static RandomStringGenerator ourFromUpperCaseAlphabet;
  @Nullable
  private static RandomStringGenerator ourFromLowerCaseAlphabet;

  @NotNull
  public String getAlphabet() {
    String result;
    result = myAlphabet;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public static RandomStringGenerator newFromDefaultAlphabet() {
    return new RandomStringGenerator("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
  }

  @NotNull
  public synchronized static RandomStringGenerator fromDefaultAlphabet() {
    RandomStringGenerator result;
    if (ourFromDefaultAlphabet == null) {
      ourFromDefaultAlphabet = newFromDefaultAlphabet();
    }
    result = ourFromDefaultAlphabet;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public static String fromDefaultAlphabet(int length) {
    String result;
    // Uses the shared generator, so repeated calls share one random source rather than creating a
    // SecureRandom each time.
    result = fromDefaultAlphabet().generateRandomString(length);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public static RandomStringGenerator newFromUpperCaseAlphabet() {
    return new RandomStringGenerator("0123456789ABCDEFGHIJKLMNJPQRSTUVWXYZ");
  }

  @NotNull
  public synchronized static RandomStringGenerator fromUpperCaseAlphabet() {
    RandomStringGenerator result;
    if (ourFromUpperCaseAlphabet == null) {
      ourFromUpperCaseAlphabet = newFromUpperCaseAlphabet();
    }
    result = ourFromUpperCaseAlphabet;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public static String fromUpperCaseAlphabet(int length) {
    String result;
    result = fromUpperCaseAlphabet().generateRandomString(length);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public static RandomStringGenerator newFromLowerCaseAlphabet() {
    return new RandomStringGenerator("0123456789abcdefghijklmnopqrstuvwxyz");
  }

  @NotNull
  public synchronized static RandomStringGenerator fromLowerCaseAlphabet() {
    RandomStringGenerator result;
    if (ourFromLowerCaseAlphabet == null) {
      ourFromLowerCaseAlphabet = newFromLowerCaseAlphabet();
    }
    result = ourFromLowerCaseAlphabet;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public static String fromLowerCaseAlphabet(int length) {
    String result;
    result = fromLowerCaseAlphabet().generateRandomString(length);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * The alphabet is kept as given and is not checked for emptiness or duplicates; each instance
   * gets its own SecureRandom, from which one value is drawn and discarded right away.
   */
  public RandomStringGenerator(@NotNull String alphabet) {
    super();
    if (alphabet == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    myRandom = new SecureRandom();
    myAlphabet = alphabet;
    myRandom.nextInt();
  }

  @NotNull
  public String generateRandomString(int length) {
    String result;
    int alphabetLength = myAlphabet.length();
    StringBuilder result2 = new StringBuilder();
    // Each position picks an index in [0, alphabet length) uniformly; with the 36-character
    // lower-case alphabet, a draw of 10 yields 'a'. A length of zero or less gives an empty
    // string, while an empty alphabet makes nextInt throw IllegalArgumentException for any
    // positive length. A character listed twice in the alphabet is twice as likely.
    for (int i = 0; i < length; i++) {
      result2.append(myAlphabet.charAt(myRandom.nextInt(alphabetLength)));
    }
    result = result2.toString();
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }
}
