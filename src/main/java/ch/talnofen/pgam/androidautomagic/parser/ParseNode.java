/*
 * Node of a parse tree holding a type, its own tokens, extra entries gathered as ParseError items,
 * and child nodes linked back through parent. Position queries walk down the children to map an
 * offset in the script to a node and then a token. build turns a node into a value through its
 * NodeTransformer and keeps the result.
 */
package ch.talnofen.pgam.androidautomagic.parser;

import ch.talnofen.pgam.androidautomagic.d.expression.NodeTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParseNode {

  @NonNls
  private static final Logger LOGGER = Logger.getLogger(ParseNode.class.getName());

  private TokenTest type;
  private ArrayList tokens;
  private ArrayList extraTokens;
  private ArrayList children;
  private boolean complete = false;

  private NodeTransformer builder;

  private ParseNode parent;

  private Object cachedValue;

  public ParseNode(NodeTransformer builder, ArrayList tokens, TokenTest type, ArrayList extraTokens, boolean complete) {
    this.builder = builder;
    this.tokens = tokens;
    this.type = type;
    this.extraTokens = extraTokens;
    this.complete = complete;

    children = new ArrayList(0);
  }

  public boolean isComplete() {
    return complete;
  }

  public Object build() {
    // Caching keys on null, so a transformer that returns null is called again on every build.
    if (cachedValue == null) {
      cachedValue = builder.transform(this);
    }

    return cachedValue;
  }

  /**
   * Appends the nodes and points each one's parent here; a node already under another parent is
   * not removed from that list.
   */
  public void addChildren(@NotNull ArrayList children) {
    this.children.addAll(children);

    for (int i = 0; i < children.size(); i++) {
      ParseNode child = (ParseNode) children.get(i);
      child.parent = this;
    }
  }

  @NotNull
  public ArrayList getChildren() {
    return children;
  }

  @NotNull
  public TokenTest getType() {
    return type;
  }

  @Nullable
  public Token firstToken() {
    Token token;

    if (children.isEmpty()) {
      if (!tokens.isEmpty()) {
        token = (Token) tokens.get(0);
      } else {
        token = null;
      }
    } else {
      // Only the leftmost child is followed, so a null from it is the answer even when later
      // children hold tokens.
      token = ((ParseNode) children.get(0)).firstToken();
    }

    return token;
  }

  @Nullable
  public Token lastToken() {
    Token token;

    if (children.isEmpty()) {
      if (!tokens.isEmpty()) {
        token = (Token) tokens.get(0);
      } else {
        token = null;
      }
    } else {
      token = null;

      // Scans children from the right and stops at the first one that yields a token, skipping
      // empty subtrees.
      for (int i = children.size() - 1; i >= 0; i--) {
        ParseNode child = (ParseNode) children.get(i);

        token = child.lastToken();
        if (token != null) {
          break;
        }
      }
    }

    return token;
  }

  public ArrayList getTokens() {
    return tokens;
  }

  @NotNull
  public ArrayList collectTokens() {
    ArrayList result = new ArrayList();

    if (extraTokens != null) {
      result.addAll(extraTokens);
    }

    for (Object o : children) {
      ParseNode child = (ParseNode) o;

      result.addAll(child.collectTokens());
    }

    // Every collected element must be a ParseError; the sort is stable, so entries with equal
    // starts keep this node's extras ahead of its children's, in tree order.
    Collections.sort(result, new Comparator<ParseError>() {
      public int compare(ParseError o1, ParseError o2) {
        return o1.getStart() < o2.getStart() ? -1 : o1.getStart() == o2.getStart() ? 0 : 1;
      }
    });

    return result;
  }

  @NotNull
  public String getText() {
    StringBuilder explanation = new StringBuilder(10);

    for (Object o2 : children) {
      ParseNode child = (ParseNode) o2;

      explanation.append(child.getText());
    }

    // A leaf must hold at least one token, since get(0) throws on an empty list.
    if (children.isEmpty()) {
      explanation.append(((Token) tokens.get(0)).text);
    }

    return explanation.toString();
  }

  @NotNull
  @Override
  public String toString() {
    return type +
           (TokenType.TOKEN.accepts(type) ?
            (!tokens.isEmpty() ?
             ((Token) tokens.get(0)).toString() :
             "")
                                          : "...")
           + (extraTokens != null ? extraTokens.toString() : "");
  }

  @NotNull
  public ParseNode findNodeAt(int offset) {
    ParseNode current = this;
    // Descends into the first child whose span from first.start to last.end includes offset at
    // both ends; children without tokens are skipped, and if none matches this node is returned,
    // so the result is never null.
    for (Object child1 : children) {
      ParseNode child = (ParseNode) child1;
      Token first = child.firstToken();
      Token last = child.lastToken();
      if (first != null && last != null) {
        if (first.start <= offset && last.end >= offset) {
          current = child.findNodeAt(offset);
          break;
        }
      }
    }
    return current;
  }

  @Nullable
  public Token tokenAt(int offset) {
    // Checks only this node's own tokens; both ends are inclusive, so with tokens 0-3 and 3-5 an
    // offset of 3 returns the first.
    if (tokens != null) {
      for (Object token1 : tokens) {
        Token token = (Token) token1;
        if (token.start <= offset && token.end >= offset) {
          return token;
        }
      }

      return null;
    }

    return null;
  }
}
