/*
 * Represents a node of the tree under construction: a marker adds itself to its parent's children
 * when created and collects child markers and consumed tokens. A parser finishes it with complete,
 * which keeps it with a type, or with drop, which removes it and hands its children to its parent.
 * precede wraps a completed marker in a new open one, and each consumed token also becomes a
 * completed leaf child.
 */
package ch.talnofen.pgam.androidautomagic.parser;

import java.util.ArrayList;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ParseMarker
{

  TokenTest type;

  ArrayList errors;
  final ParseBuilder builder;
  private String name;
  private ParseMarker parent;
  boolean isToken;
  ArrayList children;
  ArrayList tokens;
  private Token startToken;
  private boolean done;

  public ParseMarker(ParseBuilder builder, String name, ParseMarker parent)
  {
    this(builder, name, parent, false);
  }

  public ParseMarker(ParseBuilder builder, String name, ParseMarker parent, boolean isToken)
  {
    this.builder = builder;
    this.name = name;
    this.parent = parent;
    this.isToken = isToken;
    children = new ArrayList(1);
    tokens = new ArrayList(1);
    startToken = builder.tokens.getCurrent();
    done = false;
    if(parent != null)
    {
      parent.children.add(this);
    }
  }

  public void complete(TokenTest type)
  {
    // A marker with no tokens, children or errors is dropped rather than kept as an empty node.
    if(tokens.isEmpty() && children.isEmpty() && errors == null)
    {
      drop();
    }
    else
    {
      this.type = type;
      builder.markers.remove(this);
      done = true;
      startToken = null;
    }
  }

  public void addToken(@NotNull Token token)
  {
    tokens.add(token);
    // Leaf markers never enter the builder's open list and, holding a token, are never dropped; a
    // token with a source gets an error from its start to its end, with the source as message.
    ParseMarker tokenMarker = new ParseMarker(builder, "token", this, true);
    tokenMarker.tokens.add(token);
    if(token.source != null)
    {
      tokenMarker.addError(token.source, token.start, token.end);
    }
    tokenMarker.complete(token.kind);
  }

  @NotNull
  public ParseMarker precede(@NonNls String name)
  {
    if(!done)
    {
      throw new IllegalStateException("marker is not done yet");
    }
    // The wrapper is appended to the old parent's children, so it keeps the wrapped marker's place
    // only if that was the last child; it also becomes the innermost open marker.
    ParseMarker marker = new ParseMarker(builder, name, parent);
    parent.children.remove(this);
    this.parent = marker;
    marker.children.add(this);
    builder.markers.addLast(marker);
    return marker;
  }

  public void drop()
  {
    parent.children.remove(this);
    // Children move to the end of the parent's children; token leaves survive this way, while this
    // marker's own tokens list is discarded.
    for(int i = 0; i < children.size(); i++)
    {
      ParseMarker child = (ParseMarker) children.get(i);
      parent.children.add(child);
      child.parent = parent;
    }
    builder.markers.remove(this);
    startToken = null;
  }

  public void error(@NonNls String message)
  {
    addError(message, builder.currentToken().start, builder.currentToken().start);
  }

  public void addError(@NonNls String message, int start, int end)
  {
    if(errors == null)
    {
      errors = new ArrayList();
    }
    errors.add(new ParseError(message, start, end));
  }
}
