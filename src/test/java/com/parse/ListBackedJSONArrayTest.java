/*
 * Exercises ListBackedJSONArray as a JSONArray view over a caller's List. It checks that writes
 * through the view reach that list, that typed getters coerce values or throw JSONException, that
 * opt getters fall back, and that JSON text, name pairing and equality behave as expected.
 */
package com.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ListBackedJSONArrayTest {
  private static ListBackedJSONArray<Object> arrayOf(Object... values) {
    // Copies into an ArrayList because Arrays.asList is fixed-size, and put must be able to append
    // and pad.
    return new ListBackedJSONArray<>(new ArrayList<>(Arrays.asList(values)));
  }

  @Test
  public void sharesTheList() throws JSONException {
    List<Object> list = new ArrayList<>();
    ListBackedJSONArray<Object> array = new ListBackedJSONArray<>(list);
    list.add("a");
    array.put(2);
    assertEquals("a", array.getString(0));
    assertEquals(Arrays.asList("a", 2), list);

    List<Object> inner = new ArrayList<>();
    list.add(inner);
    // A nested plain List comes back as a JSONArray whose put writes into that same inner list.
    array.getJSONArray(2).put("b");
    assertEquals(Arrays.asList("b"), inner);

    // Index-based addAll is expected to throw rather than change the shared list.
    assertThrows(UnsupportedOperationException.class, () -> array.addAll(0, Arrays.asList("c")));
  }

  @Test
  public void readsTypedValues() throws JSONException {
    ListBackedJSONArray<Object> array = arrayOf("TRUE", "3.9", "1e3", "s", null, "x", 5);
    assertTrue(array.getBoolean(0));
    // Strings are parsed and truncated, so "3.9" gives 3 and "1e3" gives 1000 as a long.
    assertEquals(3, array.getInt(1));
    assertEquals(1000L, array.getLong(2));
    assertEquals("s", array.getString(3));

    // A null element, an unparsable string, a non-string for getString and an index past the end
    // all throw.
    assertThrows(JSONException.class, () -> array.getInt(4));
    assertThrows(JSONException.class, () -> array.getBoolean(5));
    assertThrows(JSONException.class, () -> array.getString(6));
    assertThrows(JSONException.class, () -> array.getDouble(5));
    assertThrows(JSONException.class, () -> array.get(7));
  }

  @Test
  public void readsWithFallbacks() {
    ListBackedJSONArray<Object> array =
        arrayOf("x", 5, null, JSONObject.NULL, new ArrayList<>(Arrays.asList("s", 2)));
    // "x" is not an int, so the default 7 comes back, and index 9 is out of range, so optLong
    // gives 0.
    assertEquals(7, array.optInt(0, 7));
    assertEquals(0L, array.optLong(9));
    assertTrue(Double.isNaN(array.optDouble(0)));
    assertFalse(array.optBoolean(1));
    assertNull(array.opt(9));
    assertEquals("d", array.optString(2, "d"));
    // optString renders non-strings, giving "5" for the integer and compact JSON for the nested
    // list.
    assertEquals("5", array.optString(1));
    assertEquals("[\"s\",2]", array.optString(4));

    // A Java null, JSONObject.NULL and an index past the end all count as null.
    assertTrue(array.isNull(2));
    assertTrue(array.isNull(3));
    assertTrue(array.isNull(9));
    assertFalse(array.isNull(1));
  }

  @Test
  public void writesValues() throws JSONException {
    ListBackedJSONArray<Object> array = arrayOf();
    array.put(1).put("a");
    // Writing index 4 of a two-element list pads indices 2 and 3 with null.
    array.put(4, true);
    assertEquals(Arrays.asList(1, "a", null, null, true), array);

    assertThrows(JSONException.class, () -> array.put(Double.NaN));
    assertThrows(JSONException.class, () -> array.put(7, (Object) Double.POSITIVE_INFINITY));
    assertThrows(JSONException.class, () -> array.put(7, Double.NaN));
    assertThrows(JSONException.class, () -> array.put(-1, 1));
    // A length of 5 shows that none of the rejected writes above changed the list.
    assertEquals(5, array.length());
  }

  @Test
  public void writesJSONText() throws JSONException {
    ListBackedJSONArray<Object> array = arrayOf(1, arrayOf(2), "a\"b", null);
    assertEquals("[1,[2],\"a\\\"b\",null]", array.toString());
    assertEquals("1|[2]|\"a\\\"b\"|null", array.join("|"));
    // Each nesting level indents by the given width, and nested arrays open on their own line.
    assertEquals("[\n  1,\n  [\n    2\n  ]\n]", arrayOf(1, arrayOf(2)).toString(2));
    assertEquals("[]", arrayOf().toString());

    ListBackedJSONArray<Object> plain = arrayOf(1, new ArrayList<>(Arrays.asList("s", 2)));
    assertEquals("[1,[\"s\",2]]", plain.toString());
    assertEquals("1,[\"s\",2]", plain.join(","));
    assertEquals("[\n 1,\n [\n  \"s\",\n  2\n ]\n]", plain.toString(1));

    ListBackedJSONArray<Object> bad = arrayOf(1, Double.NaN);
    // A non-finite number makes the plain toString return an empty string, while the indented form
    // throws.
    assertEquals("", bad.toString());
    assertThrows(JSONException.class, () -> bad.toString(2));
  }

  @Test
  public void pairsValuesWithNames() throws JSONException {
    JSONObject object = arrayOf(1, "x").toJSONObject(new JSONArray(Arrays.asList("a", "b")));
    assertEquals(1, object.get("a"));
    assertEquals("x", object.get("b"));
    assertEquals(2, object.length());
    // Values pair with names by position, and values past the last name are dropped.
    assertEquals("{\"a\":1}",
        arrayOf(1, "x", true).toJSONObject(new JSONArray(Arrays.asList("a"))).toString());

    // An empty value list or an empty name array yields null rather than an empty object.
    assertNull(arrayOf().toJSONObject(new JSONArray(Arrays.asList("a"))));
    assertNull(arrayOf(1).toJSONObject(new JSONArray()));
  }

  @Test
  public void comparesElements() {
    assertEquals(arrayOf(1, "a"), arrayOf(1, "a"));
    assertNotEquals(arrayOf(1, "a"), arrayOf("a", 1));
    // A JSONArray holding the same element still does not compare equal.
    assertNotEquals(arrayOf(1), new JSONArray(Arrays.asList(1)));
  }
}
