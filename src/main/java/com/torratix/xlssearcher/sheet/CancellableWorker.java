/*
 * Lets a worker report whether it has been cancelled.
 */
package com.torratix.xlssearcher.sheet;

public interface CancellableWorker {
  boolean isCancelled();
}
