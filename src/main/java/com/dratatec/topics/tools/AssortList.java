/*
 * Builds, once in its constructor, the grouping Contact2Adapter shows. A HashList is given a
 * KeySort that maps a contact key to its initial, fed the keys in name order, and then has its
 * groups sorted by initial.
 */
package com.dratatec.topics.tools;

import com.dratatec.topics.adapters.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The contacts' keys grouped by the first letter of the contact's name, A–Z, any other initial
 * under "#"; groups and the names in them in LanguageComparator_EN order.
 */
public class AssortList {
    private final HashList<String, String> hashList;

    public AssortList(List<String> keys, final Map<String, Contact> contacts) {
        final LanguageComparator_EN comparator = new LanguageComparator_EN();
        hashList = new HashList<String, String>(new KeySort<String, String>() {
            @Override
            public String getKey(String key) {
                // Every key must be in the map with a non-null name, or this line throws.
                String name = contacts.get(key).getName();
                // Upper-casing first puts "anna" and "Anna" in the same group A. An empty name
                // goes straight to "#".
                String letter = name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase();
                // Only plain A to Z pass, so an initial such as "É", "9" or a CJK character falls
                // under "#".
                return letter.matches("[A-Z]") ? letter : "#";
            }
        });
        // Sorts a copy, so the caller's list keeps its own order.
        List<String> sorted = new ArrayList<String>(keys);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String key1, String key2) {
                return comparator.compare(contacts.get(key1).getName(), contacts.get(key2).getName());
            }
        });
        // HashList appends values in call order, so adding them in name order leaves each group's
        // keys sorted by name.
        for (String key : sorted) {
            hashList.add(key);
        }
        // Only the order of the groups is sorted here. Where "#" lands among the letters depends
        // on LanguageComparator_EN.
        hashList.sortKeyComparator(comparator);
    }

    public HashList<String, String> getHashList() {
        return hashList;
    }
}
