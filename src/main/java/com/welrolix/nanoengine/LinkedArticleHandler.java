package com.welrolix.nanoengine;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinkedArticleHandler {

    private static final String S_IFRAME = "<iframe";
    private static final String LT_IFRAME = "&lt;iframe";
    private static final String IFRAME_GT = "/iframe&gt;";
    private static final String IFRAME_E  = "/iframe>";
    /**
     * Static, so it keeps the last iframe src seen, across calls as well, until the next iframe
     * with a src replaces it.
     */
    private static Uri videoUri;
    public static final String LinkedArticle = "nanoreplinkid";
    private static String JavascriptTag = "javascript:void(0)";

    public static String updateLinkedArticles(String htmlStr) {

        // in iframe case we'll replace the html with a link to the youtube video:
        // <a href="http://www.youtube.com/watch?v=iY6MQSGyRAw"><img src="http://img.youtube.com/vi/iY6MQSGyRAw/0.jpg"/></a>

        String decodedHtml = String.copyValueOf(htmlStr.toCharArray());
        // Escaped angle brackets are turned back into real ones so escaped markup is parsed as
        // tags.
        decodedHtml = decodedHtml.replace("&lt;", "<");
        decodedHtml = decodedHtml.replace("&gt;", ">");

        // plain text is wrapped in a paragraph so it can be parsed
        if (!decodedHtml.startsWith("<")) {
            decodedHtml = "<p>" + decodedHtml + "</p>";
        }
        // &nbsp; is removed because the XML pull parser rejects undeclared entities.
        decodedHtml = decodedHtml.replace("&nbsp;", "");

        XmlPullParser parser;
        try {
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(decodedHtml));

            String tag;
            String javascript;
            String tagID;

            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_TAG:

                        // More than one attribute is needed because the anchor must carry both
                        // href and the link id.
                        if (parser.getName().equalsIgnoreCase("a") && parser.getAttributeCount() > 1) {
                            javascript = parser.getAttributeValue(null, "href");
                            tagID = getAttrIgnoreCase(parser,LinkedArticle);

                            if (javascript != null && tagID != null && javascript.equals(JavascriptTag) && tagID.matches("[0-9]+") && tagID.length() > 2) {
                                htmlStr = htmlStr.replaceFirst(Pattern.quote("\"" + javascript + "\""), LinkedArticle + "://" + tagID);
                            }
                        }
                        if (parser.getName().equalsIgnoreCase("iframe")) {
                            parser.getColumnNumber();
                            String url = getAttrIgnoreCase(parser,"src");
                            if (url != null) {
                                try {
                                    videoUri = Uri.parse(url);
                                } catch (NullPointerException e) {
                                    Log.d("", "");
                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:

                        if (parser.getName().equalsIgnoreCase("iframe")) {
                            if (videoUri != null && "www.youtube.com".equals(videoUri.getHost())) {
                                tag = "<a href=" + videoUri.toString() + "><img src=\"http://img.youtube.com/vi/" + videoUri.getLastPathSegment() + "/0.jpg\"/></a><p></p>";
                                // Both ends are looked up in the original string, accepting raw or
                                // escaped tags; once a span is replaced, the next iframe end finds
                                // the following one.
                                int first = htmlStr.indexOf(S_IFRAME);
                                if (first == -1) {
                                    first = htmlStr.indexOf(LT_IFRAME);
                                }
                                int last = htmlStr.indexOf(IFRAME_E);
                                if (last == -1) {
                                    last = htmlStr.indexOf(IFRAME_GT);
                                    if (last != -1) {
                                        // 11 is the length of "/iframe&gt;", so last ends just
                                        // past the closing tag.
                                        last += 11;
                                    }
                                } else {
                                    // 8 is the length of "/iframe>": for <iframe src=x></iframe>
                                    // first is 0, /iframe> starts at 15, and last becomes 23, the
                                    // end of the string.
                                    last += 8;
                                }
                                if (first > -1 && last > -1) {
                                    // String.replace swaps every occurrence of that exact span,
                                    // not only the first.
                                    htmlStr = htmlStr.replace(htmlStr.substring(first, last), tag);
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                event = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return htmlStr;
    }


    /**
     * Returns the value of the first attribute whose name matches regardless of case, or null when
     * none does.
     */
    private static String getAttrIgnoreCase(XmlPullParser parser, String lookUp) {
        String attr = null;
        for (int i = 0; i < parser.getAttributeCount(); i++)
            if (parser.getAttributeName(i).equalsIgnoreCase(lookUp)) {
                attr = parser.getAttributeValue(i);
                break;
            }

        return  attr;
    }

}
