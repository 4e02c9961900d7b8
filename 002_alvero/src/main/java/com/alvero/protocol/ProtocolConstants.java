/*
 * Shared protocol constants: user-facing failure texts used as exception messages, and int packet
 * type IDs sent in headers. Type 0 marks an error packet, which PacketIo.readHeader turns into an
 * exception, and type 1 is the type that expectCompatibleAgent requires. Both ends must agree on
 * every value, because a peer compiled with a different number will not recognise the packet.
 */
package com.alvero.protocol;

public final class ProtocolConstants {
  // messages
  public static final String MSG_AGENT_INCOMPATIBLE = "Communication with the profiled application failed.\n"
                                                      + "The profiled application has been started with profiler agent\n"
                                                      + "incompatible with the current version of the profiler.";
  /**
   * Built with + from string literals, so it is a compile-time constant and gets inlined into
   * classes that use it; after changing it, those classes must be recompiled.
   */
  public static final String MSG_PLUGIN_INCOMPATIBLE = "Communication with the plugin failed.\n"
                                                       + "Possible reason: the plugin is incompatible with the current version of the profiler.\n"
                                                       + "Re-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed.";
  public static final String MSG_AGENT_BAD_DATA = "Communication with the profiled application failed.\n"
                                                  + "The agent has returned incorrect data.";
  /**
   * PacketIo uses this message for negative string lengths, failed buffer allocation and
   * unexpected null strings.
   */
  public static final String MSG_BAD_RESPONSE = "Communication failed.\nThe response contains incorrect data.";

  // Packet IDs
  public static final int ID_0 = 0;  // error

  /**
   * Type that writeHeaderDefault sends and expectCompatibleAgent requires.
   */
  public static final int ID_1 = 1;

  /**
   * Each ID must stay distinct from the others so that readers can tell packet types apart.
   */
  public static final int ID_100000 = 100000;
  public static final int ID_100103 = 100103;

  public static final int ID_100200 = 100200;
  public static final int ID_100301 = 100301;
  public static final int ID_100400 = 100400;
  public static final int ID_100500 = 100500;
  public static final int ID_100600 = 100600;
  public static final int ID_101000 = 101000;
  public static final int ID_101001 = 101001;
  /**
   * Only the numeric values matter on the wire, not the order or grouping of declarations.
   */
  public static final int ID_131072 = 131072;
  public static final int ID_65536 = 65536;
  public static final int ID_101300 = 101300;
  public static final int ID_101700 = 101700;

  public static final int ID_102301 = 102301;
  public static final int ID_102400 = 102400;
  public static final int ID_102600 = 102600;
  public static final int ID_102700 = 102700;
  public static final int ID_103300 = 103300;
  public static final int ID_103400 = 103400;
  public static final int ID_103501 = 103501;
  public static final int ID_103600 = 103600;
  public static final int ID_103700 = 103700;
  public static final int ID_103800 = 103800;
  public static final int ID_103900 = 103900;
  public static final int ID_104006 = 104006;
  public static final int ID_104102 = 104102;
  public static final int ID_104200 = 104200;
  public static final int ID_104300 = 104300;
  public static final int ID_104400 = 104400;
  public static final int ID_104500 = 104500;
  public static final int ID_104600 = 104600;
  public static final int ID_104700 = 104700;
  public static final int ID_104800 = 104800;
  public static final int ID_104900 = 104900;
  public static final int ID_105000 = 105000;
  public static final int ID_105101 = 105101;
  public static final int ID_105202 = 105202;
  public static final int ID_105300 = 105300;
  public static final int ID_105400 = 105400;
  public static final int ID_105500 = 105500;
  public static final int ID_105600 = 105600;
  public static final int ID_105700 = 105700;
  public static final int ID_105800 = 105800;
  public static final int ID_105900 = 105900;

  /**
   * IDs in this group are all below 100000, so they cannot collide with the six-digit IDs above.
   */
  public static final int ID_30000 = 30000;
  public static final int ID_30001 = 30001;
  public static final int ID_31000 = 31000;
  public static final int ID_31002 = 31002;
  public static final int ID_31001 = 31001;
  public static final int ID_33000 = 33000;
  public static final int ID_33001 = 33001;
}
