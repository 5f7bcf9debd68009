// Replacement for the operator's SMS and dial side of the app's backend: short codes and keywords
// from the app's content file change the subscribers held by the replacement server. Used by the
// tests and the run command.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

class Operator {
    private final Backend backend;
    // subscriber -> {short code, number to share with, amount} awaiting Yes/No
    private final Map<String, String[]> pendingShare = new HashMap<String, String[]>();

    Operator(Backend backend) {
        this.backend = backend;
    }

    /** Argument text after keyword kw if body is kw or kw + " " + args; null if not. */
    private static String args(String cmd, String to, String body) {
        String[] c = cmd.split(",");
        if (c.length != 2 || !c[1].trim().equals(to)) {
            return null;
        }
        String kw = c[0].trim().toUpperCase(Locale.ENGLISH);
        String b = body.toUpperCase(Locale.ENGLISH);
        return b.equals(kw) ? "" : b.startsWith(kw + " ") ? body.substring(kw.length()).trim() : null;
    }

    List<StubServer.Reply> sms(String from, String to, String body) throws Exception {
        from = Backend.norm(from);
        body = body.trim();
        System.out.println("[sms] " + from + " -> " + to + ": " + body);
        List<StubServer.Reply> out = new ArrayList<StubServer.Reply>();
        JSONObject s = backend.sub(from);
        if (s == null) {
            return out;
        }
        String[] p = pendingShare.get(from);
        if (p != null && p[0].equals(to) && (body.equalsIgnoreCase("Yes") || body.equalsIgnoreCase("No"))) {
            pendingShare.remove(from);
            double amount = Double.parseDouble(p[2]);
            if (body.equalsIgnoreCase("No")) {
                out.add(new StubServer.Reply(to, "Your balance share request has been cancelled."));
            } else if (Backend.balance(s) < amount) {
                out.add(new StubServer.Reply(to, "Insufficient balance. Your balance is Rs. " + money(Backend.balance(s)) + "."));
            } else {
                Backend.setBalance(s, Backend.balance(s) - amount);
                out.add(new StubServer.Reply(to, "Rs. " + p[2] + " has been shared with " + p[1] + ". Your new balance is Rs. "
                    + money(Backend.balance(s)) + "."));
            }
        }
        for (Element svc : backend.content.services()) {
            String title = Content.title(svc, "TITLE");
            String equip = Content.text(svc, "EQUIPID");
            String deact = Content.text(svc, "DEACTIVATIONCOMMAND");
            JSONArray subscribed = s.getJSONArray("services");
            for (String cmd : deact.split("\\|")) {
                if (args(cmd, to, body) != null) {
                    int i = Backend.indexOf(subscribed, null, equip);
                    if (i >= 0) {
                        subscribed.remove(i);
                    }
                    out.add(new StubServer.Reply(to, equip.equals("0") ? "Your request to stop " + title + " has been received."
                        : "You have unsubscribed from " + title + "."));
                }
            }
            for (String cmd : Content.text(svc, "SMSCOMMAND").split("\\|")) {
                String a = args(cmd, to, body);
                if (a == null) {
                    continue;
                }
                if (equip.equals("RADIUS_RECHARGE")) {
                    out.add(new StubServer.Reply(to, a.matches("\\d{14}") ? recharge(s) : "Invalid scratch card number."));
                } else if (equip.equals("0") && (deact.isEmpty() || deact.equals("0"))) {
                    String[] w = a.split("\\s+");
                    if (w.length < 2 || Backend.norm(w[0]).length() != 10 || !w[1].matches("\\d+")) {
                        out.add(new StubServer.Reply(to, "Invalid request. Send " + cmd.split(",")[0].trim() + " <number> <amount>."));
                    } else {
                        pendingShare.put(from, new String[] {to, w[0], w[1]});
                        out.add(new StubServer.Reply(to, "Reply Yes to share Rs. " + w[1] + " with " + w[0]));
                    }
                } else if (equip.equals("0")) {
                    out.add(new StubServer.Reply(to, "Your request for " + title + " has been received."));
                } else {
                    if (Backend.indexOf(subscribed, null, equip) < 0) {
                        subscribed.put(equip);
                    }
                    out.add(new StubServer.Reply(to, "You have subscribed to " + title + "."));
                }
            }
        }
        for (Element action : backend.content.items("ActionItem")) {
            String cmd = Content.text(action, "Command");
            if (args(cmd, to, body) != null && cmd.toUpperCase(Locale.ENGLISH).startsWith("BAL,")) {
                out.add(new StubServer.Reply(to, Backend.prepaid(s) ? "Your balance is Rs. " + money(Backend.balance(s)) + "."
                    : "Your current bill is Rs. " + s.getJSONObject("POSTBillInfo").getString("TOTAL_AMT") + "."));
            }
        }
        for (StubServer.Reply r : out) {
            System.out.println("[sms] " + r.from + " -> " + from + ": " + r.body);
        }
        return out;
    }

    String dial(String from, String code) throws Exception {
        from = Backend.norm(from);
        code = code.replace("%23", "#");
        System.out.println("[dial] " + from + ": " + code);
        JSONObject s = backend.sub(from);
        String msg = null;
        for (Element svc : s == null ? new ArrayList<Element>() : backend.content.services()) {
            String dial = Content.text(svc, "DIALCOMMAND");
            String equip = Content.text(svc, "EQUIPID");
            if (dial.isEmpty() || dial.equals("0")) {
                continue;
            }
            if (equip.equals("RADIUS_RECHARGE")) {
                if (code.startsWith(dial) && code.substring(dial.length()).matches("\\d{14}#")) {
                    msg = recharge(s);
                }
            } else if (code.equals(dial) && !equip.equals("0")) {
                JSONArray subscribed = s.getJSONArray("services");
                int i = Backend.indexOf(subscribed, null, equip);
                if (i >= 0) {
                    subscribed.remove(i);
                    msg = "You have unsubscribed from " + Content.title(svc, "TITLE") + ".";
                } else {
                    subscribed.put(equip);
                    msg = "You have subscribed to " + Content.title(svc, "TITLE") + ".";
                }
            }
        }
        if (msg != null) {
            System.out.println("[dial] " + msg);
        }
        return msg;
    }

    private static String recharge(JSONObject s) throws Exception {
        if (!Backend.prepaid(s)) {
            return "Scratch cards are for prepaid numbers only.";
        }
        Backend.setBalance(s, Backend.balance(s) + 100);
        s.getJSONArray("payments").put(new JSONObject().put("Amount", "100").put("Date", Backend.today(0)).put("Type", "Scratch Card"));
        return "Your account has been recharged with Rs. 100. Your new balance is Rs. " + money(Backend.balance(s)) + ".";
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
