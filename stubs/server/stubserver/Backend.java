// Replacement for the app's backend ClientService.svc: the operations the app calls, on subscribers
// seeded from subscribers.json and held in memory. Used by the tests and the run command; reached
// through the JVM proxy setting.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

class Backend {
    /** One HTTP answer. */
    static class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    final Content content;
    private final JSONArray questions;
    private final Map<String, JSONObject> subs = new HashMap<String, JSONObject>();
    private final Map<String, String> tokens = new HashMap<String, String>();

    Backend() throws Exception {
        content = new Content();
        String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("subscribers.file",
                "stubs/server/subscribers.json"))), StandardCharsets.UTF_8);
        JSONObject o = new JSONObject(seed);
        questions = o.getJSONArray("questions");
        JSONArray list = o.getJSONArray("subscribers");
        for (int i = 0; i < list.length(); i++) {
            subs.put(list.getJSONObject(i).getString("SUBNO"), list.getJSONObject(i));
        }
    }

    /** Last 10 digits of a number ("03001234567" -> "3001234567"). */
    static String norm(String n) {
        String d = n == null ? "" : n.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    JSONObject sub(String subno) {
        return subs.get(norm(subno));
    }

    void forgetTokens() {
        tokens.clear();
    }

    static boolean prepaid(JSONObject s) throws Exception {
        return s.getString("SUB_TYPE").equals("PREP");
    }

    static String today(int plusDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(c.getTime());
    }

    static Resp json(String key, Object value) throws Exception {
        JSONObject o = new JSONObject();
        o.put(key, value);
        return new Resp(200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Resp text(int status, String msg) {
        return new Resp(status, "text/plain", msg.getBytes(StandardCharsets.UTF_8));
    }

    private static Resp ret(String key, int retval, String msg) throws Exception {
        return json(key, new JSONObject().put("RETVAL", retval).put("RET_MSG", msg));
    }

    private static JSONObject subInfo(JSONObject s, int retval) throws Exception {
        return new JSONObject().put("RETVAL", retval).put("SUBNO", s.getString("SUBNO")).put("SUB_TYPE", s.getString("SUB_TYPE"));
    }

    Resp call(String op, String auth, String body) throws Exception {
        JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject s = sub(in.optString("subno"));
        if (op.equals("GetAccountStatus")) {
            JSONObject r = new JSONObject().put("SubInfo", JSONObject.NULL).put("Question", JSONObject.NULL);
            if (s == null) {
                r.put("retVal", 0);
            } else if (s.getBoolean("registered")) {
                r.put("retVal", 1).put("SubInfo", subInfo(s, 1));
            } else {
                r.put("retVal", 2).put("Question", questions);
            }
            return json("GetAccountStatusResult", r);
        }
        if (op.equals("RegisterUserV2")) {
            if (s == null) {
                JSONObject none = new JSONObject().put("RETVAL", 0).put("SUBNO", in.optString("subno")).put("SUB_TYPE", "");
                return json("RegisterUserV2Result", new JSONObject().put("SubInfo", none));
            }
            s.put("questionId", in.getInt("questionId")).put("answer", in.getString("answer")).put("registered", true);
            if (!in.isNull("email") && !in.getString("email").isEmpty()) {
                s.put("Email", in.getString("email"));
            }
            System.out.println("[sms] PIN for " + s.getString("SUBNO") + ": " + s.getString("pin"));
            return json("RegisterUserV2Result", new JSONObject().put("SubInfo", subInfo(s, prepaid(s) ? 1 : 2)));
        }
        if (op.equals("ForgetPasswordV2")) {
            if (s == null || !s.getBoolean("registered")) {
                return text(400, "(0x000)This number is not registered.");
            }
            return json("ForgetPasswordV2Result", new JSONObject().put("Email", s.opt("Email")).put("Question", questions));
        }
        if (op.equals("RetrievePasswordV2")) {
            boolean email = in.getBoolean("isEmail");
            boolean ok = s != null && s.getBoolean("registered") && (email ? !s.isNull("Email")
                : in.getInt("questionId") == s.getInt("questionId") && in.getString("answer").trim().equalsIgnoreCase(s.getString("answer")));
            if (ok) {
                // As with registration, the retrieved PIN is only printed, tagged for email or
                // SMS, and no message is delivered.
                System.out.println((email ? "[email] to " + s.getString("Email") + ": " : "[sms] ") + "PIN for " + s.getString("SUBNO") + ": " + s.getString("pin"));
            }
            return json("RetrievePasswordV2Result", ok);
        }
        if (op.equals("loginUser")) {
            String[] a = (auth + ":::").split(":", -1);
            s = a[0].equals("login") ? sub(a[1]) : null;
            if (s == null || !s.getBoolean("registered")) {
                return text(400, "(0x000)This number is not registered.");
            }
            if (!s.getString("pin").equals(a[2])) {
                return text(400, "(0x000)Incorrect PIN. Please try again.");
            }
            int clientVer;
            try {
                clientVer = Integer.parseInt(a[3]);
            } catch (NumberFormatException e) {
                clientVer = 0;
            }
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            tokens.put(token, s.getString("SUBNO"));
            JSONObject r = new JSONObject().put("IsUpdateRequire", clientVer < content.version).put("Version", content.version)
                .put("isTestingDevice", false).put("deviceId", s.optString("deviceId", "")).put("TOKEN", token)
                .put("SUB_TYPE", s.getString("SUB_TYPE")).put("Customername", s.getString("Customername"))
                .put("SubscriberType", s.getString("SubscriberType"));
            return json("LoginUserResult", r);
        }
        String subno = auth.startsWith("token:") ? tokens.get(auth.substring(6)) : null;
        if (subno == null) {
            // status 403, not 401: the JDK client drops the error body of a 401 in streaming mode
            return text(403, "401(0x000) Your session has expired.");
        }
        return tokenCall(op, in, subs.get(subno));
    }

    private Resp tokenCall(String op, JSONObject in, JSONObject s) throws Exception {
        JSONObject pre = s.optJSONObject("PrepaidInfo");
        JSONObject shared = s.getJSONObject("SharedBundleInfo");
        JSONArray services = s.getJSONArray("services");
        if (op.equals("getServicesSubList")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < services.length(); i++) {
                sb.append(i == 0 ? "" : "|").append(services.getString(i));
            }
            return json("GetServicesSubListResult", sb.toString());
        }
        if (op.equals("isServiceInstalled")) {
            boolean on = false;
            for (String e : in.getString("equipID").split(",")) {
                on |= indexOf(services, null, e.trim()) >= 0;
            }
            return json("isServiceInstalledResult", on);
        }
        if (op.equals("ChangePIN")) {
            boolean ok = s.getString("pin").equals(in.getString("xPin"));
            if (ok) {
                s.put("pin", in.getString("nPin"));
            }
            return json("ChangePINResult", ok);
        }
        if (op.equals("PCodeRetrieve")) {
            boolean ok = s.getString("cnic").equals(in.optString("cnic"));
            return json("PCodeRetrieveResult", ok ? s.getString("SUBNO") + "|" + s.getString("puk") : "null");
        }
        if (op.equals("SaveEmailAddress")) {
            s.put("Email", in.getString("Email"));
            return json("SaveEmailAddressResult", true);
        }
        if (op.equals("SaveDeviceId")) {
            s.put("deviceId", in.getString("deviceid"));
            return json("SaveDeviceIdResult", true);
        }
        if (op.equals("GetXML")) {
            return json("GetXMLResult", new JSONObject().put("enXML", content.xml()));
        }
        if (op.equals("GetImage")) {
            byte[] png = content.image(in.optString("ID"));
            return png == null ? text(404, "(0x000)Image not found.") : new Resp(200, "image/png", png);
        }
        if (op.equals("GetAccInfo")) {
            String[] keys = {"SUBNO", "CONNDATE", "PREPOST_PAID", "SubscriberType", "postpaid_PACKAGE", "PrepaidInfo", "SharedBundleInfo"};
            return json("GetAccInfoResult", new JSONObject(s, keys));
        }
        if (op.equals("GetBillInfo")) {
            JSONObject r = new JSONObject().put("SubscriberType", s.getString("SubscriberType")).put("SharedBundleInfo", shared);
            if (pre != null) {
                r.put("PREPBillInfo", new JSONObject(pre, new String[] {"accountBalance", "DataBundle2G", "DataBundle4G"}));
            } else {
                r.put("POSTBillInfo", s.getJSONObject("POSTBillInfo"));
            }
            return json("GetBillInfoResult", r);
        }
        if (op.equals("GetPostpaidUsageV2")) {
            return json("GetPostpaidUsageV2Result", pre != null ? new JSONObject().put("RETCODE", 0) : s.getJSONObject("usage"));
        }
        if (op.equals("GetPaymentHistory")) {
            JSONArray p = s.getJSONArray("payments");
            return json("GetPaymentHistoryResult", new JSONObject().put("P_RESP", p.length() > 0 ? "SUCCESS" : "NO RECORD FOUND")
                .put("P_PAYMENT_HISTORY", p));
        }
        if (op.equals("FNFRequest")) {
            return json("FNFRequestResult", fnf(s, in.getString("type"), norm(in.getString("command"))));
        }
        if (op.equals("GPRSAct")) {
            return gprs(s, pre, in.getString("command"));
        }
        if (op.equals("SMSBundelAct")) {
            Element e = content.item("SMS", "ID", in.getString("command"));
            if (pre == null || e == null || Content.text(e, "SubType").equals("Postpaid")) {
                return ret("SMSBundelActResult", 1, "Invalid SMS bundle.");
            }
            pre.put("currentSmsBundle", in.getString("command"));
            return ret("SMSBundelActResult", 0, "Your SMS bundle request has been processed.");
        }
        if (op.equals("SMSBundleActivationPost")) {
            Element e = content.item("SMS", "ID", in.getString("command"));
            JSONObject err = new JSONObject().put("RETVAL", 0).put("RET_MSG", "Your SMS bundle request has been processed.");
            if (pre != null || e == null || Content.text(e, "SubType").equals("Prepaid")) {
                err.put("RETVAL", 1).put("RET_MSG", "Invalid SMS bundle.");
            } else {
                s.put("smsPackage", in.getString("command"));
            }
            return json("SMSBundleActivationPostResult", new JSONObject().put("error", err));
        }
        if (op.equals("ViewSmsBundlePost")) {
            String pkg = s.optString("smsPackage", "");
            JSONObject err = new JSONObject().put("RETVAL", pkg.isEmpty() ? 11 : 0).put("RET_MSG", "Success");
            return json("ViewSmsBundlePostResult", new JSONObject().put("error", err).put("smsPackage", pkg));
        }
        if (op.equals("PackageActivation")) {
            Element e = content.item("Voice", "ID", in.getString("command"));
            if (pre == null || e == null) {
                return ret("PackageActivationResult", 1, "Invalid package.");
            }
            pre.put("currentPackage", in.getString("command")).put("currentPackageDesc", Content.title(e, "Name"));
            return ret("PackageActivationResult", 0, "Your package has been changed.");
        }
        if (op.equals("SharedBundleAccountRequest")) {
            String key = "SharedBundleAccountRequestResult";
            String kw = in.getString("keyword");
            if (in.getString("command").equals("D")) {
                if (shared.getJSONArray("DataBucket").length() == 0) {
                    return ret(key, 1, "No shared bundle is active.");
                }
                shared.put("DataBucket", new JSONArray());
                return ret(key, 0, "Your shared bundle has been deactivated.");
            }
            Element e = content.item("Data", "ID", kw);
            if (e == null || !Content.text(e, "Shared").equals("1") || Content.sizeMb(e).equals("0 MB")) {
                return ret(key, 1, "Invalid shared bundle.");
            }
            JSONObject b = new JSONObject().put("Name", kw).put("NameDesc", Content.title(e, "Name"))
                .put("Expiry", today(30)).put("Value", Content.sizeMb(e));
            shared.put("DataBucket", new JSONArray().put(b));
            return ret(key, 0, "Your shared bundle has been activated.");
        }
        if (op.equals("SharedBundleChildRequest")) {
            return json("SharedBundleChildRequestResult", child(shared.getJSONArray("ChildList"), in.getString("command"),
                norm(in.getString("Childsubno"))));
        }
        return text(404, "(0x000)Unknown operation " + op + ".");
    }

    /** Index of value in arr (strings) or of the object whose key equals value. */
    static int indexOf(JSONArray arr, String key, String value) throws Exception {
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.get(i);
            if (value.equals(key == null ? o.toString() : ((JSONObject) o).optString(key))) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject fnf(JSONObject s, String type, String number) throws Exception {
        JSONArray list = s.getJSONArray("fnf");
        JSONObject r = new JSONObject().put("P_RESP", "Success");
        int i = indexOf(list, "Number", number);
        if (type.equals("List")) {
            r.put("Voice_Package", prepaid(s) ? s.getJSONObject("PrepaidInfo").getString("currentPackage") : s.getString("postpaid_PACKAGE"));
            r.put("P_FNF_LIST", list);
        } else if (type.equals("Add")) {
            if (i >= 0) {
                r.put("P_RESP", "This number is already in your FnF list.");
            } else if (list.length() >= 5) {
                r.put("P_RESP", "You can have at most 5 FnF numbers.");
            } else {
                list.put(new JSONObject().put("Number", number));
            }
        } else if (i < 0) {
            r.put("P_RESP", "This number is not in your FnF list.");
        } else {
            list.remove(i);
        }
        return r;
    }

    private Resp gprs(JSONObject s, JSONObject pre, String cmd) throws Exception {
        boolean off = cmd.endsWith("OFF");
        String id = off ? cmd.substring(0, cmd.length() - 3) : cmd;
        Element e = content.item("Data", "ID", id);
        if (e == null || Content.text(e, "Shared").equals("1")) {
            return ret("GPRSActResult", 1, "Invalid data bundle.");
        }
        JSONArray list;
        JSONObject b;
        String size = Content.sizeMb(e);
        if (pre != null) {
            String type = Content.text(e, "DataType").equals("2G") ? "DataBundle2G" : "DataBundle4G";
            if (pre.getJSONObject(type).optJSONArray("DataBundleList") == null) {
                // no bundle yet: the server reports a non-zero code and no list until one is active
                pre.getJSONObject(type).put("ReturnCode", 0).put("DataBundleList", new JSONArray());
            }
            list = pre.getJSONObject(type).getJSONArray("DataBundleList");
            b = new JSONObject().put("Name", id).put("Expiry", today(30)).put("Value", size);
        } else {
            list = s.getJSONObject("usage").getJSONArray("dataBucketList");
            b = new JSONObject().put("name", id).put("expiry", today(30)).put("total", size).put("used", "0 MB").put("value", size);
        }
        int i = indexOf(list, pre != null ? "Name" : "name", id);
        if (off) {
            if (i < 0) {
                return ret("GPRSActResult", 1, "This data bundle is not active.");
            }
            list.remove(i);
            return ret("GPRSActResult", 0, "Your data bundle has been deactivated.");
        }
        if (i >= 0) {
            list.put(i, b);
        } else {
            list.put(b);
        }
        return ret("GPRSActResult", 0, "Your data bundle has been activated.");
    }

    private static JSONObject child(JSONArray children, String command, String number) throws Exception {
        JSONObject r = new JSONObject().put("RETVAL", 0).put("RET_MSG", "Success").put("ChildList", children);
        int i = indexOf(children, "Name", number);
        if (command.equals("Add")) {
            if (i >= 0) {
                r.put("RETVAL", 1).put("RET_MSG", "This number already shares your bundle.");
            } else if (children.length() >= 2) {
                r.put("RETVAL", 1).put("RET_MSG", "You can share your bundle with at most 2 numbers.");
            } else {
                children.put(new JSONObject().put("Name", number));
            }
        } else if (command.equals("Del")) {
            if (i < 0) {
                r.put("RETVAL", 1).put("RET_MSG", "This number does not share your bundle.");
            } else {
                children.remove(i);
            }
        }
        return r;
    }

    static double balance(JSONObject s) throws Exception {
        JSONObject pre = s.optJSONObject("PrepaidInfo");
        return pre == null ? 0 : Double.parseDouble(pre.getString("accountBalance"));
    }

    static void setBalance(JSONObject s, double v) throws Exception {
        s.getJSONObject("PrepaidInfo").put("accountBalance", String.format(Locale.US, "%.2f", v));
    }
}
