/*
 * Contract for items that read themselves from an XML pull parser, using an ImportState, and write
 * themselves back through an XML serializer. Both calls receive the ActionManagerService.
 */
package ch.talnofen.pgam.androidautomagic.persistence;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface Nameable {

	void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException;

	void writeXml(ActionManagerService service, XmlSerializer serializer) throws IOException;

}
