package cn.fenveria.gameaudio;

import java.util.Arrays;

public final class RecordMethods {
  /**
   * Hash of the values times 31, plus the hash of the type.
   */
  public static int m(final Class<?> type, final Object[] objects) {
    return Arrays.hashCode(objects) * 31 + type.hashCode();
  }

  /**
   * Builds text like "Name[a=1, b=2]". Names come from s split on ';' and are paired by position
   * with object. An empty s gives "Name[]". object needs at least as many entries as there are
   * names.
   */
  public static String m(
      final Object[] object, final Class<?> simpleClass, final String s) {
    String[] strings = s.isEmpty() ? new String[0] : s.split(";");

    StringBuilder objectAsString = new StringBuilder();
    objectAsString.append(simpleClass.getSimpleName()).append("[");
    for (int i = 0; i < strings.length; i++) {
      objectAsString.append(strings[i]).append("=").append(object[i]);
      if (i != strings.length - 1) {
        objectAsString.append(", ");
      }
    }
    objectAsString.append("]");
    return objectAsString.toString();
  }
}
