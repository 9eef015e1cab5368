/*
 * Copies email, first name, last name and telephone from a JSON reply into a UserInfo, along with
 * the raw text. Each field defaults to "" when missing.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoParser implements Parser<UserInfo> {

    @Override
    public UserInfo parse(String data) {

        UserInfo userInfo = new UserInfo();

        if (!TextUtils.isEmpty(data)) {
            try {

                JSONObject jsonObject = new JSONObject(data);

                userInfo.setJsonData(data);
                userInfo.setEmail(jsonObject.optString("email", ""));
                userInfo.setFirstName(jsonObject.optString("firstName", ""));
                userInfo.setLastName(jsonObject.optString("lastName", ""));
                userInfo.setTelephone(jsonObject.optString("telephone", ""));

                // Marked complete only after a successful parse; empty or malformed input returns
                // a UserInfo without this flag.
                userInfo.setLoadComplete(true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        System.gc();
        return userInfo;

    }

}
