/*
 * Probes hooked into Apache Ant methods through @MethodPattern write build, target and task events
 * to the shared EventWriter singleton. A build event is opened when Main.processArgs returns or a
 * sub-build starts, gets a failure attached when fireBuildFinished receives an error, and is
 * closed by Main.exit or by a sub-build finishing. Task body text captured by the
 * IntrospectionHelper.addText probe is held in a static map keyed by the element's
 * runtime-configurable wrapper, then removed and reported when fireTaskFinished runs for that
 * task. Property expansion calls the project's replaceProperties(String) by reflection and is
 * tried only for values that contain '$'.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.Param;
import com.alvero.probes.ReflectionUtil;
import com.alvero.probes.This;
import com.alvero.probes.WeakKeyMap;
import com.alvero.util.Strings;
import com.alvero.util.Util;

import java.lang.reflect.Method;
import java.util.Map;

public class Ant {
    /**
     * Shared by two probes: the addText probe puts entries and the fireTaskFinished probe removes
     * them, so every access is synchronized on the map itself.
     */
    private static final @NotNull WeakKeyMap<Object, TextAndRaw> ourTaskConfig2TextAndRaw;

    static {
        ourTaskConfig2TextAndRaw = new WeakKeyMap<Object, TextAndRaw>();
    }

    /**
     * Text reported for a task: text is what is shown, and raw is non-null only when property
     * expansion changed the text, in which case it holds the unexpanded form.
     */
    private static final class TextAndRaw {
        final @NotNull String text;
        final @Nullable String raw;

        public TextAndRaw(@NotNull String text, @Nullable String raw) {
            this.text = text;
            this.raw = raw;
        }
    }

    /**
     * Looks up the public replaceProperties(String) on the project's runtime class. Any failure,
     * such as the method being absent, yields null, which makes expandProperties skip expansion.
     * Each probe call looks it up once and reuses it for all of its values.
     */
    private static @Nullable Method getReplacePropertiesMethod(@NotNull Object project) {
        try {
            Method replacePropertiesMethod = project.getClass().getMethod("replaceProperties", String.class);
            // Lets invoke proceed even if the declaring class itself is not public.
            replacePropertiesMethod.setAccessible(true);
            return replacePropertiesMethod;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the expanded value, or null when there is no method, the text has no '$', or the
     * call throws; callers read null as "report the value unchanged". For example, "${out}/lib"
     * with out=build gives "build/lib", while "plain" returns null without any reflective call.
     */
    private static @Nullable String expandProperties(@NotNull Object project, @Nullable Method replacePropertiesMethod, @NotNull String rawText) {
        if (replacePropertiesMethod != null && mayContainProperties(rawText)) {
            try {
                return (String) replacePropertiesMethod.invoke(project, rawText);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * A value without '$' cannot hold an Ant property reference, so this cheap check avoids a
     * reflective call for most values.
     */
    private static boolean mayContainProperties(@NotNull String attributeValue) {
        return attributeValue.indexOf('$') >= 0;
    }

    @MethodPattern("org.apache.tools.ant.Main:processArgs(String[]) void")
    public static final class Main_processArgs_Probe {
        /**
         * Reads the buildFile field reflectively and opens the top-level build event with its
         * path.
         */
        public static void onReturn(@This Object antMain) {
            EventWriter writer = EventWriter.getInstance();
            String path = Util.getAbsolutePathOrEmpty(Util.getInstanceField(antMain, "buildFile"));
            writer.startEvent(AntConstants.EVENT_ANT_BUILD).append(AntConstants.ANT_FILE, path).flush();
        }
    }

    @MethodPattern("org.apache.tools.ant.Project:fireBuildFinished(java.lang.Throwable)")
    public static final class Main_processArgs_Probe1 {
        /**
         * A successful build returns here without touching the event, leaving Main.exit to close
         * it; a failure is attached to the build event that is still open.
         */
        public static void onExit(@Param(1) Throwable error) {
            if (error == null) {
                return;
            }
            EventWriter writer = EventWriter.getInstance();
            writer.modifyEvent(AntConstants.EVENT_ANT_BUILD, error).flush();
        }
    }

    @MethodPattern("org.apache.tools.ant.Main:exit(int) void")
    public static final class Main_exit_Probe {
        /**
         * Runs on entry, so the build event is closed with the exit code before the exit call
         * itself proceeds.
         */
        public static void onEnter(@Param(1) int exitCode) {
            EventWriter writer = EventWriter.getInstance();
            writer.endEvent(AntConstants.EVENT_ANT_BUILD).
                    append(AntConstants.EXIT_CODE, exitCode).flush();
        }
    }

    @MethodPattern("org.apache.tools.ant.Project:fireTargetStarted(org.apache.tools.ant.Target) void")
    public static final class Project_fireTargetStarted_Probe {
        /**
         * The file name comes from the target's location field via getFileName, and it is null
         * when the target has no location.
         */
        public static void onEnter(@Param(1) Object antTarget) {
            EventWriter writer = EventWriter.getInstance();
            Object location = ReflectionUtil.getFieldValue(antTarget, "location");
            String fileName = location == null ? null : (String) ReflectionUtil.callMethod0(location, "getFileName");
            writer.startEvent(AntConstants.EVENT_ANT_TARGET).
                    append(AntConstants.TARGET_NAME, Util.getStringViaInstanceMethod(antTarget, "getName")).
                    append(AntConstants.ANT_FILE, fileName).flush();
        }
    }

    @MethodPattern("org.apache.tools.ant.Project:fireTargetFinished(org.apache.tools.ant.Target, java.lang.Throwable) void")
    public static final class Project_fireTargetFinished_Probe {
        /**
         * The throwable is null when the target succeeded, and it is passed through unchanged.
         */
        public static void onExit(@Param(2) Throwable e) {
            EventWriter writer = EventWriter.getInstance();
            writer.endEvent(AntConstants.EVENT_ANT_TARGET, e).flush();
        }
    }

    @MethodPattern("org.apache.tools.ant.Project:fireTaskStarted(org.apache.tools.ant.Task) void")
    public static final class Project_fireTaskStarted_Probe {
        /**
         * Writes the task name, then the raw attribute map, then a nested object holding only the
         * attributes whose value changed under expansion. If the wrapper gives no attribute map,
         * the event is flushed with the name alone.
         */
        public static void onEnter(@This Object project, @Param(1) Object antTask) {
            if (antTask == null) return;
            EventWriter writer = EventWriter.getInstance();
            EventWriterBase.Event event = writer.startEvent(AntConstants.EVENT_ANT_TASK);
            event.append(AntConstants.TASK_NAME, Util.getStringViaInstanceMethod(antTask, "getTaskName"));
            Object runtimeConfigurableObj = Util.callInstanceMethod(antTask, "getWrapper");
            Map<String, String> attributes = (Map<String, String>) Util.callInstanceMethod(runtimeConfigurableObj, "getAttributeMap");
            if (attributes == null) {
                event.flush();
                return;
            }
            // Example: {dir="${out}", verbose="true"} with out=build logs both raw values and then
            // expanded {dir="build"}; verbose is skipped because it has no '$'.
            event.appendMap(AntConstants.TASK_ATTRIBUTES, attributes);
            // The nested object is opened lazily on the first changed value, so no empty object is
            // written and endObject runs only if beginObject did.
            boolean written = false;
            Method replacePropertiesMethod = getReplacePropertiesMethod(project);
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                String key = entry.getKey();
                String attributeValue = entry.getValue();
                // Null keys or values cannot be expanded or written as pairs, so they are skipped.
                if (key == null || attributeValue == null) continue;
                String expanded = expandProperties(project, replacePropertiesMethod, attributeValue);
                if (expanded != null && !expanded.equals(attributeValue)) {
                    if (!written) {
                        written = true;
                        event.beginObject(AntConstants.TASK_ATTRIBUTES_EXPANDED);
                    }
                    event.append(key, expanded);
                }
            }
            if (written) {
                event.endObject();
            }
            event.flush();
        }
    }

    @MethodPattern("org.apache.tools.ant.Project:fireTaskFinished(org.apache.tools.ant.Task, java.lang.Throwable) void")
    public static final class Project_fireTaskFinished_Probe {
        /**
         * Takes the text that addText stored for this task's wrapper. Removing it means a later
         * run using the same wrapper cannot report stale text. Text is found only if getWrapper
         * returns the same object that addText used as the key. Without a wrapper or a stored
         * entry, both text fields are appended as null.
         */
        public static void onExit(@Param(1) Object antTask, @Param(2) Throwable e) {
            Object runtimeConfigurableObj = Util.callInstanceMethod(antTask, "getWrapper");
            TextAndRaw textAndRaw;
            if (runtimeConfigurableObj == null) {
                textAndRaw = null;
            } else {
                synchronized (ourTaskConfig2TextAndRaw) {
                    textAndRaw = ourTaskConfig2TextAndRaw.remove(runtimeConfigurableObj);
                }
            }
            EventWriter writer = EventWriter.getInstance();
            writer.endEvent(AntConstants.EVENT_ANT_TASK, e).
                    append(AntConstants.TASK_TEXT, textAndRaw != null ? textAndRaw.text : null).
                    append(AntConstants.TASK_TEXT_RAW, textAndRaw != null ? textAndRaw.raw : null).
                    flush();
        }
    }

    @MethodPattern("org.apache.tools.ant.Project:fireSubBuildStarted() void")
    public static final class Project_fireSubBuildStarted_Probe {
        /**
         * Reads the user property "ant.file" through a JVM-style method signature and opens a
         * nested build event; a missing value is turned into a non-null string by Strings.notNull.
         */
        public static void onEnter(@This Object antProject) {
            String signature = "getUserProperty:(Ljava/lang/String;)Ljava/lang/String;";
            String antFilePath = (String) ReflectionUtil.callMethod1(antProject.getClass(), antProject, signature, "ant.file", null);
            EventWriter writer = EventWriter.getInstance();
            writer.startEvent(AntConstants.EVENT_ANT_BUILD).append(AntConstants.ANT_FILE, Strings.notNull(antFilePath)).flush();
        }
    }

    @MethodPattern("org.apache.tools.ant.Project:fireSubBuildFinished(java.lang.Throwable) void")
    public static final class Project_fireSubBuildFinished {
        /**
         * A sub-build has no exit code of its own, so a fixed 0 is written; any failure travels in
         * the throwable.
         */
        public static void onExit(@Param(1) Throwable e) {
            EventWriter writer = EventWriter.getInstance();
            writer.endEvent(AntConstants.EVENT_ANT_BUILD, e).
                    append(AntConstants.EXIT_CODE, 0L).flush();
        }
    }

    @MethodPattern("org.apache.tools.ant.IntrospectionHelper:addText(org.apache.tools.ant.Project, Object, String)")
    public static final class IntrospectionHelper_addText_Probe {
        /**
         * Whitespace-only text is ignored. Otherwise the text is stored against the element's
         * wrapper for the fireTaskFinished probe. Example: "Hi ${user}" with user=bob stores text
         * "Hi bob" and raw "Hi ${user}"; text that expansion leaves unchanged is stored with raw
         * null.
         */
        public static void onReturn(@Param(1) Object project, @Param(2) Object element, @Param(3) String rawText) {
            if (rawText.trim().isEmpty()) return;
            Object runtimeConfigurableObj = Util.callInstanceMethod(element, "getRuntimeConfigurableWrapper");
            if (runtimeConfigurableObj == null) return;
            Method replacePropertiesMethod = getReplacePropertiesMethod(project);
            String text, raw;
            String expanded = expandProperties(project, replacePropertiesMethod, rawText);
            if (expanded != null && !expanded.equals(rawText)) {
                text = expanded;
                raw = rawText;
            } else {
                text = rawText;
                raw = null;
            }
            synchronized (ourTaskConfig2TextAndRaw) {
                ourTaskConfig2TextAndRaw.put(runtimeConfigurableObj, new TextAndRaw(text, raw));
            }
        }
    }

}
