/*
 * Unit tests of ParserXML's static helpers: findTagContent's default and unescaping, findTagIndex
 * and findTagParam stepping through repeated tags with attributes, and RecoveryString reversing
 * ClearString.
 */
package garlefen.smartapps.gestionescadenze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The parsing rules that registration and messages rest on. */
public class ParserXMLTest
{
	@Test
	public void findTagContentGivesDefaultOrUnescapedContent()
	{
		// The default comes back when the tag is absent, unclosed, or the text is empty.
		assertEquals("9", ParserXML.findTagContent("<response><x>1</x></response>", "<cod>", "9"));
		assertEquals("9", ParserXML.findTagContent("<cod>1", "<cod>", "9"));
		assertEquals("9", ParserXML.findTagContent("", "<cod>", "9"));
		assertEquals("a<b>c", ParserXML.findTagContent("<t>a&lt;b&gt;c</t>", "<t>", ""));
		// the tag may carry attributes; the search starts at the index given
		assertEquals("second", ParserXML.findTagContent("<m id=\"1\">first</m><m id=\"2\">second</m>", "<m>", "", 5));
	}

	@Test
	public void findTagParamAndIndexStepThroughMessages()
	{
		String sList = "<message id=\"42\"><title>a</title></message><message id=\"7\" x=\"1\">b</message>";
		// The tag is found even with attributes. Searching again from iFirst + 1 skips the match
		// already found, and -1 means no more.
		int iFirst = ParserXML.findTagIndex(sList, "<message>", 0);
		int iSecond = ParserXML.findTagIndex(sList, "<message>", iFirst + 1);
		assertEquals(0, iFirst);
		assertEquals(sList.indexOf("<message id=\"7\""), iSecond);
		assertEquals(-1, ParserXML.findTagIndex(sList, "<message>", iSecond + 1));
		assertEquals("42", ParserXML.findTagParam(sList, "<message>", "id", iFirst));
		assertEquals("7", ParserXML.findTagParam(sList, "<message>", "id", iSecond));
		// A missing attribute gives an empty string, not null.
		assertEquals("", ParserXML.findTagParam(sList, "<message>", "name", iFirst));
	}

	@Test
	public void recoveryStringUndoesClearStringInOrder()
	{
		// Both numeric entities (&#224; becomes à) and percent escapes are decoded.
		assertEquals("Novit\u00e0 & <b> = 50%", ParserXML.RecoveryString("Novit&#224;%20%26%20%3Cb%3E%20%3D%2050%25"));
		// escapes written literally come back literally, not decoded twice
		for (String sText : new String[] { "%20 %26#224; &#224;", "100%3D", "riga\nnuova \u00c8" })
			assertEquals(sText, ParserXML.RecoveryString(ParserXML.ClearString(sText)));
	}
}
