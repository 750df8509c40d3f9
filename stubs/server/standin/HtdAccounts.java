package standin;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTD stand-in, customers of stubs/data/htd/accounts.xml (alias = mobile number):
 * "web.RegisterProzess" mode 0 gives a region's registration settings (control questions,
 * payment types, terms); "web.RetrieveNewPinProzess" checks number, control question and answer
 * and sets a new PIN (the SMS is left out); "generic.FreischaltenProzess" unlocks the account of
 * the alias when its PIN hash matches; "generic.TicketBestaetigungProzess" takes a ticket's
 * receipt; "generic.StornoProzess" cancels a ticket of the customer's store; "web.ManageNewsProcess"
 * and "generic.SyncTicketStoreProzess" bring the customer's messages (each to a device once) and,
 * the store, the customer's tickets.
 */
final class HtdAccounts {
    private final Map<String, String> questions = new HashMap<>();
    private final List<String> questionOrder = new ArrayList<>();
    private final Map<String, Element> accounts = new HashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final Set<String> delivered = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();

    HtdAccounts(Path data) {
        Element doc = HtdServer.load(data.resolve("accounts.xml")).getDocumentElement();
        for (Element e : HtdServer.elements(doc, "question")) {
            questions.put(e.getAttribute("key"), e.getTextContent().trim());
            questionOrder.add(e.getAttribute("key"));
        }
        for (Element e : HtdServer.elements(doc, "account")) {
            accounts.put(e.getAttribute("mob"), e);
            pins.put(e.getAttribute("mob"), e.getAttribute("pin"));
        }
    }

    void register(HtdServer server) {
        server.process("web.RegisterProzess", this::registration);
        server.process("web.RetrieveNewPinProzess", this::newPin);
        server.process("generic.FreischaltenProzess", this::unlock);
        server.process("generic.TicketBestaetigungProzess", this::confirm);
        server.process("generic.StornoProzess", this::cancel);
        server.process("web.ManageNewsProcess",
                (data, r, out) -> messages(account(HtdServer.text(data, "alias")), r.device, out));
        server.process("generic.SyncTicketStoreProzess", (data, r, out) -> {
            Element account = account(r.alias);
            out.append("<tickets>");
            for (Element t : HtdServer.elements(account, "ticket")) {
                out.append("<ticket id=\"").append(HtdServer.esc(t.getAttribute("id"))).append("\" kvpId=\"")
                        .append(t.getAttribute("kvpId")).append("\" title=\"").append(HtdServer.esc(t.getAttribute("title")))
                        .append("\" validFrom=\"").append(t.getAttribute("validFrom")).append("\" validUntil=\"")
                        .append(t.getAttribute("validUntil")).append("\">").append(HtdServer.esc(t.getTextContent()))
                        .append("</ticket>");
            }
            out.append("</tickets>");
            messages(account, r.device, out);
        });
    }

    /** The registration settings of a region (mode 0); registering itself happens on the web. */
    private void registration(Element data, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        Element reg = HtdServer.child(data, "regData");
        if (!HtdServer.text(reg, "mode").equals("0")) {
            throw new HtdServer.Failure("Die Registrierung ist nur im Web möglich.");
        }
        String page = r.baseUrl + "/portals/web/x/" + HtdServer.text(reg, "kvp") + "/";
        out.append("<mode>0</mode><kmTypen><KM_DPA/><KM_REISEPASS/></kmTypen><kontrollFragen>");
        for (String key : questionOrder) {
            out.append('<').append(key).append(" displayName=\"").append(HtdServer.esc(questions.get(key))).append("\"/>");
        }
        out.append("</kontrollFragen><bezTypen><BEZ_LEV/><BEZ_CREDITCARD/></bezTypen><agb>").append(page)
                .append("agb.html</agb><ds>").append(page).append("de/datenschutz.html</ds>");
    }

    private void newPin(Element data, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        Element query = HtdServer.child(data, "getNewPIN");
        Element account = accounts.get(HtdServer.text(query, "mob"));
        if (account == null) {
            throw new HtdServer.Failure("Zu dieser Handynummer gibt es kein Konto.");
        }
        if (!HtdServer.text(query, "question").equals("BF_" + account.getAttribute("question"))
                || !HtdServer.text(query, "answer").equalsIgnoreCase(account.getAttribute("answer"))) {
            throw new HtdServer.Failure("Kontrollfrage oder Antwort stimmen nicht.");
        }
        pins.put(account.getAttribute("mob"), String.format("%04d", random.nextInt(10000)));
        out.append("<msg>Die neue PIN wurde per SMS gesendet.</msg>");
    }

    private void unlock(Element data, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        String pin = pins.get(r.alias);
        if (pin == null || !md5(pin).equals(r.scode)) {
            throw new HtdServer.Failure("Handynummer oder PIN stimmen nicht.");
        }
        out.append("<msg>Das Konto ist freigeschaltet.</msg>");
    }

    private void confirm(Element data, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        String id = HtdServer.text(data, "confirmTicket");
        if (id.isEmpty()) {
            throw new HtdServer.Failure("Kein Ticket angegeben.");
        }
        out.append("<confirmed id=\"").append(HtdServer.esc(id)).append("\"/>");
    }

    private void cancel(Element data, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        String id = HtdServer.text(data, "storno");
        for (Element t : HtdServer.elements(account(r.alias), "ticket")) {
            if (t.getAttribute("id").equals(id)) {
                t.getParentNode().removeChild(t);
                out.append("<storno id=\"").append(HtdServer.esc(id)).append("\"/>");
                return;
            }
        }
        throw new HtdServer.Failure("Dieses Ticket kann nicht storniert werden.");
    }

    /** The account's messages this device has not had yet. */
    private void messages(Element account, String device, StringBuilder out) {
        NodeList list = account.getElementsByTagName("message");
        out.append("<news>");
        for (int i = 0; i < list.getLength(); i++) {
            Element m = (Element) list.item(i);
            if (delivered.add(device + "#" + account.getAttribute("mob") + "#" + i)) {
                out.append("<message date=\"").append(m.getAttribute("date")).append("\" title=\"")
                        .append(HtdServer.esc(m.getAttribute("title"))).append("\">")
                        .append(HtdServer.esc(m.getTextContent().trim())).append("</message>");
            }
        }
        out.append("</news>");
    }

    private Element account(String alias) throws HtdServer.Failure {
        Element account = accounts.get(alias);
        if (account == null) {
            throw new HtdServer.Failure("Unbekannter Kunde.");
        }
        return account;
    }

    private static String md5(String pin) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(pin.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
