/*
 * One static HashMap shared across the process, with no synchronization of its own.
 */
package unnamed;

import java.util.HashMap;

/**
 * Keeps, per appId, the call stack of the last download request (filled by
 * WadlUtils.handleRemoteCommand).
 */
class StackTraceCache
{
  static HashMap<String, String> cache = new HashMap<String, String>();
}
