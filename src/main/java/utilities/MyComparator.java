/*
 * Orders ForumObject items alphabetically by name, ignoring letter case.
 */
package utilities;

import java.util.Comparator;

import objects.ForumObject;

public class MyComparator implements Comparator<ForumObject> {
    public String title;
    @Override
    public int compare(ForumObject lhs, ForumObject rhs) {

        // Names differing only in case, such as "News" and "news", compare as 0.
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }
}
