package com.google.evvario.internal;

/**
 * Construct an Object
 */
public interface ObjectConstructor<T> {
  /**
   * Each call is expected to return a new instance of T.
   */
  public T construct();
}
