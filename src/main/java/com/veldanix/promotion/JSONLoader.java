/*
 * Fetches the consent pop-up settings as JSON for the device's country and turns them into a
 * PopUpWindowDto, falling back to a built-in default when parsing yields nothing.
 * LoadFromVeldanixServer builds the request URL, blocks on a JSONParser.ParseJson task for at most
 * JSONAPITimeOut seconds and hands the text to getModelFromJson. getJsonFromModel goes the other
 * way. All methods share one static Gson instance, which each rebuilds if it finds the field null.
 */
package com.veldanix.promotion;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Dto.ClickableLinkDto;
import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Dto.ToggleDto;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class JSONLoader {
    /**
     * The value of GdprHelper's GetLocaleCountry is appended straight after the trailing
     * "country=" parameter, with no URL encoding.
     */
    private static String url_veldanix = "https://api.sample-studio.example/settings/getMainConfig?country=";
    private static final String TAG = JSONLoader.class.getSimpleName();
    /**
     * Seconds to block on the fetch task. Past that, get throws TimeoutException, which the catch
     * below turns into a null result.
     */
    private final static long JSONAPITimeOut = 2;

    /**
     * Static, so every JSONLoader instance reuses the same Gson.
     */
    private static Gson gson = new GsonBuilder().create();

    /**
     * The policy of the device's country, or null when the server gives none in time.
     */
    public PopUpWindowDto LoadFromVeldanixServer()
    {
        // Rebuilds the shared Gson if the static field is null; the same guard opens each method
        // here.
        if(gson == null)
            gson = new GsonBuilder().create();
        String jsonString;
        try {
            String url = url_veldanix + GdprHelper.getInstance().GetLocaleCountry();
            // Starts the task and blocks the calling thread until it returns or the timeout
            // passes. A timeout, an interruption or an exception inside the task all land in the
            // catch below.
            jsonString = new JSONParser.ParseJson().execute( url).get(JSONAPITimeOut, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch JSON. Stacktrace: \n" + e.getMessage());
            return null;
        }
        // A null body gives null. Any other body is parsed outside the try, so malformed JSON
        // makes Gson throw out of this method rather than return null.
        return jsonString == null ? null : getModelFromJson(jsonString);
    }
    public String getJsonFromModel(PopUpWindowDto model)
    {
        if(gson == null)
            gson = new GsonBuilder().create();

        // Serializes against the declared PopUpWindowDto type rather than the runtime class of the
        // argument.
        return gson.toJson(model,PopUpWindowDto.class);
    }
    public PopUpWindowDto getModelFromJson(String jsonString)
    {
        if(gson == null)
            gson = new GsonBuilder().create();

        // Gson returns null when the text holds no JSON value at all; the check below swaps in the
        // default in that case.
        PopUpWindowDto popUpWindowDto = gson.fromJson(jsonString, PopUpWindowDto.class);    //to POJO and return it

        if(popUpWindowDto == null) {
           return getDefaultPopUpWindowDto();
        }
        return popUpWindowDto;
    }

    /**
     * Builds a new default object on each call: a leading true flag, a title, a long description,
     * the button text, three clickable links and one toggle whose default value is true.
     */
    public PopUpWindowDto getDefaultPopUpWindowDto()
    {
        return new PopUpWindowDto(true, "Sample Studio game conditions", "By tapping accept, you accept the game\u2019s EULA, the Terms of Use and the Privacy Policy. You also agree to the collection and sharing of data to improve your player experience, and for analytics, advertising and connection to social networks.\n" +
                "\n" +
                "We use different technologies such as SDK to allow us and our partners to recognize your device and store some information about your preferences or past actions. We can collect information and share for different purposes, E.g., :\n" +
                "\n" +
                "- To offer you the best possible experience \n" +
                "\n" +
                "- To do analytic and to measure the player behaviour and improve our apps \n" +
                "\n" +
                "- To debug our games \n" +
                "\n" +
                "- To show you advertising that is relevant to you \n" +
                "\n" +
                "- To debug our games bug detection \n" +
                "\n" +
                "- To fight against fraud \n" +
                "\n" +
                "- To process online payment  \n" +
                "\n" +
                "- To provide you with supplementary services. \n" +
                "\n" +
                "If you do not want your information to be collected and shared by Sample Publisher, you can uncheck the box below:\n" +
                "\n" +
                "I accept the use of technologies for analytical purposes. (Please note that if you opt-out, we won't be able to give you the best experience anymore). I accept the use of technologies for marketing/ads purposes. (If you opt-out, you will still see ads, but they may not be as relevant to your interests). I accept the use of technologies for use with social networks. (If you opt-out, you will not be able to post on social media or participate in some leaderboards, and you may lose access to your cloud saves).  Please note that you cannot opt-out from the collection of any technical information required for the app to function, or data within Sample Publisher\u2019s legitimate interest to collect (ex: data to prevent fraud.) To prevent this collection, you can remove the game from your device."
                , "I ACCEPT", Arrays.asList(new ClickableLinkDto("EULA", "https://legal.sample-publisher.example/eula"), new ClickableLinkDto("Terms of use", "https://legal.sample-publisher.example/termsofuse"), new ClickableLinkDto("Privacy Policy", "https://legal.sample-publisher.example/privacypolicy")),
                Arrays.asList(new ToggleDto("I accept the use of technologies for analytical purposes. (Please note that if you opt-out, we won't be able to give you the best experience anymore).I accept this terms and would give my data",true)));
    }
}
