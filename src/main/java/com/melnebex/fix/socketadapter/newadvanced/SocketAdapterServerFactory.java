/*
 * Keeps one SocketAdapterServer for each listen-port attribute value in a single shared factory,
 * so every caller that passes the same port gets the same server.
 */
package com.melnebex.fix.socketadapter.newadvanced;

import java.util.Hashtable;

public class SocketAdapterServerFactory
{

  private static SocketAdapterServerFactory instance_ = new SocketAdapterServerFactory();
  
  //port, SocketAdapterServer
  private Hashtable serverList_;

  private SocketAdapterServerFactory()
  {
    super();
    serverList_ = new Hashtable();
  }

  public static SocketAdapterServerFactory getInstance()
  {
    return instance_;
  }

  public SocketAdapterServer getServer(Hashtable attribs) throws Exception
  {
    SocketAdapterServer server = null;

    String port = (String) attribs.get(SocketAdapterServer.LISTEN_PORT);
    // The port string is used as the key exactly as given, so values that parse to the same number
    // but differ as text get separate servers.
    server = (SocketAdapterServer) serverList_.get(port);
    if (server == null)
    {
      server = new SocketAdapterServer();
      server.setAttributes(attribs);
      // The server is stored only after openComponent returns, so a failed open leaves no entry
      // and the next call tries again with a new server.
      server.openComponent();
      serverList_.put(port, server);
    }
    return server;
  }

}
