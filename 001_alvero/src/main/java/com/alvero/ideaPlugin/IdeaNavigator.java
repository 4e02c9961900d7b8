/*
 * Resolves class, field, method, lambda and line targets sent as JVM-style names to PSI elements
 * in the open IDE projects, then opens an editor there. Each public entry point looks the target
 * up inside a ReadAction, turns the first hit into an OpenFileDescriptor, and schedules the editor
 * opening and window attention request with invokeLater on the UI thread. Class lookup goes
 * through findClass, which tries the exact name, then the dotted inner-class form, then anonymous
 * classes under the outer class. When a Java version is configured, pickBestClass prefers copies
 * from a matching JDK path.
 */
package com.alvero.ideaPlugin;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.NavigatablePsiElement;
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
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.MethodSignature;
import com.intellij.ui.AppIcon;
import com.alvero.annotations.NotNull2;
import com.alvero.annotations.Nullable2;
import com.alvero.ide.Navigator;
import com.alvero.ide.ParamTypeMatcher;
import com.alvero.ide.Settings;
import com.alvero.ide.SettingsProvider;
import com.alvero.ide.Logger;
import com.alvero.ide.StringUtil;
import com.alvero.util.TextUtil;
import com.alvero.util.Holder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

final class IdeaNavigator implements Navigator {
  /**
   * Settings are read again from this provider at the start of each navigation call, so changes to
   * the settings apply on the next request.
   */
  private final SettingsProvider settingsProvider = new SettingsProvider();

  @Override
  public boolean navigateToClass(final @NotNull2 String className, final @Nullable2 String fieldName) {
    String logTag = "to_class";
    Settings props = this.settingsProvider.getSettings();
    Logger.debug(logTag, "props=" + props + " class=" + className + " field=" + fieldName);
    // The lookup returns the descriptor of the first project, in findProjects order, that resolves
    // the class. It returns null if no project resolves it or if any exception is thrown, which is
    // logged.
    OpenFileDescriptor fileDescriptor = ReadAction.compute(() -> {
      try {
        int javaVersion = props.getJavaVersion();
        for (Project project : findProjects(logTag, props)) {
          PsiClass aClass = findClass(project, className, javaVersion);
          Logger.debug(logTag, "aClass = " + aClass);
          if (aClass != null) {
            PsiField field = null;
            if (fieldName != null) {
              // getAllFields also covers inherited fields. The first field with the requested name
              // wins, and the caret falls back to the class offset when none matches.
              for (PsiField f : aClass.getAllFields()) {
                if (fieldName.equals(f.getName())) {
                  field = f;
                  break;
                }
              }
            }
            Logger.debug(logTag, "field = " + field);
            VirtualFile file = aClass.getContainingFile().getVirtualFile();
            if (file != null) {
              return new OpenFileDescriptor(project, file, field != null ? field.getTextOffset() : aClass.getTextOffset());
            }
            else {
              Logger.debug(logTag, "virtualFile is null");
            }
          }
        }
      }
      catch (Exception e) {
        Logger.error(logTag, e);
      }
      return null;
    });
    // The method returns true once the UI-thread work is scheduled, before the editor actually
    // opens. It returns false only when the read action found nothing.
    if (fileDescriptor == null) {
      return false;
    }
    ApplicationManager.getApplication().invokeLater(() -> {
      openEditor(fileDescriptor.getProject(), fileDescriptor);
      requestAttention2(fileDescriptor.getProject());
    }, ModalityState.NON_MODAL);
    return true;
  }

  @Override
  public boolean navigateToMethod(final @NotNull2 String className, final @NotNull2 String methodName, final @NotNull2 String[] parameters, final @Nullable2 String sourceFileNoPath, final int javaLine) {
    String logTag = "to_method";
    Settings props = this.settingsProvider.getSettings();
    Logger.debug(logTag, "props=" + props + " class=" + className + " method=" + methodName + " params=(" + TextUtil.join(parameters, ",", false) + ") sourceFile=" + sourceFileNoPath + " line=" + javaLine);

    // A line and source file together allow a shortcut. If the file is not a Java source, or the
    // name is a lambda name, the target is reached purely by line number and the PSI method search
    // below is skipped.
    if (javaLine > 0 && sourceFileNoPath != null) {
      if (!StringUtil.isJavaSourceFile(sourceFileNoPath) || StringUtil.isLambdaMethodName(methodName)) {
        return navigateToLine(props, className, javaLine, sourceFileNoPath);
      }
    }

    // The holders carry the resolved class and method out of the read action into the UI runnable.
    // They are filled only when a descriptor is returned, so the runnable always finds the class
    // set.
    Holder<PsiClass> classHolder = new Holder<>();
    Holder<PsiMethod> methodHolder = new Holder<>();
    OpenFileDescriptor fileDescriptor = ReadAction.compute(() -> {
      try {
        int javaVersion = props.getJavaVersion();
        for (Project project : findProjects(logTag, props)) {
          PsiClass aClass = findClass(project, className, javaVersion);
          Logger.debug(logTag, "class = " + aClass);
          if (aClass != null) {
            JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
            PsiElementFactory elementFactory = javaPsiFacade.getElementFactory();
            HashSet<String> classTypeParameterNames = new HashSet<>();
            for (PsiTypeParameter typeParameter : aClass.getTypeParameters()) {
              classTypeParameterNames.add(typeParameter.getName());
            }

            PsiMethod method = null;
            for (PsiMethod m : aClass.getMethods()) {
              // A constructor is requested under the name "<init>", so any constructor of the
              // class is probed for that name besides plain name matches.
              if (methodName.equals(m.getName()) ||
                (m.isConstructor() && "<init>".equals(methodName))) {
                Logger.debug(logTag, "probing method: " + m);
                // The class type parameters are merged with the method's own, so the matcher sees
                // every generic name that may appear in the method's parameter types.
                HashSet<String> typeParameterNames = new HashSet<>(classTypeParameterNames);
                for (PsiTypeParameter typeParameter : m.getTypeParameters()) {
                  typeParameterNames.add(typeParameter.getName());
                }
                MethodSignature signature = m.getSignature(elementFactory.createRawSubstitutor(m));
                // The matcher compares the requested parameter strings with the canonical text of
                // each PSI parameter type. A null canonical text is treated as an internal error.
                ParamTypeMatcher<PsiType> paramTypeMatcher = new ParamTypeMatcher<PsiType>() {
                  @Override
                  protected @NotNull2 String getTypeText(final @NotNull2 PsiType psiType) {
                    String canonicalText = psiType.getCanonicalText();
                    if (canonicalText == null) {
                      throw new IllegalStateException("Method must not return null");
                    }
                    return canonicalText;
                  }
                };
                if (paramTypeMatcher.matches(parameters, signature.getParameterTypes(), typeParameterNames)) {
                  method = m;
                  break;
                }
              }
            }
            Logger.debug(logTag, "found method: " + method);

            PsiLambdaExpression lambda = null;
            // If no method matched and the name is a lambda name, the digits after the last '$'
            // pick the lambda. For example, a name ending in "$2" gives index 2, which findLambda
            // resolves to the third lambda it counts.
            if (method == null && StringUtil.isLambdaMethodName(methodName)) {
              Logger.debug(logTag, "navigating to lambda: " + methodName);
              int dollarIndex = methodName.lastIndexOf('$');
              if (dollarIndex != -1) {
                Integer i = TextUtil.parseInteger(methodName.substring(dollarIndex + 1));
                if (i != null) {
                  lambda = findLambda(aClass, i);
                  Logger.debug(logTag, "found lambda: " + lambda);
                }
              }
            }

            VirtualFile file = aClass.getContainingFile().getVirtualFile();
            if (file != null) {
              classHolder.set(aClass);
              methodHolder.set(method);
              // The caret target is chosen by priority: the matched method, then the lambda, then
              // the class itself.
              return new OpenFileDescriptor(project, file, ((NavigatablePsiElement)(method != null ? method : lambda != null ? lambda : aClass)).getTextOffset());
            }
            else {
              Logger.debug(logTag, "virtualFile is null");
            }
          }
        }
      }
      catch (Exception e) {
        Logger.error(logTag, e);
      }
      return null;
    });
    if (fileDescriptor == null) {
      return false;
    }
    Runnable runnable = () -> {
      Project project = fileDescriptor.getProject();
      VirtualFile file = fileDescriptor.getFile();
      PsiClass aClass = classHolder.getNotNull();
      PsiMethod method = methodHolder.get();
      Editor editor = openEditor(project, fileDescriptor);
      Logger.debug(logTag, "opened editor: " + editor);
      boolean constructor = StringUtil.isConstructorName(methodName);
      // Line refinement is attempted only with an open editor, a positive line, and either a
      // resolved method or a constructor request. Otherwise the caret stays at the offset used to
      // open the file.
      if (editor == null || ((method == null) && !constructor) || javaLine <= 0) {
        requestAttention2(project);
        return;
      }
      Document document = editor.getDocument();
      TextRange textRange = null;
      // For constructors the whole class text range is used, since the matching constructor is not
      // tracked. A method without a body, such as an abstract one, leaves the range null and ends
      // the refinement.
      if (constructor) {
        textRange = aClass.getTextRange();
      }
      else {
        PsiCodeBlock body = method.getBody();
        if (body != null) {
          textRange = body.getTextRange();
        }
      }
      if (textRange == null) {
        Logger.debug(logTag, "textRange is null");
        requestAttention2(project);
        return;
      }
      int textLineStart = document.getLineNumber(textRange.getStartOffset());
      int textLineEnd = document.getLineNumber(textRange.getEndOffset());
      Logger.debug(logTag, "textRange: " + textLineStart + " " + textLineEnd);
      int textLine = javaLine - 1;
      if (textLineStart <= textLine && textLine < textLineEnd) {
        Logger.debug(logTag, "will open line");
        openEditor(project, new OpenFileDescriptor(project, file, textLine, 0));
      }
      requestAttention2(project);
    };
    ApplicationManager.getApplication().invokeLater(runnable, ModalityState.NON_MODAL);
    return true;
  }

  @Override
  public boolean navigateToSourceLine(final @NotNull2 String className, final int javaLine) {
    Settings props = this.settingsProvider.getSettings();
    // No source file name is passed, so candidate class names come from the class name alone.
    return navigateToLine(props, className, javaLine, null);
  }

  @Override
  public @Nullable2 String findSourceFile(final @NotNull2 String sourceFileNoPath) {
    return this.settingsProvider.findSourceFile(sourceFileNoPath);
  }

  /**
   * Opens the first class found among the candidate names at line javaLine-1, column 0. It does no
   * check that the line lies inside that class.
   */
  private boolean navigateToLine(final @NotNull2 Settings props, final @NotNull2 String className, final int javaLine, final @Nullable2 String sourceFileNoPath) {
    String logTag = "to_line";
    Logger.debug(logTag, "props=" + props + " class=" + className + " line=" + javaLine);
    OpenFileDescriptor fileDescriptor = ReadAction.compute(() -> {
      try {
        int javaVersion = props.getJavaVersion();
        String[] classNames = StringUtil.getCandidateClassNames(className, sourceFileNoPath);
        for (String s : classNames) {
          Logger.debug(logTag, "class to look for: " + s);
        }
        for (Project project : findProjects(logTag, props)) {
          Logger.debug(logTag, "project: " + project);
          // Projects form the outer loop, so every candidate name is tried in one project before
          // the next project is searched.
          for (String className1 : classNames) {
            PsiClass aClass = findClass(project, className1, javaVersion);
            if (aClass != null) {
              Logger.debug(logTag, "aClass = " + aClass);
              VirtualFile file = aClass.getContainingFile().getVirtualFile();
              if (file != null) {
                return new OpenFileDescriptor(project, file, javaLine - 1, 0);
              }
              else {
                Logger.debug(logTag, "virtualFile is null");
              }
            }
          }
        }
      }
      catch (Exception e) {
        Logger.error(logTag, e);
      }
      return null;
    });
    if (fileDescriptor == null) {
      return false;
    }
    ApplicationManager.getApplication().invokeLater(() -> {
      openEditor(fileDescriptor.getProject(), fileDescriptor);
      requestAttention2(fileDescriptor.getProject());
    }, ModalityState.NON_MODAL);
    return true;
  }

  private @NotNull2 Project[] findProjects(final @NotNull2 String logTag, final @NotNull2 Settings props) {
    Project[] projects = ProjectManager.getInstance().getOpenProjects();
    // An empty filter means all open projects. A name matching an open project narrows the search
    // to that single project. A name matching none is logged and falls back to all open projects.
    String projectNameFilter = props.projectName;
    if (!projectNameFilter.isEmpty()) {
      for (Project project : projects) {
        if (projectNameFilter.equals(project.getName())) {
          Logger.debug(logTag, "project name filter: " + TextUtil.quote(projectNameFilter));
          Project[] newProjects = {project};
          if (newProjects != null) {
            return newProjects;
          }
          break;
        }
      }
      Logger.debug(logTag, "project name filter: " + TextUtil.quote(projectNameFilter) + " -> not found, returning all projects");
    }
    if (projects != null) {
      return projects;
    }
    throw new IllegalStateException("Method must not return null");
  }

  /**
   * Resolves a binary class name in three stages. For a name like "a.B$1", it first tries "a.B$1",
   * then "a.B.1". Finally it scans the outer class given by StringUtil.getOuterClassName for
   * anonymous classes and lets ClassIndex resolve the full name against them.
   */
  private static @Nullable2 PsiClass findClass(final @NotNull2 Project project, final @NotNull2 String className, final int javaVersion) {
    PsiClass aClass = findNavigableClass(project, className, javaVersion);
    if (aClass != null) {
      return aClass;
    }

    // Check 1st level inner classes with Java dot notation.
    aClass = findNavigableClass(project, className.replace('$', '.'), javaVersion);
    if (aClass != null) {
      return aClass;
    }

    // Check deeper inner classes including anonymous.
    String classNameNoInner = StringUtil.getOuterClassName(className).replace('$', '.');
    PsiClass classNoInner = findNavigableClass(project, classNameNoInner, javaVersion);
    if (classNoInner == null) {
      return null;
    }
    ClassIndex<PsiElement> anonymousClasses = new ClassIndex<>();
    collectAnonymousClasses(anonymousClasses, classNoInner, null);
    // The cast assumes ClassIndex hands back one of the PsiAnonymousClass elements collected
    // above, or null.
    return (PsiClass) anonymousClasses.find(className);
  }

  /**
   * Prefers the navigation element when it is a PsiClass, so the caret lands in the element the
   * PSI reports for navigation rather than in the class found by the index.
   */
  private static @Nullable2 PsiClass findNavigableClass(final @NotNull2 Project project, final String className, final int javaVersion) {
    PsiClass aClass = pickBestClass(project, className, javaVersion);
    if (aClass == null) {
      return null;
    }
    PsiElement navigationElement = aClass.getNavigationElement();
    if (navigationElement instanceof PsiClass n) {
      return n;
    }
    return aClass;
  }

  private static @Nullable2 PsiClass pickBestClass(final @NotNull2 Project project, final @NotNull2 String className, final int javaVersion) {
    GlobalSearchScope everywhere = GlobalSearchScope.allScope(project);
    JavaPsiFacade instance = JavaPsiFacade.getInstance(project);
    // Without a configured Java version, the facade's single-result lookup is used and no JDK
    // preference applies.
    if (javaVersion <= 0) {
      return instance.findClass(className, everywhere);
    }
    PsiClass[] pcs = instance.findClasses(className, everywhere);
    if (pcs.length == 0) {
      return null;
    }
    else if (pcs.length == 1) {
      return pcs[0];
    }
    List<String> goodPathFragments = new ArrayList<>();
    // The fragments match JDK install paths: "jdk1.8" and "jdk-1.8" style for versions below 9,
    // and "jdk17" and "jdk-17" style for all versions.
    if (javaVersion < 9) {
      goodPathFragments.add("jdk1." + javaVersion);
      goodPathFragments.add("jdk-1." + javaVersion);
    }
    goodPathFragments.add("jdk" + javaVersion);
    goodPathFragments.add("jdk-" + javaVersion);
    // Classes whose path matches the requested JDK get negative weights and sort first.
    HashMap<PsiClass, Integer> weights = new HashMap<>();
    for (int i = 0; i < pcs.length; i++) {
      PsiClass aClass = pcs[i];
      StringBuilder b = new StringBuilder();
      b.append(i).append(": ").append(aClass);
      weights.put(aClass, i);
      PsiFile psiFile = aClass.getContainingFile();
      b.append(" ").append(psiFile);
      if (psiFile != null) {
        VirtualFile vf = psiFile.getVirtualFile();
        if (vf != null) {
          String path = vf.getPath();
          b.append(" path=").append(path);
          if (goodPathFragments.stream().anyMatch(path::contains)) {
            b.append(" matched");
            // Subtracting the array length makes every matched weight negative while keeping the
            // original order within each group. With three hits where only index 1 matches, the
            // weights are 0, -2 and 2, so the sorted order is index 1, then 0, then 2.
            weights.put(aClass, i - pcs.length);
          }
        }
      }
      b.append(" w=").append(weights.get(aClass));
      Logger.log(b.toString());
    }
    Arrays.sort(pcs, Comparator.comparingInt(weights::get));
    Logger.log("best suiting class: " + pcs[0].getContainingFile().getVirtualFile().getPath());
    return pcs[0];
  }

  /**
   * Walks the PSI tree depth-first and records each anonymous class together with the anonymous
   * class enclosing it, or null at the top level. Named inner classes, and anything inside them,
   * are skipped.
   */
  private static void collectAnonymousClasses(final @NotNull2 ClassIndex<PsiElement> anonymousClasses, final @NotNull2 PsiElement cursor, final @Nullable2 PsiAnonymousClass collecting) {
    for (PsiElement child : cursor.getChildren()) {
      if (child instanceof PsiAnonymousClass) {
        anonymousClasses.add(collecting, child);
        // Recursion continues inside the anonymous class with it as the new enclosing element, so
        // nested anonymous classes are recorded under their parent.
        collectAnonymousClasses(anonymousClasses, child, (PsiAnonymousClass) child);
        continue;
      }
      if (child instanceof PsiClass) {
        continue; // Do not traverse non-anonymous inner classes.
      }
      collectAnonymousClasses(anonymousClasses, child, collecting);
    }
  }

  private static @Nullable2 Editor openEditor(Project project, OpenFileDescriptor fileDescriptor) {
    // Opening with focus true moves keyboard focus to the editor. The result is null when no text
    // editor is produced.
    return FileEditorManager.getInstance(project).openTextEditor(fileDescriptor, true);
  }

  /**
   * Any Throwable from the attention request is only logged, so a failure there never undoes a
   * navigation that already opened the editor.
   */
  private static void requestAttention2(Project project) {
    try {
      AppIcon appStyleIcon = AppIcon.getInstance();
      appStyleIcon.requestAttention(project, false);
    }
    catch (Throwable e) {
      Logger.error("requestAttention", e);
    }
  }

  /**
   * The javaLine parameter is used as a 0-based lambda index, not a line number. The search covers
   * the whole class subtree, nested classes included.
   */
  private static @Nullable2 PsiLambdaExpression findLambda(final @NotNull2 PsiClass aClass, final int javaLine) {
    Holder<PsiLambdaExpression> lambdaExpressionHolder = new Holder<>();
    new PsiRecursiveElementVisitor() {
      int count;

      @Override
      public void visitElement(final @NotNull2 PsiElement element) {
        // Children are visited before the element itself is counted, so lambdas are numbered in
        // post-order. For a lambda A containing B, followed by C, the order is B=0, A=1, C=2.
        super.visitElement(element);
        if (element instanceof PsiLambdaExpression) {
          // The visitor does not stop at a hit. An index past the last lambda leaves the holder
          // empty, and null is returned.
          if (this.count == javaLine) {
            lambdaExpressionHolder.set((PsiLambdaExpression) element);
          }
          this.count++;
        }
      }
    }.visitElement(aClass);
    return lambdaExpressionHolder.get();
  }
}
