/*
 * Finds tags in XML-like text by plain string search, reads their content or attribute values, and
 * escapes or restores text with ClearString and RecoveryString. Each lookup searches for the tag
 * without its closing ">", so "<message>" also finds "<message id=\"7\">". The first ">" after
 * that ends the opening tag, and the first matching closing tag after that ends the content, so
 * same-name tags inside are not paired. Empty input yields the default, and null input throws
 * NullPointerException from equals.
 */
package garlefen.smartapps.gestionescadenze;

public class ParserXML {

	/**
	 * Percent-escapes characters that would break the tag syntax and turns accented letters into
	 * numeric references; RecoveryString undoes it. "%" goes first so the escapes added below are
	 * not escaped again, and "&" goes before the accented letters so the "&" of "&#224;" is kept
	 * as is.
	 */
	static String ClearString(String sInput){
		String sTemp	= sInput;
		sTemp			= sTemp.replace("%","%25");
		sTemp			= sTemp.replace(" ","%20");
		sTemp			= sTemp.replace("&","%26");
		sTemp			= sTemp.replace("=","%3D");
		sTemp			= sTemp.replace("\\","%5C");
		sTemp			= sTemp.replace("/","%2F");
		sTemp			= sTemp.replace("'","%27");
		sTemp			= sTemp.replace("\"","%22");
		sTemp			= sTemp.replace("<","%3C");
		sTemp			= sTemp.replace(">","%3E");
		sTemp			= sTemp.replace("\n","%0D");
		sTemp			= sTemp.replace("à","&#224;");
		sTemp			= sTemp.replace("á","&#225;");
		sTemp			= sTemp.replace("è","&#232;");
		sTemp			= sTemp.replace("é","&#233;");
		sTemp			= sTemp.replace("ì","&#236;");
		sTemp			= sTemp.replace("í","&#237;");
		sTemp			= sTemp.replace("ò","&#242;");
		sTemp			= sTemp.replace("ó","&#243;");
		sTemp			= sTemp.replace("ù","&#249;");
		sTemp			= sTemp.replace("ú","&#250;");
		sTemp			= sTemp.replace("È","&#200;");
		sTemp			= sTemp.replace("É","&#201;");
		return sTemp;
	}

	/**
	 * Reverses ClearString. "%25" is restored last, so an input "%20" that was stored as "%2520"
	 * comes back as "%20" rather than a space. "%26" is restored after the accented letters, so an
	 * input "&#224;" that was stored as "%26#224;" comes back unchanged instead of as "à".
	 */
	static String RecoveryString(String sInput){
		String sTemp = sInput;
		sTemp = sTemp.replace("%20"," ");
		sTemp = sTemp.replace("%3D","=");
		sTemp = sTemp.replace("%5C","\\");
		sTemp = sTemp.replace("%2F","/");
		sTemp = sTemp.replace("%27","'");
		sTemp = sTemp.replace("%22","\"");
		sTemp = sTemp.replace("%3C","<");
		sTemp = sTemp.replace("%3E",">");
		sTemp = sTemp.replace("%0D","\n");
		sTemp = sTemp.replace("&#224;","à");
		sTemp = sTemp.replace("&#225;","á");
		sTemp = sTemp.replace("&#232;","è");
		sTemp = sTemp.replace("&#233;","é");
		sTemp = sTemp.replace("&#236;","ì");
		sTemp = sTemp.replace("&#237;","í");
		sTemp = sTemp.replace("&#242;","ò");
		sTemp = sTemp.replace("&#243;","ó");
		sTemp = sTemp.replace("&#249;","ù");
		sTemp = sTemp.replace("&#250;","ú");
		sTemp = sTemp.replace("&#200;","È");
		sTemp = sTemp.replace("&#201;","É");
		sTemp = sTemp.replace("%26","&");
		sTemp = sTemp.replace("%25","%");
		return sTemp;
	}
	/**
	 * Returns the text between the opening and closing tag for sParamName given as "<name>", or ""
	 * when an input is empty or a tag is missing. For example, in <a x="1">v</a> with "<a>", the
	 * prefix is found at 0, ">" at 8 and "</a>" at 10, giving substring(9, 10) = "v". Unlike
	 * findTagContent, entities are left as they are.
	 */
	static String getGlobalParam(String sFileContent, String sParamName) {
		String sParamValue = "";
		if (!(sFileContent.equals("")) && !(sParamName.equals(""))) {
			String sEndParam = sParamName.replace("<", "</");
			int iStart = sFileContent.indexOf(sParamName.replace(">", ""), 0);
			if (iStart >= 0) {
				int iGt = sFileContent.indexOf(">", iStart);
				if (iGt >= 0) {
					int iEnd = sFileContent.indexOf(sEndParam, iGt);
					if (iEnd >= 0) {
						sParamValue = sFileContent.substring(iGt + 1, iEnd);
					}
				}
			}
		}
		return sParamValue;
	}

	/**
	 * Returns where the opening tag starts at or after iStartIndex, or -1 if it is absent or a
	 * string is empty. Callers pass the last hit plus one to step through repeated tags.
	 */
	static int findTagIndex(String sFileContent, String sTag, int iStartIndex) {
		int iTagIndex = -1;
		if (!(sFileContent.equals("")) && !(sTag.equals(""))) {
			iTagIndex = sFileContent.indexOf(sTag.replace(">", ""), iStartIndex);
		}
		return iTagIndex;
	}

	static String findTagContent(String sFileContent, String sTag, String sDefaultValue) {
		return findTagContent(sFileContent, sTag, sDefaultValue, 0);
	}

	/**
	 * Like getGlobalParam, but starts at iStartIndex, returns sDefaultValue when nothing is found,
	 * and turns "&lt;" and "&gt;" back into angle brackets.
	 */
	static String findTagContent(String sFileContent, String sTag, String sDefaultValue, int iStartIndex) {
		String sTagContent = sDefaultValue;
		if (!(sFileContent.equals("")) && !(sTag.equals(""))) {
			String sEndTag = sTag.replace("<", "</");
			int iStart = sFileContent.indexOf(sTag.replace(">", ""), iStartIndex);
			if (iStart >= 0) {
				int iGt = sFileContent.indexOf(">", iStart);
				if (iGt >= 0) {
					int iEnd = sFileContent.indexOf(sEndTag, iGt);
					if (iEnd >= 0) {
						sTagContent = sFileContent.substring(iGt + 1, iEnd);
						sTagContent = sTagContent.replace("&lt;", "<");
						sTagContent = sTagContent.replace("&gt;", ">");
					}
				}
			}
		}
		return sTagContent;
	}

	/**
	 * Matches only an opening tag written exactly as name, one space, sParamNameValue: "<item>"
	 * with "id=\"3\"" looks for "<item id=\"3\">", so other spacing or extra attributes do not
	 * match. The search always starts at 0.
	 */
	static String findTagContentWithParam(String sFileContent, String sTag, String sParamNameValue, String sDefaultValue) {
		String sTagContent = sDefaultValue;
		if (!(sFileContent.equals("")) && !(sTag.equals("")) && !(sParamNameValue.equals(""))) {
			String sTagWithParam = sTag.replace(">", " " + sParamNameValue + ">");
			String sEndTag = sTag.replace("<", "</");
			int iStart = sFileContent.indexOf(sTagWithParam, 0);
			if (iStart >= 0) {
				int iGt = sFileContent.indexOf(">", iStart);
				if (iGt >= 0) {
					int iEnd = sFileContent.indexOf(sEndTag, iGt);
					if (iEnd >= 0) {
						sTagContent = sFileContent.substring(iGt + 1, iEnd);
						sTagContent = sTagContent.replace("&lt;", "<");
						sTagContent = sTagContent.replace("&gt;", ">");
					}
				}
			}
		}
		return sTagContent;
	}

	/**
	 * Returns the quoted value of sParamName in the first matching opening tag at or after
	 * iStartIndex, or "" if it is absent. The value starts two characters past the name, skipping
	 * = and the quote. In <message id="42"> the tag text is message id="42", "id=\"" is at 8, and
	 * the value runs from 12 to the quote at 14, giving "42".
	 */
	static String findTagParam(String sFileContent, String sTag, String sParamName, int iStartIndex) {
		String sTagParam = "";
		if (!(sFileContent.equals("")) && !(sTag.equals("")) && !(sParamName.equals(""))){
			int iStart = sFileContent.indexOf(sTag.replace(">", ""), iStartIndex);
			if (iStart >= 0){
				int iGt = sFileContent.indexOf(">", iStart);
				if (iGt >= 0){
					String sTagAll = sFileContent.substring(iStart + 1,iGt);
					int iParam = sTagAll.indexOf(sParamName + "=\"", 0);
					if (iParam >= 0){
						int iQuoteEnd = sTagAll.indexOf("\"", iParam + 2 + sParamName.length());
						if (iQuoteEnd >= 0){
							sTagParam = sTagAll.substring(iParam + 2 + sParamName.length(), iQuoteEnd);
						}
					}
				}
			}
		}
		return sTagParam;
	}

}
