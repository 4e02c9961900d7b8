/*
 * Describes processes that carry an attach marker, read through Natives. listAll is the only way
 * to create records; each keeps a final pid, port and address, while the app name and process path
 * are fetched from Natives on first request and then cached.
 */
package com.alvero.files;

import com.alvero.Natives;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Attach agent result.
 */
public final class AgentAttachResult {
    private final int pid;
    private final int port;
    @NotNull private final String ipAddress;

    /**
     * Filled lazily by the getters below; null means not fetched yet.
     */
    @Nullable private String processPath;
    @Nullable private String myAppName;

    private AgentAttachResult(int pid, int port, @NotNull String ipAddress) {
        this.pid = pid;
        this.port = port;
        this.ipAddress = ipAddress;
    }

    public int getPid() {
        return pid;
    }

    public int getPort() {
        return port;
    }

    @NotNull
    public String getIpAddress() {
        return this.ipAddress;
    }

    @NotNull
    public String getAppName() {
        // If Natives returns null, the field stays null and the next call asks again.
        if (null == myAppName) myAppName = Natives.getAppName(pid);
        return myAppName;
    }

    @NotNull
    public String getProcessPath() {
        if (null == processPath) processPath = Natives.getProcessPathByPid(pid);
        return processPath;
    }

    /**
     * Lists processes that have an attach marker with a port and an IP address.
     *
     * @return null if the marker process ids cannot be obtained
     */
    @Nullable
    public static List<AgentAttachResult> listAll() {
        int[] pids = Natives.getPidsFromMarker();
        if (null == pids) return null;
        List<AgentAttachResult> list = new ArrayList<AgentAttachResult>();
        for (int pid : pids) {
            int port = Natives.getPortFromMarker(pid);
            // A port of 0 or an empty address drops that pid instead of failing, so the result can
            // be an empty list.
            if (0 == port) continue;
            String ipAddress = Natives.getIpAddressFromMarker(pid);
            if (ipAddress.isEmpty()) continue;
            list.add(new AgentAttachResult(pid, port, ipAddress));
        }
        return list;
    }
}
