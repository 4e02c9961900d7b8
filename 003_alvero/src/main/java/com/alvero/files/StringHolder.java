package com.alvero.files;

/**
 * Holds a string reference.
 */
public class StringHolder extends ObjectRef<String> {}
