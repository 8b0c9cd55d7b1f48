/*
 * Sends the app's server calls over one shared Apache HttpClient, with one public method per
 * server action. Each action puts its parameters into a JSONObject and POSTs the text as the raw
 * body through the JSON overload of executeRequest. That overload returns the reply text, or
 * throws AuthenticateException when the reply's "code" is -1. Passwords are replaced by
 * Md5.getCapMD5 hashes before they go into the body. The two evaluation calls use the second host
 * instead: initQuestionModel goes through executeRequestGet and submitAnswer POSTs caller-built
 * text. Every request overwrites _lastHttpCode, and non-200 replies also fill _lastHttpResponse,
 * so a caller reads the getters right after the call it cares about.
 */
package com.vallanor.youmi.net;

import com.vallanor.youmi.debug.Logym;
import com.vallanor.youmi.filemanager.FileManagerFactory;
import com.vallanor.youmi.tools.Md5;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnection {

    /**
     * Static, yet assigned in every constructor, so all instances share whichever client was
     * passed in last; cookies set by replies live in that client's cookie store.
     */
    private static DefaultHttpClient _httpClient = null;

    /**
     * Prefix for every ".action" path, e.g. "/custom/login.action" is appended directly after it.
     */
    private String _host;
    /**
     * Query text is appended straight after this value with no separator, so it must already end
     * where parameters can begin; HttpContext passes one ending in "?".
     */
    private String _evaluateHost;

    public HttpConnection(DefaultHttpClient httpClient, String host, String evaluateHost) {
        _httpClient = httpClient;
        _host = host;
        _evaluateHost = evaluateHost;
    }

    /**
     * Works through a newly created HttpCookieStoreImp, not through a reference to the store
     * installed on the client.
     */
    public void clearCookie() {
        new HttpCookieStoreImp().clear();
    }

    private final int LIST_COUNT = 20;
    /**
     * Zero until the first request completes; every request path overwrites it with the reply's
     * HTTP status.
     */
    private int _lastHttpCode = 0;
    /**
     * Written only on non-200 replies, so after a later successful call it still holds the earlier
     * failure's URL and body.
     */
    private String _lastHttpResponse = null;

    /**
     * POSTs reqData as a UTF-8 body and returns the reply text when the status is 200, or ""
     * otherwise. Before returning, it parses the text as JSON and turns a "code" of -1 into
     * AuthenticateException. For example, a 200 reply {"code":-1} throws, {"code":0,...} is
     * returned, and a reply without "code" counts as 0 through optInt.
     */
    @SuppressWarnings("deprecation")
    private String executeRequest(String url, String reqData) throws ClientProtocolException, IOException,
            AuthenticateException {
        String strResult = "";

        HttpPost httppost = new HttpPost(url);

        httppost.addHeader("User-Agent", "jingdai-android");

        httppost.addHeader("Content-Type", "application/json");

        Logym.d("executeRequest", "屏蔽User.getInstance().isLogin()");

        // A null reqData sends a POST with no entity at all; "" (as getUserInfo passes) sends an
        // entity of length zero.
        if (reqData != null) {
            ByteArrayInputStream is = new ByteArrayInputStream(reqData
                    .getBytes("utf-8"));

            // available() on a ByteArrayInputStream is the number of bytes left, so the length is
            // the UTF-8 byte count, not the character count; two Chinese characters give 6.
            InputStreamEntity reqEntity = new InputStreamEntity(is, is
                    .available());
            httppost.setEntity(reqEntity);
        }

        HttpResponse response = _httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();
        _lastHttpCode = response.getStatusLine().getStatusCode();
        // Only status 200 returns the body; any other status leaves strResult as "" and keeps the
        // body for getLastHttpResponse.
        if (_lastHttpCode == HttpStatus.SC_OK) {
            strResult = EntityUtils.toString(responseEntity, "UTF-8");
        } else {
            // Stored as the URL, a newline, then the error body, so the failing endpoint can be
            // told apart.
            _lastHttpResponse = url + "\n";
            _lastHttpResponse += EntityUtils.toString(responseEntity, "UTF-8");
        }

        Logym.d("**HttpHelp/executeRequest**", "code=" + _lastHttpCode + "***"
                + strResult);

        // a result code of -1 means the session is not authenticated
        int resultCode = 0;
        // A non-200 result is "", and an HTML page or a JSON array also fails to parse; the
        // exception is printed, resultCode stays 0, and the text is returned without an
        // authentication error.
        try {
            resultCode = new JSONObject(strResult).optInt("code");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Thrown only after _lastHttpCode was set, so getLastHttpCode still reports this reply's
        // status.
        if (resultCode == -1) {
            throw new AuthenticateException();
        }

        Logym.d("executeRequest", "executeRequest******: " + strResult);
        return strResult;
    }

    private String executeRequest(String url, List<NameValuePair> formparams)
            throws ClientProtocolException, IOException {
        String strResult = "";

        HttpPost httppost = new HttpPost(url);

        httppost.addHeader("User-Agent", "jingdai-android");

        httppost.setHeader("Content-Type", "application/json");

        HttpEntity reqEntity = new UrlEncodedFormEntity(formparams, "utf-8");

        httppost.setEntity(reqEntity);

        HttpResponse response = _httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();
        _lastHttpCode = response.getStatusLine().getStatusCode();
        if (_lastHttpCode == HttpStatus.SC_OK) {
            strResult = EntityUtils.toString(responseEntity, "utf-8");
        } else {
            _lastHttpResponse = url + "\n";
            _lastHttpResponse += EntityUtils.toString(responseEntity, "UTF-8");
        }

        Logym.d("executeRequest", "executeRequest******: " + strResult);

        return strResult;
    }

    /**
     * GET形式请求
     * 
     * @param url
     * @param formparams
     * @throws ClientProtocolException
     * @throws IOException
     */
    private String executeRequestGet(String url, Map<String, Object> formparams)
            throws ClientProtocolException, IOException {
        // Appends key=value pairs joined by "&" directly to url, then GETs it with the same status
        // handling as executeRequest. Unlike executeRequest, it never throws
        // AuthenticateException.
        String strResult = "";

        String httpUrl = url;

        // Pair order follows the map's key iteration, so with a HashMap the order is not fixed by
        // the caller.
        Set<String> keySet = formparams.keySet();

        String[] keys = new String[keySet.size()];
        keySet.toArray(keys);

        int size = keys.length;

        for (int i = 0; i < size; i++) {
            httpUrl += keys[i];
            httpUrl += "=";
            // Values are appended through string concatenation exactly as their text, so a null
            // value becomes "null" and nothing is URL-encoded.
            httpUrl += formparams.get(keys[i]);

            // Leaves no trailing "&", e.g. {act:new, type:2} gives url + "act=new&type=2" in map
            // order; an empty map leaves url unchanged.
            if (i != (size - 1)) {
                httpUrl += "&";
            }
        }

        HttpGet httpGet = new HttpGet(httpUrl);

        httpGet.addHeader("User-Agent", "jingdai-android");

        HttpResponse response = _httpClient.execute(httpGet);

        HttpEntity responseEntity = response.getEntity();
        _lastHttpCode = response.getStatusLine().getStatusCode();
        if (_lastHttpCode == HttpStatus.SC_OK) {
            strResult = EntityUtils.toString(responseEntity, "utf-8");
        } else {
            _lastHttpResponse = url + "\n";
            _lastHttpResponse += EntityUtils.toString(responseEntity, "UTF-8");
        }

        Logym.d("executeRequestGet", "executeRequestGet******: " + strResult);

        return strResult;
    }

    public String getCaptcha(String phoneNum) throws ClientProtocolException,
            IOException, AuthenticateException {
        JSONObject params = new JSONObject();
        // A failure while putting a parameter is only printed, and the request still goes out with
        // whatever was added before it.
        try {
            params.put("phoneNumber", phoneNum);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        Logym.d("**getCaptcha**", "***********\u83b7\u53d6\u9a8c\u8bc1\ufffd?***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host + "/sys/getCaptcha.action",
                params.toString());
    }

    public String validateCaptcha(String phoneNum, String captcha)
            throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            params.put("phoneNumber", phoneNum);
            params.put("captcha", captcha);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logym.d("**validateCaptcha**", "***********\u6821\u9a8c\u9a8c\u8bc1\ufffd?***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host
                + "/sys/validateCaptcha.action", params.toString());
    }

    /**
     * Sends phone number, captcha, hashed password, name and the fixed osType 1 that login and
     * checkUpdate also send.
     */
    public String regist(String phoneNum, String captcha, String pwd,
            String name) throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            params.put("phoneNumber", phoneNum);
            params.put("captcha", captcha);
            params.put("password", Md5.getCapMD5(pwd));
            params.put("name", name);
            params.put("osType", 1);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        Logym.d("**regist**", "***********注册***********");
        return executeRequest(_host + "/custom/regist.action",
                params.toString());
    }

    /**
     * 登录
     * 
     * @param phoneNum
     * @param pwd
     * @return
     * @throws org.apache.http.client.ClientProtocolException
     * @throws java.io.IOException
     * @throws AuthenticateException
     */
    public String login(String phoneNum, String pwd)
            throws ClientProtocolException, IOException,
            AuthenticateException {
        // Cookies set by this reply are kept in the shared client's cookie store and are sent with
        // later requests made through that client.
        JSONObject params = new JSONObject();
        try {
            params.put("phoneNumber", phoneNum);
            params.put("password", Md5.getCapMD5(pwd));
            params.put("osType", 1);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        Logym.d("**login**", "***********登录***********");
        return executeRequest(_host + "/custom/login.action",
                params.toString());
    }

    public String logout() throws ClientProtocolException, IOException,
            AuthenticateException {
        // Sends an empty object "{}" as the body; generateToken and getReminds do the same.
        JSONObject params = new JSONObject();
        Logym.d("**logout**", "***********\ufffd?\u51fa\u767b\ufffd?***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host + "/custom/logout.action",
                params.toString());
    }

    public String resetPassword(String phoneNum, String captcha, String pwd)
            throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            params.put("phoneNumber", phoneNum);
            params.put("captcha", captcha);
            // password网络传输是密文（MD5）形式
            params.put("password", Md5.getCapMD5(pwd));
        } catch (JSONException e) {

            e.printStackTrace();
        }
        Logym.d("**resetPassword**", "***********重置密码***********");
        return executeRequest(_host
                + "/custom/resetPassword.action", params.toString());
    }

    public String modifyPassword(String oldPwd, String pwd)
            throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            // password网络传输是密文（MD5）形式
            params.put("oldPassword", (oldPwd == null) ? "" : Md5
                    .getCapMD5(oldPwd));
            params.put("password", Md5.getCapMD5(pwd));
        } catch (JSONException e) {

            e.printStackTrace();
        }
        Logym.d("**modifyPassword**", "***********修改密码***********");
        return executeRequest(_host
                + "/custom/modifyPassword.action", params.toString());
    }

    public String getUserInfo() throws ClientProtocolException, IOException,
            AuthenticateException {
        // Built only for the log; the request body is "" rather than "{}".
        JSONObject params = new JSONObject();
        Logym.d("**getUserInfo**", "***********获取用户信息***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host
                + "/custom/getUserInfo.action", "");
    }

    public String modifyUserInfo(String name) throws ClientProtocolException,
            IOException, AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            params.put("name", name);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        Logym.d("**modifyUserInfo**", "***********修改用户信息***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host
                + "/custom/modifyUserInfo.action", params.toString());
    }

    public String generateToken() throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        Logym.d("**generateToken**", "***********生成评估会话token***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host
                + "/sys/generateToken.action", params.toString());
    }

    public String applyLoan(String name, String phoneNumber, String captcha,
            JSONObject solution) throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            params.put("name", name);
            params.put("phoneNumber", phoneNumber);
            params.put("captcha", captcha);
            // The caller's solution object is nested as it stands, so its own fields go out inside
            // "solution".
            params.put("solution", solution);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logym.d("**applyLoan**", "***********申请贷款***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host + "/ord/applyLoan.action",
                params.toString());
    }

    public String evaluateFailed(String phoneNumber, String token)
            throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            params.put("phoneNumber", phoneNumber);
            params.put("token", token);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        Logym.d("**evaluateFailed**", "***********贷款评估失败***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host
                + "/ord/evaluateFailed.action", params.toString());
    }

    public String submitCreditReport(Long mainOrderId, final List<String> images)
            throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            params.put("ordMainId", mainOrderId);
            // 将图片文件转Base64
            params.put("images", new JSONArray() {
                {
                    for (String imagePath : images) {
                        String base64 = FileManagerFactory
                                .fileToBase64(imagePath);
                        this.put(new JSONObject() {
                            {
                                this.put("data", base64);
                                this.put("type", "jpg");
                            }
                        });
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logym.d("**submitCreditReport**", "***********提交征信报告***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host
                + "/ord/submitCreditReport.action", params.toString());
    }

    public String getMainOrderList(int page, int pageSize)
            throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            // page and pageSize go out as given, with no default or range check on this side.
            params.put("page", page);
            params.put("pageSize", pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logym.d("**getMainOrderList**", "***********获取订单列表***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host
                + "/ord/getMainOrders.action", params.toString());
    }

    public String getOrderList(long mainOrderId) throws ClientProtocolException,
            IOException, AuthenticateException {
        JSONObject params = new JSONObject();

        try {
            params.put("mainOrderId", mainOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logym.d("**getOrderList**", "***********获取订单列表***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host + "/ord/getOrders.action",
                params.toString());
    }

    public String getOrderInfo(long orderNumber)
            throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            params.put("orderNumber", orderNumber);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        Logym.d("**getOrderInfo**", "***********获取订单详情***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host + "/ord/getOrderInfo.action",
                params.toString());
    }

    public String getReminds() throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        Logym.d("**getReminds**", "***********获取提醒列表***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host
                + "/custom/getReminds.action", params.toString());
    }

    public String createRemind(String name, String description, long timeInterval)
            throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            params.put("name", name);
            params.put("description", description);
            // The long is written as a JSON number, so the server receives it as the caller's
            // value without conversion.
            params.put("timeInterval", timeInterval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logym.d("**createRemind**", "***********添加提醒***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host
                + "/custom/createRemind.action", params.toString());
    }

    public String updateRemind(long remindId, String name, String description,
            long timeInterval) throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            // Sent under the key "id"; the other fields match createRemind, so an update sends the
            // full reminder rather than only the changed fields.
            params.put("id", remindId);
            params.put("name", name);
            params.put("description", description);
            params.put("timeInterval", timeInterval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logym.d("**updateRemind**", "***********修改提醒***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host
                + "/custom/updateRemind.action", params.toString());
    }

    public String deleteRemind(long remindId) throws ClientProtocolException,
            IOException, AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            params.put("id", remindId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logym.d("**deleteRemind**", "***********删除提醒***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host
                + "/custom/deleteRemind.action", params.toString());
    }

    /**
     * 评价订单
     */
    public String submitComment(Long orderNumber, int score, String comment) throws ClientProtocolException, IOException,
            AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            // A null Long orderNumber is not rejected here; what it sends depends on JSONObject's
            // handling of null values.
            params.put("orderNumber", orderNumber);
            params.put("score", score);
            params.put("comment", comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logym.d("**comment**", "***********评价订单***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host + "/ord/comment.action", params.toString());
    }

    /**
     * 检查版本更新
     * 
     * @param version 当前版本
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     * @throws AuthenticateException
     */
    public String checkUpdate(String version) throws ClientProtocolException,
            IOException, AuthenticateException {
        JSONObject params = new JSONObject();
        try {
            params.put("osType", 1);
            params.put("version", version);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        Logym.d("**checkUpdate**", "***********\ufffd?\u67e5\u7248\u672c\u66f4\ufffd?***********");
        Logym.d("**params**", params.toString());
        return executeRequest(_host + "/sys/checkUpdate.action",
                params.toString());
    }

    /**
     * 获取评估数据
     * 
     * @param type 评估类型
     * @param token 评估会话token
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String initQuestionModel(int type, String token)
            throws ClientProtocolException, IOException {
        // Goes through the GET path, so the reply is not checked for a "code" of -1. For example,
        // type 2 and token abc request the evaluate host followed by "act=new&type=2&token=abc",
        // with the pairs in map order.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("act", "new");
        params.put("type", type);
        params.put("token", token);
        return executeRequestGet(_evaluateHost, params);
    }

    /**
     * 提交答卷
     * 
     * @param answer 答卷数据JSON字符串
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     * @throws AuthenticateException
     */
    public String submitAnswer(String answer) throws ClientProtocolException,
            IOException, AuthenticateException {
        Logym.d("submit", answer);
        // "act=submit" is appended directly to the evaluate host, and the answer text is the body
        // as the caller built it. This path uses executeRequest, so a reply whose "code" is -1
        // throws AuthenticateException.
        return executeRequest(_evaluateHost + "act=submit",
                answer);
    }

    /**
     * Holds the status of the latest request made through any path of this instance, so read it
     * right after the call in question.
     */
    public int getLastHttpCode() {
        return _lastHttpCode;
    }

    /**
     * May be null if no request has failed yet, or stale after a later success.
     */
    public String getLastHttpResponse() {
        return _lastHttpResponse;
    }

}
