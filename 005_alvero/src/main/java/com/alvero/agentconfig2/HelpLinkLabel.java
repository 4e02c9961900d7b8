/*
 * Shows a Swing label styled as an HTML hyperlink with a hand cursor. Clicking it opens the help
 * topic's page in the system browser, and any failure to build the URI or launch the browser is
 * logged rather than thrown.
 */
package com.alvero.agentconfig2;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

import com.alvero.checks.NotNull;

class HelpLinkLabel extends JLabel {
	@NotNull
	private final com.alvero.help.HelpLink helpTopic;

	public HelpLinkLabel(@NotNull String text, @NotNull com.alvero.help.HelpLink helpTopic) {
		super("<html><a href='#'>" + text + "</a></html>");
		this.helpTopic = helpTopic;
		addMouseListener(new LinkClickListener());
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText("Open help topic");
	}

	private class LinkClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent evt) {
			try {
				Desktop.getDesktop().browse(new URI("https://www.acme.example" + helpTopic.toUrl()));
			} catch (Exception e) {
				PluginLog.logException(e);
			}
		}
	}
}
