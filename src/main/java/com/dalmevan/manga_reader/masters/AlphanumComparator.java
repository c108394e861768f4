/*
 * Natural order for file names: aligned runs of digits compare by value and all other characters
 * by char code, case-sensitively, so "C1" sorts before "b1".
 */
package com.dalmevan.manga_reader.masters;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, comparing runs of digits as numbers, so "2" comes before "10".
 */
public class AlphanumComparator implements Comparator<File> {

    @Override
    public int compare(File f1, File f2) {
        String s1 = f1.getName();
        String s2 = f2.getName();
        int i = 0;
        int j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int fin1 = i;
                while (fin1 < s1.length() && Character.isDigit(s1.charAt(fin1)))
                    fin1++;
                int fin2 = j;
                while (fin2 < s2.length() && Character.isDigit(s2.charAt(fin2)))
                    fin2++;
                // Leading zeros are dropped but one digit kept, so "007" equals "7" and "000"
                // becomes "0"; a longer run is then larger, and equal lengths compare as text, so
                // very long numbers never overflow.
                String n1 = s1.substring(i, fin1).replaceFirst("^0+(?=.)", "");
                String n2 = s2.substring(j, fin2).replaceFirst("^0+(?=.)", "");
                int r = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
                if (r != 0)
                    return r;
                i = fin1;
                j = fin2;
            } else {
                if (c1 != c2)
                    return c1 - c2;
                i++;
                j++;
            }
        }
        // A name that is a prefix of the other sorts first; "a007" and "a7" give 0.
        return (s1.length() - i) - (s2.length() - j);
    }
}
