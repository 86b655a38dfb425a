// Stand-in for the agent archive (dalbetra-agent.aar), which can't be had here: only enter(String).
package com.dalbetra.agent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** What the main transform calls at the start of each instrumented method. */
public final class Dalbetra {

  private static final Set<String> ENTERED = ConcurrentHashMap.newKeySet();

  /** Prints each site the first time it is entered. */
  public static void enter(String site) {
    if (ENTERED.add(site)) {
      System.out.println("[dalbetra-agent] enter " + site);
    }
  }
}
