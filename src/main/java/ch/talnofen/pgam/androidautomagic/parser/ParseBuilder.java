/*
 * Builds a parse tree while a parser walks a token stream: the parser opens markers, consumes
 * tokens into the innermost open marker, and completes, drops or wraps markers. buildTree then
 * converts the marker hierarchy into ParseNode objects. The open-marker list is shared with
 * ParseMarker, which takes itself out of it when completed or dropped.
 */
package ch.talnofen.pgam.androidautomagic.parser;

import ch.talnofen.pgam.androidautomagic.d.expression.NodeTransformer;

import java.util.ArrayList;
import java.util.LinkedList;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ParseBuilder
{

  private NodeTransformer factory;
  TokenStream tokens;
  /**
   * Markers still open, outermost first; the last one receives consumed tokens and becomes the
   * parent of newly started markers.
   */
  LinkedList markers;
  private ParseMarker root;
  public static int markerCount = 0;
  public static int tokenCount = 0;

  public ParseBuilder(NodeTransformer factory, TokenStream tokens)
  {
    this.factory = factory;
    this.tokens = tokens;
    this.markers = new LinkedList();
    root = new ParseMarker(this, "Root", null);
    markers.add(root);
  }

  public ParseMarker getRoot()
  {
    return root;
  }

  /**
   * Non-negative offsets always pass; a negative one passes only if that many positions lie behind
   * the current one, e.g. at position 2, -2 passes and -3 fails. Ignored tokens count here, unlike
   * in lookAhead.
   */
  public boolean hasOffset(int offset)
  {
    if(offset >= 0)
    {
      return true;
    }
    return tokens.getPosition() + offset >= 0;
  }

  @NotNull
  private ArrayList convertMarkers(@NotNull ArrayList markerList)
  {
    ArrayList nodes = new ArrayList(markerList.size());
    for(Object aMarkerList : markerList)
    {
      ParseMarker marker = (ParseMarker) aMarkerList;
      ParseNode node = new ParseNode(factory, marker.tokens, marker.type, marker.errors, marker.isToken);
      node.addChildren(convertMarkers(marker.children));
      nodes.add(node);
    }
    return nodes;
  }

  @NotNull
  public ParseMarker startMarker(@NonNls String name)
  {
    ParseMarker marker = new ParseMarker(this, name, ((ParseMarker) markers.getLast()));
    markers.addLast(marker);
    return marker;
  }

  public Token currentToken()
  {
    return tokens.getCurrent();
  }

  /**
   * Steps the stream one token at a time, counting only tokens IGNORE rejects, then steps back as
   * often to restore the position. With a, whitespace, b and the stream on a, offset 1 returns b;
   * offset 0 returns the current token even if it is ignored.
   */
  public Token lookAhead(int offset)
  {
    Token token;
    int moved;
    if(offset >= 0)
    {
      int currentOffset = 0;
      moved = 0;
      while(tokens.getCurrent().kind != TokenType2.EOF && currentOffset < offset)
      {
        tokens.advance();
        moved++;
        if(!TokenType.IGNORE.accepts(tokens.getCurrent().kind))
        {
          currentOffset++;
        }
      }
      token = tokens.getCurrent();
      for(int i = 0; i < moved; i++)
      {
        tokens.retreat();
      }
    }
    else
    {
      int currentOffset = 0;
      moved = 0;
      while(tokens.getCurrent().kind != TokenType2.EOF && currentOffset < -offset)
      {
        tokens.retreat();
        moved++;
        if(!TokenType.IGNORE.accepts(tokens.getCurrent().kind))
        {
          currentOffset++;
        }
      }
      token = tokens.getCurrent();
      for(int i = 0; i < moved; i++)
      {
        tokens.advance();
      }
    }
    return token;
  }

  /**
   * The innermost open marker takes the token and also every ignored token directly after it.
   */
  public void consumeToken()
  {
    Token token = currentToken();
    ((ParseMarker) markers.getLast()).addToken(token);
    tokens.advance();
    // this is a special recursion we use to skip ignored tokens
    if(TokenType.IGNORE.accepts(currentToken().kind))
    {
      consumeToken();
    }
  }

  @NotNull
  public ParseNode buildTree()
  {
    ParseNode node = new ParseNode(factory, null, TokenType.ROOT, root.errors, false);
    node.addChildren(convertMarkers(root.children));
    return node;
  }

}
