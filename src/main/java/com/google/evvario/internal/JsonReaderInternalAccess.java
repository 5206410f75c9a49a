package com.google.evvario.internal;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * This class exposes {@link JsonReader} methods for Gson's internal use. Note
 * that this class is not a public part of the Gson API!
 * <p>
 *
 * Usage: this class should be initialized in code executed inside the
 * {@link JsonReader} class.
 *
 *
 */
public abstract class JsonReaderInternalAccess {

  /**
   * Set from code run inside JsonReader; stays null until that class has been initialized, so
   * callers must not read it earlier.
   */
  public static JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
