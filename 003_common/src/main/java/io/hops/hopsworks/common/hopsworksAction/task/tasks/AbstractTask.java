/*
 * Converts a task to bytes with Java serialization and back, so an action can store its task and
 * have it rebuilt before running; convertFromBytes reads what convertToBytes writes.
 */
package io.hops.hopsworks.common.hopsworksAction.task.tasks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The work of an action, stored serialized on the action so that any attempt can run it.
 */
public abstract class AbstractTask implements Serializable {

  private static final long serialVersionUID = 1L;

  public static byte[] convertToBytes(AbstractTask task) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(task);
    }
    // The stream is closed first, flushing its buffered data into the array.
    return bytes.toByteArray();
  }

  public static AbstractTask convertFromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      // Throws ClassCastException if the bytes hold an object that is not a task.
      return (AbstractTask) in.readObject();
    }
  }
}
