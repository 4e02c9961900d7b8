/*
 * Records each message passed to notify, so tests can check what the plug-in showed.
 */
package com.alvero.plugin.netbeans;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * The tests' DialogDisplayer (META-INF/services): keeps the messages the plug-in shows.
 */
public final class RecordingDialogs extends DialogDisplayer {
    /**
     * Static and shared by every test in the JVM; nothing here clears it.
     */
    static final List<Object> messages = new ArrayList<>();

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        messages.add(descriptor.getMessage());
        // Answers as if the user pressed OK.
        return NotifyDescriptor.OK_OPTION;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        // Creating a custom dialog makes the calling test fail.
        throw new UnsupportedOperationException();
    }
}
