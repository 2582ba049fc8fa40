/*
 * Presents one backing list both as a java.util.List and as an org.json JSONArray, so the same
 * elements can be read and written through either API. The List methods hand straight through to
 * that list, while the typed JSONArray getters all go through get(int), check the element's type
 * and throw JSONException on a mismatch. Each opt method calls its getter and returns a default on
 * failure. Raw Lists found inside are wrapped in a new ListBackedJSONArray when read as arrays or
 * written out, so they print as JSON arrays. Text output is built by append, maybeEncode and
 * addIndentsTo.
 */
package com.parse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ListBackedJSONArray<T> extends JSONArray implements List<T> {
  /**
   * The caller's list is kept by reference, not copied, so changes made through this array and
   * through the original list are visible to each other.
   */
  private final List<Object> data;

  @SuppressWarnings("unchecked")
  public ListBackedJSONArray(List<T> list) {
    // The cast is unchecked, and add(int, Object), set and the put methods accept any Object, so a
    // caller's List<T> can end up holding non-T elements.
    data = (List<Object>) list;
  }

  public ListBackedJSONArray() {
    data = new ArrayList<>();
  }

  @Override
  public boolean add(T object) {
    return data.add(object);
  }

  @Override
  public void add(int location, Object object) {
    data.add(location, object);
  }

  @Override
  public boolean addAll(Collection<? extends T> collection) {
    return data.addAll(collection);
  }

  @Override
  public boolean addAll(int location, Collection<? extends T> collection) {
    // Only insertion in the middle is refused; addAll(Collection) appends normally.
    throw new UnsupportedOperationException(
        "ListBackedJSONArray does not support addAll in the middle of the list");
  }

  // Lets a checked exception escape from methods that don't declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void throwUnchecked(Throwable toThrow) throws T {
    // At the call site T is inferred as an unchecked exception, so no throws clause is demanded;
    // the cast is erased, and the original checked exception is what propagates.
    throw (T) toThrow;
  }

  private static void throwJSONException(JSONException e) {
    // get(int) needs this because List.get cannot declare JSONException.
    throwUnchecked(e);
  }

  // JSONArray/List methods

  @SuppressWarnings("unchecked")
  @Override
  public T get(int index) {
    try {
      return (T) data.get(index);
    } catch (IndexOutOfBoundsException e) {
      // Index errors surface as JSONException, so the opt methods' catch blocks also handle
      // out-of-range indices.
      throwJSONException(new JSONException(e.getMessage()));
    }
    // Never reached, since throwJSONException always throws; the compiler just cannot see that.
    return null;
  }

  @Override
  public void clear() {
    data.clear();
  }

  @Override
  public boolean contains(Object object) {
    return data.contains(object);
  }

  @Override
  public boolean containsAll(Collection<?> collection) {
    return data.containsAll(collection);
  }

  @Override
  public int indexOf(Object object) {
    return data.indexOf(object);
  }

  @Override
  public boolean isEmpty() {
    return data.isEmpty();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Iterator<T> iterator() {
    return (Iterator<T>) data.iterator();
  }

  @Override
  public int lastIndexOf(Object object) {
    return data.lastIndexOf(object);
  }

  @SuppressWarnings("unchecked")
  @Override
  public ListIterator<T> listIterator() {
    return (ListIterator<T>) data.listIterator();
  }

  @SuppressWarnings("unchecked")
  @Override
  public ListIterator<T> listIterator(int location) {
    return (ListIterator<T>) data.listIterator(location);
  }

  @SuppressWarnings("unchecked")
  @Override
  public T remove(int location) {
    return (T) data.remove(location);
  }


  @Override
  public boolean remove(Object object) {
    return data.remove(object);
  }

  @Override
  public boolean removeAll(Collection<?> collection) {
    return data.removeAll(collection);
  }

  @Override
  public boolean retainAll(Collection<?> collection) {
    return data.retainAll(collection);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object set(int location, Object object) {
    return data.set(location, object);
  }

  @Override
  public int size() {
    return data.size();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<T> subList(int start, int end) {
    return (List<T>) data.subList(start, end);
  }

  @Override
  public Object[] toArray() {
    return data.toArray();
  }

  /**
   * This T is the method's own type parameter and shadows the class's T.
   */
  @Override
  public <T> T[] toArray(T[] array) {
    return data.toArray(array);
  }

  // JSONArray methods

  @Override
  public boolean getBoolean(int index) throws JSONException {
    Object o = get(index);
    if (o == null) {
      throw new JSONException("Element is null");
    }
    if (o instanceof Boolean) {
      return (Boolean) o;
    }
    // Strings are matched ignoring case, so "TRUE" gives true while "yes" or "1" falls through to
    // the exception.
    if (o instanceof String) {
      String value = (String) o;
      if (value.equalsIgnoreCase("true")) {
        return true;
      } else if (value.equalsIgnoreCase("false")) {
        return false;
      }
    }
    throw new JSONException("Element is not a boolean");
  }

  /**
   * Callers reject null first, because value.toString() below would fail on it. A Number is
   * returned as is; a String is parsed as a double, so "3.7" gives 3.7 and "1e3" gives 1000.0.
   */
  private Number getNumber(Object value) throws JSONException {
    if (value instanceof Number) {
      return (Number) value;
    }
    if (value instanceof String) {
      try {
        return Double.parseDouble((String) value);
      } catch (NumberFormatException e) {
        throw new JSONException(value.toString() + " is not a number");
      }
    }
    throw new JSONException(value.toString() + " is not a number");
  }

  @Override
  public double getDouble(int index) throws JSONException {
    Object o = get(index);
    if (o == null) {
      throw new JSONException("Element is null");
    }
    return getNumber(o).doubleValue();
  }

  @Override
  public int getInt(int index) throws JSONException {
    Object o = get(index);
    if (o == null) {
      throw new JSONException("Element is null");
    }
    // intValue truncates toward zero, so a stored 3.7 or the string "3.7" gives 3.
    return getNumber(o).intValue();
  }

  @Override
  public JSONArray getJSONArray(int index) throws JSONException {
    Object o = get(index);
    if (o == null) {
      throw new JSONException("Element is null");
    }
    if (o instanceof JSONArray) {
      return (JSONArray) o;
    }
    // A raw List is wrapped in a new view over the same list, so writes through the returned array
    // change the nested list itself.
    if (o instanceof List) {
      if (o instanceof ListBackedJSONArray) {
        return (JSONArray) o;
      }
      @SuppressWarnings("unchecked")
      List<Object> value = (List<Object>) o;
      return new ListBackedJSONArray<>(value);
    }
    throw new JSONException("Element is not a JSONArray");
  }

  @Override
  public JSONObject getJSONObject(int index) throws JSONException {
    Object o = get(index);
    if (o == null) {
      throw new JSONException("Element is null");
    }
    // Only JSONObject instances qualify; a Map element is not converted and throws.
    if (o instanceof JSONObject) {
      return (JSONObject) o;
    }
    throw new JSONException("Element is not a JSONObject");
  }

  @Override
  public long getLong(int index) throws JSONException {
    Object o = get(index);
    if (o == null) {
      throw new JSONException("Element is null");
    }
    // Strings are parsed as double first, so a string long beyond 2^53 loses precision, e.g.
    // "9007199254740993" gives 9007199254740992.
    return getNumber(o).longValue();
  }

  @Override
  public String getString(int index) throws JSONException {
    Object o = get(index);
    if (o == null) {
      throw new JSONException("Element is null");
    }
    // No coercion here: a number or boolean element throws, unlike optString, which falls back to
    // toString.
    if (o instanceof String) {
      return (String) o;
    }
    throw new JSONException("Element is not a String");
  }

  @Override
  public boolean isNull(int index) {
    // Out-of-range indices count as null, and the range checks come first so get is never called
    // with a bad index; JSONObject.NULL is compared by identity.
    return (index < 0) || (index >= data.size()) ||
        get(index) == null || get(index) == JSONObject.NULL;
  }

  @Override
  public String join(String separator) throws JSONException {
    if (data.size() == 0) {
      return "";
    }
    // Elements are encoded with no indentation, so strings are quoted: ["a", 1] joined with ","
    // gives "a" in quotes, then ",1".
    StringBuffer output = new StringBuffer(maybeEncode(get(0), -1));
    for (int i = 1; i < data.size(); i++) {
      output.append(separator);
      output.append(maybeEncode(get(i), -1));
    }
    return output.toString();
  }

  @Override
  public int length() {
    return data.size();
  }

  public Object opt(int index) {
    // Catches any exception, so a missing index and a stored null both give null.
    try {
      return get(index);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public boolean optBoolean(int index) {
    return optBoolean(index, false);
  }

  public boolean optBoolean(int index, boolean defaultValue) {
    try {
      return getBoolean(index);
    } catch (JSONException e) {
      return defaultValue;
    }
  }

  @Override
  public double optDouble(int index) {
    return optDouble(index, Double.NaN);
  }

  @Override
  public double optDouble(int index, double defaultValue) {
    try {
      return getDouble(index);
    } catch (JSONException e) {
      return defaultValue;
    }
  }

  @Override
  public int optInt(int index) {
    return optInt(index, 0);
  }

  @Override
  public int optInt(int index, int defaultValue) {
    try {
      return getInt(index);
    } catch (JSONException e) {
      return defaultValue;
    }
  }

  @Override
  public JSONArray optJSONArray(int index) {
    try {
      return getJSONArray(index);
    } catch (JSONException e) {
      return null;
    }
  }

  @Override
  public JSONObject optJSONObject(int index) {
    try {
      return getJSONObject(index);
    } catch (JSONException e) {
      return null;
    }
  }

  @Override
  public long optLong(int index) {
    return optLong(index, 0);
  }

  @Override
  public long optLong(int index, long defaultValue) {
    try {
      return getLong(index);
    } catch (JSONException e) {
      return defaultValue;
    }
  }

  @Override
  public String optString(int index) {
    return optString(index, "");
  }

  @Override
  public String optString(int index, String defaultValue) {
    try {
      return getString(index);
    } catch (JSONException e) {
      // The fallback reads data directly. Out-of-range and null elements give the default, a raw
      // List is printed as JSON through a wrapper, and anything else uses toString, e.g. Integer 5
      // gives "5".
      if (index < 0 || index >= data.size()) {
        return defaultValue;
      }
      Object o = data.get(index);
      if (o == null) {
        return defaultValue;
      }
      if (o instanceof List && !(o instanceof ListBackedJSONArray)) {
        @SuppressWarnings("unchecked")
        List<Object> value = (List<Object>) o;
        return new ListBackedJSONArray<>(value).toString();
      } else {
        String result = o.toString();
        return (result == null) ? defaultValue : result;
      }
    }
  }

  // Push

  @Override
  public JSONArray put(boolean value) {
    data.add(value);
    return this;
  }

  @Override
  public JSONArray put(double value) throws JSONException {
    // JSON has no text form for NaN or infinities, so they are rejected before being stored.
    if (Double.isInfinite(value) || Double.isNaN(value)) {
      throw new JSONException("value is infinite");
    }

    data.add(value);
    return this;
  }

  @Override
  public JSONArray put(int value) {
    data.add(value);
    return this;
  }

  @Override
  public JSONArray put(long value) {
    data.add(value);
    return this;
  }

  public JSONArray put(List<Object> value) {
    // The wrapper shares the given list, so later changes to that list show up in this array.
    data.add(new ListBackedJSONArray<Object>(value));
    return this;
  }

  @Override
  public JSONArray put(Object value) {
    data.add(value);
    return this;
  }

  /**
   * Grows the list with nulls until index is a valid position, so the following set replaces
   * rather than fails. With size 2 and index 4, nulls are added at 2, 3 and 4, giving size 5
   * before set(4).
   */
  private void maybePadWithNulls(int index) throws JSONException {
    if (index < 0) {
      throw new JSONException("Index is negative");
    }
    while (index >= length()) {
      data.add(null);
    }
  }

  @Override
  public JSONArray put(int index, boolean value) throws JSONException {
    maybePadWithNulls(index);
    data.set(index, value);
    return this;
  }

  @Override
  public JSONArray put(int index, int value) throws JSONException {
    maybePadWithNulls(index);
    data.set(index, value);
    return this;
  }

  @Override
  public JSONArray put(int index, double value) throws JSONException {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      throw new JSONException("Value is infinite");
    }
    maybePadWithNulls(index);
    data.set(index, value);
    return this;
  }

  @Override
  public JSONArray put(int index, long value) throws JSONException {
    maybePadWithNulls(index);
    data.set(index, value);
    return this;
  }

  public JSONArray put(int index, List<Object> value) throws JSONException {
    maybePadWithNulls(index);
    data.set(index, new ListBackedJSONArray<Object>(value));
    return this;
  }

  @Override
  public JSONArray put(int index, Object value) throws JSONException {
    // Checks via doubleValue, so any Number type holding NaN or infinity is rejected, not only
    // Double.
    if (value instanceof Number) {
      Number n = (Number) value;
      if (Double.isInfinite(n.doubleValue()) || Double.isNaN(n.doubleValue())) {
        throw new JSONException("Double value is invalid");
      }
    }
    maybePadWithNulls(index);
    data.set(index, value);
    return this;
  }

  @Override
  public JSONObject toJSONObject(JSONArray names) throws JSONException {
    // Returns null when either side is empty. Names and values are paired by index up to the
    // shorter of the two lengths.
    if (names.length() == 0 || size() == 0) {
      return null;
    }
    JSONObject output = new JSONObject();
    for (int i = 0; i < Math.min(size(), names.length()); i++) {
      // Names are read with optString, so a null or out-of-range name becomes the empty string and
      // a non-string name is coerced with toString.
      output.put(names.optString(i), get(i));
    }
    return output;
  }

  /**
   * @param indentFactor
   *          < 0 means to not add extra indentation
   */
  private String maybeEncode(Object value, int indentFactor) throws JSONException {
    // Null becomes the literal null, and strings are quoted and escaped by JSONObject.quote.
    if (value == null) {
      return "null";
    }

    if (value instanceof String) {
      return JSONObject.quote((String) value);
    }

    if (value instanceof Double) {
      if (Double.isInfinite((Double) value) || Double.isNaN((Double) value)) {
        throw new JSONException("Invalid number");
      }
    }

    // A raw List is written through a wrapper, like any nested array.
    if (value instanceof List && !(value instanceof ListBackedJSONArray)) {
      value = new ListBackedJSONArray<>((List<?>) value);
    }

    // Nested objects and arrays are indented only when indentFactor is non-negative; all other
    // values, and every value in compact mode, use their plain toString.
    if (indentFactor >= 0) {
      if (value instanceof JSONObject) {
        return ((JSONObject) value).toString(indentFactor);
      } else if (value instanceof JSONArray) {
        return ((JSONArray) value).toString(indentFactor);
      }
    }
    return value.toString();
  }

  @Override
  public boolean equals(Object o) {
    // Only another ListBackedJSONArray can be equal, so a plain List or JSONArray with the same
    // elements compares false.
    if (!(o instanceof ListBackedJSONArray)) {
      return false;
    } else {
      ListBackedJSONArray other = (ListBackedJSONArray) o;
      return data.equals(other.data);
    }
  }

  @Override
  public String toString() {
    try {
      // Any encoding failure, such as a NaN Double stored through add or put(Object), makes the
      // whole result an empty string.
      return append(new StringBuffer(), -1).toString();
    } catch (Exception e) {
      return "";
    }
  }

  private Appendable append(Appendable buffer, int indentFactor) throws JSONException, IOException {
    if (size() == 0) {
      buffer.append("[]");
      return buffer;
    }

    buffer.append("[");
    // A negative indentFactor gives compact output, e.g. [1,"a"]; with 2 it gives an opening
    // bracket, then lines "  1," and "  "a"" with the strings quoted, then a closing bracket on
    // its own line. An indentFactor of 0 adds the newlines but no spaces.
    if (indentFactor >= 0) {
      buffer.append("\n");
    }
    buffer.append(addIndentsTo(maybeEncode(get(0), indentFactor), indentFactor));
    for (int i = 1; i < size(); i++) {
      buffer.append(",");
      if (indentFactor >= 0) {
        buffer.append("\n");
      }
      buffer.append(addIndentsTo(maybeEncode(get(i), indentFactor), indentFactor));
    }
    if (indentFactor >= 0) {
      buffer.append("\n");
    }
    buffer.append("]");
    return buffer;
  }

  /**
   * Returns null for an empty array, and otherwise the strings joined with the delimiter between
   * them.
   */
  private String joinStrings(String[] strings, String delimiter) {
    if (strings.length == 0) {
      return null;
    }
    StringBuffer finalOutput = new StringBuffer(strings[0]);
    for (int i = 1; i < strings.length; i++) {
      finalOutput.append(delimiter);
      finalOutput.append(strings[i]);
    }
    return finalOutput.toString();
  }

  private String addIndentsTo(String s, int indent) {
    if (indent <= 0) {
      return s;
    }
    // Every line of s is prefixed, so the lines of a nested array shift one level deeper, e.g.
    // "[", "  1", "]" with indent 2 become "  [", "    1", "  ]".
    String[] lines = s.split("\\n");
    char[] spacesChar = new char[indent];
    Arrays.fill(spacesChar, ' ');
    String spaces = new String(spacesChar);
    return spaces + joinStrings(lines, "\n" + spaces);
  }

  @Override
  public String toString(int indentFactor) throws JSONException {
    try {
      // The IOException declared by Appendable is converted along with everything else, so callers
      // see only JSONException.
      return append(new StringBuffer(), indentFactor).toString();
    } catch (Exception e) {
      throw new JSONException(e.getMessage());
    }
  }
}
