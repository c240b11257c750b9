/*
 * Parses a campaign description string into a Campaign holding one App per record. parse reads XML
 * with a pull parser: an opening app tag starts a new App, each closing field tag stores the most
 * recent text into that App, and a closing app tag adds the App to the campaign. parsePlain reads
 * a semicolon-delimited "Label:value;" text format instead. The constructor only stores the
 * string, and each parse call reads it afresh.
 */
package com.veldanix.promotion;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CampaignParser {
    String content;

    public CampaignParser(String str) {
        this.content = str;
    }

    /**
     * Any exception, such as bad XML, a non-numeric repeat value or a field tag outside an app
     * element (app is still null), is caught, printed, and turns the whole result into null, so
     * partial campaigns are never returned.
     */
    public Campaign parse() {
        try {
            Campaign campaign = new Campaign();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            Campaign.App app = null;
            // Holds the content of the last TEXT event, so each closing field tag picks up the
            // text that came just before it.
            String text = null;
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(this.content.getBytes("UTF-8")), "UTF-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("app")) {
                        // App is an inner class, so each instance is created through the campaign
                        // it belongs to.
                        app = campaign.new App();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("app")) {
                        campaign.addApp(app);
                        // Resetting app makes a field tag that appears after this closing tag and
                        // before the next opening app tag throw, which aborts the parse.
                        app = null;
                    } else if (parser.getName().equals("id")) {
                        app.setId(text);
                        // Clearing text after each field keeps a value from carrying over to a
                        // later field.
                        text = null;
                    } else if (parser.getName().equals("repeat")) {
                        app.setDisplayLimit(Integer.parseInt(text));
                        text = null;
                    } else if (parser.getName().equals("image")) {
                        app.setImageUrl(text);
                        text = null;
                    } else if (parser.getName().equals("package")) {
                        app.setPackageName(text);
                        text = null;
                    } else if (parser.getName().equals("video")) {
                        app.setVideoUrl(text);
                        text = null;
                    } else if (parser.getName().equals("headerimage")) {
                        app.setHeaderImageUrl(text);
                        text = null;
                    } else if (parser.getName().equals("logoimage")) {
                        app.setLogoImageUrl(text);
                        text = null;
                    } else if (parser.getName().equals("playimage")) {
                        app.setPlayImageUrl(text);
                        text = null;
                    } else if (parser.getName().equals("videoresolution")) {
                        // The value is read as WIDTHxHEIGHT with either case of x, e.g. "1280X720"
                        // lowercases to "1280x720" and gives width 1280 and height 720.
                        String[] split = text.toLowerCase().split("x");
                        app.setVideoWidth(Integer.parseInt(split[0]));
                        app.setVideoHeight(Integer.parseInt(split[1]));
                        text = null;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    text = parser.getText();
                }
            }
            return campaign;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each record runs from its "Id:" label to the semicolon after its "Appname:" value, e.g.
     * "Id:a;Repeat:2;Link:x;Itunesid:5;Image:u;Appname:N;" yields App("a", "N", "5", "u") with
     * display limit 2. The added offsets 3, 7, 5, 9, 6 and 8 are the label lengths, so each value
     * is the text between its label and the next semicolon.
     */
    private Campaign parsePlain() {
        Campaign campaign = new Campaign();
        int recordStart = 0;
        int idIndex = this.content.indexOf("Id:", 0);
        while (idIndex >= 0) {
            String id = this.content.substring(idIndex + 3, this.content.indexOf(";", idIndex));
            int repeatIndex = this.content.indexOf("Repeat:", recordStart);
            String repeat = this.content.substring(repeatIndex + 7, this.content.indexOf(";", repeatIndex));
            int linkIndex = this.content.indexOf("Link:", recordStart);
            this.content.substring(linkIndex + 5, this.content.indexOf(";", linkIndex));
            int itunesIdIndex = this.content.indexOf("Itunesid:", recordStart);
            String itunesId = this.content.substring(itunesIdIndex + 9, this.content.indexOf(";", itunesIdIndex));
            int imageIndex = this.content.indexOf("Image:", recordStart);
            String imageUrl = this.content.substring(imageIndex + 6, this.content.indexOf(";", imageIndex));
            int appNameIndex = this.content.indexOf("Appname:", recordStart);
            String appName = this.content.substring(appNameIndex + 8, this.content.indexOf(";", appNameIndex));
            Campaign.App app = campaign.new App(id, appName, itunesId, imageUrl);
            app.setDisplayLimit(Integer.parseInt(repeat));
            campaign.addApp(app);
            int recordEnd = this.content.indexOf(";", appNameIndex);
            // The next search starts just after the semicolon that ends Appname, and the loop
            // stops once no further "Id:" is found.
            recordStart = recordEnd + 1;
            idIndex = this.content.indexOf("Id:", recordStart);
        }
        return campaign;
    }
}
