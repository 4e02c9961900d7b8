/*
 * Immutable reference to a help topic with an optional fragment and a base path. getKey joins
 * topic and fragment as "topic#fragment", and toUrl builds "base/topic.jsp" plus the same
 * fragment. withFragment and parse derive new instances rather than changing an existing one.
 */
package com.alvero.help;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

public final class HelpLink {

    /**
     * Has an empty topic and no fragment, so its key is empty and its URL ends in "/.jsp".
     */
    @NotNull
    public static final HelpLink DEFAULT = new HelpLink();

    @NotNull private final String topic;
    @Nullable private final String fragment;
    @NotNull private final String baseUrl;

    public HelpLink(@NotNull String topic) {
        this(topic, null, "/docs/java-profiler/2026.3/help");
    }

    public HelpLink(@NotNull String topic, @NotNull String baseUrl) {
        this(topic, null, baseUrl);
    }

    public HelpLink(@NotNull String topic, @Nullable String fragment, @NotNull String baseUrl) {
        this.topic = topic;
        this.fragment = fragment;
        this.baseUrl = baseUrl;
    }

    private HelpLink() {
        this("", "/docs/java-profiler/2026.3/help");
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @Nullable
    public String getFragment() {
        return fragment;
    }

    @NotNull
    public String getKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(topic);
        if (fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }

    @NotNull
    public static HelpLink parse(@NotNull String s) {
        // Splits at the first '#' only and always uses the built-in base path. "intro#setup" gives
        // topic "intro" and fragment "setup", "a#b#c" gives fragment "b#c", and "a#" gives an
        // empty fragment whose key is "a#".
        int hashIndex = s.indexOf('#');
        if (hashIndex != -1) {
            // topic#fragment
            String left = s.substring(0, hashIndex);
            String right = s.substring(hashIndex + 1);
            return new HelpLink(left).withFragment(right);
        }
        return new HelpLink(s);
    }

    @NotNull
    public String toUrl() {
        return baseUrl + "/" + topic + ".jsp" + (fragment != null ? "#" + fragment : "");
    }

    @NotNull
    public HelpLink withFragment(@NotNull String fragment) {
        // Keeps topic and base path and replaces only the fragment, leaving this instance
        // unchanged.
        return new HelpLink(topic, fragment, baseUrl);
    }

}
