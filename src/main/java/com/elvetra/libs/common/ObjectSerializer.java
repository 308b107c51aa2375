package com.elvetra.libs.common;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Objects back from their Java serialized bytes (as screens pass them in an Intent), and a text
 * split into the parts a word game moves about.
 */
public class ObjectSerializer {

    /**
     * @return the object, or null for null or bytes that are not a serialized object
     */
    public static Object deserialize(byte[] bytes) {
        if (bytes == null)
            return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.error("ObjectSerializer", e.toString());
            return null;
        }
    }

    /**
     * The text's words when it has a space ("a b" gives "a", "b"), else its letters ("ab" gives
     * "a", "b"), so that DragableContainer.joinTexts puts them back together.
     */
    public static List<String> split(String text) {
        List<String> parts = new ArrayList<String>();
        if (text == null || text.trim().equals(""))
            return parts;
        text = text.trim();
        if (text.contains(" "))
            parts.addAll(Arrays.asList(text.split(" ")));
        else
            for (int i = 0; i < text.length(); i++)
                parts.add(String.valueOf(text.charAt(i)));
        return parts;
    }
}
