package com.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares a plain List as a JSONArray: writes through either reference show in the other.
 */
public class ListBackedJSONArrayExample {
  public static void main(String[] args) throws Exception {
    List<Object> list = new ArrayList<>();
    ListBackedJSONArray<Object> array = new ListBackedJSONArray<>(list);

    list.add("3.9");
    array.put(true).put("hello");
    array.put(5, 2.5);

    System.out.println("list size:    " + list.size());
    System.out.println("getInt(0):    " + array.getInt(0));
    System.out.println("list.get(1):  " + list.get(1));
    System.out.println("getString(2): " + array.getString(2));
    System.out.println("isNull(3):    " + array.isNull(3));
    System.out.println("JSON text:    " + array);
  }
}
