/*
 * Holds the documentation of one script function together with its declared signature, which the
 * constructor splits into return type, function name, parameter types and parameter names. After
 * tokenizing, the constructor builds a short display form made of the name and parameter names,
 * wrapped in a HighlightedText with two offsets. All of this state is set once during
 * construction. The summary, details, examples and remarks texts are stored as given, and examples
 * and remarks may be null.
 */
package ch.talnofen.pgam.androidautomagic.script.function;

import ch.talnofen.pgam.androidautomagic.util.HighlightedText;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionSignature {

    @NotNull
    private String signature;

    @NotNull
    private final String summary;

    @NotNull
    private final String details;

    @Nullable
    private final String examples;

    @Nullable
    private final String remarks;

    @NotNull
    private ArrayList parameterTypes;

    @NotNull
    private ArrayList parameterNames;

    @NotNull
    private String returnType;

    @NotNull
    private String functionName;

    @NotNull
    private HighlightedText formattedSignature;

    public FunctionSignature(@NonNls @NotNull String signature,
                             @Language("HTML") @NonNls @NotNull String summary,
                             @Language("HTML") @NonNls @NotNull String details) {
        // Passes null for examples and remarks. In the full constructor, details is the fourth
        // argument, after examples.
        this(signature, summary, null, details, null);
    }

    public FunctionSignature(@NonNls @NotNull String signature,
                             @Language("HTML") @NonNls @NotNull String summary,
                             @Language("HTML") @NonNls @Nullable String examples,
                             @Language("HTML") @NonNls @NotNull String details,
                             @Language("HTML") @NonNls @Nullable String remarks) {
        this.signature = signature;
        this.summary = summary;
        this.details = details;
        this.examples = examples;
        this.remarks = remarks;
        parameterTypes = new ArrayList();
        parameterNames = new ArrayList();

        // Tokens: return type, function name, then alternating parameter type and parameter name
        int index = 0;
        // Spaces, parentheses and commas are all delimiters and never appear in tokens. For
        // example, 'String concat(String a, String b)' yields String, concat, String, a, String,
        // b, which gives return type String, name concat, types [String, String] and names [a, b].
        StringTokenizer tokenizer = new StringTokenizer(signature, " (),");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            if (index == 0) {
                returnType = token;
            } else if (index == 1) {
                functionName = token;
            } else if (index > 1) {
                if (index % 2 == 0) {
                    // A bare '...' token at a type position is not recorded as a type.
                    if (!"...".equals(token)) {
                        parameterTypes.add(token);
                    }
                } else {
                    parameterNames.add(token);
                }
            }

            index++;
        }

        buildFormattedSignature();
    }

    private void buildFormattedSignature() {
        StringBuilder formattedSignature = new StringBuilder(50);

        formattedSignature
                .append(functionName)
                .append('(');

        // Both offsets start just after the opening parenthesis, which is 7 for 'concat(a, b)'.
        int formattedTypeStart = formattedSignature.length();

        int formattedNameStart = formattedSignature.length();

        // The loop runs over the number of types but reads names by the same index, so there must
        // be at least as many names as types. Only the names appear in the text, as in 'concat(a,
        // b)'.
        for (int i = 0; i < parameterTypes.size(); i++) {
            formattedSignature.append(parameterNames.get(i));
            if (i == 0) {
                // Moves the second offset to just after the first name, which is 8 in the
                // 'concat(a, b)' example.
                formattedNameStart = formattedSignature.length();
            }
            if (i < parameterTypes.size() - 1) {
                formattedSignature.append(", ");
            }
        }

        formattedSignature.append(')');

        // Without parameters both offsets point to the end of the text
        if (parameterTypes.isEmpty()) {
            // For 'f()' both offsets become 3.
            formattedTypeStart = formattedSignature.length();
            formattedNameStart = formattedTypeStart;
        }

        this.formattedSignature = new HighlightedText(formattedSignature.toString(), formattedTypeStart, formattedNameStart);
    }

}
