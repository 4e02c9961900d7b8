package org.netbeans.modules.java.j2seproject;

import java.util.Properties;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;

/**
 * A test double of the action provider of NetBeans' Ant-based Java projects (module java.j2seproject,
 * which no registry serves), which the plug-in finds by this name in a project's lookup. Its
 * run.single as NetBeans makes it: the Java file in the action's context, under the source root,
 * gives javac.includes and run.class; without one it returns null and nothing runs.
 */
public final class J2SEActionProvider {
    private final FileObject sourceRoot;

    public J2SEActionProvider(FileObject sourceRoot) {
        this.sourceRoot = sourceRoot;
    }

    String[] getTargetNames(String command, Lookup context, Properties p, boolean doJavaChecks) {
        DataObject file = context.lookup(DataObject.class);
        // FileUtil.getRelativePath gives null for a file outside sourceRoot, so such a file, like
        // no file at all, makes the method return null below.
        String path = file != null ? FileUtil.getRelativePath(sourceRoot, file.getPrimaryFile()) : null;
        if (!"run.single".equals(command) || path == null || !path.endsWith(".java")) return null;
        p.setProperty("javac.includes", path);
        // For example, path org/demo/Main.java gives run.class org.demo.Main: the ".java" suffix
        // is cut and slashes become dots.
        p.setProperty("run.class", path.substring(0, path.length() - ".java".length()).replace('/', '.'));
        return new String[]{"run-single"};
    }
}
