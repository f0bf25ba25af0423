// Stand-in for the transport client: a small replacement, written from the inventory agent's calls.
package com.sun.cc.transport.client;

/** A message that travels over the transport. */
public interface Message {

  byte[] getBytes();

}
