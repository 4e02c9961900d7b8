package com.alvero.plugin.netbeans70.actions;

import com.alvero.plugin.netbeans70.navigation.PlatformUtils;
import com.alvero.plugin.netbeans70.navigation.ProfileLauncher;

import javax.swing.ImageIcon;

import org.netbeans.api.project.Project;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.CookieAction;

/**
 * Node action that profiles the single selected file through its project's run-single command.
 */
public final class ProfileAction extends CookieAction {

	public ProfileAction() {
        putValue("SmallIcon", new ImageIcon(ImageUtilities.loadImage( "com/alvero/plugin/netbeans70/actions/resources/profile.png")));   // NOI18N
        putValue("iconBase", "com/alvero/plugin/netbeans70/actions/resources/profile.png");   // NOI18N
	}

	
	public String getName() {
		return "Profile with AlveRo";
	}

	public HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}

	/**
	 * False makes performAction run synchronously on the calling thread.
	 */
	protected boolean asynchronous() {
		return false;
	}

	/**
	 * Enablement rests on the enable(Node[]) override below rather than on cookie classes.
	 */
	protected Class[] cookieClasses() {
		return null;
	}

	protected int mode() {
		return MODE_EXACTLY_ONE;
	}

	/**
	 * These actions can only work on Java classes within a project context.
	 * Enable them only if you can locate the necessary project.
	 * 
	 * @param nodes
	 *            the array of nodes that is firing this action.
	 */
	protected boolean enable(Node[] nodes) {
		if ((nodes == null) || (nodes.length == 0)) {
			return false;
		}

		DataObject primaryFile = (DataObject) nodes[0].getCookie(DataObject.class);

		if (primaryFile == null) {
			return false;
		}

		// Matched by class-name suffix, so only JSP, HTML, form and Java data objects enable the
		// action.
		String objectName = primaryFile.getClass().getName();
		if (!objectName.endsWith("JspDataObject") &&
				!objectName.endsWith("HtmlDataObject") &&
				!objectName.endsWith("FormDataObject") &&
				!objectName.endsWith("JavaDataObject")) {
			return false;
		}

		// Enabled only if the node belongs to a project.
		return PlatformUtils.getProjectOfNode(nodes[0]) != null;
	}

	/**
	 * Profiles the single file of the selected node within its project.
	 */
	protected void performAction(Node[] nodes) {
		Node node = nodes[0]; // There can't be more nodes.

		Project p = PlatformUtils.getProjectOfNode(node);
		if (p == null) {
			throw new IllegalStateException(
					"Internal Error: the data object selected for profiling is neither Class nor Java:"
							+ node);
		}

		// The node's lookup and data object are passed so that run-single acts on this file and
		// not on the project's main class.
		ProfileLauncher.profileProject(p, "run-single", node.getLookup(),
				(DataObject) node.getCookie(DataObject.class));
	}

}
