/*
 * Opens editor locations in the NetBeans IDE for a class, field, method or line, each identified
 * by a binary class name. Each entry point first finds the class through findClassHandle, which
 * queries the class index of every classpath scope built by getSearchScopes. It then resolves the
 * element inside a user-action task on the class's JavaSource and hands the editor work to
 * runOnEventQueue. openMethod can instead go straight to openSource by file path, and it uses
 * DeclarationSpanTask with DeclarationFinder to decide whether a requested line lies inside the
 * matched declaration. The boolean results report whether a target was found, not whether the
 * editor later opened it.
 */
package com.alvero.plugin.netbeans.actions;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreePathScanner;
import com.alvero.util.Flag;
import com.alvero.ide.ClassNames;
import com.alvero.ide.PluginLog;
import com.alvero.ide.SignatureMatcher;
import com.alvero.preconditions.Assertions;
import com.alvero.preconditions.NotNull;
import com.alvero.preconditions.Nullable;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;
import javax.swing.text.StyledDocument;

import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.queries.SourceForBinaryQuery;
import org.netbeans.api.java.source.CancellableTask;
import org.netbeans.api.java.source.ClassIndex;
import org.netbeans.api.java.source.ClasspathInfo;
import org.netbeans.api.java.source.CompilationController;
import org.netbeans.api.java.source.CompilationInfo;
import org.netbeans.api.java.source.ElementHandle;
import org.netbeans.api.java.source.JavaSource;
import org.netbeans.api.java.source.SourceUtils;
import org.netbeans.api.java.source.Task;
import org.netbeans.api.java.source.ui.ElementOpen;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.text.Line;
import org.openide.text.NbDocument;
import org.openide.util.Lookup;
import org.openide.windows.WindowManager;

public final class Navigator {
  /**
   * Empty classpath that fills the ClasspathInfo slots a search scope does not use.
   */
  private static final ClassPath classPath;

  static {
    classPath = ClassPathSupport.createClassPath(new FileObject[0]);
  }

  /**
   * Opens the given one-based line in the file that declares className. The result stays false
   * when the class is not indexed or its handle does not resolve. An exception from
   * runUserActionTask is caught and leaves the flag as it was. True means only that the element
   * resolved: the editor is opened afterwards on the event thread, and failures there are only
   * logged.
   */
  public static boolean openLine(String className, int line) {
    final String tag = "to_line";
    PluginLog.logTagged(tag, "className = " + className + " lineNumber = " + line);

    final @Nullable ClassHandle classHandle = Navigator.findClassHandle(className);
    if (classHandle == null) {
      PluginLog.logTagged(tag, "classHandle == null");
      return false;
    }

    // Set inside the anonymous task and read after runUserActionTask returns, so the task can
    // report success to the caller.
    final Flag r = new Flag();

    try {
      classHandle.source.runUserActionTask(new CancellableTask<CompilationController>() {
        @Override
        public void cancel() {
        }

        @Override
        public void run(CompilationController parameter) throws IOException {
          execute(parameter);
        }

        public void execute(CompilationController controller) throws IOException {
          // UP_TO_DATE brings the compilation up to date before the handle is resolved against it.
          controller.toPhase(JavaSource.Phase.UP_TO_DATE);

          final @Nullable Element targetElement = classHandle.handle.resolve(controller);
          PluginLog.logTagged(tag, "targetElement = " + targetElement);
          if (targetElement == null) return;

          r.setFlag(true);

          runOnEventQueue(() -> {
            try {
              final JavaSource source = classHandle.source;
              FileObject file = SourceUtils.getFile(ElementHandle.create(targetElement), source.getClasspathInfo());
              EditorCookie cookie = DataObject.find(file).getCookie(EditorCookie.class);
              Line showing = cookie.getLineSet().getOriginal(line - 1);
              showing.show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS);
              WindowManager.getDefault().getMainWindow().toFront();
            }
            catch (Throwable e) {
              PluginLog.logErrorTagged(tag, e);
            }
          });
        }
      }, false);
    }
    catch (Exception e) {
    }
    return r.getFlag();
  }

  /**
   * Opens the named field of className, or the class itself when fieldName is null or no field of
   * that name is declared directly in it. Returns false when the class cannot be found or its
   * handle does not resolve.
   */
  static boolean openField(@NotNull String className, @Nullable String fieldName) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    final String tag = "to_class";
    PluginLog.logTagged(tag, "className = " + className + " fieldName = " + fieldName);

    final @Nullable ClassHandle classHandle = Navigator.findClassHandle(className);
    if (classHandle == null) {
      PluginLog.logTagged(tag, "classHandle == null");
      return false;
    }

    final Flag r = new Flag();

    try {
      classHandle.source.runUserActionTask(new CancellableTask<CompilationController>() {
        @Override
        public void cancel() {
        }

        @Override
        public void run(CompilationController parameter) throws IOException {
          execute(parameter);
        }

        public void execute(CompilationController controller) throws IOException {
          controller.toPhase(JavaSource.Phase.UP_TO_DATE);

          final @Nullable Element targetElement;
          TypeElement element = (TypeElement)classHandle.handle.resolve(controller);

          // Example: fieldName "count" with no such field gives null here, so value below falls
          // back to the class element.
          targetElement = fieldName != null ? findFieldElement(element, fieldName) : null;

          final @Nullable Element value = targetElement != null ? targetElement : element;
          PluginLog.logTagged(tag, "targetElement = " + value);
          if (value == null) return;

          final Element value1 = value;
          r.setFlag(true);

          runOnEventQueue(() -> {
            ElementOpen.open(classHandle.source.getClasspathInfo(), value1);
            WindowManager.getDefault().getMainWindow().toFront();
          });
        }
      }, false);
    }
    catch (Exception e) {
    }
    return r.getFlag();
  }

  /**
   * Opens a method, or a constructor when the name is "<init>", of className whose parameters
   * match paramTypes. It opens the class instead when methodName is empty or no overload matches.
   * When line is positive and lies inside the matched declaration, that exact line is shown
   * instead of the declaration start.
   */
  static boolean openMethod(@NotNull String className, @NotNull String methodName, @NotNull String[] paramTypes,
                            @Nullable String sourceFile, int line){
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (methodName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (paramTypes == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }


    final String tag = "to_method";
    PluginLog.logTagged(tag, "className = " + className + " methodName = " + methodName + " sourceFileName = " + sourceFile + " line = " + line);

    // Source files that ClassNames.isJavaFile rejects, and names that ClassNames.isLambda accepts,
    // are opened by file path and line through openSource instead of by element lookup.
    if (sourceFile != null && (!ClassNames.isJavaFile(sourceFile) || ClassNames.isLambda(methodName))) {
      return openSource(className, sourceFile, line);
    }

    final @Nullable ClassHandle classHandle = Navigator.findClassHandle(className);
    if (classHandle == null) {
      PluginLog.logTagged(tag, "classHandle == null");
      return false;
    }

    final Flag r = new Flag();

    try {
      classHandle.source.runUserActionTask(new CancellableTask<CompilationController>() {
        @Override
        public void cancel() {
        }

        @Override
        public void run(CompilationController parameter) throws IOException {
          execute(parameter);
        }

        public void execute(CompilationController controller) throws IOException {
          controller.toPhase(JavaSource.Phase.UP_TO_DATE);

          final @Nullable Element targetElement;
          TypeElement element = (TypeElement)classHandle.handle.resolve(controller);
          // An empty methodName skips the search, so the class is opened instead.
          targetElement = methodName.isEmpty() || element == null ? null : findMethodElement(element, methodName, paramTypes);

          final @Nullable Element value1 = targetElement != null ? targetElement : element;
          PluginLog.logTagged(tag, "targetElement = " + value1);
          if (value1 == null) return;

          final Element value = value1;
          r.setFlag(true);

          runOnEventQueue(() -> {
            try {
              final JavaSource source = classHandle.source;
              // Handle for the chosen element, method or class, used by the ElementOpen fallback
              // at the end.
              final ElementHandle<Element> handle = ElementHandle.create(value);
              final ClasspathInfo info = source.getClasspathInfo();
              final boolean bracketed = ClassNames.isBracketed(methodName);

              // The line check runs only for a matched executable element or a bracketed name, and
              // only when line is positive; otherwise the declaration is opened. For a bracketed
              // name the span checked is that of the whole class, since element is the class.
              if ((value instanceof ExecutableElement || bracketed) && line > 0) {
                try {
                  ElementHandle<? extends Element> targetHandle;
                  if (bracketed) {
                    targetHandle = ElementHandle.create(element);
                  } else {
                    targetHandle = handle;
                  }
                  // Open the document manually so the requested line can be shown if it lies inside the declaration
                  EditorCookie cookie = DataObject.find(SourceUtils.getFile(targetHandle, info)).getCookie(EditorCookie.class);
                  StyledDocument sdocument = cookie.openDocument();
                  final DeclarationSpanTask task = new DeclarationSpanTask(targetHandle);
                  source.runUserActionTask(task, true);
                  int startLine = NbDocument.findLineNumber(sdocument, task.startOffset);
                  PluginLog.logTagged(tag, "startLine = " + startLine);
                  int endLine = NbDocument.findLineNumber(sdocument, task.endOffset);
                  PluginLog.logTagged(tag, "endLine = " + endLine);
                  if (startLine <= line - 1 && line - 1 <= endLine) {
                    PluginLog.logTagged(tag, "will open line");
                    Line showing = cookie.getLineSet().getOriginal(line - 1);
                    showing.show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS);
                    WindowManager.getDefault().getMainWindow().toFront();
                    // Returning here skips the ElementOpen fallback below.
                    return;
                  }
                }
                catch (Throwable e) {
                  PluginLog.logErrorTagged(tag, e);
                }
              }

              // Reached when no usable line was given, the line lies outside the declaration, or
              // the line lookup threw.
              ElementOpen.open(info, handle);
              WindowManager.getDefault().getMainWindow().toFront();
            }
            catch (Throwable e) {
              PluginLog.logErrorTagged(tag, e);
            }
          });
        }
      }, false);
    }
    catch (Exception e) {
    }
    return r.getFlag();
  }

  /**
   * Runs the work inline when already on the AWT event thread and otherwise queues it with
   * invokeLater. From any other thread, the work therefore happens after the caller has returned.
   */
  private static void runOnEventQueue(Runnable runnable) {
    if (EventQueue.isDispatchThread()) {
      runnable.run();
    } else {
      EventQueue.invokeLater(runnable);
    }
  }

  @Nullable
  private static ExecutableElement findMethodElement(TypeElement element, final String methodName, String[] paramTypes) {
    List<? extends ExecutableElement> matchingMethods;
    if ("<init>".equals(methodName)) {
      matchingMethods = ElementFilter.constructorsIn(element.getEnclosedElements());
    } else {
      matchingMethods = ElementFilter.methodsIn(element.getEnclosedElements());
    }

    final SignatureMatcher sigMatcher = new SignatureMatcher() {
      @NotNull
      protected String typeNameOf(@NotNull VariableElement v) {
        if (v == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final @NotNull String string = v.asType().toString();
        if (string == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return string;
      }

      @NotNull
      @Override
      protected String toTypeName(@NotNull Object paramElem) {
        if (paramElem == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final @NotNull String string = typeNameOf((VariableElement)paramElem);
        if (string == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return string;
      }
    };
    for (ExecutableElement currentElement : matchingMethods) {
      if (!matchesMethod(methodName, currentElement)) {
        continue;
      }
      final VariableElement[] docParamTypes = currentElement.getParameters().toArray(new VariableElement[0]);
      if (sigMatcher.matchesSignature(paramTypes, docParamTypes, null)) {
        return currentElement;
      }
    }

    return null;
  }

  @Nullable
  private static VariableElement findFieldElement(@Nullable TypeElement element, @Nullable String fieldName) {
    if (element == null || fieldName == null) return null;

    for (VariableElement field : ElementFilter.fieldsIn(element.getEnclosedElements())) {
      if (field.getSimpleName().contentEquals(fieldName)) return field;
    }
    return null;
  }

  /**
   * Maps names to element kinds. "<init>" matches constructors and instance initializers,
   * "<clinit>" matches static initializers, and any other name matches methods by simple name.
   * Elements of other kinds never match.
   */
  private static boolean matchesMethod(String methodName, ExecutableElement method) {
    switch (method.getKind()) {
      case METHOD:
        return method.getSimpleName().contentEquals(methodName);
      case CONSTRUCTOR:
      case INSTANCE_INIT:
        return "<init>".equals(methodName);
      case STATIC_INIT:
        return "<clinit>".equals(methodName);
      default:
        return false;
    }
  }

  /**
   * Calls a no-argument method by reflection, including a non-public one. With an instance, the
   * method is looked up on the instance's runtime class; otherwise it is looked up on aClass and
   * invoked with a null receiver, as a static call. getDeclaredMethod sees only methods declared
   * on that exact class, not inherited ones.
   */
  private static Object invokeNoArg(@Nullable Class<?> aClass, @Nullable Object instance, String methodName)
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    Method method;
    if (instance != null) {
      method = instance.getClass().getDeclaredMethod(methodName);
    }
    else {
      method = Assertions.requireNonNull(aClass).getDeclaredMethod(methodName);
    }
    method.setAccessible(true);
    return method.invoke(instance);
  }

  /**
   * Pairs the JavaSource of the file that declares a class with the class's handle, so the handle
   * can be resolved inside a task on that source.
   */
  private static final class ClassHandle {
    final JavaSource source;
    final ElementHandle<TypeElement> handle;

    public ClassHandle(@NotNull JavaSource source, @NotNull ElementHandle<TypeElement> handle) {
      if (source == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (handle == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }

      this.source = source;
      this.handle = handle;
    }
  }

  @NotNull
  private static Hashtable<ClasspathInfo, ClassIndex.SearchScope> getSearchScopes() {
    Hashtable<ClasspathInfo, ClassIndex.SearchScope> cpInfos = new Hashtable<>();
    try {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Class<?> pathRegistryClass = cl.loadClass("org.netbeans.modules.parsing.impl.indexing.PathRegistry");
      Object registry = invokeNoArg(pathRegistryClass, null, "getDefault");

      Collection<URL> sourceRoots = (Collection<URL>)invokeNoArg(null, registry, "getSources");
      for (URL sr : sourceRoots) {
        ClassPath srcPath = ClassPathSupport.createClassPath(sr);
        // ClasspathInfo.create takes the boot, compile and source paths in that order; the empty
        // classPath fills the two unused ones.
        ClasspathInfo cpInfo = ClasspathInfo.create(classPath, classPath, srcPath);
        cpInfos.put(cpInfo, ClassIndex.SearchScope.SOURCE);
      }

      Collection<URL> libraryRoots = (Collection<URL>)invokeNoArg(null, registry, "getLibraries");
      for (URL lr : libraryRoots) {
        ClassPath libPath = ClassPathSupport.createClassPath(lr);
        ClasspathInfo cpInfo = ClasspathInfo.create(classPath, classPath, libPath);
        cpInfos.put(cpInfo, ClassIndex.SearchScope.SOURCE);
      }

      Class<?> binaryElementClass = cl.loadClass("org.netbeans.modules.java.BinaryElementOpen");
      Object instance = Lookup.getDefault().lookup(binaryElementClass);
      boolean instanceIsNotNull = instance != null;

      Collection<URL> libRoots = (Collection<URL>)invokeNoArg(null, registry, "getBinaryLibraries");
      libRootsLoop:
      for (URL br : libRoots) {
        // Without a binary opener only libraries with attached sources can be navigated to
        if (!instanceIsNotNull) {
          FileObject[] sourceRootsArray = SourceForBinaryQuery.findSourceRoots(br).getRoots();
          if (sourceRootsArray.length == 0) {
            continue libRootsLoop;
          }
        }
        ClassPath libPath = ClassPathSupport.createClassPath(br);
        ClasspathInfo cpInfo = ClasspathInfo.create(libPath, classPath, classPath);
        cpInfos.put(cpInfo, ClassIndex.SearchScope.DEPENDENCIES);
      }
    }
    catch (Exception ex) {
    }
    if (cpInfos == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return cpInfos;
  }

  @Nullable
  private static ClassHandle findClassHandle(@NotNull String className) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    Hashtable<ClasspathInfo, ClassIndex.SearchScope> cpinfos = getSearchScopes();
    // Binary names use '$' for nested classes. Example: "com.app.Outer$Inner" splits at the '$' to
    // give "Inner", while "com.app.Main" splits at the last dot to give "Main". A name with
    // neither gives lastDot -1 and keeps the whole string.
    int lastDot = className.lastIndexOf(className.lastIndexOf('$') == -1 ? '.' : '$');
    String simpleName = className.substring(lastDot + 1);
    for (Map.Entry<ClasspathInfo, ClassIndex.SearchScope> entry : cpinfos.entrySet()) {
      ClasspathInfo cpinfo = entry.getKey();
      Set<ElementHandle<TypeElement>> declaredTypes =
          cpinfo.getClassIndex().getDeclaredTypes(simpleName, ClassIndex.NameKind.SIMPLE_NAME, EnumSet.of(entry.getValue()));
      for (ElementHandle<TypeElement> handle : declaredTypes) {
        if (className.equals(handle.getBinaryName())) {
          FileObject fileObject = SourceUtils.getFile(handle, cpinfo);
          if (fileObject == null) {
            break;
          }
          JavaSource javaSource = JavaSource.forFileObject(fileObject);
          if (javaSource != null) {
            return new ClassHandle(javaSource, handle);
          }
          break;
        }
      }
    }
    return null;
  }

  // example:
  // Main data(source file name): "Main.java"
  // Full class name(in array): "com.app.Main"
  // The result is "com/app/Main.java"
  public static boolean openSource(@NotNull String className, @NotNull String sourceFile, int line) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (sourceFile == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    String tag = "to_source";
    PluginLog.logTagged(tag, "className = " + className +
                             " sourceName = " + sourceFile + " lineNumber = " + line);
    int lastDotIndex = className.lastIndexOf('.');
    // The + 1 keeps the trailing dot so that packagePath ends in '/'. A name with no dot, or one
    // whose only dot is its first character, gives an empty prefix, and the file is then looked up
    // at the root.
    String packageName = lastDotIndex > 0 ? className.substring(0, lastDotIndex + 1) : "";
    String packagePath = packageName.replace('.', '/');
    String path = packagePath + sourceFile;

    PluginLog.logTagged(tag, "sourcePath = " + path);

    final FileObject sourceFile1;

    Hashtable<ClasspathInfo, ClassIndex.SearchScope> cpinfos = getSearchScopes();
    FileObject foundSource = null;
    // The first scope whose source path contains the resource wins.
    for (ClasspathInfo cp : cpinfos.keySet()) {
      ClassPath srcPath = cp.getClassPath(ClasspathInfo.PathKind.SOURCE);
      FileObject res = srcPath.findResource(path);
      if (res != null) {
        foundSource = res;
        break;
      }
    }
    sourceFile1 = foundSource;

    if (sourceFile1 == null) {
      PluginLog.logTagged(tag, "sourceFile == null");
      return false;
    }
    try {
      runOnEventQueue(() -> {
        try {
          DataObject dobj = DataObject.find(sourceFile1);
          EditorCookie ec = dobj.getCookie(EditorCookie.class);

          Line showing = ec.getLineSet().getOriginal(line > 0 ? line - 1 : 0);
          showing.show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS);

          WindowManager.getDefault().getMainWindow().toFront();
        }
        catch (Throwable e) {
          PluginLog.logErrorTagged(tag, e);
        }
      });
    }
    catch (Throwable e) {
      PluginLog.logErrorTagged(tag, e);
      return false;
    }
    return true;
  }

  /**
   * Finds the character offsets where the declaration of elementHandle starts and ends in the
   * compiled source. startOffset and endOffset stay -1 when the element does not resolve, is a
   * package, or has no declaration tree in this file. Callers read them after runUserActionTask
   * returns.
   */
  private static final class DeclarationSpanTask implements Task<CompilationController> {
    @NotNull
    final ElementHandle<? extends Element> elementHandle;
    int startOffset = -1;
    int endOffset = -1;

    private DeclarationSpanTask(@NotNull ElementHandle<? extends javax.lang.model.element.Element> elementHandle) {
      if (elementHandle == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      this.elementHandle = elementHandle;
    }

    @Override
    public void run(CompilationController parameter) {
      computeRange(parameter);
    }

    public void computeRange(CompilationController controller) {
      try {
        // RESOLVED is needed so that Trees.getElement can map declaration trees to their elements.
        controller.toPhase(JavaSource.Phase.RESOLVED);
      }
      catch (IOException e) {
        // continue with whatever phase has been reached
      }
      final javax.lang.model.element.Element element = elementHandle.resolve(controller);
      if (element == null || element.getKind() == ElementKind.PACKAGE) return;

      DeclarationFinder finder = new DeclarationFinder(element, controller);
      CompilationUnitTree cut = controller.getCompilationUnit();
      finder.scan(cut, null);
      if (finder.declarationTree != null) {
        SourcePositions sp = controller.getTrees().getSourcePositions();
        // SourcePositions gives long offsets into the file; they are narrowed to int for
        // NbDocument.
        startOffset = (int)sp.getStartPosition(cut, finder.declarationTree);
        endOffset = (int)sp.getEndPosition(cut, finder.declarationTree);
      }
    }
  }

  /**
   * Scans a compilation unit and records the class, method or variable tree whose element equals
   * targetElement. Each visit checks the current path first and then descends, so scanning
   * continues past a match, and a later match would replace an earlier one.
   */
  private static class DeclarationFinder extends TreePathScanner<Void, Void> {
    private final CompilationInfo compilationInfo;
    private final Element targetElement;
    private Tree declarationTree;

    public DeclarationFinder(Element targetElement, CompilationInfo compilationInfo) {
      this.targetElement = targetElement;
      this.compilationInfo = compilationInfo;
    }

    @Override
    public Void visitClass(ClassTree tree, Void p) {
      return checkClass(tree, p);
    }

    @Override
    public Void visitMethod(MethodTree tree, Void p) {
      return checkMethod(tree, p);
    }

    @Override
    public Void visitVariable(VariableTree tree, Void p) {
      return checkVariable(tree, p);
    }

    public Void checkClass(ClassTree tree, Void p) {
      checkCurrentPath();
      super.visitClass(tree, p);
      return null;
    }

    public Void checkMethod(MethodTree tree, Void p) {
      checkCurrentPath();
      super.visitMethod(tree, p);
      return null;
    }

    public Void checkVariable(VariableTree tree, Void p) {
      checkCurrentPath();
      super.visitVariable(tree, p);
      return null;
    }

    /**
     * Trees.getElement maps the current path to its element; a null element simply fails the
     * equals check.
     */
    public void checkCurrentPath() {
      javax.lang.model.element.Element elementFound = compilationInfo.getTrees().getElement(getCurrentPath());
      if (targetElement.equals(elementFound)) {
        declarationTree = getCurrentPath().getLeaf();
      }
    }
  }
}
