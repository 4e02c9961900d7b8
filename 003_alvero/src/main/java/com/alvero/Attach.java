/*
 * Entry point that routes on the first argument. -host-server passes the full array, option
 * included, to the JSON command handler, and -attach hands pid and options to AttachCommand.
 * Anything else, even an empty array, goes unchanged to AgentLoader.
 */
package com.alvero;

import com.alvero.attach.AttachCommand;
import com.alvero.attachment.rpc.JsonCommandHandler;

import org.jetbrains.annotations.NotNull;

public final class Attach {
    public static void main(String[] args) throws Exception {
        if (args.length >= 1 && args[0].equals(hostServerOption)) {
            JsonCommandHandler.main(args);
        } else if (args.length >= 1 && args[0].equals(attachOption)) {
            if (args.length > 3) {
                System.out.println("Invalid command line\n" +
                        "Usage: " + args[0] + "\n" +
                        "   or: " + args[0] + " PID\n" +
                        "   or: " + args[0] + " PID startup_options");
                System.exit(1);
            } else {
                // With "-attach 1234", pid is "1234" and startupOptions stays null; absent
                // arguments are null here, not empty.
                String pid = (args.length > 1 ? args[1] : null);
                String startupOptions = (args.length > 2 ? args[2] : null);
                AttachCommand.attach(pid, startupOptions);
            }
        } else {
            AgentLoader.main(args);
        }
    }

    @NotNull
    public static final String hostServerOption = "-host-server";

    @NotNull
    public static final String attachOption = "-attach";
}
