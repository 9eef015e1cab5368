/*
 * Parses the JSON reply to an audio upload into an UploadAudioResult holding result_code and
 * result_desc. Empty, missing or malformed input leaves the code at RESULT_CODE_UNKNOWN (-100),
 * and isSuccess is true only for code 1.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAudioResultParser implements Parser<UploadAudioResultParser.UploadAudioResult> {

    private static final String RESULT_CODE = "result_code";

    private static final String RESULT_DESCRIPTION = "result_desc";

    @Override
    public UploadAudioResult parse(String data) {

        UploadAudioResult result = new UploadAudioResult();

        // On empty input the description stays null, whereas a parsed reply without result_desc
        // gives "".
        if (!TextUtils.isEmpty(data)) {

            try {

                JSONObject jsonObject = new JSONObject(data);


                // A missing result_code gives -100, the same value as an unparsed result.
                result.setResultCode(jsonObject.optInt(RESULT_CODE, UploadAudioResult.RESULT_CODE_UNKNOWN));
                result.setResultDescription(jsonObject.optString(RESULT_DESCRIPTION, ""));

            } catch (JSONException e) {
                LogFactory.get().e(EpisodeParser.class, "Episode Parser error ", e);
            }

        } else {
            LogFactory.get().e(EpisodeParser.class, "Episode Parser error: Input data is empty!");
        }

        System.gc();

        return result;

    }

    /**
     * Plain holder returned by parse; success is derived from the code alone.
     */
    public static class UploadAudioResult {

        public static final int RESULT_CODE_UNKNOWN = -100;

        public static final int RESULT_CODE_SUCCESS = 1;

        /**
         * Starts as unknown, so a result that was never filled never reports success.
         */
        private int resultCode = RESULT_CODE_UNKNOWN;

        private String resultDescription;

        public boolean isSuccess() {
            return resultCode == RESULT_CODE_SUCCESS;
        }

        public int getResultCode() {
            return resultCode;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public String getResultDescription() {
            return resultDescription;
        }

        public void setResultDescription(String resultDescription) {
            this.resultDescription = resultDescription;
        }

    }

}
