/*
 * Context action that profiles the file behind one selected node with the run-single command. It
 * is offered only when the node's DataObject class name ends in one of the JSP, HTML, form or Java
 * data object suffixes and an owning project is found. performAction then looks up that project
 * and DataObject again and hands both, with the node's lookup, to the shared profile routine in
 * the actions package.
 */
package com.alvero.plugin.netbeans.actions2;

import com.alvero.plugin.netbeans.actions.ProjectHelper;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.netbeans.api.project.Project;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.CookieAction;

public final class ProfileAction extends CookieAction {

    public ProfileAction() {
        putValue(Action.SMALL_ICON, new ImageIcon(ImageUtilities.loadImage("com/alvero/plugin/netbeans/actions/resources/profile.png")));
        putValue("iconBase", "com/alvero/plugin/netbeans/actions/resources/profile.png"); //NOI18N
    }

    public String getName() {
        return "Profile with AlveRo";
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Returning false makes performAction run synchronously on the calling thread instead of on a
     * background worker.
     */
    protected boolean asynchronous() {
        return false;
    }

    protected Class[] cookieClasses() {
        return null;
    }

    /**
     * The action is enabled only for a selection of exactly one node, which is why enable and
     * performAction read just the first node.
     */
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    protected boolean enable(Node[] nodes) {
        if (nodes == null || nodes.length == 0) return false; // nothing selected
        DataObject dobj = (DataObject) nodes[0].getCookie(DataObject.class);
        if (dobj == null) return false; // unsupported type
        // Types are recognised by the suffix of the class name, so these data object classes never
        // need to be imported or referenced here.
        String name = dobj.getClass().getName();
        if (!(name.endsWith("JspDataObject") // JSP file
                || name.endsWith("HtmlDataObject") // HTM/HTML file
                || name.endsWith("FormDataObject") // form file
                || name.endsWith("JavaDataObject") //Java file
        )) return false;
        return ProjectHelper.getOwningProject(nodes[0]) != null;
    }

    protected void performAction(Node[] activatedNodes) {
        Node node = activatedNodes[0];

        Project project = ProjectHelper.getOwningProject(node);
        if (project == null) {
            throw new IllegalStateException("Internal Error: the data object selected for profiling is neither Class nor Java:" + node);
        }

        DataObject activeData = (DataObject) node.getCookie(DataObject.class);

        // Unlike the project-wide action, this passes the node's lookup and the DataObject so the
        // run-single command targets this one file.
        com.alvero.plugin.netbeans.actions.ProfileAction.profile(project, "run-single", node.getLookup(), activeData);
    }
}
