// Stand-in for the agent server and the account server that the phone-binding screen talks to: not the real
// servers, a small replacement that keeps its state in memory. Run from the project's root:
//   java stubs/AccountServer.java [agents file, default stubs/agents.txt]
// It listens on 127.0.0.1:8008; stubs/hosts maps agent-server.example there.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class AccountServer implements HttpHandler
{
    public static final int PORT = 8008;

    private final Set<String> agents = new HashSet<>();
    private final Map<String, String[]> bound = new HashMap<>();   // number -> {account, password}
    private final Map<String, String[]> pending = new HashMap<>(); // number -> {account, password, code or null}
    private final Random random = new Random();
    private int nextAccount = 80000001;

    public static void main(String[] args) throws IOException
    {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/agents.txt"));
        System.out.println("Agent and account server stand-in on 127.0.0.1:" + PORT);
    }

    public static HttpServer start(Path agentsFile) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new AccountServer(agentsFile));
        server.start();
        return server;
    }

    AccountServer(Path agentsFile) throws IOException
    {
        for (String line : Files.readAllLines(agentsFile))
        {
            if (!line.trim().isEmpty())
            {
                agents.add(line.trim());
            }
        }
    }

    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        String ret;
        try
        {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
            if (exchange.getRequestURI().getPath().endsWith("/isagent.php"))
            {
                ret = code(agents.contains(text(request, "agent")) ? 0 : 1);
            }
            else if ("1".equals(text(request, "validate")))
            {
                ret = bind(request);
            }
            else
            {
                ret = code(validate(request) ? 0 : -1);
            }
        }
        catch (Exception e)
        {
            ret = code(2);
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root><ret>" + ret + "</ret></Root>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private String bind(Document request)
    {
        String number = text(request, "msisdn");
        String password = text(request, "password");
        if (number.isEmpty() || password.isEmpty())
        {
            return code(2);
        }
        String[] account = bound.get(number);
        if (account != null)
        {
            return account[1].equals(password)
                    ? code(0) + element("number", account[0]) + element("password", password) : code(-1);
        }
        String sent = null;
        if (!"1".equals(text(request, "smsvalidate")))
        {
            sent = String.format("%06d", random.nextInt(1000000));
            System.out.println("SMS to " + number + ": " + sent);
        }
        String newAccount = String.valueOf(nextAccount++);
        pending.put(number, new String[] { newAccount, password, sent });
        return code(1) + element("number", newAccount) + element("validatecode", sent == null ? "0" : "1");
    }

    private boolean validate(Document request)
    {
        String number = text(request, "msisdn");
        String password = text(request, "password");
        String[] account = bound.get(number);
        if (account != null)
        {
            return account[1].equals(password);
        }
        String[] waiting = pending.get(number);
        if (waiting == null || !waiting[1].equals(password)
                || (waiting[2] != null && !waiting[2].equals(text(request, "validatecode"))))
        {
            return false;
        }
        pending.remove(number);
        bound.put(number, new String[] { waiting[0], waiting[1] });
        return true;
    }

    private static String text(Document request, String tag)
    {
        NodeList nodes = request.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String code(int code)
    {
        return element("code", String.valueOf(code));
    }

    private static String element(String tag, String value)
    {
        return "<" + tag + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag + ">";
    }
}
