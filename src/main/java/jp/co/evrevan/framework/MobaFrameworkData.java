/*
 * Parses a framework server JSON response into public fields: isEnable from result, code and
 * message, and the base64url-encoded data and sysdata entries, each decoded into bytes, a string
 * and a JSONObject. Each entry is read in its own try block, so a missing or malformed one keeps
 * its default (-999, empty string, empty array or empty JSONObject) while parsing continues. Null
 * or non-JSON input leaves every default in place.
 */
package jp.co.evrevan.framework;

import java.util.Map;

import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * フレームワークサーバからの返り値の解析等を行うクラスです。
 */
public class MobaFrameworkData {
    public boolean isEnable = false;
    /**
     * Value kept when the response carries no readable integer code.
     */
    public int returnCode = -999;
    public String message = "";

    public byte[] returnData = new byte[0];
    public String returnDataString = "";
    public JSONObject returnDataJson = new JSONObject();

    /**
     * 応答のsysdataをBASE64デコードしたデータ
     */
    public byte[] returnSysData = new byte[0];
    /**
     * 応答のsysdataをBASE64デコードしたデータをStringに変換したもの
     */
    public String returnSysDataString = "";
    /**
     * 応答のsysdataをBASE64デコードしたデータをjsonとして解析したもの
     */
    public JSONObject returnSysDataJson = new JSONObject();
    /**
     * 送信パラメータ内容
     */
    public Map<String, Object> transportParam;

    /**
     * コンストラクタ
     */
    public MobaFrameworkData() {
        super();
    }

    /**
     * コンストラクタ
     * 
     * @param resdata
     */
    public MobaFrameworkData(byte[] resdata) {
        this();
        if (resdata != null) {
            JSONObject jsonobject = null;
            try {
                // Bytes become text with the platform default charset, as do the decoded data and
                // sysdata below.
                jsonobject = new JSONObject(new String(resdata));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonobject != null) {
                String result;
                try {
                    result = jsonobject.getString("result");
                    // True only when result is exactly "1"; any other value, or no result at all,
                    // leaves it false.
                    isEnable = result.equals("1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Code and message share one try block, so if code is missing or not an
                    // integer, message is never read and stays empty.
                    returnCode = jsonobject.getInt("code");
                    message = jsonobject.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Starts empty, so a missing data entry still yields empty returnData and
                // returnDataString.
                byte[] data = new byte[0];
                try {
                    data = FrameworkUtility.decodeBase64Url(jsonobject.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                returnData = data;
                returnDataString = new String(data);

                try {
                    // Data that is not a JSON object, such as plain text, falls back silently to a
                    // new empty object.
                    returnDataJson = new JSONObject(returnDataString);
                } catch (JSONException e) {
                    returnDataJson = new JSONObject();
                }
                
                // Sysdata goes through the same decode-then-parse steps as data, independently of
                // whether data succeeded.
                byte[] sysdata = new byte[0];
                try {
                    sysdata = FrameworkUtility.decodeBase64Url(jsonobject.getString("sysdata"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                returnSysData = sysdata;
                returnSysDataString = new String(sysdata);

                try {
                    returnSysDataJson = new JSONObject(returnSysDataString);
                } catch (JSONException e) {
                    returnSysDataJson = new JSONObject();
                }

            }
        }
    }

}
