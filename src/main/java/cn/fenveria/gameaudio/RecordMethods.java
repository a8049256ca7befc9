package cn.fenveria.gameaudio;

import java.util.Arrays;

public final class RecordMethods {
  /**
   * Hash of the values times 31, plus the hash of the type.
   */
  public static int hash(final Class<?> type, final Object[] values) {
    return Arrays.hashCode(values) * 31 + type.hashCode();
  }

  /**
   * Builds text like "Name[a=1, b=2]". Names come from fieldNames split on ';' and are paired by
   * position with values. An empty fieldNames gives "Name[]". values needs at least as many entries
   * as there are names.
   */
  public static String describe(
      final Object[] values, final Class<?> type, final String fieldNames) {
    String[] names = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");

    StringBuilder objectAsString = new StringBuilder();
    objectAsString.append(type.getSimpleName()).append("[");
    for (int i = 0; i < names.length; i++) {
      objectAsString.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) {
        objectAsString.append(", ");
      }
    }
    objectAsString.append("]");
    return objectAsString.toString();
  }
}
