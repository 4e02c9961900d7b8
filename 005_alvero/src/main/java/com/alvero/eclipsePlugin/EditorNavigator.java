/*
 * Handles requests to show a class, field, method or source line in the Eclipse Java editor. Each
 * navigation request first reads a project filter from the command parser, then runs a reveal
 * routine synchronously on the UI thread; a true result also activates the plugin's shell. The
 * reveal routines search the named project or the whole workspace, resolve the class name to a JDT
 * type, with nested and anonymous types found through NestedNameIndex, open that type and place
 * the caret. Method requests switch to line navigation for non-Java sources and lambda names.
 * Errors inside the reveal routines are logged and turned into a false result.
 */
package com.alvero.eclipsePlugin;

import com.alvero.checks.Assertions;
import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.agentconfig2.ProfilerRequestHandler;
import com.alvero.agentconfig2.SignatureMatcher;
import com.alvero.agentconfig2.ProjectVersion;
import com.alvero.agentconfig2.IdeCommandParser;
import com.alvero.agentconfig2.PluginLog;
import com.alvero.agentconfig2.ClassNames;
import com.alvero.files.StringUtils;
import com.alvero.util.Flag;

import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IParent;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

final class EditorNavigator implements ProfilerRequestHandler {
    /**
     * One parser per navigator: every navigation request takes its project filter from it through
     * consumeProject, and property lookups go through applyCommand.
     */
    private final IdeCommandParser settings = new IdeCommandParser();

    @Override
    public boolean hasMember(@NotNull final String className, @Nullable final String memberName) {
        // The filter is read on the calling thread, before the hop to the UI thread, and the
        // lambda uses that captured value.
        final ProjectVersion props = settings.consumeProject();
        return runInUiThread(() -> revealClass(props, className, memberName));
    }

    @Override
    public boolean hasMethod(@NotNull final String className, @NotNull final String methodName,
                             @NotNull final String[] paramTypes, @Nullable final String sourceFileName, final int lineNumber) {
        final ProjectVersion props = settings.consumeProject();
        return runInUiThread(() -> revealMethod(props, className, methodName, paramTypes, sourceFileName, lineNumber));
    }

    /**
     * Returns the project named in props, or all workspace projects if no name is set or no such project exists.
     */
    @NotNull
    private IProject[] findProjects(@NotNull String tag, @NotNull ProjectVersion props) {
        final IWorkspaceRoot workspaceRoot = Assertions.requireNonNull(ResourcesPlugin.getWorkspace().getRoot());
        final IProject[] allProjects = workspaceRoot.getProjects();

        final String projectName = props.project;
        // props.project must be non-null here; an empty name means no filter.
        if (projectName.isEmpty()) {
            return allProjects;  // not defined means all projects in the workspace can be searched
        }

        for (final IProject project : allProjects) {
            if (projectName.equals(project.getName())) {
                PluginLog.logTagged(tag, "project name filter: " + StringUtils.quote(projectName));
                // The first project whose name matches exactly is the only one searched.
                return new IProject[]{project};
            }
        }

        // An unknown project name widens the search to the whole workspace instead of failing.
        PluginLog.logTagged(tag, "project name filter: " + StringUtils.quote(projectName) + " -> not found, returning all projects");
        return allProjects;
    }

    @Override
    @Nullable
    public String lookupProperty(@NotNull String name) {
        return settings.applyCommand(name);
    }

    @Override
    public boolean hasLine(@NotNull final String className, final int lineNumber) {
        final ProjectVersion props = settings.consumeProject();
        // No source file name is known here, so revealLine builds its candidates from the class
        // name alone.
        return runInUiThread(() -> revealLine(props, className, lineNumber, null));
    }

    @Nullable
    private static IType findType(@NotNull final IProject project, @NotNull final String className) throws JavaModelException {
        IJavaProject javaProject = null;
        try {
            // Closed projects and projects without the Java nature yield no type; a CoreException
            // is treated the same way, so callers simply move on to the next project.
            if (project.isOpen() && project.hasNature("org.eclipse.jdt.core.javanature")) {
                javaProject = JavaCore.create(project);
            }
        } catch (CoreException e) {
            return null;
        }

        if (javaProject == null) {
            return null;
        }

        final String outerClassName = ClassNames.outerClassName(className);
        // When the outer name equals the given name, the class is top-level and JDT's findType
        // resolves it directly.
        if (outerClassName.equals(className)) {
            return javaProject.findType(className);
        }
        final IType type = javaProject.findType(outerClassName);
        if (type == null) {
            return null;
        }

        // The index is rooted at the outer class and filled by walking every descendant, so for
        // outer "a.Outer" a named member "Inner" is stored as "a.Outer$Inner" and the first
        // anonymous class directly in Outer as "a.Outer$1"; the given class name is then matched
        // against these names.
        final NestedNameIndex<IType> index = new NestedNameIndex<>(outerClassName);
        collectNestedTypes(index, type, null);
        return index.find(className);
    }

    private static void collectNestedTypes(final NestedNameIndex<IType> index, final IParent parent, @Nullable final IType current) throws JavaModelException {
        final IJavaElement[] children = parent.getChildren();

        // A null child array is treated as a leaf.
        if (children == null) {
            return;
        }

        for (IJavaElement child : children) {
            if (child instanceof IParent) {
                // Only types are indexed; other parents, such as methods, are walked through
                // with the same enclosing type, so classes inside methods still count.
                if (child instanceof IType) {
                    final IType childType = (IType) child;
                    if (childType.isAnonymous()) {
                        // Anonymous types get numbers from the index rather than names, since they
                        // have no element name to use.
                        index.addAnonymous(current, childType);
                    } else {
                        index.addNamed(current, childType, childType.getElementName());
                    }
                    // Descending with childType as the new enclosing type makes names of deeper
                    // types build on this one's name.
                    collectNestedTypes(index, (IParent) child, childType);
                } else {
                    collectNestedTypes(index, (IParent) child, current);
                }
            }
        }
    }

    private boolean revealClass(@NotNull final ProjectVersion props, @NotNull final String className, @Nullable String memberName) {
        final String tag = "to_class";
        PluginLog.logTagged(tag, "props=" + props + " class=" + className + " field=" + memberName);
        try {
            // Projects are tried in order; the first one where the type is found and an editor
            // opens ends the search.
            for (final IProject project : findProjects(tag, props)) {
                final IType type = findType(project, className);
                if (type == null) {
                    continue;
                }

                IJavaElement javaElement = type;
                if (memberName != null) {
                    final IField field = type.getField(memberName);
                    // A member name that is not an existing field of the type falls back to
                    // revealing the type itself, which still counts as success.
                    if (field != null && field.exists()) {
                        javaElement = field;
                    }
                }

                final IEditorPart editorPart = openInEditor(javaElement, tag, className);
                if (editorPart == null) {
                    // An editor that fails to open in one project lets the next project be tried.
                    continue;
                }

                JavaUI.revealInEditor(editorPart, javaElement);
                return true;
            }
            return false;
        } catch (Throwable e) {
            PluginLog.logTaggedException(tag, e);
            return false;
        }
    }

    @Nullable
    private static IEditorPart openInEditor(@NotNull final IJavaElement javaElement, final String tag, final String className) {
        try {
            return JavaUI.openInEditor(javaElement);
        } catch (Exception e) {
            PluginLog.logTagged(tag, "openInEditor failed for " + className + ", e=" + e);
            return null;
        }
    }

    private boolean revealMethod(@NotNull final ProjectVersion props,
                                 @NotNull final String className,
                                 @NotNull String methodName,
                                 @NotNull final String[] parameterTypes,
                                 @Nullable final String sourceFileName,
                                 final int lineNumber) {
        final String tag = "to_method";
        PluginLog.logTagged(tag, "props=" + props +
                " class=" + className +
                " method=" + methodName +
                " params=(" + StringUtils.joinArray(parameterTypes, ",", false) + ")" +
                " sourceFile=" + sourceFileName +
                " line=" + lineNumber);
        // When a positive line and a source file name are given, and the source is not a Java file
        // or the method name is a lambda name, the method is not looked up by name and signature;
        // revealLine goes straight to the line, using the source file name as an extra hint for
        // candidate classes.
        if (lineNumber > 0 && sourceFileName != null && (!ClassNames.isJavaFileName(sourceFileName) || ClassNames.isLambdaName(methodName))) {
            return revealLine(props, className, lineNumber, sourceFileName);
        }

        try {
            // constructors are looked up by the simple class name
            String searchedName = methodName;
            // "<init>" is the JVM name for constructors, while JDT names them after the class, so
            // the class name is reduced to the part after its last dot.
            if ("<init>".equals(methodName)) {
                searchedName = lastSegment(className);
            }

            for (int i = 0; i < parameterTypes.length; i++) {
                // Parameter types are cut to their simple names in place, so the caller's array is
                // changed; both sides of the signature match then compare simple names only.
                parameterTypes[i] = lastSegment(parameterTypes[i]);
            }

            for (final IProject project : findProjects(tag, props)) {
                final IType type = findType(project, className);
                if (type == null) {
                    continue;
                }

                // The type is opened before any method is searched, so the class is still shown
                // when no method matches.
                final IEditorPart editorPart = openInEditor(type, tag, className);
                PluginLog.logTagged(tag, "editorPart = " + editorPart);
                if (editorPart == null) {
                    continue;
                }

                IMethod foundMethod = null;
                for (final IMethod method : type.getMethods()) {
                    if (!searchedName.equals(method.getElementName())) {
                        continue;
                    }

                    final String[] targetParameterTypes = parameterTypes;

                    // JDT returns encoded type signatures such as "QString;" or "I"; toTypeName
                    // decodes each with Signature.toString, turns '/' into '.', and keeps the last
                    // segment, so it compares with the caller's simple names.
                    final String[] paramTypes = Signature.getParameterTypes(method.getSignature());
                    final boolean matches = new SignatureMatcher<String>() {
                        @NotNull
                        @Override
                        protected String toTypeName(@NotNull final String s) {
                            //noinspection ConstantConditions
                            return lastSegment(Signature.toString(s).replace('/', '.'));
                        }
                    }.matches(targetParameterTypes, paramTypes, null);
                    if (!matches) {
                        continue;
                    }

                    // The first overload whose parameters match is used.
                    foundMethod = method;
                    //noinspection BreakStatement
                    break;
                }

                final boolean lineNumberPresent = lineNumber > 0;
                final boolean lambda = ClassNames.isBracketedName(methodName);
                // The caret goes to a line only when a line is known and there is a range to check
                // it against: the matched method's, or the whole type's for bracketed names.
                final boolean openLine = lineNumberPresent && (foundMethod != null || lambda);
                if (openLine) {
                    final Object adapted = editorPart.getAdapter(ITextEditor.class);
                    final ITextEditor textEditor = (ITextEditor) adapted;
                    PluginLog.logTagged(tag, "textEditor = " + textEditor);
                    if (null != textEditor) {
                        // A bracketed name has no declared method, so the enclosing type's range
                        // stands in for it.
                        final ISourceRange sourceRange = (lambda ? type : foundMethod).getSourceRange();
                        final int sourceRangeStartOffset = sourceRange.getOffset();
                        PluginLog.logTagged(tag, "startOffset = " + sourceRangeStartOffset);
                        final int sourceRangeEndOffset = sourceRangeStartOffset + sourceRange.getLength();
                        PluginLog.logTagged(tag, "endOffset = " + sourceRangeEndOffset);
                        final IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
                        PluginLog.logTagged(tag, "document = " + document);
                        try {
                            final int sourceRangeStartLine = document.getLineOfOffset(sourceRangeStartOffset);
                            PluginLog.logTagged(tag, "startLine = " + sourceRangeStartLine);
                            final int sourceRangeEndLine = document.getLineOfOffset(sourceRangeEndOffset);
                            PluginLog.logTagged(tag, "endLine = " + sourceRangeEndLine);
                            if (sourceRangeStartLine <= lineNumber - 1 && lineNumber - 1 < sourceRangeEndLine) {
                                PluginLog.logTagged(tag, "will open line");
                                textEditor.selectAndReveal(document.getLineOffset(lineNumber - 1), 0);
                                return true;
                            }
                        } catch (Throwable e) {
                            PluginLog.logTaggedException(tag, e);
                        }
                    }
                }
                // Reached when no line was selected: the matched method, or the type when none
                // matched, is revealed, and the request still succeeds because an editor is open.
                JavaUI.revealInEditor(editorPart, (IJavaElement) (null == foundMethod ? type : foundMethod));
                return true;
            }
            return false;
        } catch (Throwable e) {
            PluginLog.logException(e);
            return false;
        }
    }

    private static String lastSegment(final String string) {
        return StringUtils.substringAfterLast(string, '.');
    }

    private boolean revealLine(@NotNull final ProjectVersion props, @NotNull final String className, final int lineNumber, @Nullable final String optionalSourceFileName) {
        final String tag = "to_line";
        try {
            // Each candidate name is tried in order inside each project; the first one that opens
            // a text editor wins.
            String[] classNames = ClassNames.candidateClassNames(className, optionalSourceFileName);
            for (String className1 : classNames) {
                PluginLog.logTagged(tag, "class to look for: " + className1);
            }

            for (final IProject project : findProjects(tag, props)) {
                PluginLog.logTagged(tag, "project: " + project.getName());
                for (String classNameVariant : classNames) {
                    final IType type = findType(project, classNameVariant);
                    if (type == null) {
                        continue;
                    }

                    final IEditorPart editorPart = openInEditor(type, tag, classNameVariant);
                    if (editorPart == null) {
                        continue;
                    }

                    final Object adapted = editorPart.getAdapter(ITextEditor.class);
                    final ITextEditor textEditor = (ITextEditor) adapted;
                    if (textEditor == null) {
                        // An editor part without a text editor adapter cannot place a caret, so
                        // the next candidate is tried.
                        continue;
                    }

                    PluginLog.logTagged(tag, "editor found for " + classNameVariant);

                    try {
                        // A line past the document's end raises BadLocationException, which is
                        // ignored; the class stays open and the request still succeeds.
                        int lineOffset = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput()).getLineOffset(lineNumber - 1);
                        textEditor.selectAndReveal(lineOffset, 0);
                    } catch (BadLocationException e) {
                        // ignore;
                    }
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            PluginLog.logTaggedException(tag, e);
            return false;
        }
    }

    /**
     * Runs the action on the UI thread and activates the shell if it succeeded.
     */
    private static boolean runInUiThread(@NotNull final BooleanSupplier callable) {
        // syncExec takes a Runnable, which cannot return a value, so the result travels out
        // through this flag; syncExec blocks until the runnable finishes, so the flag has been set
        // when it is read below.
        final Flag flag = new Flag();
        Plugin.getDisplay().syncExec(() -> {
            flag.setFlag(callable.getAsBoolean());
            if (flag.getFlag()) {
                // The shell is activated only when navigation succeeded.
                Plugin.activateShell();
            }
        });
        return flag.getFlag();
    }
}
