/*
 * A trigger that carries only a name: starting and stopping do nothing, its description is empty,
 * and it writes and reads no XML. It keeps no state beyond what AbstractTrigger holds.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.Context;

import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class NamedTrigger extends AbstractTrigger {
  public NamedTrigger(@NonNls @NotNull String name) {
    // The name goes through setDisplayText, so it also drives ordering in compareByName.
    setDisplayText(name);
  }

  @Override
  public void onStart(@NotNull ActionManagerService service) {
    // do nothing
  }

  @Override
  public void onStop(@NotNull ActionManagerService service) {
    // do nothing
  }

  @Override
  @NotNull
  public String getDescription(@NotNull Context context) {
    return "";
  }

  @Override
  public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer serializer) {
  }

  @Override
  public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) {
  }
}
