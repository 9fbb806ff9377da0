/*
 * Translates a shell-style wildcard into a Java regular expression. * becomes (.*), ? becomes (.),
 * and regex metacharacters are backslash-escaped, so "a.b*" becomes "a\.b(.*)". The result carries
 * no anchors, so whether it must match the whole string depends on how the caller applies it.
 */
package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NotNull;

public class WildcardConverter {

    @NotNull
    public static String toRegex(@NotNull String wildcard) {
        int wildcardLength = wildcard.length();
        // The +5 only sizes the initial buffer; the builder grows when wildcards expand to several
        // characters.
        StringBuilder out = new StringBuilder(wildcard.length() + 5);

        for (int i = 0; i < wildcardLength; i++) {
            char c = wildcard.charAt(i);
            switch (c) {
                case '*':
                    out.append("(.*)");
                    break;
                case '?':
                    out.append("(.)");
                    break;
                // escape special regexp-characters
                case '(': case ')': case '[': case ']': case '$':
                case '^': case '.': case '{': case '}': case '|':
                case '+': case '\\':
                    out.append('\\');
                    out.append(c);
                    break;
                default:
                    out.append(c);
                    break;
            }
        }

        return out.toString();
    }

}
