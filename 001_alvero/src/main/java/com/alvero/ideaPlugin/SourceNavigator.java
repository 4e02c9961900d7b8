/*
 * Navigates the open IDE projects to a class, field, method, lambda or source line named in an
 * incoming request, opening an editor at the match. Each public entry builds a ProjectVersion from
 * the SettingsParser and hands one action to runReadThenLater. That helper runs the action inside
 * a read action with checkOnly true, which only sets a shared Flag when a target resolves. Only if
 * the flag was set does it queue a second run with checkOnly false that opens editors. Class
 * lookup goes from findClass to findNavigableClass to findBestClass, with a fallback to anonymous
 * classes of the outermost class.
 */
package com.alvero.ideaPlugin;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.MethodSignature;
import com.intellij.ui.AppIcon;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.Flag;
import com.alvero.util.ObjectRef;
import com.alvero.util.Strings;
import com.alvero.ide.ClassNames;
import com.alvero.ide.PluginLog;
import com.alvero.ide.ProjectVersion;
import com.alvero.launch.RequestHandler;
import com.alvero.ide.SettingsParser;
import com.alvero.ide.SignatureMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each match method answers true when some selected open project holds a class for the request
 * whose containing file has a VirtualFile.
 */
final class SourceNavigator implements RequestHandler {
  /**
   * Tags passed to PluginLog so each entry point's messages can be told apart.
   */
  private static final String LOG_TYPE_METHOD = "to_method";
  private static final String LOG_TYPE_LINE = "to_line";
  private static final String LOG_TYPE_CLASS = "to_class";

  /**
   * One body serves both passes: with checkOnly true it must stop at the first hit after setting
   * the flag and open nothing.
   */
  private interface ModeAction {
    void run(boolean checkOnly);
  }

  /**
   * Shared parser; build() is called once per request to get the JDK version and project-name
   * filter for that request.
   */
  private final SettingsParser resolver = new SettingsParser();

  /**
   * The field is matched by exact name over getAllFields, which includes inherited fields; with no
   * field or no match, the caret goes to the class declaration offset.
   */
  @Override
  public boolean matchesClass(@NotNull final String className, @Nullable final String fieldName) {
    final ProjectVersion props = resolver.build();
    final String logType = LOG_TYPE_CLASS;
    PluginLog.logTagged(logType, "props=" + props + " class=" + className + " field=" + fieldName);
    final Flag result = new Flag();
    // Exceptions are swallowed here, so the caller just gets whatever the flag held when the
    // failure happened.
    try {
      runReadThenLater(new ModeAction() {
        @Override
        public void run(boolean checkOnly) {
          PluginLog.logTagged(logType, "checkOnly=" + checkOnly);
          int jdkVersion = props.versionNumber();
          Project[] projects = selectProjects(logType, props);
          // In the opening pass every selected project that has the class gets its own editor, not
          // only the first one.
          for (Project project : projects) {
            PsiClass aClass = findClass(project, className, jdkVersion);
            PluginLog.logTagged(logType, "aClass = " + aClass);
            if (aClass != null) {
              PsiField field = null;
              if (fieldName != null) {
                for (PsiField f : aClass.getAllFields()) {
                  if (fieldName.equals(f.getName())) {
                    field = f;
                    break;
                  }
                }
              }
              PluginLog.logTagged(logType, "field = " + field);

              PsiFile psiFile = aClass.getContainingFile();
              VirtualFile virtualFile = psiFile.getVirtualFile();
              // A class with no backing VirtualFile is not counted as a match and opens nothing.
              if (virtualFile == null) {
                PluginLog.logTagged(logType, "virtualFile is null");
              } else {
                result.setFlag(true);
                // This return leaves the whole action, skipping the remaining projects, since one
                // hit is enough to set the flag for the check pass.
                if (checkOnly) {
                  return;
                }
                OpenFileDescriptor fileDescriptor = new OpenFileDescriptor(project, virtualFile,
                    field != null ? field.getTextOffset() : aClass.getTextOffset());
                openEditor(project, fileDescriptor);
                raiseAttention(project);
              }
            }
          }
        }
      }, result);
    } catch (Exception e) {
      // Ignore
    }
    PluginLog.logTagged(logType, "result = " + result);
    return result.getFlag();
  }

  /**
   * The line argument is 1-based; values of 0 or less disable line scrolling and the line-based
   * shortcut below.
   */
  @Override
  public boolean matchesMethod(@NotNull final String className, @NotNull final String methodName,
      @NotNull final String[] paramTypes, @Nullable final String sourceFile, final int line) {
    final ProjectVersion props = resolver.build();
    final String logType = LOG_TYPE_METHOD;
    PluginLog.logTagged(logType, "props=" + props + " class=" + className + " method=" + methodName
        + " params=(" + Strings.join(paramTypes, ",", false)
        + ") sourceFile=" + sourceFile + " line=" + line);
    // With a known line and source file, a non-Java source file or a lambda method name is handled
    // purely by line, bypassing the signature search.
    if (line > 0 && sourceFile != null) {
      if (!ClassNames.isJavaFile(sourceFile)
          || ClassNames.isLambda(methodName)) { // navigate by line instead of by method
        return navigateToLine(props, className, line, sourceFile);
      }
    }
    final Flag result = new Flag();
    try {
      runReadThenLater(new ModeAction() {
        @Override
        public void run(boolean checkOnly) {
          PluginLog.logTagged(logType, "checkOnly=" + checkOnly);
          int jdkVersion = props.versionNumber();
          Project[] projects = selectProjects(logType, props);
          for (Project project : projects) {
            PsiClass aClass = findClass(project, className, jdkVersion);
            PluginLog.logTagged(logType, "class = " + aClass);
            if (aClass == null) {
              continue;
            }
            PsiElementFactory elementFactory = JavaPsiFacade.getInstance(project).getElementFactory();
            // Type parameter names of the class plus those of each candidate method are passed to
            // the matcher, so generic parameter names in the request can line up with the method's
            // declared types.
            Set<String> knownTypeParameters = new HashSet<String>();
            for (PsiTypeParameter typeParameter : aClass.getTypeParameters()) {
              knownTypeParameters.add(typeParameter.getName());
            }
            PsiMethod foundMethod = null;
            PsiMethod[] methods = aClass.getMethods();
            for (PsiMethod method : methods) {
              // Constructors are requested under the name "<init>", so any constructor is probed
              // for that name.
              if (methodName.equals(method.getName()) || method.isConstructor() && "<init>".equals(methodName)) {
                PluginLog.logTagged(logType, "probing method: " + method);
                HashSet<String> methodMatchTypeParameters = new HashSet<String>(knownTypeParameters);
                for (PsiTypeParameter tp : method.getTypeParameters()) {
                  methodMatchTypeParameters.add(tp.getName());
                }
                // A raw substitutor is used for the signature, so its parameter types are compared
                // in raw rather than parameterized form.
                PsiSubstitutor substitutor = elementFactory.createRawSubstitutor(method);
                MethodSignature signature = method.getSignature(substitutor);
                // The matcher compares the request's type names against each PSI type's canonical
                // text.
                SignatureMatcher matcher = new SignatureMatcher() {
                  @NotNull
                  protected String canonicalTextOf(@NotNull PsiType type) {
                    String typeName = type.getCanonicalText();
                    return typeName;
                  }

                  @Override
                  @NotNull
                  protected String toTypeName(@NotNull Object type) {
                    String typeName = canonicalTextOf((PsiType) type);
                    return typeName;
                  }
                };
                // The first overload whose signature matches wins; later overloads are not probed.
                if (matcher.matchesSignature(paramTypes, signature.getParameterTypes(),
                    methodMatchTypeParameters)) {
                  foundMethod = method;
                  break;
                }
              }
            }
            PluginLog.logTagged(logType, "found method: " + foundMethod);
            PsiLambdaExpression foundLambda = null;
            // Lambda fallback: the text after the last '$' is parsed as a 0-based index, so a name
            // ending in "$2" selects the third lambda in findLambda's counting order. A
            // non-numeric suffix leaves foundLambda null.
            if (foundMethod == null && ClassNames.isLambda(methodName)) {
              PluginLog.logTagged(logType, "navigating to lambda: " + methodName);
              int i = methodName.lastIndexOf('$');
              if (i != -1) {
                Integer index = Strings.parseInt(methodName.substring(i + 1));
                if (index != null) {
                  foundLambda = findLambda(aClass, index.intValue());
                  PluginLog.logTagged(logType, "found lambda: " + foundLambda);
                }
              }
            }

            PsiFile psiFile = aClass.getContainingFile();
            VirtualFile virtualFile = psiFile.getVirtualFile();
            if (virtualFile == null) {
              PluginLog.logTagged(logType, "virtualFile is null");
            } else {
              result.setFlag(true);
              if (checkOnly) {
                return;
              }
              // Target priority is the matched method, then the lambda, then the class declaration
              // itself.
              PsiElement targetElement = foundMethod != null ? foundMethod
                  : foundLambda != null ? foundLambda
                      : aClass;
              OpenFileDescriptor fileDescriptor = new OpenFileDescriptor(project, virtualFile,
                  targetElement.getTextOffset());
              Editor editor = openEditor(project, fileDescriptor);
              PluginLog.logTagged(logType, "opened editor: " + editor);
              // For names where isBracketed holds, the whole class range, rather than a method
              // body, bounds which lines may be scrolled to.
              boolean navigateThroughClass = ClassNames.isBracketed(methodName);
              if (editor != null && (foundMethod != null || navigateThroughClass)
                  && line > 0) {
                TextRange textRange = null;
                Document document = editor.getDocument();
                if (navigateThroughClass) {
                  textRange = aClass.getTextRange();
                } else {
                  // Abstract or interface methods have no body, leaving textRange null and
                  // skipping the line scroll.
                  PsiCodeBlock body = foundMethod.getBody();
                  if (body != null) {
                    textRange = body.getTextRange();
                  }
                }
                if (textRange != null) {
                  int startLine = document.getLineNumber(textRange.getStartOffset());
                  int endLine = document.getLineNumber(textRange.getEndOffset());
                  PluginLog.logTagged(logType, "textRange: " + startLine + " " + endLine);
                  int lineToScroll = line - 1; // IDEA uses 0-based line numbers
                  if (startLine <= lineToScroll && lineToScroll < endLine) {
                    PluginLog.logTagged(logType, "will open line");
                    openEditor(project, new OpenFileDescriptor(project, virtualFile, lineToScroll,
                        0));
                  }
                } else {
                  PluginLog.logTagged(logType, "textRange is null");
                }
              }
              raiseAttention(project);
            }
          }
        }
      }, result);
    } catch (Exception ex) {
      PluginLog.logErrorTagged(logType, ex);
    }
    PluginLog.logTagged(logType, "result = " + result);
    return result.getFlag();
  }

  /**
   * No source file hint is available here, so candidate class names come from the class name
   * alone.
   */
  @Override
  public boolean matchesLine(@NotNull final String className, final int line) {
    ProjectVersion props = resolver.build();
    return navigateToLine(props, className, line, null);
  }

  @Override
  @Nullable
  public String resolveName(@NotNull final String className) {
    return resolver.parseLine(className);
  }

  /**
   * Candidate class names are tried in order in each project; the first one backed by a
   * VirtualFile opens at the 0-based line (line - 1), and break then moves on to the next project.
   */
  private boolean navigateToLine(@NotNull final ProjectVersion props,
      @NotNull final String className, final int line, @Nullable final String sourceFile) {
    final String logType = LOG_TYPE_LINE;
    PluginLog.logTagged(logType, "props=" + props + " class=" + className + " line=" + line);
    final Flag result = new Flag();
    try {
      runReadThenLater(new ModeAction() {
        @Override
        public void run(boolean checkOnly) {
          PluginLog.logTagged(logType, "checkOnly=" + checkOnly);
          int jdkVersion = props.versionNumber();
          String[] classNames = ClassNames.candidateNames(className, sourceFile);
          for (String className : classNames) {
            PluginLog.logTagged(logType, "class to look for: " + className);
          }
          Project[] projects = selectProjects(logType, props);
          for (Project project : projects) {
            PluginLog.logTagged(logType, "project: " + project);
            for (String cls : classNames) {
              PsiClass aClass = findClass(project, cls, jdkVersion);
              if (aClass != null) {
                PluginLog.logTagged(logType, "aClass = " + aClass);
                PsiFile psiFile = aClass.getContainingFile();
                VirtualFile virtualFile = psiFile.getVirtualFile();
                if (virtualFile == null) {
                  PluginLog.logTagged(logType, "virtualFile is null");
                } else {
                  result.setFlag(true);
                  if (checkOnly) {
                    return;
                  }
                  openEditor(project, new OpenFileDescriptor(project, virtualFile, line - 1, 0));
                  raiseAttention(project);
                  break;
                }
              }
            }
          }
        }
      }, result);
    } catch (Exception ex) {
      PluginLog.logErrorTagged(logType, ex);
    }
    PluginLog.logTagged(logType, "result = " + result);
    return result.getFlag();
  }

  /**
   * An empty name keeps all open projects. A name equal to some project's name narrows to the
   * first such project, and an unknown name falls back to all projects.
   */
  @NotNull
  private Project[] selectProjects(@NotNull final String logType, @NotNull final ProjectVersion props) {
    Project[] projects = ProjectManager.getInstance().getOpenProjects();
    String projectName = props.projectName;
    if (!projectName.isEmpty()) {
      for (Project project : projects) {
        if (projectName.equals(project.getName())) {
          PluginLog.logTagged(logType, "project name filter: " + Strings.quote(projectName));
          projects = new Project[] {project};
          return projects;
        }
      }
      PluginLog.logTagged(logType, "project name filter: " + Strings.quote(projectName) + " -> not found, returning all projects");
    }
    return projects;
  }

  /**
   * Three lookups in turn: the name as given, then with every '$' turned into '.' (so
   * "a.Outer$Inner" is tried as "a.Outer.Inner"), then the outermost class searched for anonymous
   * classes.
   */
  @Nullable
  private static PsiClass findClass(@NotNull Project project, @NotNull String className,
      int jdkVersion) {
    PsiClass bestClass = findNavigableClass(project, className, jdkVersion);
    if (bestClass != null) {
      return bestClass;
    }
    bestClass = findNavigableClass(project, className.replace('$', '.'), jdkVersion);
    if (bestClass != null) {
      return bestClass;
    }

    // Fall back to the outer class and look the name up among its anonymous classes

    String outerClassName = ClassNames.outermostName(className);
    outerClassName = outerClassName.replace('$', '.');
    bestClass = findNavigableClass(project, outerClassName, jdkVersion);
    if (bestClass == null) {
      return null;
    }
    // Anonymous classes are keyed by their nesting, and the ClassMap resolves the full requested
    // name against that nesting; the result is cast because anonymous classes are PsiClass
    // elements.
    ClassMap<PsiElement> anonymousClasses = new ClassMap<PsiElement>();
    collectAnonymousClasses(anonymousClasses, bestClass, null);
    return (PsiClass) anonymousClasses.lookup(className);
  }

  /**
   * getNavigationElement can point a compiled class at its source; when it yields something other
   * than a PsiClass, the class found is kept.
   */
  @Nullable
  private static PsiClass findNavigableClass(@NotNull Project project, @NotNull String className,
      int jdkVersion) {
    PsiClass bestClass = findBestClass(project, className, jdkVersion);
    if (bestClass == null) {
      return null;
    }
    PsiElement navElement = bestClass.getNavigationElement();
    return navElement instanceof PsiClass ? (PsiClass) navElement : bestClass;
  }

  /**
   * With no usable JDK version (zero or less) the facade's single-class lookup is used; otherwise
   * all same-named classes are ranked toward the requested JDK's files.
   */
  @Nullable
  private static PsiClass findBestClass(@NotNull Project project, @NotNull String className,
      int jdkVersion) {
    GlobalSearchScope searchScope = GlobalSearchScope.allScope(project);
    JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
    if (jdkVersion <= 0) {
      return facade.findClass(className, searchScope);
    }
    PsiClass[] classes = facade.findClasses(className, searchScope);
    if (classes.length == 0) {
      return null;
    }
    if (classes.length == 1) {
      return classes[0];
    }

    // For versions below 9 the "1.x" spellings are added too; for 8 the patterns are "jdk1.8",
    // "jdk-1.8", "jdk8" and "jdk-8", each matched as a substring of the file path.
    List<String> patterns = new ArrayList<String>();
    if (jdkVersion < 9) {
      patterns.add("jdk1." + jdkVersion);
      patterns.add("jdk-1." + jdkVersion);
    }
    patterns.add("jdk" + jdkVersion);
    patterns.add("jdk-" + jdkVersion);

    Map<PsiClass, Integer> weights = new HashMap<PsiClass, Integer>();
    for (int i = 0; i < classes.length; i++) {
      PsiClass clazz = classes[i];
      StringBuilder logEntry = new StringBuilder();
      logEntry.append(i).append(": ").append(clazz);
      // The default weight is the candidate's index. A path match subtracts the array length,
      // making the weight negative, so every matched class sorts before every unmatched one while
      // keeping the original order within each group.
      weights.put(clazz, i);

      PsiFile psiFile = clazz.getContainingFile();
      logEntry.append(" ").append(psiFile);
      if (psiFile != null) {
        VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile != null) {
          String path = virtualFile.getPath();
          logEntry.append(" path=").append(path);
          if (patterns.stream().anyMatch(path::contains)) {
            logEntry.append(" matched");
            weights.put(clazz, i - classes.length);
          }
        }
      }
      logEntry.append(" w=").append(weights.get(clazz));
      PluginLog.log(logEntry.toString());
    }

    // Example: three candidates where only index 2 matches get weights 0, 1 and -1, so the sort
    // puts index 2 first.
    Arrays.sort(classes, Comparator.comparingInt(weights::get));
    PluginLog.log("best suiting class: " +
        classes[0].getContainingFile().getVirtualFile().getPath());
    return classes[0];
  }

  /**
   * Each anonymous class is registered under its nearest enclosing anonymous class, or null at the
   * top level. Named nested classes are not descended, so anonymous classes inside them are not
   * collected.
   */
  private static void collectAnonymousClasses(@NotNull ClassMap<PsiElement> dest,
      @NotNull PsiElement element, @Nullable PsiAnonymousClass anonymousAncestor) {
    for (PsiElement child : element.getChildren()) {
      if (child instanceof PsiAnonymousClass) {
        dest.add(anonymousAncestor, child); // register with *nearest* anonymous ancestor, not
                                            // with the top-most class
        collectAnonymousClasses(dest, child, (PsiAnonymousClass) child);
      } else {
        if (!(child instanceof PsiClass)) {
          collectAnonymousClasses(dest, child, anonymousAncestor);
        }
      }
    }
  }

  /**
   * Opens with focus requested and returns null when the file does not open as a text editor.
   */
  @Nullable
  private static Editor openEditor(Project project, OpenFileDescriptor fileDescriptor) {
    return FileEditorManager.getInstance(project).openTextEditor(fileDescriptor, true);
  }

  /**
   * Throwable is caught so a failure to flag the window does not undo or abort the navigation
   * already done.
   */
  private static void raiseAttention(Project project) {
    try {
      AppIcon.getInstance().requestAttention(project, false);
    } catch (Throwable ex) {
      PluginLog.logErrorTagged("requestAttention", ex);
    }
  }

  /**
   * The read pass runs synchronously, so the flag is final before the method returns. The opening
   * pass is only queued and runs later with NON_MODAL modality, so callers return before any
   * editor opens.
   */
  private static void runReadThenLater(@NotNull final ModeAction action,
      @NotNull final Flag result) {
    Application application = ApplicationManager.getApplication();
    // request read mode
    application.runReadAction(() -> action.run(true));
    if (!result.getFlag()) {
      return;
    }
    application.invokeLater(() -> action.run(false), ModalityState.NON_MODAL);
  }

  /**
   * Counting is post-order because super.visitElement recurses into the children first: for a
   * lambda B nested inside lambda A, B gets index 0 and A index 1. An index past the last lambda
   * leaves the reference empty and returns null.
   */
  @Nullable
  private static PsiLambdaExpression findLambda(@NotNull PsiClass aClass, final int lambdaIndex) {
    final ObjectRef<PsiLambdaExpression> foundLambda = new ObjectRef<PsiLambdaExpression>();
    PsiElement aClassElement = aClass;
    PsiRecursiveElementVisitor visitor = new PsiRecursiveElementVisitor() {
      private int lambdaCounter;

      @Override
      public void visitElement(@NotNull PsiElement element) {
        super.visitElement(element);
        if (element instanceof PsiLambdaExpression) {
          if (lambdaCounter == lambdaIndex) {
            foundLambda.setRef((PsiLambdaExpression) element);
          }
          lambdaCounter++;
        }
      }
    };
    // The override is invoked on the class element directly, so the class itself and all
    // descendants, including nested classes, go through the counter.
    visitor.visitElement(aClassElement);
    return (PsiLambdaExpression) foundLambda.getRefNullable();
  }
}
