/*
 * Describes one selectable package for the picker: icon, package name, display label and a sort
 * key. The constructor normalizes the label so it is never null and is empty whenever no distinct
 * label exists. Ordering and equality then work from that normalized label, and ordering falls
 * back to the package name. The sortKey takes no part in compareTo, equals or hashCode.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.graphics.drawable.Drawable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageEntry implements Comparable
{
    @Nullable
    public Drawable icon;

    @NotNull
    public String packageName;

    @NotNull
    public String label;

    @NotNull
    public String sortKey;

    @Override
    public int compareTo(Object o)
    {
        return compareLabel((PackageEntry) o);
    }

    public PackageEntry(@SuppressWarnings("ParameterHidesMemberVariable") @Nullable Drawable icon,
                        @SuppressWarnings("ParameterHidesMemberVariable") @NotNull String packageName,
                        @Nullable String label,
                        @SuppressWarnings("ParameterHidesMemberVariable") @NotNull String sortKey)
    {
        super();
        this.icon = icon;
        this.packageName = packageName;
        this.sortKey = sortKey;
        // A null label becomes empty, and a label equal to the package name is blanked too, so the
        // row shows that name only once. For example, label "com.x" for package "com.x" ends up as
        // "".
        if (label == null)
        {
            this.label = "";
        }
        else
        {
            this.label = label;
        }
        if (this.label.equals(packageName))
        {
            this.label = "";
        }
    }

    /**
     * Compares by label, falling back to the package name when there is no label.
     */
    public int compareLabel(@NotNull PackageEntry other)
    {
        // Example: an entry labelled "Maps" is compared with an unlabelled one whose package is
        // "com.a". The comparison is "Maps" against "com.a" ignoring case, so the unlabelled entry
        // sorts first.
        return ("".equals(label) ? packageName : label).compareToIgnoreCase("".equals(other.label) ? other.packageName : other.label);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final PackageEntry that = (PackageEntry) o;

        // Equality uses only label and packageName, matching hashCode; icon and sortKey are
        // ignored.
        return label.equals(that.label) && packageName.equals(that.packageName);

    }

    @Override
    public int hashCode()
    {
        int result = packageName.hashCode();
        result = 31 * result + label.hashCode();
        return result;
    }

    @Override
    @Nullable
    public String toString()
    {
        return label;
    }
}
