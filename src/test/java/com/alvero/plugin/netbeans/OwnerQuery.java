package com.alvero.plugin.netbeans;

import java.net.URI;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.spi.project.FileOwnerQueryImplementation;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

/**
 * The tests' FileOwnerQueryImplementation (META-INF/services, before the IDE's, which needs its project
 * manager): the test project owns the files under its folder, and no project owns any other file.
 */
public final class OwnerQuery implements FileOwnerQueryImplementation {
    /**
     * Set by a test before the plug-in asks; while it is null, no file has an owner.
     */
    static Project project;

    public Project getOwner(URI file) {
        return FileOwnerQuery.UNOWNED;
    }

    public Project getOwner(FileObject file) {
        // A file belongs to the test project only when it lies below the project's directory.
        return project != null && FileUtil.isParentOf(project.getProjectDirectory(), file) ? project : FileOwnerQuery.UNOWNED;
    }
}
