// Stand-in for the company's server, which cannot be had here: company look-up, login with a session
// cookie, user info and the SMS password reset, for the companies and users in company.txt beside it.
// The SMS it would send is printed to its log. It also serves requests sent to it as an HTTP proxy
// (absolute URIs), which is how a run points the app at it. The company look-up is served over HTTPS
// only, on port 443 (certificate for pub.example in pub.p12 beside it; stubs/hosts maps the name here).
// Run from the project root: java stubs/server/CompanyServer.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a loopback HTTP port and HTTPS on 443 through one handler, with users and companies
 * loaded from company.txt at construction. Each request's URL-encoded body is read as a form, and
 * its code field is used as the company code or the account. Login stores a random session id in
 * the sessions map and sets it as a cookie, which getUserInfo later looks up. getVerifyCode stores
 * a six-digit code in smsCodes, which checkSmsCode only compares and resetPassword removes once
 * the password is changed. Every reply is HTTP 200 with the outcome in the JSON code field, except
 * the 302 redirect.
 */
public class CompanyServer {
    private final Map<String, String[]> companies = new HashMap<>(); // code -> address, name
    private final Map<String, String[]> users = new ConcurrentHashMap<>(); // account -> password, name, mobile
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session id -> account
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>(); // account -> code
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final HttpsServer https;

    public CompanyServer(int port) throws IOException, GeneralSecurityException {
        for (String line : Files.readAllLines(Path.of("stubs/server/company.txt"))) {
            String[] f = line.split("\\s+");
            if (f[0].equals("company")) companies.put(f[1], new String[] {f[2], f[3]});
            if (f[0].equals("user")) users.put(f[1], new String[] {f[2], f[3], f[4]});
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls("stubs/server/pub.p12")));
        https.createContext("/", this::handle);
        https.start();
    }

    // Server-side TLS with the key in a stand-in's PKCS12 file (password stubpass).
    public static SSLContext tls(String keyFile) throws IOException, GeneralSecurityException {
        char[] password = "stubpass".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(keyFile), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        CompanyServer stub = new CompanyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("company server on port " + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String path = ex.getRequestURI().getPath();
        String account = form.get("code");
        String[] user = account == null ? null : users.get(account);
        String answer;
        switch (path) {
            case "/pub/sys/company/getIp.do":
                String[] company = companies.get(account);
                answer = !(ex instanceof HttpsExchange) ? fail(403, "请使用 HTTPS")
                        : company == null ? fail(404, "公司编码不存在")
                        : ok("{\"url\":\"" + company[0] + "\",\"name\":\"" + company[1] + "\"}");
                break;
            case "/login/login.do":
                if (user == null || !user[0].equals(form.get("password"))) {
                    answer = fail(401, "用户名或密码错误");
                    break;
                }
                String id = UUID.randomUUID().toString();
                sessions.put(id, account);
                ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + id + "; Path=/; HttpOnly");
                answer = ok("{}");
                break;
            case "/sys/login/getVerifyCode.do":
                if (user == null) {
                    answer = fail(404, "账号不存在");
                    break;
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(account, code);
                System.out.println("SMS to " + user[2] + ": 验证码 " + code);
                answer = ok("{}");
                break;
            case "/sys/login/checkSmsCode.do":
            case "/sys/login/resetPassword.do":
                String password = form.get("password");
                if (user == null || !form.getOrDefault("smsCode", "").equals(smsCodes.get(account))) {
                    answer = fail(400, "验证码错误");
                } else if (path.endsWith("checkSmsCode.do")) {
                    answer = ok("{}");
                } else if (password == null || password.isEmpty()) {
                    answer = fail(400, "请输入新密码");
                } else {
                    user[0] = password;
                    smsCodes.remove(account);
                    answer = ok("{}");
                }
                break;
            case "/sys/login/getUserInfo.do":
                Matcher cookie = Pattern.compile("SESSION=([^;]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
                String owner = cookie.find() ? sessions.get(cookie.group(1)) : null;
                if (owner == null) { // no valid session: to the login page, as the real server does
                    ex.getResponseHeaders().add("Location", "/login/page");
                    ex.sendResponseHeaders(302, -1);
                    ex.close();
                    return;
                }
                user = users.get(owner);
                answer = ok("{\"name\":\"" + user[1] + "\",\"mobile\":\"" + user[2] + "\"}");
                break;
            case "/login/page":
                answer = "<html><body>请登录</body></html>";
                break;
            default:
                answer = fail(404, "未知地址 " + path);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String ok(String data) {
        return "{\"code\":200,\"data\":" + data + "}";
    }

    private static String fail(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }
}
