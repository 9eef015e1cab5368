/*
 * Reads the src and url strings from a JSON object into an InitMaster. If either key is missing or
 * the text is not valid JSON, the stack trace is printed and the model is returned with whatever
 * was set.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.InitMaster;

import org.json.JSONException;
import org.json.JSONObject;

public class InitMasterParser implements Parser<InitMaster> {
    @Override
    public InitMaster parse(String data) {
        InitMaster temp = new InitMaster();

        try {
            JSONObject jsonObject = new JSONObject(data);
            // src is set before url, so when only url is missing, src is still kept.
            temp.setSrc(jsonObject.getString("src"));
            temp.setUrl(jsonObject.getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.gc();

        return temp;
    }
}
