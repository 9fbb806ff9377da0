package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NotNull;

public class JavaEscaper {

    public static String escapeJava(String s) {
        StringBuilder out = new StringBuilder((int) (s.length() * 1.2));
        for (char ch : s.toCharArray()) {
            if (ch > 0xFFF) {
                out.append("\\u").append(toUpperHex(ch));
            } else if (ch > 0xFF) {
                out.append("\\u0").append(toUpperHex(ch));
            } else if (ch > 0x7F) {
                out.append("\\u00").append(toUpperHex(ch));
            } else if (ch < 32) {
                switch (ch) {
                    case '\b' : {
                        out.append('\\');
                        out.append('b');
                        break;
                    }
                    case '\n' : {
                        out.append('\\');
                        out.append('n');
                        break;
                    }
                    case '\t' : {
                        out.append('\\');
                        out.append('t');
                        break;
                    }
                    case '\f' : {
                        out.append('\\');
                        out.append('f');
                        break;
                    }
                    case '\r' : {
                        out.append('\\');
                        out.append('r');
                        break;
                    }
                    default :
                        if (ch > 0xF) {
                            out.append("\\u00").append(toUpperHex(ch));
                        } else {
                            out.append("\\u000").append(toUpperHex(ch));
                        }
                        break;
                }
            } else {
                switch (ch) {
                    case '\'' :
                        out.append('\'');
                        break;
                    case '"' :
                        out.append('\\');
                        out.append('"');
                        break;
                    case '\\' :
                        out.append('\\');
                        out.append('\\');
                        break;
                    default :
                        out.append(ch);
                        break;
                }
            }
        }
        return out.toString();
    }

    @NotNull
    private static String toUpperHex(char ch) {
        return Integer.toHexString(ch).toUpperCase();
    }

}
