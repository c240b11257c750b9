package com.veldanix.promotion;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns campaign XML text into a Campaign. Each <app> element becomes one Campaign.App, filled
 * from its child elements.
 */
public class CampaignParser {
    String content;

    public CampaignParser(String str) {
        this.content = str;
    }

    /**
     * Returns null rather than throwing on any failure, including malformed XML, bad numbers or a
     * child tag outside <app>, so callers must check for null.
     */
    public Campaign parse() {
        try {
            Campaign campaign = new Campaign();
            XmlPullParserFactory newInstance = XmlPullParserFactory.newInstance();
            Campaign.App app = null;
            String str = null;
            XmlPullParser newPullParser = newInstance.newPullParser();
            // The string is encoded to UTF-8 bytes and the parser is told the same encoding, so
            // non-ASCII text survives the round trip.
            newPullParser.setInput(new ByteArrayInputStream(this.content.getBytes("UTF-8")), "UTF-8");
            // Event codes follow XmlPullParser: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT.
            for (int eventType = newPullParser.getEventType(); eventType != 1; eventType = newPullParser.next()) {
                if (eventType == 2) {
                    if (newPullParser.getName().equals("app")) {
                        app = campaign.new App();
                    }
                } else if (eventType == 3) {
                    // An app is added only when its closing tag is seen; fields are applied as
                    // each child tag closes, using the last text read.
                    if (newPullParser.getName().equals("app")) {
                        campaign.addApp(app);
                        app = null;
                    } else if (newPullParser.getName().equals("id")) {
                        // A child tag closing while no <app> is open makes app null and throws,
                        // which the catch turns into a null result.
                        app.setId(str);
                        str = null;
                    } else if (newPullParser.getName().equals("repeat")) {
                        // An empty or non-numeric <repeat> throws NumberFormatException and the
                        // whole parse returns null.
                        app.setDisplayLimit(Integer.parseInt(str));
                        str = null;
                    } else if (newPullParser.getName().equals("image")) {
                        app.setImageUrl(str);
                        str = null;
                    } else if (newPullParser.getName().equals("package")) {
                        app.setPackageName(str);
                        str = null;
                    } else if (newPullParser.getName().equals("video")) {
                        app.setVideoUrl(str);
                        str = null;
                    } else if (newPullParser.getName().equals("headerimage")) {
                        app.setHeaderImageUrl(str);
                        str = null;
                    } else if (newPullParser.getName().equals("logoimage")) {
                        app.setLogoImageUrl(str);
                        str = null;
                    } else if (newPullParser.getName().equals("playimage")) {
                        app.setPlayImageUrl(str);
                        str = null;
                    } else if (newPullParser.getName().equals("videoresolution")) {
                        // Expects "WIDTHxHEIGHT", case-insensitive, e.g. "1280X720" gives width
                        // 1280, height 720; a value without "x" throws on split[1].
                        String[] split = str.toLowerCase().split("x");
                        app.setVideoWidth(Integer.parseInt(split[0]));
                        app.setVideoHeight(Integer.parseInt(split[1]));
                        str = null;
                    }
                } else if (eventType == 4) {
                    // Keeps only the latest text event, so whitespace between tags can replace it;
                    // each setter clears it after use.
                    str = newPullParser.getText();
                }
            }
            return campaign;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads records from "Key:value;" text, one app per "Id:" occurrence; the other keys are
     * searched from the end of the previous record.
     */
    private Campaign parsePlain() {
        Campaign campaign = new Campaign();
        String str2 = this.content;
        int i = 0;
        int indexOf = str2.indexOf("Id:", 0);
        while (indexOf >= 0) {
            String substring = this.content.substring(indexOf + 3, this.content.indexOf(";", indexOf));
            int indexOf2 = this.content.indexOf("Repeat:", i);
            // A missing key gives indexOf -1, and the substring then starts at offset -1+7 in the
            // content, not at a real value.
            String substring2 = this.content.substring(indexOf2 + 7, this.content.indexOf(";", indexOf2));
            int indexOf3 = this.content.indexOf("Link:", i);
            this.content.substring(indexOf3 + 5, this.content.indexOf(";", indexOf3));
            int indexOf4 = this.content.indexOf("Itunesid:", i);
            String substring3 = this.content.substring(indexOf4 + 9, this.content.indexOf(";", indexOf4));
            int indexOf5 = this.content.indexOf("Image:", i);
            String substring4 = this.content.substring(indexOf5 + 6, this.content.indexOf(";", indexOf5));
            int indexOf6 = this.content.indexOf("Appname:", i);
            String substring5 = this.content.substring(indexOf6 + 8, this.content.indexOf(";", indexOf6));
            Campaign.App app = campaign.new App(substring, substring5, substring3, substring4);
            app.setDisplayLimit(Integer.parseInt(substring2));
            campaign.addApp(app);
            // The next record starts after the semicolon that ends Appname, so Appname must be the
            // last field of each record.
            int indexOf7 = this.content.indexOf(";", indexOf6);
            i = indexOf7 + 1;
            indexOf = this.content.indexOf("Id:", i);
        }
        return campaign;
    }
}
