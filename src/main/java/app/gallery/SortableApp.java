package app.gallery;

/**
 * Natural order is descending time. Flagged entries come first and keep their order among themselves.
 */
public class SortableApp implements Comparable {

    public int count;
    public String name, packageName;
    public long time; // sort key
    public boolean isSystem, isImportant, isSocial;

    public SortableApp(String appName, String appPackage) {
        name = appName;
        packageName = appPackage;

    }

    /**
     * Orders by descending time; an entry flagged as system, important or social sorts before
     * unflagged ones and compares as equal to other flagged ones.
     */
    public int compareTime(SortableApp other) {
        boolean flagged = isSystem || isImportant || isSocial;
        if (flagged != (other.isSystem || other.isImportant || other.isSocial)) return flagged ? -1 : 1;
        //  Both entries are flagged or both are not, so this entry's flags decide.
        if (other.time != time && !isSystem && !isImportant && !isSocial) {
            // Larger time sorts first: a newer other entry returns 1, placing this one after it.
            if (other.time > time) return 1;
            else
                return -1;
        }
        return 0;
    }

    @Override
    public int compareTo(Object obj) {
        // Any argument that is not a SortableApp throws ClassCastException.
        return compareTime((SortableApp) obj);
    }

    /**
     * Leaves name and packageName null and time 0.
     */
    public SortableApp(boolean system, boolean important, boolean social) {
        isSystem = system;
        isImportant = important;
        isSocial = social;
    }
}
