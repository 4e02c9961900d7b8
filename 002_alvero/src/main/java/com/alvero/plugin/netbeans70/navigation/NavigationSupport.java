/*
 * Opens editor windows at classes, fields, methods or source lines named by binary class names,
 * working against the IDE's Java source model. Each element-based entry point first locates the
 * class through findClassHandle, which scans the class indexes of every root gathered reflectively
 * by collectClasspaths. It then resolves the element inside a user action task and posts the
 * editor work to the Swing event thread through runOnUiThread. The boolean results report only
 * whether a target element or file was found; whatever happens later on the event thread is
 * logged, not returned. Method navigation narrows the target with findExecutable and jumps to an
 * exact line only when PositionResolver and DeclarationFinder show that the line lies inside the
 * declaration.
 */
package com.alvero.plugin.netbeans70.navigation;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreePathScanner;
import com.alvero.ide.Log;
import com.alvero.ide.Names;
import com.alvero.ide.ParameterMatcher;
import com.alvero.util.Assertions;
import com.alvero.util.Flag;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;
import javax.swing.SwingUtilities;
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

public final class NavigationSupport {
  /**
   * Shared empty path that fills the boot, compile or source slots a ClasspathInfo built in
   * collectClasspaths does not use.
   */
  private static final ClassPath emptyClassPath = ClassPathSupport.createClassPath(new FileObject[0]);

  /**
   * Opens the class's source at a one-based line number. ok is set as soon as the class element
   * resolves and before the editor is shown, so true means the target was found, not that the line
   * opened. A failed class lookup returns false, and exceptions thrown by the task are swallowed.
   */
  public static boolean openLine(final String className, final int lineNumber) {
    final String tag = "to_line";
    Log.log(tag, "className = " + className + " lineNumber = " + lineNumber);
    ClassHandle classHandle = findClassHandle(className);
    if (classHandle == null) {
      Log.log(tag, "classHandle == null");
      return false;
    }
    // The anonymous task cannot assign a local boolean, so the outcome is carried out through this
    // holder.
    final Flag ok = new Flag();
    try {
      classHandle.source.runUserActionTask(new CancellableTask() {
        public void cancel() { }

        public void run(Object obj) throws Exception {
          resolve((CompilationController)obj);
        }

        public void resolve(CompilationController compilationController) throws Exception {
          compilationController.toPhase(JavaSource.Phase.UP_TO_DATE);
          Element element = classHandle.handle.resolve(compilationController);
          Log.log(tag, "targetElement = " + element);
          if (element == null) {
            return;
          }
          final Element targetElement = element;
          ok.set(true);
          runOnUiThread(new Runnable() {
            public void run() {
              try {
                JavaSource javaSource = classHandle.source;
                FileObject fileObject = SourceUtils.getFile(ElementHandle.create(targetElement), javaSource.getClasspathInfo());
                EditorCookie editorCookie = (EditorCookie)DataObject.find(fileObject).getCookie(EditorCookie.class);
                // Line sets are zero-based, so a lineNumber of 15 shows index 14.
                Line line1 = editorCookie.getLineSet().getOriginal(lineNumber - 1);
                line1.show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS);
                WindowManager.getDefault().getMainWindow().toFront();
              }
              catch (Throwable t) {
                // Failures here, such as a file with no editor, are only logged; ok was already
                // set, so they cannot change the returned value.
                Log.log(tag, t);
              }
            }
          });
        }
      }, false);
    }
    catch (Exception e) {
      // ignore
    }
    return ok.get();
  }

  /**
   * Opens a class or, when fieldName names one of its declared fields, that field. A null or
   * unmatched field name falls back to the class itself, so a bad field name still returns true
   * when the class resolves.
   */
  static boolean openClassOrField(String className, String fieldName) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String tag = "to_class";
    Log.log(tag, "className = " + className + " fieldName = " + fieldName);
    ClassHandle classHandle = findClassHandle(className);
    if (classHandle == null) {
      Log.log(tag, "classHandle == null");
      return false;
    }
    final Flag ok = new Flag();
    try {
      classHandle.source.runUserActionTask(new CancellableTask() {
        public void cancel() { }

        public void run(Object obj) throws Exception {
          resolve((CompilationController)obj);
        }

        public void resolve(CompilationController compilationController) throws Exception {
          compilationController.toPhase(JavaSource.Phase.UP_TO_DATE);
          // A null resolve passes through findField, which returns null for a null type, and then
          // reaches the null check below.
          TypeElement typeElement = (TypeElement)classHandle.handle.resolve(compilationController);
          Element element = null;
          if (fieldName != null) {
            element = findField(typeElement, fieldName);
          }
          if (element == null) {
            element = typeElement;
          }
          Log.log(tag, "targetElement = " + element);
          if (element == null) {
            return;
          }
          final Element targetElement = element;
          ok.set(true);
          runOnUiThread(new Runnable() {
            public void run() {
              ElementOpen.open(classHandle.source.getClasspathInfo(), targetElement);
              WindowManager.getDefault().getMainWindow().toFront();
            }
          });
        }
      }, false);
    }
    catch (Exception e) {
      // ignore
    }
    return ok.get();
  }

  /**
   * Opens a method or constructor identified by its name and parameter type strings. An empty
   * methodName, or one that matches no executable, falls back to opening the class. A positive
   * lineNumber is used to land on a specific line inside the declaration.
   */
  static boolean openMethod(final String className, final String methodName, final String[] parameterTypes, String fileName,
                            final int lineNumber) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (methodName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (parameterTypes == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    String tag = "to_method";
    Log.log(tag, "className = " + className + " methodName = " + methodName + " sourceFileName = " + fileName + " line = " + lineNumber);
    // When a file name is given and either it is not a Java source name or the method is an
    // initializer, the target is opened by file path and line instead of by element lookup.
    if (fileName != null && (!Names.isJavaFileName(fileName) || Names.isInitializerName(methodName))) {
      return openSource(className, fileName, lineNumber);
    }
    ClassHandle classHandle = findClassHandle(className);
    if (classHandle == null) {
      Log.log(tag, "classHandle == null");
      return false;
    }
    final Flag ok = new Flag();
    try {
      classHandle.source.runUserActionTask(new CancellableTask() {
        public void cancel() { }

        public void run(Object obj) throws Exception {
          resolve((CompilationController)obj);
        }

        public void resolve(CompilationController compilationController) throws Exception {
          compilationController.toPhase(JavaSource.Phase.UP_TO_DATE);
          TypeElement typeElement = (TypeElement)classHandle.handle.resolve(compilationController);
          Element element = null;
          // An empty method name skips the member search and opens the type.
          if (!methodName.isEmpty() && typeElement != null) {
            element = findExecutable(typeElement, methodName, parameterTypes);
          }
          if (element == null) {
            element = typeElement;
          }
          Log.log(tag, "targetElement = " + element);
          if (element == null) {
            return;
          }
          final Element targetElement = element;
          ok.set(true);
          runOnUiThread(new Runnable() {
            public void run() {
              try {
                JavaSource javaSource = classHandle.source;
                ElementHandle elementHandle = ElementHandle.create(targetElement);
                ClasspathInfo classpathInfo = javaSource.getClasspathInfo();
                boolean isExecutable = targetElement instanceof ExecutableElement;
                boolean typeLevel = Names.isTypeLevelName(methodName);
                // The line jump is tried only for a resolved method or constructor, or for a
                // type-level name, and only with a positive line. For a type-level name, the range
                // checked is the whole class declaration rather than a member.
                if ((isExecutable || typeLevel) && lineNumber > 0) {
                  try {
                    ElementHandle handle = typeLevel ? ElementHandle.create(typeElement) : elementHandle;
                    FileObject file = SourceUtils.getFile(handle, classpathInfo);
                    DataObject dataObject = DataObject.find(file);
                    EditorCookie editorCookie = (EditorCookie)dataObject.getCookie(EditorCookie.class);
                    StyledDocument doc = editorCookie.openDocument();
                    PositionResolver positionResolver = new PositionResolver(handle);
                    // Computes the declaration's character offsets in a separate task before they
                    // are turned into line numbers.
                    javaSource.runUserActionTask(positionResolver, true);
                    int startLine = NbDocument.findLineNumber(doc, positionResolver.startOffset);
                    Log.log(tag, "startLine = " + startLine);
                    int endLine = NbDocument.findLineNumber(doc, positionResolver.endOffset);
                    Log.log(tag, "endLine = " + endLine);
                    int line = lineNumber - 1;
                    if (startLine <= line && line <= endLine) {
                      Log.log(tag, "will open line");
                      Line l = editorCookie.getLineSet().getOriginal(line);
                      l.show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS);
                      WindowManager.getDefault().getMainWindow().toFront();
                      return;
                    }
                  }
                  catch (Throwable t) {
                    // Any failure while computing the range falls through to the ordinary element
                    // open below instead of aborting.
                    Log.log(tag, t);
                  }
                }
                // Opens the declaration of the resolved element, which is the type itself when the
                // member search fell back.
                ElementOpen.open(classpathInfo, elementHandle);
                WindowManager.getDefault().getMainWindow().toFront();
              }
              catch (Throwable t) {
                Log.log(tag, t);
              }
            }
          });
        }
      }, false);
    }
    catch (Exception e) {
      // ignore
    }
    return ok.get();
  }

  /**
   * Runs the work immediately when already on the Swing event thread and otherwise queues it, so
   * callers on other threads can return before the editor changes.
   */
  private static void runOnUiThread(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    }
    else {
      SwingUtilities.invokeLater(runnable);
    }
  }

  /**
   * Searches constructors when methodName is "<init>" and ordinary methods otherwise. Returns the
   * first candidate, in the order getEnclosedElements lists them, that passes matchesKind and
   * whose parameters satisfy the matcher, or null when none does. Only members declared directly
   * on the type are searched, not inherited ones.
   */
  private static ExecutableElement findExecutable(TypeElement typeElement, String methodName, String[] parameterTypes) {
    List<ExecutableElement> candidates;
    if ("<init>".equals(methodName)) {
      candidates = ElementFilter.constructorsIn(typeElement.getEnclosedElements());
    }
    else {
      candidates = ElementFilter.methodsIn(typeElement.getEnclosedElements());
    }
    // Adapts ParameterMatcher to language-model parameters by giving it the string form of each
    // parameter's declared type.
    ParameterMatcher parameterMatcher = new ParameterMatcher() {
      protected String typeOf(VariableElement variableElement) {
        if (variableElement == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        String s = variableElement.asType().toString();
        if (s == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return s;
      }

      @Override
      protected String typeOf(Object object) {
        if (object == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The generic hook receives parameters as plain objects; here they are the
        // VariableElements passed in below, so the cast holds.
        String s = typeOf((VariableElement)object);
        if (s == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return s;
      }
    };
    for (ExecutableElement executableElement : candidates) {
      if (!matchesKind(methodName, executableElement)) {
        continue;
      }
      List<? extends VariableElement> variableElements = executableElement.getParameters();
      // The parameter list is copied into an array for the matcher, and the third argument is
      // passed as null.
      if (parameterMatcher.matches(parameterTypes, variableElements.<VariableElement>toArray(new VariableElement[variableElements.size()]), null)) {
        return executableElement;
      }
    }
    return null;
  }

  /**
   * Returns the first field declared directly on the type whose simple name equals fieldName
   * exactly. Returns null for a null type, a null name or no match.
   */
  private static VariableElement findField(TypeElement typeElement, String fieldName) {
    if (typeElement == null || fieldName == null) {
      return null;
    }
    for (VariableElement variableElement : ElementFilter.fieldsIn(typeElement.getEnclosedElements())) {
      if (variableElement.getSimpleName().contentEquals(fieldName)) {
        return variableElement;
      }
    }
    return null;
  }

  /**
   * Ties a JVM-style member name to an element kind. "<init>" matches constructors and instance
   * initializers, "<clinit>" matches static initializers, and any other name matches only a method
   * with that simple name.
   */
  private static boolean matchesKind(String methodName, ExecutableElement executableElement) {
    switch (executableElement.getKind()) {
      case INSTANCE_INIT:
      case CONSTRUCTOR: {
        return "<init>".equals(methodName);
      }
      case METHOD: {
        return executableElement.getSimpleName().contentEquals(methodName);
      }
      case STATIC_INIT: {
        return "<clinit>".equals(methodName);
      }
      default: {
        return false;
      }
    }
  }

  /**
   * Calls a declared no-argument method reflectively: on the receiver's runtime class when a
   * receiver is given, otherwise as a static method of clazz. getDeclaredMethod finds only methods
   * declared on that exact class, and setAccessible lets non-public ones be invoked.
   */
  private static Object invokeNoArg(Class clazz, Object receiver, String methodName) throws Exception {
    Method method;
    if (receiver != null) {
      method = receiver.getClass().getDeclaredMethod(methodName);
    }
    else {
      if (clazz == null) {
        Assertions.fail();
      }
      method = clazz.getDeclaredMethod(methodName);
    }
    method.setAccessible(true);
    return method.invoke(receiver);
  }

  /**
   * Builds a map from ClasspathInfo to the index search scope to use with it, with one entry per
   * root the path registry reports. Source and library roots become source paths searched with
   * SOURCE scope; binary roots become boot paths searched with DEPENDENCIES scope. Any exception
   * silently ends collection, leaving whatever entries were added so far.
   */
  private static Hashtable collectClasspaths() {
    Hashtable classpaths = new Hashtable();
    try {
      // the indexing path registry is reached reflectively through the context class loader
      ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
      Class pathRegistryClass = contextClassLoader.loadClass("org.netbeans.modules.parsing.impl.indexing.PathRegistry");
      Object pathRegistry = invokeNoArg(pathRegistryClass, null, "getDefault");
      for (URL url : (Collection<URL>)invokeNoArg(null, pathRegistry, "getSources")) {
        classpaths.put(ClasspathInfo.create(emptyClassPath, emptyClassPath, ClassPathSupport.createClassPath(url)),
                       ClassIndex.SearchScope.SOURCE);
      }
      for (URL url : (Collection<URL>)invokeNoArg(null, pathRegistry, "getLibraries")) {
        classpaths.put(ClasspathInfo.create(emptyClassPath, emptyClassPath, ClassPathSupport.createClassPath(url)),
                       ClassIndex.SearchScope.SOURCE);
      }
      // Binary roots are skipped unless a BinaryElementOpen service is registered or the root maps
      // to at least one source root. If that class cannot be loaded, the exception ends collection
      // here and no binary roots are added.
      boolean canOpenBinaryElement =
        Lookup.getDefault().lookup(contextClassLoader.loadClass("org.netbeans.modules.java.BinaryElementOpen")) != null;
      for (URL url : (Collection<URL>)invokeNoArg(null, pathRegistry, "getBinaryLibraries")) {
        if (!canOpenBinaryElement &&
            SourceForBinaryQuery.findSourceRoots(url).getRoots().length == 0) {
          continue;
        }
        // ClasspathInfo.create takes the boot, compile and source paths in that order. Binaries
        // therefore go in as the boot path here, while the source roots above went in as the
        // source path.
        classpaths.put(ClasspathInfo
                         .create(ClassPathSupport.createClassPath(url), emptyClassPath,
                                 emptyClassPath), ClassIndex.SearchScope.DEPENDENCIES);
      }
    }
    catch (Exception e) {
      // ignore
    }
    if (classpaths == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return classpaths;
  }

  /**
   * Finds the class with the given binary name in any collected root and pairs its JavaSource with
   * its element handle. The index is queried by simple name, and each hit is then compared with
   * the full binary name. Hashtable iteration order is unspecified, so when several roots declare
   * the class, which one is returned is not fixed.
   */
  private static ClassHandle findClassHandle(String internalClassName) {
    if (internalClassName == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    Hashtable classpaths = collectClasspaths();
    // simple name follows the last '$' for nested classes, otherwise the last '.'
    int simpleNamePos = internalClassName.lastIndexOf(internalClassName.lastIndexOf('$') == -1 ? '.' : '$');
    String simpleClassName = internalClassName.substring(simpleNamePos + 1);
    for (ClasspathInfo classpathInfo : (Set<ClasspathInfo>)classpaths.keySet()) {
      for (ElementHandle elementHandle : classpathInfo.getClassIndex()
        .getDeclaredTypes(simpleClassName, ClassIndex.NameKind.SIMPLE_NAME, EnumSet.of((ClassIndex.SearchScope)classpaths.get(classpathInfo)))) {
        if (!internalClassName.equals(elementHandle.getBinaryName())) {
          continue;
        }
        FileObject fileObject = SourceUtils.getFile(elementHandle, classpathInfo);
        // A matching handle with no file or no JavaSource ends the search in this root, and the
        // next root is tried.
        if (fileObject == null) {
          break;
        }
        JavaSource javaSource = JavaSource.forFileObject(fileObject);
        if (javaSource == null) {
          break;
        }
        return new ClassHandle(javaSource, elementHandle);
      }
    }
    return null;
  }

  /**
   * Opens a source file found by its path relative to the class's package, at a one-based line;
   * non-positive lines open the first line. Returns true as soon as the file is found and the UI
   * work is handed off.
   */
  public static boolean openSource(final String className, final String filePath, final int lineNumber) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (filePath == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    String tag = "to_source";
    Log.log(tag, "className = " + className + " sourceName = " + filePath + " lineNumber = " + lineNumber);

    String packageName;
    int dotPos = className.lastIndexOf('.');
    // The package prefix keeps its trailing dot, so the replace below yields a trailing slash. For
    // example, class "com.a.Foo" with file "Foo.groovy" gives "com/a/Foo.groovy", and a class with
    // no package gets no prefix.
    if (dotPos > 0) {
      packageName = className.substring(0, dotPos + 1);
    }
    else {
      packageName = "";
    }
    String sourceFileLocation = packageName.replace('.', '/') + filePath;

    Log.log(tag, "sourcePath = " + sourceFileLocation);

    Hashtable classpaths = collectClasspaths();

    FileObject sourceFile = null;
    // Checks each collected root's source path in turn and stops at the first hit. Binary entries
    // were built with an empty source path, so they never match here.
    for (ClasspathInfo classpathInfo : (Set<ClasspathInfo>)classpaths.keySet()) {
      sourceFile = classpathInfo.getClassPath(ClasspathInfo.PathKind.SOURCE).findResource(sourceFileLocation);
      if (sourceFile != null) {
        break;
      }
    }
    if (sourceFile == null) {
      Log.log(tag, "sourceFile == null");
      return false;
    }
    final FileObject sf = sourceFile;
    try {
      runOnUiThread(new Runnable() {
        public void run() {
          try {
            DataObject dataObject = DataObject.find(sf);
            EditorCookie editorCookie = (EditorCookie)dataObject.getCookie(EditorCookie.class);
            Line line = editorCookie.getLineSet().getOriginal(lineNumber > 0 ? lineNumber - 1 : 0);
            line.show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS);
            WindowManager.getDefault().getMainWindow().toFront();
          }
          catch (Throwable t) {
            Log.log(tag, t);
          }
        }
      });
    }
    catch (Throwable t) {
      // This catch covers only the hand-off to runOnUiThread; errors inside the Runnable are
      // logged there and do not change the result.
      Log.log(tag, t);
      return false;
    }
    return true;
  }

  /**
   * Pairs the JavaSource of the file that declares a class with the handle for that class, both
   * required non-null, so later tasks can resolve the element against that source.
   */
  private static final class ClassHandle {
    final JavaSource source;
    final ElementHandle handle;

    public ClassHandle(JavaSource source, ElementHandle handle) {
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

  /**
   * Task that finds the character offsets of the declaration for a handle within the file being
   * compiled. Both offsets stay -1 when the element cannot be resolved, is a package, or has no
   * declaration tree in this compilation unit.
   */
  private static final class PositionResolver implements Task<CompilationController> {
    final ElementHandle handle;
    int startOffset;
    int endOffset;

    private PositionResolver(ElementHandle handle) {
      if (handle == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      this.startOffset = -1;
      this.endOffset = -1;
      this.handle = handle;
    }

    public void resolveOffsets(CompilationController compilationController) throws IOException {
      try {
        // Resolution is still attempted if moving to the RESOLVED phase fails.
        compilationController.toPhase(JavaSource.Phase.RESOLVED);
      }
      catch (IOException e) {
        // ignore
      }
      Element e = handle.resolve(compilationController);
      if (e == null || e.getKind() == ElementKind.PACKAGE) {
        return;
      }
      DeclarationFinder declarationFinder = new DeclarationFinder(e, compilationController);
      CompilationUnitTree compilationUnitTree = compilationController.getCompilationUnit();
      declarationFinder.scan(compilationUnitTree, null);
      if (declarationFinder.found != null) {
        SourcePositions sourcePositions = compilationController.getTrees().getSourcePositions();
        // Positions come back as long values and are narrowed to int, which is what
        // NbDocument.findLineNumber takes.
        startOffset = (int)sourcePositions.getStartPosition(compilationUnitTree, declarationFinder.found);
        endOffset = (int)sourcePositions.getEndPosition(compilationUnitTree, declarationFinder.found);
      }
    }

    public void run(CompilationController compilationController) throws Exception {
      resolveOffsets(compilationController);
    }
  }

  /**
   * Walks a compilation unit and remembers the tree of any class, method or variable declaration
   * whose element equals the target. Each node is checked before its children are visited, so a
   * later match overwrites an earlier one.
   */
  private static class DeclarationFinder extends TreePathScanner<Void, Void> {
    private final Element target;
    private Tree found;
    private final CompilationInfo info;

    public DeclarationFinder(Element element, CompilationInfo compilationInfo) {
      target = element;
      info = compilationInfo;
    }

    /**
     * Each scan method records the current node if it declares the target, then lets the base
     * visitor descend into its children. The visit overrides below route here.
     */
    public Void scanClass(ClassTree classTree, Void aVoid) {
      recordIfTarget();
      super.visitClass(classTree, aVoid);
      return null;
    }

    public Void scanMethod(MethodTree methodTree, Void aVoid) {
      recordIfTarget();
      super.visitMethod(methodTree, aVoid);
      return null;
    }

    public Void scanVariable(VariableTree variableTree, Void aVoid) {
      recordIfTarget();
      super.visitVariable(variableTree, aVoid);
      return null;
    }

    public void recordIfTarget() {
      // At this point the current path ends at the declaration being visited, so its element is
      // the one compared. A node with no element yields null and never matches.
      Element element = info.getTrees().getElement(getCurrentPath());
      if (target.equals(element)) {
        found = getCurrentPath().getLeaf();
      }
    }

    @Override
    public Void visitVariable(VariableTree variableTree, Void aVoid) {
      return scanVariable(variableTree, aVoid);
    }

    @Override
    public Void visitMethod(MethodTree methodTree, Void aVoid) {
      return scanMethod(methodTree, aVoid);
    }

    @Override
    public Void visitClass(ClassTree classTree, Void aVoid) {
      return scanClass(classTree, aVoid);
    }
  }
}
