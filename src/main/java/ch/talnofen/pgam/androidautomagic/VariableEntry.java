package ch.talnofen.pgam.androidautomagic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One variable row of GlobalVariablesActivity and DebugActivity; rows sort by key and are told
 * apart by identity, so the adapter removes exactly the row it shows.
 */
class VariableEntry implements Comparable<VariableEntry> {
    @NotNull
    final String key;

    @Nullable
    private Object value;

    VariableEntry(@NotNull String key, @Nullable Object value) {
        this.key = key;
        this.value = value;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    /**
     * The key is fixed, while the value can be replaced as the variable changes.
     */
    public void setValue(@Nullable Object value) {
        this.value = value;
    }

    /**
     * Keys compare with String.compareTo, which is case-sensitive, so "B" sorts before "a". Two
     * entries with equal keys return 0 although they are different rows, so this order fits
     * sorting but would merge them in a sorted set.
     */
    public int compareTo(@NotNull VariableEntry other) {
        return key.compareTo(other.key);
    }
}
