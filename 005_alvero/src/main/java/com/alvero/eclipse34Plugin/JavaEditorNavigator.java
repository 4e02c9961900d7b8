/*
 * Opens Eclipse Java editors on a class, a method or a line, and keeps a project-name filter that
 * processMessage can set. Each public open call runs its search on the display thread through
 * syncExec, passes the outcome out in a BooleanRef, and activates the plugin shell only on
 * success. Every search walks the projects from getWorkspaceProjects and resolves the class with
 * findType. It uses the first type whose editor opens, then moves the caret or reveals an element.
 * Nested class names are resolved by indexing the top-level type's descendants in a NestedNameMap.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.util.Assertions;
import com.alvero.util.BooleanRef;
import com.alvero.util.Strings;
import com.alvero.ide.ClassNames;
import com.alvero.ide.IdeLog;
import com.alvero.ide.IdeNavigator;
import com.alvero.ide.ParameterTypesMatcher;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IParent;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens Java Editors to line in loaded classes
 *
 */
final class JavaEditorNavigator implements IdeNavigator {
  /**
   * Name of the single project to search. Empty means every workspace project is searched;
   * processMessage replaces it.
   */
  @NotNull
  private String projectFilter = "";

  /**
   * Returns null when getNature throws or the project lacks the Java nature, so callers move on to
   * the next project. A name equal to its top-level name is looked up directly. Otherwise the
   * top-level type is found first and all its descendant types are indexed under that name, so the
   * requested nested name can be matched against the '$'-joined names the map builds.
   */
  @Nullable
  private static IType findType(@NotNull IProject project, @NotNull String className) throws JavaModelException {
    JavaProject javaProject;
    try {
      javaProject = (JavaProject)project.getNature("org.eclipse.jdt.core.javanature");
    } catch (CoreException e) {
      return null;
    }

    if (javaProject == null) {
      return null;
    }

    String canonicalName = ClassNames.topLevelClassName(className);
    if (canonicalName.equals(className)) {
      return javaProject.findType(className);
    } else {
      IType canonicalType = javaProject.findType(canonicalName);
      if (canonicalType == null) {
        return null;  // canonical parent class was not found
      }
      NestedNameMap<IType> nameMap = new NestedNameMap<IType>(canonicalName);
      indexChildren(nameMap, canonicalType, null);
      return nameMap.findByName(className);
    }
  }

  /**
   * Adds children to <code>nameMap</code>. An instance of {@link IType} is used as a key.
   *
   * @param nameMap            output
   * @param parent             Elements with this parent are added to <code>nameMap</code>
   * @param containingTypeName the type enclosing the classes found under <code>parent</code>, or <code>null</code> if <code>parent</code> is the top-level class
   */
  private static void indexChildren(NestedNameMap<IType> nameMap, IParent parent, @Nullable IType containingTypeName)
      throws JavaModelException {
    final IJavaElement[] children = parent.getChildren();
    if (children == null) {
      return;
    }
    // Children that are not types (methods, fields, initializers) pass the current
    // enclosing class on. So a class declared inside a method is numbered under that enclosing
    // class.
    for (IJavaElement child : children) {
      if (child instanceof IParent) {
        // A type is added before recursing because its children build their names from its entry.
        // Anonymous types get sibling ordinals, so the order from getChildren decides their
        // numbers.
        if (child instanceof IType) {
          IType type = (IType)child;
          if (type.isAnonymous()) {
            nameMap.addAnonymousChild(containingTypeName, type);
          } else {
            nameMap.addNamedChild(containingTypeName, type, type.getElementName());
          }
          indexChildren(nameMap, (IParent)child, type);
        } else {
          indexChildren(nameMap, (IParent)child, containingTypeName);
        }
      }
    }
  }

  /**
   * Reveals the class in the first project where it is found and an editor opens. methodName is
   * tried as a field name; if such a field exists, the field is revealed instead of the type. Any
   * Throwable is logged under the "to_class" tag and reported as false.
   */
  private boolean revealType(String className, String methodName) {
    final String classNameToReport = "to_class";
    try {
      for (IProject project : getWorkspaceProjects(classNameToReport)) {
        final IType type = findType(project, className);
        if (type != null) {
          IJavaElement javaElement = type;
          if (methodName != null) {
            IField field = type.getField(methodName);
            if (field != null && field.exists()) {
              javaElement = field;
            }
          }
          final IEditorPart editorPart = openInEditor(javaElement, classNameToReport, className);
          if (editorPart != null) {
            JavaUI.revealInEditor(editorPart, javaElement);
            return true;
          }
        }
      }
    } catch (Throwable t) {
      IdeLog.error(classNameToReport, t);
    }
    return false;
  }

  /**
   * Turns any failure to open into a trace entry and null, so the search loops go on to the next
   * project or candidate instead of stopping.
   */
  private static IEditorPart openInEditor(@NotNull IJavaElement javaElement, String methodToReport, String className) {
    try {
      return JavaUI.openInEditor(javaElement);
    } catch (Exception e) {
      IdeLog.trace(methodToReport, "openInEditor failed for " + className + ", e=" + e);
      return null;
    }
  }

  @Override
  public boolean openClass(@NotNull final String className, @Nullable final String methodName) {
    // syncExec blocks until the runnable has finished on the display thread, so the BooleanRef
    // holds the final result when it is read below.
    final BooleanRef result = new BooleanRef();
    Plugin.getDisplay().syncExec(new Runnable() {
      public void run() {
        result.set(revealType(className, methodName));
        if (result.get()) {
          Plugin.activateShell();
        }
      }
    });
    return result.get();
  }

  private boolean revealMethod(@NotNull String className, @NotNull String methodName, @NotNull String[] methodParamTypes,
                               @Nullable String fileName, int lineNumber) {
    final String methodToReport = "to_method";

    IdeLog.trace(methodToReport, "className = " + className + " methodName = " + methodName + " sourceFileName = " + fileName + " line = " + lineNumber);

    // A positive line in a non-Java source file, or in a synthetic method, is handled purely by
    // line, with fileName passed on as the canonical name for the candidate lookup. Otherwise the
    // method is located in the Java model.
    if (lineNumber > 0 && fileName != null && (!ClassNames.isJavaFileName(fileName) || ClassNames.isSyntheticMethodName(methodName))) {
      return revealLineOnUi(className, lineNumber, fileName);
    } else {
      try {
        final String simpleMethodName;
        // Constructors arrive as "<init>", but JDT names them after their type, so the simple
        // class name is used instead.
        if ("<init>".equals(methodName)) {
          simpleMethodName = toSimpleName(className);
        } else {
          simpleMethodName = methodName;
        }
        // The caller's array is rewritten in place with simple names, so afterwards it no longer
        // holds the names that were passed in.
        for (int i = 0; i < methodParamTypes.length; i++) {
          methodParamTypes[i] = toSimpleName(methodParamTypes[i]);
        }
        for (IProject project : getWorkspaceProjects(methodToReport)) {
          final IType type = findType(project, className);
          if (type != null) {
            final IEditorPart editorPart = openInEditor(type, methodToReport, className);
            IdeLog.trace(methodToReport, "editorPart = " + editorPart);
            if (editorPart != null) {
              IMethod foundMethod = null;
              // The first method with the same name and matching parameter types wins. Both sides
              // are reduced to simple names, so overloads are told apart only by their simple
              // parameter type names.
              for (IMethod tmp : type.getMethods()) {                 
                if (simpleMethodName.equals(tmp.getElementName()) && new ParameterTypesMatcher<String>() {
                  @NotNull
                  @Override
                  protected String normalizeType(@NotNull String s) {       
                    // Converts a JDT type signature to source form so it compares with the
                    // simplified requested types. For example, "Ljava.lang.String;" becomes
                    // "java.lang.String" and then "String".
                    final String tmp = Signature.toString(s).replace('/', '.');
                    return toSimpleName(tmp);
                  }
                }.matches(methodParamTypes, Signature.getParameterTypes(tmp.getSignature()), null)) {
                  foundMethod = tmp;
                  break;
                }
              }

              // When ClassNames.isClassLevelMethod holds for the name, the line check below uses
              // the whole type's source range rather than a method's.
              boolean bruteJump = ClassNames.isClassLevelMethod(methodName);
              
              if (lineNumber > 0 && (foundMethod != null || bruteJump)) {
                ITextEditor textEditor = (ITextEditor)editorPart.getAdapter(ITextEditor.class);
                IdeLog.trace(methodToReport, "textEditor = " + textEditor);
                if (textEditor != null) {                  
                  final ISourceRange sourceRange = bruteJump ? type.getSourceRange() : foundMethod.getSourceRange(); 

                  int start = sourceRange.getOffset();
                  IdeLog.trace(methodToReport, "startOffset = " + start);
                  int end = start + sourceRange.getLength();
                  IdeLog.trace(methodToReport, "endOffset = " + end);

                  IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
                  IdeLog.trace(methodToReport, "document = " + document);

                  try {
                    int startLine = document.getLineOfOffset(start);
                    IdeLog.trace(methodToReport, "startLine = " + startLine);
                    int endLine = document.getLineOfOffset(end);
                    IdeLog.trace(methodToReport, "endLine = " + endLine);

                    // Incoming line numbers start at one, while IDocument lines start at zero. For
                    // example, lineNumber 42 becomes destLine 41, and the caret moves only if 41
                    // lies in the half-open range from startLine to endLine.
                    int destLine = lineNumber - 1;
                    if (startLine <= destLine && destLine < endLine) {
                      IdeLog.trace(methodToReport, "will open line");
                      textEditor.selectAndReveal(document.getLineOffset(destLine), 0);
                      return true;
                    }
                  } catch (Throwable t) {
                    // A failure in the line lookup is only logged, and the code falls through to
                    // revealing the element below.
                    IdeLog.error(methodToReport, t);
                  }
                }
              }
              
              // Reached when no line jump happened. Reveals the matched method, or the type when
              // none matched, and still reports success because an editor was opened.
              JavaUI.revealInEditor(editorPart, (foundMethod != null) ? (IJavaElement) foundMethod : (IJavaElement)type);
              return true;
            }
          }
        }
      } catch (Throwable t) {
        IdeLog.unexpected(t);
      }
      return false;
    }
  }

  /**
   * Used for constructor names and for both sides of the parameter-type comparison, so all of them
   * are reduced the same way.
   */
  private static String toSimpleName(String className) {
    return Strings.substringAfterLast(className, '.');
  }

  @Override
  public boolean openMethod(@NotNull final String className, @NotNull final String methodName, @NotNull final String[] methodParamTypes,
                      @Nullable final String fileName, final int lineNumber) {
    final BooleanRef result = new BooleanRef();
    // Like openClass, this waits for the UI-thread search; note that revealMethod rewrites
    // methodParamTypes during the call.
    Plugin.getDisplay().syncExec(new Runnable() {
      public void run() {
        result.set(revealMethod(className, methodName, methodParamTypes, fileName, lineNumber));
        if (result.get()) {
          Plugin.activateShell();
        }
      }
    });
    return result.get();
  }

  /**
   * @param className - fully qualified class name
   * @param line      - line number. Counting starts from one
   */
  @Override
  public boolean openLine(@NotNull String className, int line) {
    return revealLineOnUi(className, line, null);
  }

  /**
   * Runs revealLineInEditor on the display thread and waits for it. canonicalName goes to
   * ClassNames.candidateClassNames; revealMethod supplies a source file name here.
   */
  boolean revealLineOnUi(@NotNull final String className, final int line, @Nullable final String canonicalName) {
    final BooleanRef result = new BooleanRef();
    Plugin.getDisplay().syncExec(new Runnable() {
      public void run() {
        result.set(revealLineInEditor(className, line, canonicalName));
        if (result.get()) {
          Plugin.activateShell();
        }
      }
    });
    return result.get();
  }

  private boolean revealLineInEditor(@NotNull String className, int line, @Nullable String canonicalName) {
    final String tag = "to_line";

    try {
      final String[] classesToLookFor = ClassNames.candidateClassNames(className, canonicalName);
      for (String classToLookFor : classesToLookFor) {
        IdeLog.trace(tag, "class to look for: " + classToLookFor);
      }
      // Projects form the outer loop and candidate names the inner one. So a candidate found in an
      // earlier project wins over an earlier candidate that exists only in a later project.
      for (IProject project : getWorkspaceProjects(tag)) {
        IdeLog.trace(tag, "project: " + project.getName());
        for (String classToLookFor : classesToLookFor) {
          final IType type = findType(project, classToLookFor);
          if (type != null) {
            final IEditorPart editorPart = openInEditor(type, tag, classToLookFor);
            if (editorPart != null) {
              final ITextEditor textEditor = (ITextEditor)editorPart.getAdapter(ITextEditor.class);
              if (textEditor != null) {
                IdeLog.trace(tag, "editor found for " + classToLookFor);

                try {
                  final IDocumentProvider documentProvider = textEditor.getDocumentProvider();
                  final IDocument document = documentProvider.getDocument(textEditor.getEditorInput());
                  // Converts the one-based line to a zero-based document line. An out-of-range
                  // line throws BadLocationException, which leaves the editor open where it was
                  // and still returns true.
                  final int line0 = document.getLineOffset(line - 1);
                  textEditor.selectAndReveal(line0, 0);
                } catch (BadLocationException e) {
                  // it can happen only if line number is bad
                }
                return true;
              }
            }
          }
        }
      }
    } catch (Throwable t) {
      IdeLog.error(tag, t);
    }
    return false;
  }

  /**
   * Returns only the project whose name equals projectFilter, if one exists. When the filter is
   * empty or matches no project, all workspace projects are returned. The tag only labels trace
   * output.
   */
  @NotNull
  private IProject[] getWorkspaceProjects(@NotNull String tag) {
    final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    if (workspaceRoot == null) Assertions.fail();
    IProject[] projects = workspaceRoot.getProjects();
    if (!projectFilter.isEmpty()) {
      for (IProject project : projects) {
        if (projectFilter.equals(project.getName())) {
          IdeLog.trace(tag, "project name filter: " + Strings.quote(projectFilter));
          IProject[] filteredProjects = new IProject[]{project};
          return filteredProjects;
        }
      }
      IdeLog.trace(tag, "project name filter: " + Strings.quote(projectFilter) + " -> not found, returning all projects");
    }
    return projects;
  }

  /**
   * Handles "set_ide_project_name <name>" by storing the rest of the message as the filter and
   * answering "OK"; an empty rest clears the filter. Other messages return null, meaning this
   * navigator does not handle them.
   */
  @Override
  @Nullable
  public String processMessage(@NotNull String remoteAppMessage) {
    final String command = "set_ide_project_name ";
    if (remoteAppMessage.startsWith(command)) {
      projectFilter = Strings.removePrefix(remoteAppMessage, command);
      return "OK";
    }
    return null;
  }
}
