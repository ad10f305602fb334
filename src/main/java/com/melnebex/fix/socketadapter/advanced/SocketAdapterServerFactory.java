/*
 * Hands out one SocketAdapterServer per listen-port string from the given properties, so every
 * source listener configured with the same port shares one server.
 */
package com.melnebex.fix.socketadapter.advanced;

import java.util.Hashtable;

public class SocketAdapterServerFactory {

  private static SocketAdapterServerFactory instance_ = new SocketAdapterServerFactory();
  private Hashtable serverList_ = new Hashtable();

  private SocketAdapterServerFactory() {
  }

  public static SocketAdapterServerFactory getInstance() {
    return instance_;
  }

  public SocketAdapterServer getServer(final Hashtable props) throws Exception {
    String key = (String)props.get(SocketAdapterServer.LISTEN_PORT);
    SocketAdapterServer server = (SocketAdapterServer)serverList_.get(key);
    // Only the first caller's properties configure a server; if openComponent throws, nothing is
    // cached and a later call tries again.
    if (server == null) {
      server = new SocketAdapterServer();
      server.setAttributes(props);
      server.openComponent();
      serverList_.put(key, server);
    }
    return server;
  }
}
